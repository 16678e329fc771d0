/*
 * Turns the folder name chosen in the create-folder dialog into a full path under the menu's
 * current directory, then starts a background task that creates the folder on the server.
 */
package app.filemenu;

import android.widget.Toast;

import app.io.StringUtils;
import app.ui.ActivityResultUtils;
import app.ui.DialogHelper;

class FolderSelectListener implements DialogHelper.FolderNameCallback {

	final MenuItemClickListener listener;

	FolderSelectListener(MenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFolderNameChosen(String folderName) {
		if (StringUtils.isEmpty(folderName)) {
			Toast.makeText(listener.listener.activity, "Не выбрано имя папки", Toast.LENGTH_LONG).show();
			return;
		}
		String directory = listener.listener.fileMenu.currentDir;
		try {
			// Slashes are stripped so the name stays one segment, e.g. "a/b" becomes "ab".
			folderName = folderName.replace("/", "");
		}
		catch (Exception ex) {
		}
		// A slash is added only when the directory lacks one, and a trailing slash ends the path:
		// "/docs" or "/docs/" with "new" both give "/docs/new/".
		String path = String.format("%s%s/", directory, !directory.endsWith("/") ? String.format("/%s", folderName) : folderName);
		ActivityResultUtils.CreateFolderTask task = new ActivityResultUtils.CreateFolderTask(path, listener.listener.fileMenu.serverAddress, listener.listener.fileMenu.getAuthToken());
		task.execute();
	}
}
