/*
 * Starts the request that removes a contact from a group once the delete prompt is confirmed.
 */
package app.messages;

import java.lang.ref.SoftReference;

import app.contacts.ContactsSync;
import app.job.PacketJob;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// ConfirmDialog callback for deleting a user from the group.
class DeleteUserDialogCallback implements ConfirmDialog.ConfirmCallback {
	final DeleteUserClickListener deleteListener;

	DeleteUserDialogCallback(DeleteUserClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Only result 2 proceeds. A non-null job is kept in a static soft reference on
	 * ContactListFragment so the fragment can find the pending request; the collector may clear it
	 * under memory pressure.
	 */
	@Override
	public void onResult(ConfirmDialog dialog, int result) {
		if (result != 2) return;
		PacketJob job = ContactsSync.deleteUserFromGroup(
			deleteListener.element,
			deleteListener.sourceGroup,
			deleteListener.menuListener.fragment.getHandler(),
			null);
		if (job != null) {
			ContactListFragment.deletedContactRef = new SoftReference<>(job);
		}
	}
}
