package app.messages;

import channels.Channel;
import app.db.Marks;
import data.Protocol;
import tools.Dialogs;
import tools.Logger;
import utils.Strings;

class ReminderResultListener implements Dialogs.ReminderListener {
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
            Marks.MarkInfo info = listener.markInfo;
            if (info != null && info.key != null) {
                Channel channel = listener.owner.channel;
                Protocol.MessageKey key = clickListener.markInfo.key;
                Marks.setReminder(channel, key.type, key.id, null, null, 0);
                Channel noteChannel = clickListener.owner.channel;
                Protocol.MessageKey noteKey = clickListener.markInfo.key;
                Marks.setReminderNote(noteChannel, noteKey.type, noteKey.id, null);
                return;
            }
            logText = "setReminder2 delete no mark info!!!";
        } else {
            if (time == previousTime && Strings.safeEquals(text, previousText)) {
                return;
            }
            ReminderClickListener listener = clickListener;
            Marks.MarkInfo info = listener.markInfo;
            if (info != null && info.key != null) {
                Channel channel = listener.owner.channel;
                Protocol.MessageKey key = clickListener.markInfo.key;
                Marks.setReminder(channel, key.type, key.id, null, null, time);
                Channel noteChannel = clickListener.owner.channel;
                Protocol.MessageKey noteKey = clickListener.markInfo.key;
                Marks.setReminderNote(noteChannel, noteKey.type, noteKey.id, text);
                return;
            }
            logText = "setReminder2 ok no mark info!!!";
        }
        Logger.info("OFF", logText);
    }
}
