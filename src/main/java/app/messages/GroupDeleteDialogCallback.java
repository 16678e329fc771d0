/*
 * Sends the group removal request after the delete-group prompt is confirmed.
 */
package app.messages;

import java.lang.ref.SoftReference;

import app.contacts.ContactsSync;
import app.job.PacketJob;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// ConfirmDialog callback that removes a contact group.
class GroupDeleteDialogCallback implements ConfirmDialog.ConfirmCallback {
	final GroupDeleteClickListener clickListener;

	GroupDeleteDialogCallback(GroupDeleteClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Results other than 2 are ignored. The returned job, when not null, replaces
	 * ContactListFragment.deletedGroupRef as a soft reference, so only the latest removal is held
	 * there.
	 */
	@Override
	public void onResult(ConfirmDialog dialog, int result) {
		if (result != 2) return;
		GroupDeleteClickListener s = clickListener;
		PacketJob job = ContactsSync.removeGroupFromContacts(s.element, s.fragment.getHandler(), null);
		if (job != null) {
			ContactListFragment.deletedGroupRef = new SoftReference<>(job);
		}
	}
}
