/*
 * Builds and shows a popup menu for a tapped message view whose tag holds the message's element
 * id. It looks up the message's mark under the "feed_msgs" section. A mark that qualifies adds
 * open, flag and reminder items. Move-up and move-down items depend on the message's index in the
 * fragment's message list, and a remove item closes every menu that is shown. Each item's listener
 * holds this instance, so its actions reach the fragment through the field below.
 */
package app.messages;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.forum.FavoriteStore;
import app.filemenu.ElementMarksController;
import app.job.AppLog;
import app.ui.PopupMenuHelper;

class MessageMenuClickListener implements View.OnClickListener {
    /**
     * Supplies the message list, the position lookup and the activity used to place the menu.
     */
    final ForumFragment fragment;

    MessageMenuClickListener(ForumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Object tagObj = view.getTag();
        // Views whose tag is missing or is not an ElementId open no menu.
        if (tagObj == null || !(tagObj instanceof AppLog.ElementId)) {
            return;
        }
        var messageElementId =  (AppLog.ElementId)tagObj;
        // The query gets a new ElementId built from the tag's two parts rather than the tag object
        // itself.
        var markQuery = new FavoriteStore.MessageMarkQuery(
                new AppLog.ElementId(messageElementId.first, messageElementId.second),
                "feed_msgs"
        );
        var markInfo = FavoriteStore.findMark(markQuery);
        // A mark counts only if it is active and visible and its element has a positive part; for
        // example, an element of (0, 0) is treated as no mark, so only move and remove items
        // appear.
        boolean existMarkInfo = markInfo != null && markInfo.active && markInfo.visible && markInfo.element != null && (markInfo.element.first > 0 || markInfo.element.second > 0);

        var menuItemsList = new ArrayList<PopupMenuHelper.MenuItem2>();

        if (existMarkInfo) {
            final PopupMenuHelper.MenuItem2 menuItemOpenMark = new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "Открыть пометку",
                    new MarkOpenClickListener(this, markInfo)
            );
            // The flag icon follows the flag currently stored for the mark's element.
            String markIcon = ElementMarksController.getMarkIcon(FavoriteStore.getFlag(markInfo.element), false);
            final PopupMenuHelper.MenuItem2 menuItemFlag = new PopupMenuHelper.MenuItem2(
                    String.format("@drawable;vmg_empty;%s", markIcon),
                    "Установить флажок",
                    new FlagPopupListener(this, markInfo,view)
            );
            // A colored clock shows that a reminder already exists, and an empty clock shows that
            // none exists.
            String reminderIcon = FavoriteStore.hasReminder(markInfo.element) ? "vmg_clock_color" : "vmg_clock_empty";
            final PopupMenuHelper.MenuItem2 menuItemReminder = new PopupMenuHelper.MenuItem2(
                    String.format("@drawable;vmg_empty;%s", reminderIcon),
                    "Установить напоминание",
                    new FeedReminderClickListener(this, markInfo)
            );
            menuItemsList.add(menuItemOpenMark);
            menuItemsList.add(menuItemFlag);
            menuItemsList.add(menuItemReminder);
        }

        // Проверяем позицию сообщения
        int msgPos = this.fragment.findPosition(messageElementId, this.fragment.messages);
        // A negative index disables both move items; with three messages, index 0 offers only
        // "down" and index 2 offers only "up".
        boolean existMsgPrev = msgPos > 0;
        boolean existMsgNext = msgPos >= 0 && msgPos < this.fragment.messages.size() - 1;

        if (existMsgPrev) {
            final PopupMenuHelper.MenuItem2 menuItemPrevMark = new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_more_btn_up",
                    "Подвинуть выше",
                    new PrevMarkClickListener(this, messageElementId)
            );
            menuItemsList.add(menuItemPrevMark);
        }

        if (existMsgNext) {
            final PopupMenuHelper.MenuItem2 menuItemNextMark = new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_more_btn_down",
                    "Подвинуть ниже",
                    new NextMarkClickListener(this, messageElementId)
            );
            menuItemsList.add(menuItemNextMark);
        }

        // Добавляем пункт "Удалить из избранного"
        final PopupMenuHelper.MenuItem2 menuItemRemoveFavorite = new PopupMenuHelper.MenuItem2(
                "@drawable;vmg_empty;vmg_favorites_star_standard",
                "Удалить из избранного",
                new RemoveFavoriteClickListener(this, existMarkInfo, markInfo, messageElementId)
        );
        menuItemsList.add(menuItemRemoveFavorite);

        // Показываем меню
        ru.talvovan.app_288000025839.BaseActivity baseActivity = this.fragment.getMainActivity();
        // The screen size and the top and bottom insets bound where the menu may be drawn.
        Point screenSize = baseActivity.getScreenSize();
        PopupMenuHelper.showMenu(
                menuItemsList,
                baseActivity,
                view,
                screenSize.x,
                screenSize.y,
                baseActivity.getTopInset(),
                baseActivity.getBottomInset(),
                false
        );
    }
}
