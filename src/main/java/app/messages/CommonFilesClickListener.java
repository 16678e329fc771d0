/*
 * Opens the shared-files view for the contact picked from the contact context menu.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

// Context menu listener for common files.
class CommonFilesClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;

	CommonFilesClickListener(ContactContextMenuListener menuListener, Element element) {
		this.menuListener = menuListener;
		this.element = element;
	}

	/**
	 * Does nothing for a null element, which happens when the catalog lookup found no user; the
	 * same showUserFiles call appears in the other file listeners with a different integer
	 * argument.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		BaseActivity.showUserFiles((ContactsMainMenuActivity) menuListener.fragment.getMainActivity(), element, 2, null, null);
	}
}
