/*
 * Opens the group picker to move a contact out of its current group, handing the choice to
 * MoveUserCallback.
 */
package app.messages;

import android.view.View;

import app.contacts.CategoryRef;
import app.contacts.Element;
import app.ui.AddToContactsDialog;

// Context menu listener for moving user to another group.
class MoveUserClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;
	final Element element;
	final Element sourceGroup;

	MoveUserClickListener(ContactContextMenuListener menuListener, Element element, Element sourceGroup) {
		this.menuListener = menuListener;
		this.element = element;
		this.sourceGroup = sourceGroup;
	}

	/**
	 * Returns for a null element; otherwise the element must be a CategoryRef, since the cast
	 * throws ClassCastException for any other type.
	 */
	@Override
	public void onClick(View v) {
		if (element == null) return;
		AddToContactsDialog.showAddToContactsDialog(
			menuListener.fragment.getMainActivity(),
			element.getId(),
			((CategoryRef)element).category,
			sourceGroup,
			new MoveUserCallback(this),
			1);
	}
}
