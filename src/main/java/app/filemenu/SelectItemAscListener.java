/*
 * Builds a copy-or-move request for the clicked resource with the last flag set to true, stores it
 * as the menu's pending request, then starts that same request.
 */
package app.filemenu;

import android.view.View;

import app.menu.WebdavResource;

class SelectItemAscListener implements View.OnClickListener {

	final ContextMenuClickListener listener;
	final WebdavResource item;

	SelectItemAscListener(ContextMenuClickListener listener, WebdavResource item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (item == null)
			return;
		listener.fileMenu.pendingRequest = new FileMenu.CopyMoveRequest(item.name, item.path, item.isFolderOrParent(), true);
		listener.fileMenu.startRequest(listener.fileMenu.pendingRequest);
	}
}
