/*
 * Opens the reminder dialog for a message's mark. It reads the mark's highest stored remind value
 * and its reminder text, then shows the dialog starting at the current time. Both old values go to
 * ReminderResultCallback so it can ignore unchanged results.
 */
package app.messages;

import android.view.View;

import app.db.SqlUtils;
import app.forum.FavoriteStore;
import app.ui.Log2;
import app.ui.ReminderDialog;

class ReminderMenuListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final FavoriteStore.MarkInfo markInfo;

    ReminderMenuListener(MessageMenuListener menu, FavoriteStore.MarkInfo markInfo) {
        this.menu = menu;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        if ((markInfo == null) || (markInfo.element == null)) {
            Log2.error("OUMF", "setReminder2 no mark info!!!");
            return;
        }
        int remind = SqlUtils.Marks.maxRemindByIds(markInfo.element.first, markInfo.element.second);
        // Current time in whole seconds since the epoch, narrowed to int.
        int current = (int) (System.currentTimeMillis() / 1000);
        String text = FavoriteStore.getReminderText(markInfo.element.first, markInfo.element.second);
        ReminderDialog.showSimpleReminderDialog(menu.activity, current,
                text, true, new ReminderResultCallback(this, remind, text));
    }

}
