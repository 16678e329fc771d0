/*
 * Opens the forum of the contact chosen in the contact context menu.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

// Context menu listener for opening user forum.
class ShowUserForumClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;

	ShowUserForumClickListener(ContactContextMenuListener menuListener, Element element) {
		this.menuListener = menuListener;
		this.element = element;
	}

	/**
	 * Returns for a null element; otherwise the element's id and key go to the activity, which
	 * must be a ContactsMainMenuActivity or the cast fails.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		((ContactsMainMenuActivity) menuListener.fragment.getMainActivity()).showUserForum(element.getId(), element.getKey(), true);
	}
}
