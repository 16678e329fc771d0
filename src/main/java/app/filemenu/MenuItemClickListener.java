/*
 * Dispatches clicks on rows of the file menu popup by reading the MenuAdapter.Item stored as the
 * view's tag and acting on its depth value. Depending on that value it starts an upload, opens the
 * new-folder dialog, shows downloads, runs a badge action, flips the date-and-size setting or
 * picks a sort order. After any click on a tagged item the popup is dismissed.
 */
package app.filemenu;

import android.content.Intent;
import android.view.View;

import app.contacts.Element;
import app.menu.MenuAdapter;
import app.ui.ActivityResultUtils;
import app.ui.DialogHelper;
import app.ui.PreferenceStore;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.WebDavDownloadedFilesActivity;

class MenuItemClickListener implements View.OnClickListener {

	final MenuOpenListener listener;

	MenuItemClickListener(MenuOpenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		Object tag = v.getTag();
		// Views without an Item tag return here, and the popup stays open.
		if (tag == null || !(tag instanceof MenuAdapter.Item))
			return;
		MenuAdapter.Item item = (MenuAdapter.Item)tag;
		Element badge = item.badge;
		switch (item.depth) {
			case 0: {
				ActivityResultUtils.startUpload(listener.activity);
				break;
			}
			case 1: {
				DialogHelper.showFolderDialog(listener.activity, listener.fileMenu.getCurrentDirectory(), new FolderSelectListener(this), null);
				break;
			}
			case 2: {
				Intent intent = new Intent(listener.activity, WebDavDownloadedFilesActivity.class);
				BaseActivity.startActivityLogged(listener.activity, intent, "wdpfc:showDownloadsClick");
				break;
			}
			case 3: {
				// Depths 3 to 8 map to performAction codes one lower, so depth 3 gives 2 and depth
				// 8 gives 7. Each needs the item's badge, and without one the click only closes
				// the popup.
				if (badge != null)
					listener.fileMenu.performAction(2, null, null, null, badge);
				break;
			}
			case 4: {
				if (badge != null)
					listener.fileMenu.performAction(3, null, null, null, badge);
				break;
			}
			case 5: {
				if (badge != null)
					listener.fileMenu.performAction(4, null, null, null, badge);
				break;
			}
			case 6: {
				if (badge != null)
					listener.fileMenu.performAction(5, null, null, null, badge);
				break;
			}
			case 7: {
				if (badge != null)
					listener.fileMenu.performAction(6, null, null, null, badge);
				break;
			}
			case 8: {
				if (badge != null)
					listener.fileMenu.performAction(7, null, null, null, badge);
				break;
			}
			case 9: {
				// Reads the stored flag, sets the list adapter's multi-select mode to its inverse
				// and saves that inverse, so each click flips it; with no adapter nothing changes.
				boolean existing = PreferenceStore.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true);
				if (listener.fileMenu.listAdapter != null) {
					listener.fileMenu.listAdapter.setMultiSelect(!existing);
					PreferenceStore.putBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", !existing, true);
				}
				break;
			}
			case 10: {
				// Depths 10 to 15 select sort modes 0 to 5, depth minus 10, and MenuOpenListener
				// checks the row whose mode equals sortMode.
				listener.fileMenu.setSortMode(0, true);
				break;
			}
			case 11: {
				listener.fileMenu.setSortMode(1, true);
				break;
			}
			case 12: {
				listener.fileMenu.setSortMode(2, true);
				break;
			}
			case 13: {
				listener.fileMenu.setSortMode(3, true);
				break;
			}
			case 14: {
				listener.fileMenu.setSortMode(4, true);
				break;
			}
			case 15: {
				listener.fileMenu.setSortMode(5, true);
				break;
			}
		}
		// Dismissing triggers PopupDismissListener, which clears fileMenu.popup.
		listener.fileMenu.popup.dismiss();
	}
}
