/*
 * Builds and shows the context menu for one WebDAV resource taken from the clicked view's tag.
 * Each menu entry pairs a drawable spec and a label with a listener that receives this object and
 * the resource, so those listeners reach the file menu and the activity through its fields.
 */
package app.filemenu;

import android.graphics.Point;
import android.view.View;

import app.io.StringUtils;
import app.menu.WebdavResource;
import app.ui.PopupMenuHelper;

import java.util.ArrayList;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

class ContextMenuClickListener implements View.OnClickListener {

    /**
     * Kept for the per-item listeners; InfoClickListener, for one, reads activity from here to
     * show its toasts.
     */
    final FileMenu fileMenu;
    final BaseActivity activity;

    ContextMenuClickListener(FileMenu fileMenu, BaseActivity activity) {
        this.fileMenu = fileMenu;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Object tag = view.getTag();
        // Clicks on views whose tag is not a WebdavResource are ignored, so no menu opens for
        // them.
        if (tag == null || !(tag instanceof WebdavResource)) {
            return;
        }
        WebdavResource item = (WebdavResource)tag;
        // Entries are added in display order: copy link, copy, cut, rename, optional delete, then
        // info.
        ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy_html", StringUtils.getString(R.string.action_webdav_item_copy_url), new CopyLinkListener(this, item)));
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy", StringUtils.getString(R.string.action_webdav_item_copy_resource), new SelectItemAscListener(this, item)));
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_move_from", StringUtils.getString(R.string.action_webdav_item_cut_resource), new SelectItemDescListener(this, item)));
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_webdav_item_rename), new RenameListener(this, item)));
        // Parent entries get no delete item; for others the label follows isFolder, reading as
        // delete folder or delete file.
        if (!item.isParent) {
            String deleteString = item.isFolder ? "Удалить папку" : "Удалить файл";
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", deleteString, new DeleteListener(this, item)));
        }
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_webdav_item_resource_info), new InfoClickListener(this, item)));

        // The screen size's x and y are passed as the position arguments, together with the
        // activity's top and bottom insets.
        Point clickPoint = activity.getScreenSize();
        PopupMenuHelper.showMenu(menuItems, activity, view, clickPoint.x, clickPoint.y, activity.getTopInset(), activity.getBottomInset(), false);
    }
}
