/*
 * Builds the popup menu for a pinned message. The clicked view's tag must be a GridSpec holding
 * the message ids. These ids are used to find the message's mark and its position in the config's
 * pinned list. Open, flag and reminder entries appear only for a qualifying mark, move entries
 * only where a neighbour exists, and the remove entry every time. Each entry's listener keeps a
 * reference back to this object to reach its config and activity.
 */
package app.messages;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.filemenu.ElementMarksController;
import app.forum.FavoriteStore;
import app.job.AppLog;
import app.ui.PopupMenuHelper;

import ru.talvovan.app_288000025839.BaseActivity;

class MessageMenuListener implements View.OnClickListener {
    final BaseActivity activity;
    final AppConfig config;

    MessageMenuListener(AppConfig config, BaseActivity activity) {
        this.config = config;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        Object tag = v.getTag();
        if (tag == null) return;
        if (!(tag instanceof AppLog.GridSpec)) return;
        AppLog.GridSpec spec = (AppLog.GridSpec) tag;
        FavoriteStore.MarkInfo info = FavoriteStore.findMark(new FavoriteStore.MessageMarkQuery(
                new AppLog.ElementId(spec.primaryId, spec.secondaryId), "msgs_with_user"
        ));
        // A mark counts only if it is active, found, has an element and has at least one positive
        // id.
        boolean hasMark = false;
        if (info != null && info.active && info.found && info.element != null
                && (info.element.first > 0 || info.element.second > 0))
            hasMark = true;
        int index = config.findPinnedPosition(spec.primaryId, spec.secondaryId);
        int count = config.pinnedItems.size();
        // With 4 pinned items, index 0 enables only "down", index 3 only "up", and a negative
        // index disables both.
        boolean upEnabled = (index > 0) ? true : false;
        boolean downEnabled = ((index >= 0) && (index < count - 1)) ? true : false;
        ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList<PopupMenuHelper.MenuItem2>();
        if (hasMark) {
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "К пометке", new OpenMarkListener(this, info)));
            // The flag icon reflects the mark's current flag, and the clock icon is the coloured
            // one only when the mark has a reminder.
            String icon = String.format("@drawable;vmg_empty;%s", ElementMarksController.getFlagIcon(FavoriteStore.getFlag(info.element), false));
            menuItems.add(new PopupMenuHelper.MenuItem2(icon, "Установить флажок", new FlagMenuListener(this, info, v)));
            icon = String.format("@drawable;vmg_empty;%s", (FavoriteStore.hasReminder(info.element)) ? "vmg_clock_color" : "vmg_clock_empty");
            menuItems.add(new PopupMenuHelper.MenuItem2(icon, "Установить напоминание", new ReminderMenuListener(this, info)));
        }
        if (upEnabled)
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_more_btn_up",
                    "Подвинуть выше", new MoveUpListener(this, spec)));
        if (downEnabled)
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_more_btn_down",
                    "Подвинуть ниже", new MoveDownListener(this, spec)));
        // Removal is offered even without a mark; in that case the callback falls back to clearing
        // the favourite by the message ids.
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_favorites_star_standard",
                "Удалить из избранного", new RemoveFavoriteListener(this, info, spec)));
        BaseActivity host = config.getBaseActivity();
        Point max = host.getScreenSize();
        PopupMenuHelper.showMenu(menuItems, host, v, max.x, max.y, host.getTopInset(), host.getBottomInset(), false);
    }

}
