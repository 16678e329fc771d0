/*
 * Applies the reminder dialog's outcome to the mark: action 0 saves the chosen time and text,
 * action 1 clears them, and any other action is ignored. Both saving and clearing write the mark's
 * reminder time through FavoriteStore.updateMark and its reminder text, scoped to the owner's
 * marksOwner channel, while a missing mark or element id only produces a log line.
 */
package app.messages;

import app.contacts.Element;
import app.forum.FavoriteStore;
import app.job.AppLog;
import app.ui.ReminderDialog;
import app.ui.Log2;
import app.io.StringUtils;

class ReminderResultListener implements ReminderDialog.ReminderCallback {
    final ReminderClickListener clickListener;
    final int previousTime;
    final String previousText;

    ReminderResultListener(ReminderClickListener clickListener, int previousTime, String previousText) {
        this.clickListener = clickListener;
        this.previousTime = previousTime;
        this.previousText = previousText;
    }

    @Override
    public void onResult(int action, int time, String text) {
        String logText;
        if (action != 0) {
            if (action != 1) {
                return;
            }
            // nothing to delete when no reminder was set
            if (previousTime <= 0 && previousText == null) {
                return;
            }
            ReminderClickListener listener = clickListener;
            FavoriteStore.MarkInfo info = listener.markInfo;
            if (info != null && info.elementId != null) {
                Element channel = listener.owner.marksOwner;
                AppLog.ElementId key = clickListener.markInfo.elementId;
                // Clearing sets the time to 0 first, then removes the text by setting it to null.
                FavoriteStore.updateMark(channel, key.first, key.second, null, null, 0);
                Element noteChannel = clickListener.owner.marksOwner;
                AppLog.ElementId noteKey = clickListener.markInfo.elementId;
                FavoriteStore.setReminderText(noteChannel, noteKey.first, noteKey.second, null);
                return;
            }
            logText = "setReminder2 delete no mark info!!!";
        } else {
            // An unchanged time and text mean there is nothing to save; for example, a previous
            // time of 3600 with note "a" and a result of 3600 with "a" returns here.
            if (time == previousTime && StringUtils.areEqual(text, previousText)) {
                return;
            }
            ReminderClickListener listener = clickListener;
            FavoriteStore.MarkInfo info = listener.markInfo;
            if (info != null && info.elementId != null) {
                Element channel = listener.owner.marksOwner;
                AppLog.ElementId key = clickListener.markInfo.elementId;
                // Stores the new time first, then the new text, both under the same element id.
                FavoriteStore.updateMark(channel, key.first, key.second, null, null, time);
                Element noteChannel = clickListener.owner.marksOwner;
                AppLog.ElementId noteKey = clickListener.markInfo.elementId;
                FavoriteStore.setReminderText(noteChannel, noteKey.first, noteKey.second, text);
                return;
            }
            logText = "setReminder2 ok no mark info!!!";
        }
        // Reached only when markInfo or its element id is null during a delete or a save.
        Log2.info("OFF", logText);
    }
}
