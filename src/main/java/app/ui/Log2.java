package app.ui;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

/**
 * The app's log: every entry goes to logcat. The several names under which the code logs at one level
 * (warn, w, warning, logWarning, ...) are one level each.
 */
public final class Log2 {

    private static final String EXCEPTION_TAG = "EXCEPT";

    private Log2() {
    }

    //-------------------------------------
    //	Levels
    //-------------------------------------

    public static void verbose(String tag, String message) {
        Log.v(safe(tag), safe(message));
    }

    public static void debug(String tag, String message) {
        Log.d(safe(tag), safe(message));
    }

    public static void info(String tag, String message) {
        Log.i(safe(tag), safe(message));
    }

    public static void warn(String tag, String message) {
        Log.w(safe(tag), safe(message));
    }

    public static void error(String tag, String message) {
        Log.e(safe(tag), safe(message));
    }

    public static void error(String tag, String message, Throwable ex) {
        Log.e(safe(tag), safe(message), ex);
    }

    public static void error(Throwable ex) {
        logException(ex);
    }

    public static void logException(Throwable ex) {
        Log.e(EXCEPTION_TAG, getStackTrace(ex));
    }

    public static String getStackTrace(Throwable ex) {
        if (ex == null) return "";
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Logs why an HTTP request failed: its status line. */
    public static void logErrorResponse(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            warn("HTTP", String.format("%s -> %d %s", connection.getURL(), connection.getResponseCode(),
                    connection.getResponseMessage()));
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
    }

    private static String safe(String value) {
        return value == null ? "(null)" : value;
    }

    //-------------------------------------
    //	The same levels under the other names the code uses
    //-------------------------------------

    public static void v(String tag, String message) { verbose(tag, message); }

    public static void d(String tag, String message) { debug(tag, message); }

    public static void logDebug(String tag, String message) { debug(tag, message); }

    public static void trace(String message) { verbose("TRACE", message); }

    public static void trace(String tag, String message) { verbose(tag, message); }

    public static void i(String tag, String message) { info(tag, message); }

    public static void i(String tag, String message, Throwable ex) { Log.i(safe(tag), safe(message), ex); }

    public static void event(String message) { info("EVENT", message); }

    public static void notice(String tag, String message) { info(tag, message); }

    public static void w(String tag, String message) { warn(tag, message); }

    public static void warning(String tag, String message) { warn(tag, message); }

    public static void logWarning(String tag, String message) { warn(tag, message); }

    public static void warnException(String tag, String message, Throwable ex) { Log.w(safe(tag), safe(message), ex); }

    public static void warnWithException(String tag, String message, Throwable ex) { warnException(tag, message, ex); }

    public static void warnError(String tag, String message, Throwable ex) { warnException(tag, message, ex); }

    public static void e(String tag, String message) { error(tag, message); }

    public static void e(String tag, String message, Throwable ex) { error(tag, message, ex); }

    public static void log(String tag, String message) { error(tag, message); }

    public static void log(String tag, String message, Throwable ex) { error(tag, message, ex); }

    public static void logError(String tag, String message) { error(tag, message); }

    public static void logError(String tag, String message, Throwable ex) { error(tag, message, ex); }

    public static void errorWithException(String tag, String message, Throwable ex) { error(tag, message, ex); }

    public static void logError(Throwable ex) { logException(ex); }

    public static void exception(Throwable ex) { logException(ex); }

    public static void printException(Throwable ex) { logException(ex); }

    public static void printError(Throwable ex) { logException(ex); }

    public static void recordException(Throwable ex) { logException(ex); }

    public static void report(Throwable ex) { logException(ex); }

    public static void reportException(Throwable ex) { logException(ex); }

    public static void logThrowable(Throwable ex) { logException(ex); }

    public static void logConnectionError(HttpURLConnection connection) { logErrorResponse(connection); }

    public static void logHttpError(HttpURLConnection connection) { logErrorResponse(connection); }

    public static void closeQuietly(HttpURLConnection connection) { closeConnection(connection); }

    public static void disconnect(HttpURLConnection connection) { closeConnection(connection); }
}
