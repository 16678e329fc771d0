/*
 * Writes the app's log to rotating text files in the cache directory's logs folder through a
 * java.util.logging FileHandler. The static level methods hand each record to writeRecord or
 * writeRecordWithThrowable, which post it to the main-thread Handler. There the lazily built
 * singleton publishes it. Each line holds the time, a one-letter level code from levelCode, a
 * slash, then "tag: message" and an optional stack trace. listLogFiles reports the paths of the
 * files written.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * Логирование приложения
 */

public class AppLog
{
    //-------------------------------------
    //	Basis
    //-------------------------------------

    private AppLog() {}

    /**
     * Returns the absolute paths of files in cache/logs whose names start with app_log, leaving
     * out the lock file. It returns null rather than an empty list when the folder is missing or
     * holds no such file, so callers must check for null. Any exception is logged through Log2 and
     * the paths gathered so far are returned.
     */
    public static ArrayList<String> listLogFiles()
    {
        ArrayList<String> ret = null;

        try
        {
            Context ctx = ApplicationCustom.getAppContext();
            File cacheDir = ctx.getCacheDir();
            if (cacheDir != null)
            {
                File dir = new File(cacheDir,"logs");
                if (dir.exists())
                {
                    for (File file : dir.listFiles())
                    {
                        if (file.isDirectory()) continue;
                        String name = file.getName();
                        if (name == null) continue;
                        if (!name.startsWith("app_log")) continue;
                        // The handler is opened with a count of 2 and a pattern without %g, so
                        // java.util.logging names the generations app_log.txt.0 and app_log.txt.1
                        // and the lock app_log.txt.lck. The prefix test keeps the generations and
                        // this line drops the lock.
                        if (name.endsWith(".lck")) continue;

                        if (ret == null) ret = new ArrayList<String>();
                        ret.add(file.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log2.logException(ex);
        }

        return ret;
    }

    // Синглтон
    public static AppLog getInstance()
    {
        // The instance is built on first use and opens the file at once; the method is not
        // synchronized, and the posted writers call it from the main-thread Handler.
        if(instance == null)
        {
            instance = new AppLog();
            instance.openFileHandler();
        }
        return instance;
    }



    /**
     * Creates cache/logs if needed and returns the pattern <cache>/logs/app_log.txt; any failure,
     * such as a missing context, yields null, and then no handler is opened.
     */
    private static String logFilePath()
    {
        String ret = null;

        try
        {
            Context ctx = ApplicationCustom.getAppContext();
            File cacheDir = ctx.getCacheDir();
            File dir = new File(cacheDir,"logs");
            dir.mkdirs();

            ret = String.format("%s%s%s%s", dir.getAbsolutePath(), java.io.File.separator, "app_log", ".txt");
        }
        catch (Exception ex) { }

        return ret;
    }

    private void openFileHandler()
    {
        try
        {
            String lcname = logFilePath();
            if (lcname != null)
            {
                // Each file is capped at 2 * 1024 * 1024 = 2,097,152 bytes with two generations
                // kept, so the log takes at most about 4 MiB. Append mode keeps earlier entries
                // across restarts instead of truncating them.
                try
                {
                    //----------------------
                    fileHandler = new FileHandler(lcname, 2 * 1024 * 1024/*bytes limit*/, 2/*max files count*/, true/*append*/);
                    // Формат строки: время, код уровня, сообщение и стек исключения
                    fileHandler.setFormatter(new Formatter()
                    {
                        @Override
                        public String format(LogRecord record)
                        {
                            if (record == null) return "";

                            try
                            {
                                // A SEVERE record with message "EXCEPT: trace" becomes the
                                // formatted time, then " E/EXCEPT: trace". If a throwable is set,
                                // a line separator and its stack trace follow, and one more
                                // separator ends the entry.
                                StringBuilder sb = new StringBuilder();
                                sb.append(StringUtils.formatTime(record.getMillis()));
                                sb.append(" " + levelCode(record.getLevel()) + "/");
                                sb.append(formatMessage(record));
                                Throwable thr = record.getThrown();
                                if (thr != null)
                                {
                                    sb.append(StringUtils.lineSeparator());
                                    sb.append(Log2.getStackTrace(thr));
                                }
                                return sb.append(StringUtils.lineSeparator()).toString();
                            }
                            catch (Exception exc)
                            {
                                // A formatting failure drops only this record and leaves the
                                // handler working.
                                return "";
                            }
                        }
                    });
                }
                catch (Exception exc)
                {
                    // On failure fileHandler stays null, and every later write returns without
                    // output.
                    logger = null;
                    fileHandler = null;
                }
            }
        }
        catch (Exception ex)
        {
            logger = null;
            fileHandler = null;
        }
    }

    public static void debug(String loggerName, String message)
    {
        writeRecord(Level.CONFIG, loggerName, message);
    }

    public static void error(String loggerName, String message)
    {
        // Only error- and warning-level calls raise logCount; debug, info and verbose leave it
        // unchanged.
        logCount++;
        writeRecord(Level.SEVERE, loggerName, message);
    }

    public static void errorWithThrowable(String loggerName, String message, Throwable thr)
    {
        logCount++;
        writeRecordWithThrowable(Level.SEVERE, loggerName, message, thr);
    }

    public static void logException(Throwable ex)
    {
        try
        {
            // The trace is written as message text under the tag EXCEPT rather than attached as a
            // throwable, and any failure is swallowed so this call cannot throw.
            String stack = Log2.getStackTrace(ex);
            logCount++;
            error("EXCEPT", stack);
        }
        catch (Exception exc) {}
    }

    public static void info(String loggerName, String message)
    {
        writeRecord(Level.INFO, loggerName, message);
    }

    public static void verbose(String loggerName, String message)
    {
        writeRecord(Level.FINE, loggerName, message);
    }

    public static void warning(String loggerName, String message)
    {
        logCount++;
        writeRecord(Level.WARNING, loggerName, message);
    }

    /**
     * Maps the five levels used here to V, D, I, W and E by comparing integer values. Null gives
     * UN, and any other level gives its own name, e.g. Level.FINEST gives FINEST.
     */
    public static String levelCode(Level level)
    {
        if (level == null) return "UN";

        String ret = null;

        int i = level.intValue();

        if (i == Level.FINE.intValue())
        {
            ret = "V";
        }
        else if(i == Level.CONFIG.intValue())
        {
            ret = "D";
        }
        else if(i == Level.INFO.intValue())
        {
            ret = "I";
        }
        else if(i == Level.WARNING.intValue())
        {
            ret = "W";
        }
        else if(i == Level.SEVERE.intValue())
        {
            ret = "E";
        }
        else
        {
            ret = level.toString();
        }

        return ret;
    }

    public static void warningWithThrowable(String loggerName, String message, Throwable thr)
    {
        logCount++;
        writeRecordWithThrowable(Level.WARNING, loggerName, message, thr);
    }

    // Запись в файл
    private static void writeRecord(final Level level, final String loggerName, final String message)
    {
        // Records are published only on the main-thread Handler, which keeps writes in post order;
        // with no handler the record is dropped silently.
        Handler handler = MainThread.getHandler();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AppLog appLog = getInstance();
                        // No file handler was opened, so the record is discarded.
                        if (appLog != null && appLog.fileHandler == null) return;

                        LogRecord rec = new LogRecord(level, String.format("%s: %s",
                                StringUtils.valueOrDefault(loggerName, "(NULL)"),
                                StringUtils.valueOrDefault(message, "(empty)")));
                        appLog.fileHandler.publish(rec);
                    }
                    catch (Exception exc)
                    {
                    }
                }
            });
        }
    }

    // Запись в файл
    private static void writeRecordWithThrowable(final Level level, final String loggerName, final String message, final Throwable thr)
    {
        Handler handler = MainThread.getHandler();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AppLog appLog = getInstance();
                        if (appLog != null && appLog.fileHandler == null) return;

                        LogRecord rec = new LogRecord(level, String.format("%s: %s",
                                StringUtils.valueOrDefault(loggerName, "(NULL)"),
                                StringUtils.valueOrDefault(message, "(empty)")));
                        // Attaching the throwable here makes the formatter append its stack trace
                        // after the message.
                        rec.setThrown(thr);
                        appLog.fileHandler.publish(rec);
                    }
                    catch (Exception exc)
                    {
                    }
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }




    //-------------------------------------
    //	Fields
    //-------------------------------------

    private static AppLog instance = null;

    /**
     * Null when the log file could not be opened; both write runnables check it before publishing.
     */
    private FileHandler fileHandler = null;
    private Logger logger = null;

    //----------
    private static volatile int logCount = 0;
    //----------
}
