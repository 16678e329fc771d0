package app.menu;

/**
 * One change of a user's reminder or attention mark, as the history list of the reminders tab shows it
 * (AttentionHistoryAdapter): type 0 a reminder, 1 an attention mark; gray when it was removed.
 */
public class HistoryItem {

    /** 0: a reminder change, 1: an attention mark change. */
    public final int type;
    /** When the change was made, formatted for showing. */
    public final String time;
    /** What was changed ("Установлено напоминание на …", "Снят флаг"). */
    public final String text;
    /** The colour of the attention mark set (TagColorSelector colour index); -1 when none. */
    public final int colorId;
    /** The reminder or the mark was removed by this change. */
    public final boolean gray;

    public HistoryItem(int type, String time, String text, int colorId, boolean gray) {
        this.type = type;
        this.time = time != null ? time : "";
        this.text = text != null ? text : "";
        this.colorId = colorId;
        this.gray = gray;
    }
}
