package app.messages;

import android.view.View;

import app.db.SqlUtils;
import helpers.Log2;
import app.ui.ReminderDialog;
import app.forum.FavoriteStore;

class ReminderClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo info;

    ReminderClickListener(MessageMenuClickListener messageMenuClickListener, FavoriteStore.MarkInfo markInfo) {
        menu = messageMenuClickListener;
        info = markInfo;
    }

    @Override
    public void onClick(View view) {
        if (info != null && info.elementId != null) {
            int currentRemind = SqlUtils.Marks.maxRemindByIds(info.elementId.groupId, info.elementId.itemId);
            int currentTime = (int) (System.currentTimeMillis() / 1000L);
            String reminderText = FavoriteStore.getReminderText(info.elementId.groupId, info.elementId.itemId);
            ReminderDialog.showSimpleReminderDialog(menu.fragment.getMainActivity(), currentTime, reminderText, true, new ReminderChoiceListener(this, currentRemind, reminderText));
        } else {
            Log2.error("OFF", "setReminder no mark info!!!");
        }
    }
}
