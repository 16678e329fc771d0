/*
 * Applies the outcome of the reminder dialog to a mark owned by the config's marksOwner. A
 * confirmed result stores the new remind value and date text; a removal sets the value to 0 and
 * the text to null. Each branch first compares against the values captured before the dialog
 * opened and skips the write when nothing would change.
 */
package app.messages;

import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.ReminderDialog;

class ReminderResultCallback implements ReminderDialog.ReminderCallback {
    final ReminderMenuListener reminderMenu;
    /**
     * The remind value and text read before the dialog opened; they are used only to detect
     * results that change nothing.
     */
    final int previousRemind;
    final String previousTime;

    ReminderResultCallback(ReminderMenuListener reminderMenu, int remind, String text) {
        this.reminderMenu = reminderMenu;
        this.previousRemind = remind;
        this.previousTime = text;
    }

    @Override
    public void onResult(int result, int remind, String dateText) {
        // 0: reminder confirmed, 1: reminder removed
        switch (result) {
            case 0: {
                // The update is skipped only when both the value and the text match; a changed
                // text alone still triggers an update.
                if ((remind == previousRemind) && (StringUtils.areEqual(dateText, previousTime)))
                    return;
                if ((reminderMenu.markInfo == null) || (reminderMenu.markInfo.element == null)) {
                    Log2.error("OUMF", "setReminder2 ok no mark info!!!");
                    return;
                }
                FavoriteStore.updateMark(reminderMenu.menu.config.marksOwner, reminderMenu.markInfo.element.first, reminderMenu.markInfo.element.second,
                        null, null, remind);
                FavoriteStore.setReminderText(reminderMenu.menu.config.marksOwner, reminderMenu.markInfo.element.first, reminderMenu.markInfo.element.second, dateText);
                break;
            }
            case 1: {
                // There is nothing to remove when there was no positive remind value and no text,
                // e.g. previousRemind 0 and previousTime null.
                if ((previousRemind <= 0) && (previousTime == null)) return;
                if ((reminderMenu.markInfo == null) || (reminderMenu.markInfo.element == null)) {
                    Log2.error("OUMF", "setReminder2 delete no mark info!!!");
                    return;
                }
                // The value and the text are cleared in the same order the confirm branch writes
                // them.
                FavoriteStore.updateMark(reminderMenu.menu.config.marksOwner, reminderMenu.markInfo.element.first, reminderMenu.markInfo.element.second, null, null, 0);
                FavoriteStore.setReminderText(reminderMenu.menu.config.marksOwner, reminderMenu.markInfo.element.first, reminderMenu.markInfo.element.second, null);
                break;
            }
        }
    }
}
