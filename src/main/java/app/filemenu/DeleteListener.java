/*
 * Asks the user to confirm deleting a file or folder from its context menu, then hands the answer
 * to DeleteConfirmListener, which reads this listener's item and menu to run the delete.
 */
package app.filemenu;

import android.view.View;

import app.io.StringUtils;
import app.menu.WebdavResource;
import app.ui.PathUtils;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class DeleteListener implements View.OnClickListener {

	final ContextMenuClickListener listener;
	final WebdavResource item;
	DeleteListener(ContextMenuClickListener listener, WebdavResource item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (item == null)
			return;
		String name = item.name;
		// The question quotes the name taken from the parsed path and converted for display, not
		// the full stored name.
		PathUtils.FilePath path = new PathUtils.FilePath();
		path.init(name);
		name = path.getName();
		name = StringUtils.toDisplayName(name);
		String message = String.format("%s \"%s\"?", (item.isFolder ? "Удалить папку" : "Удалить файл"), name);
		// The 2 passed here is the code that DeleteConfirmListener checks before it deletes.
		ConfirmDialog dialog = new ConfirmDialog("Общие файлы", message, 2, -1);
		DialogActivity.showDialog(listener.fileMenu.activity, dialog, new DeleteConfirmListener(this), false);
	}
}
