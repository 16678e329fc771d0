package app.messages;

import java.util.Calendar;

/**
 * Helpers of the personal chats: the key of the dialogs tab and the grouping of messages by calendar day.
 */
public class ChatUtils {

    /** Tab key of the dialogs section of the main screen ("dialogs" in app links). */
    public static final String DIALOGS_TAB_KEY = "main:dialogs";

    public static String getDialogsTabKey() {
        return DIALOGS_TAB_KEY;
    }

    /** Whether two times (unix seconds) fall on the same local calendar day. */
    public static boolean isSameDay(int time1, int time2) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(time1 * 1000L);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(time2 * 1000L);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether two messages' group keys (their times) belong to one group: messages are grouped by day. */
    public static boolean isSameGroup(int groupKey1, int groupKey2) {
        return isSameDay(groupKey1, groupKey2);
    }
}
