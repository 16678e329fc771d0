package app.ui;

import android.os.Handler;
import android.os.Looper;

/** The app's main (UI) thread: its handler, and the notice that the catalog data shown on it changed. */
public final class MainThread {

    private static Handler handler;

    private MainThread() {
    }

    public static synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Tells the screens that the contact list they show has changed (RM_CONTACTLIST_CHANGED). */
    public static void notifyChanged() {
        MessageBus.send(63);
    }
}
