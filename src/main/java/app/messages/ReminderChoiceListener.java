/*
 * Applies the reminder dialog's result to a mark. It compares against the reminder value and text
 * captured when the dialog opened, so unchanged input writes nothing. Choice 0 stores the new
 * values, choice 1 clears them, and any other choice does nothing.
 */
package app.messages;

import app.io.StringUtils;
import app.ui.Log2;
import app.ui.ReminderDialog;
import app.forum.FavoriteStore;

class ReminderChoiceListener implements ReminderDialog.ReminderCallback {

    final FeedReminderClickListener reminder;
    final int initialRemind;
    final String initialText;

    ReminderChoiceListener(FeedReminderClickListener reminderClickListener, int remind, String text) {
        reminder = reminderClickListener;
        initialRemind = remind;
        initialText = text;
    }

    @Override
    public void onResult(int choice, int newRemind, String newText) {
        if (reminder.info != null && reminder.info.elementId != null && reminder.menu.fragment.element != null) {
            if (choice != 0) {
                if (choice == 1) {
                    // Clearing is skipped when no reminder was set, meaning initialRemind is zero
                    // or below.
                    if (initialRemind <= 0) {
                        return;
                    }

                    FavoriteStore.updateMark(reminder.menu.fragment.element, reminder.info.elementId.first, reminder.info.elementId.second, null, null, 0);
                    FavoriteStore.setReminderText(reminder.menu.fragment.element, reminder.info.elementId.first, reminder.info.elementId.second, null);
                }
            } else {
                // Example: with initialRemind 30, returning newRemind 30 and the same text exits
                // early; changing either one writes both the remind value and the text.
                if (newRemind == initialRemind && StringUtils.equalsIgnoreEmpty(newText, initialText)) {
                    return;
                }

                FavoriteStore.updateMark(reminder.menu.fragment.element, reminder.info.elementId.first, reminder.info.elementId.second, null, null, newRemind);
                FavoriteStore.setReminderText(reminder.menu.fragment.element, reminder.info.elementId.first, reminder.info.elementId.second, newText);
            }
        } else {
            Log2.error("OFF", "setMarkReminder onUserChoice no mark info!!!");
        }
    }
}
