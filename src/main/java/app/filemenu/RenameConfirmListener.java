/*
 * Runs the rename once the dialog accepts a new name. It builds the new path from the old item's
 * parent path plus the new name, then starts a background task that renames the old stored path to
 * that encoded path.
 */
package app.filemenu;

import app.ui.ActivityResultUtils;
import app.ui.DialogHelper;
import app.ui.PathUtils;

class RenameConfirmListener implements DialogHelper.NameValidationCallback {

	final RenameListener renameListener;
	final String parentPath;
	final String oldName;

	RenameConfirmListener(RenameListener renameListener, String parentPath, String oldName) {
		this.renameListener = renameListener;
		this.parentPath = parentPath;
		this.oldName = oldName;
	}

	@Override
	public boolean onNewNameEntered(String newName) {
		PathUtils.FilePath filePath = new PathUtils.FilePath();
		filePath.init(parentPath);
		filePath.addSegment(newName);
		String newPath = filePath.getEncodedPath();
		ActivityResultUtils.RenameTask task = new ActivityResultUtils.RenameTask(oldName, newPath, renameListener.listener.fileMenu.serverAddress, renameListener.listener.fileMenu.getAuthToken());
		task.execute();
		// Returns true at once, without waiting for the task's outcome.
		return true;
	}
}
