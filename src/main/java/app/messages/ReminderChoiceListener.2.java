package app.messages;

import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.ReminderDialog;

/**
 * Callback of simple reminder dialog.
 */
class ReminderChoiceListener implements ReminderDialog.ReminderCallback {
    final ReminderClickListener clickListener;
    final int originalRemind;
    final String originalText;

    ReminderChoiceListener(ReminderClickListener clickListener, int originalRemind, String originalText) {
        this.clickListener = clickListener;
        this.originalRemind = originalRemind;
        this.originalText = originalText;
    }

    @Override
    public void onResult(int result, int timeSeconds, String text) {
        if (clickListener.mark == null || clickListener.mark.id == null) {
            Log2.info("OUMF", "setReminder onUserChoice no mark info!!!");
            return;
        }
        switch (result) {
            case 0:
                if ((timeSeconds != originalRemind) || (!StringUtils.sameText(text, originalText))) {
                    if (clickListener.mark != null && clickListener.mark.id != null) {
                        FavoriteStore.updateReminder(clickListener.appConfig.categoryRef, clickListener.mark.id.chatId, clickListener.mark.id.messageId, null, null, timeSeconds);
                        FavoriteStore.updateReminderText(clickListener.appConfig.categoryRef, clickListener.mark.id.chatId, clickListener.mark.id.messageId, text);
                    } else {
                        Log2.info("OUMF", "setReminder ok no mark info!!!");
                    }
                }
                break;
            case 1:
                if ((originalRemind > 0) || (!originalText.equals(null))) {
                    if (clickListener.mark != null && clickListener.mark.id != null) {
                        FavoriteStore.updateReminder(clickListener.appConfig.categoryRef, clickListener.mark.id.chatId, clickListener.mark.id.messageId, null, null, 0);
                        FavoriteStore.updateReminderText(clickListener.appConfig.categoryRef, clickListener.mark.id.chatId, clickListener.mark.id.messageId, null);
                    } else {
                        Log2.info("OUMF", "setReminder delete no mark info!!!");
                    }
                }
                break;
        }
    }
}
