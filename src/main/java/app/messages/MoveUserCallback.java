/*
 * Receives the group picked in the move dialog and starts the request that moves the contact there
 * from its source group.
 */
package app.messages;

import java.lang.ref.SoftReference;

import app.contacts.ContactsSync;
import app.contacts.Element;
import app.job.PacketJob;
import app.job.Session;

import app.ui.AddToContactsDialog;

// Group-selection callback for moving user between groups.
class MoveUserCallback implements AddToContactsDialog.GroupSelectionListener {
	final MoveUserClickListener moveListener;

	MoveUserCallback(MoveUserClickListener moveListener) {
		this.moveListener = moveListener;
	}

	/**
	 * Only action 0 on a connected session goes on. An existing group wins over a typed name; with
	 * neither, no job is made. A non-null job replaces ContactListFragment.movedContactRef, held
	 * softly.
	 */
	@Override
	public void onGroupChosen(int action, Element.ContactGroup group, String created) {
		if (action != 0) return;
		if (!Session.isConnected()) return;

		PacketJob job = null;
		if (group != null) {
			job = ContactsSync.moveUserBetweenGroups(
				moveListener.element,
				moveListener.sourceGroup,
				group,
				moveListener.menuListener.fragment.getHandler(),
				null);
		} else if (created != null && created.length() > 0) {
			job = ContactsSync.moveUserToNamedGroup(
				moveListener.element,
				moveListener.sourceGroup,
				created,
				moveListener.menuListener.fragment.getHandler(),
				null);
		}
		if (job != null) {
			ContactListFragment.movedContactRef = new SoftReference<>(job);
		}
	}
}
