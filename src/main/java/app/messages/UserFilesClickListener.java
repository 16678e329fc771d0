/*
 * Opens the files of another contact from the contact context menu.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

// Context menu listener for user files.
class UserFilesClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;

	UserFilesClickListener(ContactContextMenuListener menuListener, Element element) {
		this.menuListener = menuListener;
		this.element = element;
	}

	/**
	 * Returns for a null element; the menu adds this entry only on rows other than the signed-in
	 * user's, and only when root paths are enabled.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		BaseActivity.showUserFiles((ContactsMainMenuActivity) menuListener.fragment.getMainActivity(), element, 3, null, null);
	}
}
