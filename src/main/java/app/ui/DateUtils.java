package app.ui;

import java.util.Calendar;

/** Conversions of millisecond times to the unix seconds the protocol and the database keep. */
public final class DateUtils {

    private DateUtils() {
    }

    /** A time in ms as unix seconds. */
    public static long toSeconds(long millis) {
        return millis / 1000L;
    }

    /** The start of the local day that holds the time in ms, as unix seconds. */
    public static long toDayNumber(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }
}
