package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

import app.contacts.Element;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's own notifications (channel names, cancelling, icons) and the per-element notice board:
 * screens listen for, and request, fresh data of one kind (request code) about an element.
 */
public final class Notifier {

    /** RM_NEED_TO_RELOAD_ELEMENT_INFO: a request; arg1 = request code, arg2 = request id, obj = element. */
    public static final int MSG_REQUEST = 151;
    /** RM_GET_ELEMENT_INFO_TASK_COMPLETED: an update; arg1 = request code, arg2 = flag (1/0), obj = element(s). */
    public static final int MSG_UPDATE = 172;
    /** A request not answered within this time is sent again by the next sendRequest. */
    private static final long REQUEST_TIMEOUT_MS = 30000L;
    private static final String TAG = "NOTIFIER";

    private static Notifier instance;
    private static final Object lock = new Object();
    private static final HashMap<Key, LinkedHashSet<Handler.Callback>> listeners = new HashMap<>();
    private static final HashMap<Key, RequestEntry> requests = new HashMap<>();
    private static int lastRequestId = 0;

    private Notifier() {
    }

    public static synchronized Notifier getInstance() {
        if (instance == null) instance = new Notifier();
        return instance;
    }

    /** A request for fresh data of kind requestCode about element, sent at time with the given id. */
    public static class RequestEntry {
        public final Element element;
        public final int requestCode;
        public long time;
        public int id;

        public RequestEntry(Element element, int requestCode, long time, int id) {
            this.element = element;
            this.requestCode = requestCode;
            this.time = time;
            this.id = id;
        }

        // one request per element and kind
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RequestEntry)) return false;
            RequestEntry other = (RequestEntry) o;
            return requestCode == other.requestCode && same(element, other.element);
        }

        @Override
        public int hashCode() {
            return 31 * (element == null ? 0 : element.hashCode()) + requestCode;
        }

        @Override
        public String toString() {
            return String.format("req{%s code=%d id=%d}", element, requestCode, id);
        }
    }

    /** A listener for updates of kind requestCode about element (null element: about any element). */
    public static class ListenerEntry {
        private final Element element;
        public final int requestCode;
        public final Handler.Callback listener;

        public ListenerEntry(Element element, int requestCode, Handler.Callback listener) {
            this.element = element;
            this.requestCode = requestCode;
            this.listener = listener;
        }

        public Element getElement() {
            return element;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ListenerEntry)) return false;
            ListenerEntry other = (ListenerEntry) o;
            return requestCode == other.requestCode && listener == other.listener && same(element, other.element);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * (element == null ? 0 : element.hashCode()) + requestCode)
                    + (listener == null ? 0 : System.identityHashCode(listener));
        }
    }

    /** Registry key: an element (or null for any) and a request code. */
    private static final class Key {
        final Element element;
        final int code;

        Key(Element element, int code) {
            this.element = element;
            this.code = code;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key other = (Key) o;
            return code == other.code && same(element, other.element);
        }

        @Override
        public int hashCode() {
            return 31 * (element == null ? 0 : element.hashCode()) + code;
        }
    }

    private static boolean same(Element a, Element b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Registers listener for updates of kind requestCode about element; they arrive on the main thread. */
    public static void addListener(Element element, int requestCode, Handler.Callback listener) {
        if (listener == null) return;
        synchronized (lock) {
            Key key = new Key(element, requestCode);
            LinkedHashSet<Handler.Callback> set = listeners.get(key);
            if (set == null) {
                set = new LinkedHashSet<>();
                listeners.put(key, set);
            }
            set.add(listener);
        }
    }

    public static void removeListener(Element element, int requestCode, Handler.Callback listener) {
        if (listener == null) return;
        synchronized (lock) {
            Key key = new Key(element, requestCode);
            LinkedHashSet<Handler.Callback> set = listeners.get(key);
            if (set != null) {
                set.remove(listener);
                if (set.isEmpty()) listeners.remove(key);
            }
        }
    }

    /**
     * Asks the data owners for fresh data of kind requestCode about element (MessageBus RM_NEED_TO_RELOAD_ELEMENT_INFO);
     * a request still pending and not timed out is not sent again. Returns the request id.
     */
    public static int sendRequest(Element element, int requestCode) {
        long now = System.currentTimeMillis();
        RequestEntry entry;
        synchronized (lock) {
            Key key = new Key(element, requestCode);
            entry = requests.get(key);
            if (entry != null && entry.id > 0 && now - entry.time < REQUEST_TIMEOUT_MS) {
                return entry.id;
            }
            entry = new RequestEntry(element, requestCode, now, ++lastRequestId);
            requests.put(key, entry);
        }
        Log2.debug(TAG, "sendRequest " + entry);
        MessageBus.send(MSG_REQUEST, requestCode, entry.id, element);
        return entry.id;
    }

    /** Forgets the pending request of kind requestCode about element; id &lt; 0 matches any request id. */
    public static void cancelRequest(Element element, int requestCode, int id) {
        synchronized (lock) {
            Key key = new Key(element, requestCode);
            RequestEntry entry = requests.get(key);
            if (entry != null && (id < 0 || entry.id == id)) {
                requests.remove(key);
            }
        }
    }

    /**
     * Delivers fresh data of kind requestCode about elements: answers their pending requests, hands each element to
     * its listeners (and to the listeners for any element) on the main thread, then posts one RM_GET_ELEMENT_INFO_TASK_COMPLETED
     * with the list. flag is the caller's flag (e.g. notify the user, resend biz options), passed on in arg2.
     */
    public void sendUpdate(int requestCode, Collection<? extends Element> elements, boolean flag) {
        if (elements == null) return;
        final int arg2 = flag ? 1 : 0;
        ArrayList<Element> list = new ArrayList<>(elements);
        ArrayList<Object[]> deliveries = new ArrayList<>();
        synchronized (lock) {
            LinkedHashSet<Handler.Callback> any = listeners.get(new Key(null, requestCode));
            for (Element e : list) {
                if (e == null) continue;
                Key key = new Key(e, requestCode);
                requests.remove(key);
                LinkedHashSet<Handler.Callback> set = listeners.get(key);
                if (set != null) {
                    for (Handler.Callback cb : set) deliveries.add(new Object[] { cb, e });
                }
                if (any != null) {
                    for (Handler.Callback cb : any) deliveries.add(new Object[] { cb, e });
                }
            }
        }
        Log2.debug(TAG, String.format("sendUpdate code=%d count=%d listeners=%d flag=%s",
                requestCode, list.size(), deliveries.size(), flag));
        for (Object[] d : deliveries) {
            deliver((Handler.Callback) d[0], requestCode, arg2, d[1]);
        }
        if (!list.isEmpty()) {
            MessageBus.send(MSG_UPDATE, requestCode, arg2, list);
        }
    }

    /** The same delivery under the name the notification store uses; notify is passed on as the flag. */
    public void notifyElements(int requestCode, Collection<? extends Element> elements, boolean notify) {
        sendUpdate(requestCode, elements, notify);
    }

    private static void deliver(final Handler.Callback listener, final int requestCode, final int arg2, final Object obj) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // the listener may have been removed since the update was queued
                if (!isRegistered(listener, requestCode, obj)) return;
                Message msg = Message.obtain();
                msg.what = MSG_UPDATE;
                msg.arg1 = requestCode;
                msg.arg2 = arg2;
                msg.obj = obj;
                try {
                    listener.handleMessage(msg);
                } catch (Exception e) {
                    Log2.error(TAG, "listener failed for code=" + requestCode, e);
                }
            }
        });
    }

    private static boolean isRegistered(Handler.Callback listener, int requestCode, Object obj) {
        synchronized (lock) {
            LinkedHashSet<Handler.Callback> set = listeners.get(new Key((Element) obj, requestCode));
            if (set != null && set.contains(listener)) return true;
            set = listeners.get(new Key(null, requestCode));
            return set != null && set.contains(listener);
        }
    }

    /** Removes the app's notifications shown with tag key. */
    public static void cancel(String key) {
        if (key == null) return;
        Context context = ApplicationCustom.getAppContext();
        if (context == null) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] active = nm.getActiveNotifications();
                if (active != null) {
                    for (StatusBarNotification sbn : active) {
                        if (key.equals(sbn.getTag())) nm.cancel(key, sbn.getId());
                    }
                }
            }
            // the ids the app shows tagged notifications with
            nm.cancel(key, 0);
            nm.cancel(key, 1);
        } catch (Exception e) {
            Log2.error(TAG, "cancel " + key, e);
        }
    }

    /** Sets the small and large icons of a notification's content view, when it has one. */
    public static void applyIcons(Context context, RemoteViews contentView, int smallIconId, int largeIconId) {
        if (contentView == null) return;
        try {
            if (largeIconId > 0) contentView.setImageViewResource(android.R.id.icon, largeIconId);
            if (smallIconId > 0) {
                Resources res = context != null ? context.getResources() : Resources.getSystem();
                int rightIcon = res.getIdentifier("right_icon", "id", "android");
                if (rightIcon > 0) contentView.setImageViewResource(rightIcon, smallIconId);
            }
        } catch (Exception e) {
            Log2.error(TAG, "applyIcons", e);
        }
    }

    public static String getChannelName(int cid) {
        switch (cid) {
            case 1: return "Сообщения от пользователей";
            case 2: return "Важные сообщения в форумах";
            case 3: return "Напоминания о пометках";
            case 4: return "Уведомления портала";
            case 7: return "Напоминания о заметках";
            case 8: return "Периодические напоминания";
            case 1013: return "Уведомления со ссылкой";
            case 2000: return "Загрузка файлов";
            case 2100: return "Выгрузка файлов";
            default: return "Уведомления";
        }
    }

    public static String getChannelDescription(int cid) {
        switch (cid) {
            case 1: return "Новые сообщения от других пользователей";
            case 2: return "Новые важные сообщения в форумах и каналах";
            case 3: return "Срабатывание напоминаний, заданных в пометках";
            case 4: return "Новые уведомления портала";
            case 7: return "Срабатывание напоминаний, заданных в заметках";
            case 8: return "Срабатывание периодических напоминаний";
            case 1013: return "Уведомления, ведущие по ссылке";
            case 2000: return "Ход загрузки файлов с сервера";
            case 2100: return "Ход выгрузки файлов на сервер";
            default: return "Уведомления приложения";
        }
    }
}
