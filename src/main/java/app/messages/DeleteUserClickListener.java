/*
 * Confirms removal of a contact from its contact group and passes the answer to
 * DeleteUserDialogCallback, which reads the element and source group from this listener.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;
import app.job.Session;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// Context menu listener for deleting a user from the group.
class DeleteUserClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;
	/**
	 * Group looked up from the row tag; it may be null when the lookup found nothing, and is
	 * passed on as is.
	 */
	final Element sourceGroup;

	DeleteUserClickListener(ContactContextMenuListener menuListener, Element element, Element sourceGroup) {
		this.menuListener = menuListener;
		this.element = element;
		this.sourceGroup = sourceGroup;
	}

	/**
	 * No dialog is shown for a null element or while the session is disconnected.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		if (!Session.isConnected()) return;
		ConfirmDialog dialog = new ConfirmDialog(
			"Контакты",
			"Удалить пользователя из группы контактов?",
			2,
			-1);
		DialogActivity.showDialog((BaseActivity) menuListener.fragment.getMainActivity(), dialog, new DeleteUserDialogCallback(this), false);
	}
}
