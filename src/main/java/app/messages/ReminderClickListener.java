package app.messages;

import android.view.View;

import app.db.Marks;
import data.Protocol;
import db.Queries;
import tools.Dialogs;
import tools.Logger;

class ReminderClickListener implements View.OnClickListener {
    final ChatFragment owner;
    final Marks.MarkInfo markInfo;

    ReminderClickListener(ChatFragment owner, Marks.MarkInfo markInfo) {
        this.owner = owner;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View view) {
        Marks.MarkInfo info = markInfo;
        if (info != null) {
            Protocol.MessageKey key = info.key;
            if (key != null) {
                int reminderTime = Queries.Reminders.getReminderTime(key.type, key.id);
                int now = (int) (System.currentTimeMillis() / 1000L);
                Protocol.MessageKey currentKey = markInfo.key;
                String note = Marks.getReminderNote(currentKey.type, currentKey.id);
                Dialogs.showReminderDialog(owner.getHostActivity(), now, note, true,
                        new ReminderResultListener(this, reminderTime, note));
                return;
            }
        }
        Logger.info("OFF", "setReminder2 no mark info!!!");
    }
}
