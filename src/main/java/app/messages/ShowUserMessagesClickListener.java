/*
 * Opens the message history with the contact chosen in the contact context menu.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

// Context menu listener for opening user messages.
class ShowUserMessagesClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;

	ShowUserMessagesClickListener(ContactContextMenuListener menuListener, Element element) {
		this.menuListener = menuListener;
		this.element = element;
	}

	/**
	 * Returns for a null element; unlike the info and marks listeners, it takes the id from the
	 * element, not from the row tag.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		((ContactsMainMenuActivity) menuListener.fragment.getMainActivity()).showUserMessages(element.getId(), true);
	}
}
