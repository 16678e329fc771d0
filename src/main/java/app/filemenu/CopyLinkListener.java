/*
 * Copies a network resource's resolved path to the clipboard as a link wrapped in angle brackets
 * when its context-menu entry is clicked, and reports the result with a short toast shown through
 * the owning menu's activity.
 */
package app.filemenu;

import android.view.View;
import android.widget.Toast;

import app.io.StringUtils;
import app.menu.WebdavResource;
import app.ui.RootPaths;

class CopyLinkListener implements View.OnClickListener {

	final ContextMenuClickListener listener;
	final WebdavResource item;

	CopyLinkListener(ContextMenuClickListener listener, WebdavResource item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// Without a resource there is no path to resolve, so the click only shows a warning.
		if (item == null) {
			Toast.makeText(listener.activity, "Не задан сетевой ресурс", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			String text = String.format("<%s>", RootPaths.resolvePath(item.name));
			StringUtils.copyToClipboard(listener.activity, text, "url_path_copy");
		}
		catch (Throwable th) {
			Toast.makeText(listener.activity, "Ссылка скопирована в буфер", Toast.LENGTH_SHORT).show();
			throw th;
		}
		Toast.makeText(listener.activity, "Ссылка скопирована в буфер", Toast.LENGTH_SHORT).show();
	}
}
