package app.filemenu;

import java.util.Locale;

import app.contacts.Element;
import app.job.AppLog;

/** Texts of the history lists. */
public class Formatting {

    /** The "loaded so far" line of a history footer. */
    public static class TextFormatter {

        /**
         * How many of the records of range ("start:count", count = all records) are loaded: "Загружено 20 из 135",
         * or "20/135" when compact; withStart adds the first record ("с 41-го") when the range does not start at 0.
         */
        public static String format(String range, int loadedCount, boolean withStart, boolean compact) {
            AppLog.ElementId info = Element.parseId(range);
            int start = info != null ? Math.max(info.first, 0) : 0;
            int total = info != null ? info.second : -1;
            String text;
            if (compact) {
                text = total > 0 ? String.format(Locale.US, "%d/%d", loadedCount, total) : String.valueOf(loadedCount);
            } else if (total > 0) {
                text = String.format(Locale.US, "Загружено %d из %d", Math.min(loadedCount, total), total);
            } else {
                text = String.format(Locale.US, "Загружено %d", loadedCount);
            }
            if (withStart && start > 0) {
                text += String.format(Locale.US, compact ? " (с %d)" : " (с %d-го)", start + 1);
            }
            return text;
        }
    }
}
