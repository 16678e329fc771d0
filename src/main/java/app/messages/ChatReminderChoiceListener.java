package app.messages;

import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.ReminderDialog;

/**
 * Callback of simple reminder dialog.
 */
class ChatReminderChoiceListener implements ReminderDialog.ReminderCallback {
    final ChatReminderClickListener clickListener;
    final int originalRemind;
    final String originalText;

    ChatReminderChoiceListener(ChatReminderClickListener clickListener, int originalRemind, String originalText) {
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
                if ((timeSeconds != originalRemind) || (!StringUtils.equalsIgnoreEmpty(text, originalText))) {
                    if (clickListener.mark != null && clickListener.mark.id != null) {
                        FavoriteStore.updateMark(clickListener.appConfig.marksOwner, clickListener.mark.id.first, clickListener.mark.id.second, null, null, timeSeconds);
                        FavoriteStore.setReminderText(clickListener.appConfig.marksOwner, clickListener.mark.id.first, clickListener.mark.id.second, text);
                    } else {
                        Log2.info("OUMF", "setReminder ok no mark info!!!");
                    }
                }
                break;
            case 1:
                if ((originalRemind > 0) || (originalText != null)) {
                    if (clickListener.mark != null && clickListener.mark.id != null) {
                        FavoriteStore.updateMark(clickListener.appConfig.marksOwner, clickListener.mark.id.first, clickListener.mark.id.second, null, null, 0);
                        FavoriteStore.setReminderText(clickListener.appConfig.marksOwner, clickListener.mark.id.first, clickListener.mark.id.second, null);
                    } else {
                        Log2.info("OUMF", "setReminder delete no mark info!!!");
                    }
                }
                break;
        }
    }
}
