/*
 * Opens the rename dialog for a file or folder from its context menu, filled in with its display
 * name. It is wired to NameAvailabilityChecker to validate the name and to RenameConfirmListener
 * to carry out the rename.
 */
package app.filemenu;

import android.view.View;

import app.io.StringUtils;
import app.menu.WebdavResource;
import app.ui.DialogHelper;
import app.ui.PathUtils;

import java.util.ArrayList;

class RenameListener implements View.OnClickListener {

	final ContextMenuClickListener listener;
	final WebdavResource item;

	RenameListener(ContextMenuClickListener listener, WebdavResource item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (item == null)
			return;
		// Sibling names are fetched here, at click time, and given to the checker.
		ArrayList<String> siblingNames = listener.fileMenu.getSiblingNames();
		String path = item.name;
		PathUtils.FilePath filePath = new PathUtils.FilePath();
		filePath.init(path);
		String name = filePath.getName();
		name = StringUtils.toDisplayName(name);
		String parentPath = filePath.getParentPath();
		String message = String.format("Новое имя %s", item.isFolderOrParent() ? "папки" : "файла");
		// The full stored name, not the display name, is passed as the rename source.
		DialogHelper.showNameDialog(listener.fileMenu.activity, message, name, new NameAvailabilityChecker(this, siblingNames), new RenameConfirmListener(this, parentPath, path));
	}
}
