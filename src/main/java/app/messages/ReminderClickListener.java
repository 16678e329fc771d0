/*
 * Click handler that opens a reminder dialog for the mark in markInfo, prefilled with its stored
 * reminder text. It passes the stored reminder time and text to ReminderResultListener, so the
 * dialog's outcome can be compared against them.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.job.AppLog;
import app.db.SqlUtils;
import app.ui.ReminderDialog;
import app.ui.Log2;

class ReminderClickListener implements View.OnClickListener {
    final AppConfig owner;
    final FavoriteStore.MarkInfo markInfo;

    ReminderClickListener(AppConfig owner, FavoriteStore.MarkInfo markInfo) {
        this.owner = owner;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View view) {
        FavoriteStore.MarkInfo info = markInfo;
        if (info != null) {
            AppLog.ElementId key = info.elementId;
            if (key != null) {
                // The largest reminder time stored for this element id, kept only to detect later
                // whether the user changed anything.
                int reminderTime = SqlUtils.Marks.maxRemindByIds(key.first, key.second);
                // The dialog starts from the current time in Unix seconds rather than from the
                // stored reminder time.
                int now = (int) (System.currentTimeMillis() / 1000L);
                AppLog.ElementId currentKey = markInfo.elementId;
                String note = FavoriteStore.getReminderText(currentKey.first, currentKey.second);
                ReminderDialog.showSimpleReminderDialog(owner.getMainActivity(), now, note, true,
                        new ReminderResultListener(this, reminderTime, note));
                return;
            }
        }
        // Reached when markInfo or its element id is null; only a log line is written and no
        // dialog opens.
        Log2.info("OFF", "setReminder2 no mark info!!!");
    }
}
