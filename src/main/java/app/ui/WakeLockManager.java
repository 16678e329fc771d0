/*
 * Counts holder objects in a set: the first new holder acquires the lock and removing the last
 * releases it. Both public methods change the set and the lock under the set's monitor.
 */
package app.ui;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import app.job.AppLog;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * Holds one partial wake lock while at least one holder is registered.
 */
public class WakeLockManager {
    private static HashSet<Object> holders = new HashSet();
    private static volatile PowerManager.WakeLock wakeLock;

    private static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            // Falls back to the application context; if none exists or no PowerManager is
            // returned, no lock is taken and wakeLock stays null.
            if (context == null) {
                context = ApplicationCustom.getAppContext();
            }
            if (context != null) {
                PowerManager powerManager = (PowerManager) context.getSystemService("power");
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(1, AppLog.makeTag("WC_wake_lock"));
                    wakeLock.acquire();
                }
            }
        }
    }

    private static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void addHolder(Object holder, Context context) {
        if (holder != null && holders != null) {
            synchronized (holders) {
                // Adding a holder that is already present returns false and changes nothing, so a
                // duplicate add needs only one remove.
                if (holders.add(holder)) {
                    acquireWakeLock(context);
                }
            }
        }
    }

    public static void removeHolder(Object holder) {
        if (holder != null && holders != null) {
            synchronized (holders) {
                if (holders.remove(holder) && holders.size() <= 0) {
                    releaseWakeLock();
                }
            }
        }
    }
}
