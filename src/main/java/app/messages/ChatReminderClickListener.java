package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.ui.Log2;
import app.ui.ReminderDialog;
import app.db.SqlUtils;

/**
 * Opens reminder dialog for current chat mark.
 */
class ChatReminderClickListener implements View.OnClickListener {
    final FavoriteStore.MarkInfo mark;
    final AppConfig appConfig;

    ChatReminderClickListener(AppConfig appConfig, FavoriteStore.MarkInfo mark) {
        this.appConfig = appConfig;
        this.mark = mark;
    }

    @Override
    public void onClick(View v) {
        if (mark == null || mark.id == null) {
            Log2.info("OUMF", "setReminder no mark info!!!");
            return;
        }
        int remind24hours = SqlUtils.Marks.maxRemindByIds(mark.id.first, mark.id.second);
        int monthStartSec = (int) (System.currentTimeMillis() / 1000);
        String messageText = FavoriteStore.getReminderText(mark.id.first, mark.id.second);
        ReminderDialog.showSimpleReminderDialog(appConfig.getMainActivity(), monthStartSec, messageText, true, new ChatReminderChoiceListener(this, remind24hours, messageText));
    }
}
