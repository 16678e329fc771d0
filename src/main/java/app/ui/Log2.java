package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

/**
 * The app's log: every entry goes to logcat and to the app's log file ({@link AppLog}).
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
        AppLog.verbose(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(safe(tag), safe(message));
        AppLog.debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(safe(tag), safe(message));
        AppLog.info(tag, message);
    }

    public static void info(String tag, String message, Throwable ex) {
        info(tag, message + " " + getStackTrace(ex));
    }

    public static void warn(String tag, String message) {
        Log.w(safe(tag), safe(message));
        AppLog.warning(tag, message);
    }

    public static void warnException(String tag, String message, Throwable ex) {
        warn(tag, message + " " + getStackTrace(ex));
    }

    public static void error(String tag, String message) {
        Log.e(safe(tag), safe(message));
        AppLog.error(tag, message);
    }

    public static void error(String tag, String message, Throwable ex) {
        Log.e(safe(tag), safe(message), ex);
        AppLog.errorWithThrowable(tag, message, ex);
    }

    public static void logException(Throwable ex) {
        Log.e(EXCEPTION_TAG, getStackTrace(ex));
        AppLog.logException(ex);
    }

    /** Keeps the report of a crash in the app's log files (sent with the logs), whatever happens next. */
    public static void saveCrash(Context context, String report) {
        Log.e("CRASH", safe(report));
        try {
            File dir = new File(context.getCacheDir(), "logs");
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "app_log_crash.txt"), true)) {
                out.write(safe(report));
                out.write('\n');
            }
        } catch (Exception ignored) {
        }
    }

    public static String getStackTrace(Throwable ex) {
        if (ex == null) return "";
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Logs why an HTTP request failed: its status line. */
    public static void logConnectionError(HttpURLConnection connection) {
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

    //-------------------------------------
    //	Sending the logs to the developers
    //-------------------------------------

    /** The session the logs belong to (they are sent under it). */
    public static int getSessionId() {
        return app.job.Session.getSessionId();
    }

    /**
     * Sends the app's log files (AppLog.listLogFiles) with the user's report: a multipart POST to
     * ServerUrls.getLogsUrl(), made on a thread of its own when sendImmediately, else queued on the app's background
     * thread after delayMs. onSuccess or onFail (either may be null) then runs on the main thread.
     */
    public static void sendReport(Context context, final String header, final String kind, boolean sendImmediately,
                                  int delayMs, final Runnable onSuccess, final Runnable onFail, final String report) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                boolean sent = postReport(header, kind, report);
                Runnable then = sent ? onSuccess : onFail;
                if (then != null) MainThread.getHandler().post(then);
            }
        };
        if (sendImmediately) {
            new Thread(send, "SendReport").start();
        } else {
            TaskScheduler.schedule(send, delayMs);
        }
    }

    // posts header, kind, report text and the log files; true when the server took them (HTTP 200)
    private static boolean postReport(String header, String kind, String report) {
        HttpURLConnection con = null;
        try {
            String boundary = "SendLogsReport" + System.currentTimeMillis();
            con = (HttpURLConnection) new java.net.URL(ServerUrls.getLogsUrl()).openConnection();
            UserAgentHelper.applyUserAgent(con);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            java.io.DataOutputStream out = new java.io.DataOutputStream(con.getOutputStream());
            MultipartWriter.writeFormField(out, boundary, "header", safe(header), true);
            MultipartWriter.writeFormField(out, boundary, "type", safe(kind), true);
            MultipartWriter.writeFormField(out, boundary, "user_id", String.valueOf(app.job.Session.getUserId()), true);
            MultipartWriter.writeBinaryField(out, boundary, "report", safe(report).getBytes("UTF-8"), true);
            java.util.ArrayList<String> files = AppLog.listLogFiles();
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    File file = new File(files.get(i));
                    try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                        MultipartWriter.writeStreamPart(out, boundary, String.format(
                                "Content-Disposition: form-data; name=\"file%d\"; filename=\"%s\"", i, file.getName()),
                                "text/plain", in, true);
                    }
                }
            }
            MultipartWriter.writeFinalBoundary(out, boundary);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                logConnectionError(con);
                return false;
            }
            info("SendLogs", "report sent: " + safe(header));
            return true;
        } catch (Exception ex) {
            error("SendLogs", "report not sent: " + safe(header), ex);
            return false;
        } finally {
            closeConnection(con);
        }
    }

    private static String safe(String value) {
        return value == null ? "(null)" : value;
    }
}
