package app.messages;

import android.view.View;

import app.db.SqlUtils;
import app.ui.Log2;
import app.ui.ReminderDialog;
import app.forum.FavoriteStore;

/** "Set a reminder" of the message menu of a channel (MessageMenuClickListener): the reminder dialog for the mark. */
class FeedReminderClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo info;

    FeedReminderClickListener(MessageMenuClickListener messageMenuClickListener, FavoriteStore.MarkInfo markInfo) {
        menu = messageMenuClickListener;
        info = markInfo;
    }

    @Override
    public void onClick(View view) {
        if (info != null && info.elementId != null) {
            int currentRemind = SqlUtils.Marks.maxRemindByIds(info.elementId.first, info.elementId.second);
            int currentTime = (int) (System.currentTimeMillis() / 1000L);
            String reminderText = FavoriteStore.getReminderText(info.elementId.first, info.elementId.second);
            ReminderDialog.showSimpleReminderDialog(menu.fragment.getMainActivity(), currentTime, reminderText, true, new ReminderChoiceListener(this, currentRemind, reminderText));
        } else {
            Log2.error("OFF", "setReminder no mark info!!!");
        }
    }
}
