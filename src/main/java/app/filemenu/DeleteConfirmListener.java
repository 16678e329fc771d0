/*
 * Receives the answer from the delete confirmation dialog and, on the confirming button, starts a
 * background delete of the resource held by the DeleteListener that opened the dialog.
 */
package app.filemenu;

import app.ui.ActivityResultUtils;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class DeleteConfirmListener implements ConfirmDialog.ConfirmCallback {

	final DeleteListener deleteListener;

	DeleteConfirmListener(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	public void onResult(ConfirmDialog sender, int which) {
		// 2 is the button code that DeleteListener passes to ConfirmDialog, and any other answer
		// leaves the resource untouched.
		if (which == 2) {
			ActivityResultUtils.DeleteTask task = new ActivityResultUtils.DeleteTask(
				deleteListener.item.name, deleteListener.listener.fileMenu.serverAddress, deleteListener.listener.fileMenu.activity.getLogin(), deleteListener.item.isFolder, deleteListener.listener.fileMenu.getAuthToken());
			task.execute();
		}
	}
}
