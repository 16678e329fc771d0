/*
 * Asks before removing a contact group, using GroupDeleteDialogCallback to act on the answer.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// Click listener that asks before deleting a contact group.
class GroupDeleteClickListener implements View.OnClickListener {
	final ContactListFragment fragment;
	final Element element;

	GroupDeleteClickListener(ContactListFragment fragment, Element element) {
		this.fragment = fragment;
		this.element = element;
	}

	/**
	 * The prompt depends on the member count: a group with zero users gets the short text, while a
	 * count such as 4 gets the longer text that also refers to its users.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		String message = element.getUserCount() == 0
			? "Удалить группу из контактов?"
			: "Удалить группу вместе с пользователями из контактов?";
		ConfirmDialog dialog = new ConfirmDialog("Контакты", message, 2, -1);
		DialogActivity.showDialog((BaseActivity) fragment.getMainActivity(), dialog, new GroupDeleteDialogCallback(this), false);
	}
}
