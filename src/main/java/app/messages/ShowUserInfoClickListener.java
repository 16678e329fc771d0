/*
 * Opens the profile of the contact chosen in the contact context menu.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

// Context menu listener for showing user information.
class ShowUserInfoClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;
	/**
	 * Id parsed from the row tag; it is what gets shown, while the element only gates the click.
	 */
	final int userId;

	ShowUserInfoClickListener(ContactContextMenuListener menuListener, Element element, int userId) {
		this.menuListener = menuListener;
		this.element = element;
		this.userId = userId;
	}

	/**
	 * A null element stops the call before the activity is reached.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		((ContactsMainMenuActivity) menuListener.fragment.getMainActivity()).showUserInfo(userId, true);
	}
}
