package app.job;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contacts.Element;
import app.contacts.UnknownRequestManager;
import app.db.Database;
import app.forum.CatalogStore;
import app.forum.ReceiveStore;
import app.ui.AutoAwayManager;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.ServerUrls;
import app.ui.TaskScheduler;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's shared state and helpers that the code reaches through one name, and the value types of the protocol.
 */
public final class AppLog {

    private static final String TAG = "AppLog";

    /** The app's name as the server knows it (the `app_name` URL parameter): the application package. */
    private static final String APP_NAME = packageOf(ApplicationCustom.class.getName());

    /** Preference keys read here; the login code stores the token, the settings screen the list mode. */
    private static final String PREF_AUTH_TOKEN = "auth_token";
    private static final String PREF_COMPACT_MODE = "compact_mode";

    /** An active session is reported away once it is older than this (AutoAwayManager). */
    public static long autoAwaySeconds = 24 * 3600L;

    private static final AppLog INSTANCE = new AppLog();

    private static final Object stampLock = new Object();
    private static long lastStamp = 0L;
    private static final SecureRandom random = new SecureRandom();

    /** The store whose state tells whether catalog requests can run (the catalog subscription). */
    public ReceiveStore store;

    private AppLog() {
    }

    private static String packageOf(String className) {
        int dot = className.lastIndexOf('.');
        return dot > 0 ? className.substring(0, dot) : className;
    }

    public static AppLog getInstance() {
        INSTANCE.store = CatalogStore.instance;
        return INSTANCE;
    }

    //-------------------------------------
    //	Logging
    //-------------------------------------

    /** Starts writing the log to the app's log file as well as to logcat. */
    public static void startLogging() {
        app.ui.AppLog.getInstance();
        Log2.info(TAG, "logging started");
    }

    /** Logs that the object named objectName was null when the method where needed it. */
    public static void logNullController(String objectName, String where) {
        Log2.warn(objectName, "null in " + where);
    }

    public static void logElement(Element element) {
        Log2.verbose("ELEMENT", String.valueOf(element));
    }

    /**
     * Logs label with the time passed since start (a value this method returned before; 0 starts a
     * measurement) and returns the current time for the next call.
     */
    public static long logTiming(String label, long start) {
        long now = SystemClock.elapsedRealtime();
        if (start > 0L) Log2.debug("TIMING", label + " " + (now - start) + " ms");
        else Log2.debug("TIMING", label);
        return now;
    }

    /** A wake-lock tag in the "app:name" form PowerManager asks for. */
    public static String makeTag(String name) {
        return APP_NAME + ":" + name;
    }

    //-------------------------------------
    //	Platform
    //-------------------------------------

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /** Whether this build is debuggable. */
    public static boolean isDebug() {
        Context ctx = ApplicationCustom.getAppContext();
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    //-------------------------------------
    //	State
    //-------------------------------------

    public static String getAuthToken() {
        String token = Database.Preferences.getString(PREF_AUTH_TOKEN, "");
        return token == null ? "" : token;
    }

    /** The auth token, or null when there is none. */
    public static String getToken() {
        String token = getAuthToken();
        return token.length() == 0 ? null : token;
    }

    /** Pushes are off when the user has turned the app's notifications off (or there is no app context yet). */
    public static boolean isPushDisabled() {
        Context ctx = ApplicationCustom.getAppContext();
        return ctx == null || !NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /** Compact lists (no status icons, no extra tab headers): the user's setting. */
    public static boolean isCompactMode() {
        return Database.Preferences.getInt(PREF_COMPACT_MODE, 0) != 0;
    }

    public static boolean isAuthorized() {
        return Session.isLoggedIn();
    }

    /** Without a logged-in session the app shows the web account's pages. */
    public static boolean isAccountMode() {
        return !isAuthorized();
    }

    public static boolean isOffline() {
        return !Session.isOnline();
    }

    public static boolean isActive() {
        return Session.isActive();
    }

    /** Whether one of the app's activities is on screen. */
    public static boolean isAppActive() {
        return ApplicationCustom.isAppInForeground();
    }

    /** The app is in the background: lists skip their live updates. */
    public static boolean isSuspended() {
        return !isAppActive();
    }

    /** Do-not-disturb: the user's own status says "dnd". */
    public static boolean isQuietMode() {
        String status = Session.statusText;
        return status != null && status.toLowerCase().contains("dnd");
    }

    //-------------------------------------
    //	Events
    //-------------------------------------

    private static volatile boolean messagesRefreshPending = false;
    private static volatile boolean newsCatRefreshPending = false;

    private static final Runnable refreshMessagesTask = new Runnable() {
        @Override
        public void run() {
            messagesRefreshPending = false;
            MessageBus.send(56, 0, 0, null);
        }
    };

    private static final Runnable refreshNewsCatTask = new Runnable() {
        @Override
        public void run() {
            newsCatRefreshPending = false;
            MessageBus.send(96, 0, 0, null);
        }
    };

    /** Announces RM_MESSAGES_CHANGED after delayMs; calls within the delay make one announcement. */
    public static void refreshMessages(int delayMs) {
        messagesRefreshPending = true;
        TaskScheduler.schedule(refreshMessagesTask, delayMs);
    }

    /** Announces that the forum (news category) list changed, after delayMs, coalesced like refreshMessages. */
    public static void refreshNewsCat(int delayMs) {
        newsCatRefreshPending = true;
        TaskScheduler.schedule(refreshNewsCatTask, delayMs);
    }

    public static void postEvent(int what) {
        MessageBus.send(what);
    }

    /**
     * Called by MessageBus before it delivers a message; true drops it. A bare "messages changed" or
     * "forums changed" is dropped while a refresh of the same kind is already scheduled.
     */
    public static boolean interceptMessage(int what, int arg1, int arg2, Object obj) {
        if (obj != null || arg1 != 0 || arg2 != 0) return false;
        if (what == 56) return messagesRefreshPending;
        if (what == 96) return newsCatRefreshPending;
        return false;
    }

    /** The app came back to the foreground: resend what waits, reload unknown elements, refresh the away state. */
    public static void restartJobs() {
        AutoAwayManager.updateActiveTime();
        AutoAwayManager.update();
        if (Session.isOnline()) {
            SendJobs.resendStored(0, null, "restart_jobs");
            UnknownRequestManager.scheduleLoad();
        }
    }

    /** The user is looking at a screen again. */
    public static void onFragmentResumed() {
        AutoAwayManager.updateActiveTime();
    }

    /** Makes sure the element's data is (being) loaded: unknown ones are requested, stale ones updated. */
    public static void ensureLoaded(Element element) {
        UnknownRequestManager.submitRequest(element, true);
    }

    //-------------------------------------
    //	Time and ids
    //-------------------------------------

    /** Unix time in seconds. */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A server time (unix seconds; a value already in milliseconds is kept) as unix milliseconds. */
    public static long toUnix(long time) {
        if (time > 0L && time < 100000000000L) return time * 1000L;
        return time;
    }

    /** A millisecond time stamp that is greater than every one returned before. */
    public static long nextStamp() {
        synchronized (stampLock) {
            long now = System.currentTimeMillis();
            lastStamp = now > lastStamp ? now : lastStamp + 1;
            return lastStamp;
        }
    }

    /** A random positive id. */
    public static long randomId() {
        return random.nextLong() & Long.MAX_VALUE;
    }

    /** Two ints as one long key (first in the high half). */
    public static long packKey(int first, int second) {
        return ((long) first << 32) | (second & 0xFFFFFFFFL);
    }

    //-------------------------------------
    //	URLs
    //-------------------------------------

    /** Fills the placeholders the server URL templates carry (app name, auth token, user and session...). */
    public static String resolveUrl(String template) {
        if (template == null) return "";
        String url = template;
        if (url.indexOf("__") < 0) return url;
        url = url.replace("__APP_NAME__", Uri.encode(APP_NAME));
        url = url.replace("__AUTH_TOKEN__", Uri.encode(getAuthToken()));
        url = url.replace("__USER_ID__", String.valueOf(Session.getUserId()));
        url = url.replace("__SESSION_ID__", String.valueOf(Session.getSessionId()));
        url = url.replace("__USER_TIME__", String.valueOf(currentTime()));
        url = url.replace("__RUN_MODE__", isDebug() ? "debug" : "release");
        url = url.replace("__PLATFORM__", "android");
        if (url.contains("__INNER_MINITEL__")) {
            url = url.replace("__INNER_MINITEL__", String.valueOf(Session.getInnerHostPrefix()));
        }
        if (url.contains("__INNER_ORG_ID__")) {
            url = url.replace("__INNER_ORG_ID__", String.valueOf(Session.getCompanyId()));
        }
        return url;
    }

    /** A resolved URL that has a scheme and host: a bare path gets the portal host. */
    public static String withBaseUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.startsWith("//")) {
            u = "https:" + u;
        } else if (u.startsWith("/")) {
            u = "https://" + ServerUrls.getHost() + u;
        } else if (!u.contains("://")) {
            u = "https://" + u;
        }
        return resolveUrl(u);
    }

    /** The base URL ready for "&name=value" to be appended. */
    public static String normalizeBaseUrl(String baseUrl) {
        String url = withBaseUrl(baseUrl);
        if (url.length() > 0 && url.indexOf('?') < 0) url = url + "?";
        return url;
    }

    /** A URL to open a message's file: a local file as file://, anything else as an absolute server URL. */
    public static String toFileUrl(String path) {
        if (path == null) return "";
        if (path.startsWith("/") && !path.startsWith("//") && new File(path).exists()) {
            return Uri.fromFile(new File(path)).toString();
        }
        return withBaseUrl(path);
    }

    //-------------------------------------
    //	Value types
    //-------------------------------------

    /** A pair of ints that names one object: catalog and element, server and number, chat and message. */
    public static class ElementId {
        public int first;
        public int second;

        public ElementId(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public void set(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public void update(int first, int second) {
            set(first, second);
        }

        /** Not a placeholder: neither half negative, not both zero. */
        public boolean isValid() {
            return first >= 0 && second >= 0 && (first != 0 || second != 0);
        }

        public static boolean isValid(ElementId id) {
            return id != null && id.isValid();
        }

        /** The key form "first:second" that element keys use. */
        public static String keyOf(int first, int second) {
            return first + ":" + second;
        }

        /** Parses "first:second" (',' also separates); null when the text is not such a pair. */
        public static ElementId parse(String text) {
            if (text == null) return null;
            String s = text.trim();
            int sep = s.indexOf(':');
            if (sep < 0) sep = s.indexOf(',');
            if (sep <= 0 || sep == s.length() - 1) return null;
            try {
                return new ElementId(Integer.parseInt(s.substring(0, sep).trim()),
                        Integer.parseInt(s.substring(sep + 1).trim()));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /** Parses a ';'-separated list of pairs into the store; returns how many were read. */
        public static int parse(String text, CacheStore into) {
            if (text == null || text.length() == 0) return 0;
            int count = 0;
            for (String part : text.split(";")) {
                ElementId id = parse(part);
                if (id == null) continue;
                if (into != null) into.add(id);
                count++;
            }
            return count;
        }

        /** The ids as "a:b;c:d", the form parse(String, CacheStore) reads. */
        public static String join(Collection<ElementId> ids) {
            StringBuilder sb = new StringBuilder();
            if (ids == null) return "";
            for (ElementId id : ids) {
                if (id == null) continue;
                if (sb.length() > 0) sb.append(';');
                sb.append(id.first).append(':').append(id.second);
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ElementId)) return false;
            ElementId other = (ElementId) o;
            return first == other.first && second == other.second;
        }

        @Override
        public int hashCode() {
            return 31 * first + second;
        }

        @Override
        public String toString() {
            return first + ":" + second;
        }

        /** A set of pairs. */
        public static class CacheStore extends HashSet<ElementId> {

            public boolean add(int first, int second) {
                return add(new ElementId(first, second));
            }

            public boolean contains(int first, int second) {
                return contains(new ElementId(first, second));
            }

            public boolean remove(int first, int second) {
                return remove(new ElementId(first, second));
            }

            public boolean addPair(int first, int second) {
                return add(first, second);
            }

            public boolean record(int first, int second) {
                return add(first, second);
            }

            public boolean addEntry(int first, int second) {
                return add(first, second);
            }

            public boolean containsId(int first, int second) {
                return contains(first, second);
            }

            public boolean containsPair(int first, int second) {
                return contains(first, second);
            }
        }
    }

    /** A server object id: serial and number; the same pair as an element's count range. */
    public static class IdPair extends app.contacts.Element.CountRange {
        public IdPair(int serId, int numId) {
            super(numId, serId);
        }
    }

    /** A message in a list: its two ids and its date (seconds). */
    public static class GridSpec {
        public int primaryId;
        public int secondaryId;
        public int date;

        public GridSpec(int primaryId, int secondaryId, int date) {
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
            this.date = date;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GridSpec)) return false;
            GridSpec other = (GridSpec) o;
            return primaryId == other.primaryId && secondaryId == other.secondaryId && date == other.date;
        }

        @Override
        public int hashCode() {
            return (31 * primaryId + secondaryId) * 31 + date;
        }

        @Override
        public String toString() {
            return primaryId + ":" + secondaryId + "@" + date;
        }
    }

    /**
     * The 24-byte header of every record of the binary protocol: six little-endian ints
     * serId, numId, userId, objectId (the message type: base type in the low byte, subtype above), date, errCode.
     */
    public static class ClockState {
        public static final int SIZE = 24;

        public int serId;
        public int numId;
        public int userId;
        public int objectId;
        public int date;
        public int errCode;

        /** The low byte of objectId (base type) and the rest (subtype). */
        public int type;
        public int subtype;

        public ClockState() {
        }

        /** Reads the header at the buffer's position; the position then stands at the record body. */
        public void readFrom(PacketBuffer buf) {
            serId = buf.readInt();
            numId = buf.readInt();
            userId = buf.readInt();
            objectId = buf.readInt();
            date = buf.readInt();
            errCode = buf.readInt();
            splitType();
        }

        public void read(PacketBuffer buf) {
            readFrom(buf);
        }

        public void parse(PacketBuffer buf) {
            readFrom(buf);
        }

        /** Sets the header of a record the client itself sent (the reply gave its server ids and date). */
        public void fill(int msgType, int serId, int numId, int userId, int date, int status) {
            this.objectId = msgType;
            this.serId = serId;
            this.numId = numId;
            this.userId = userId;
            this.date = date;
            this.errCode = status;
            splitType();
        }

        /** Re-targets the record to another subtype, keeping its base type. */
        public void convertTo(int newSubtype) {
            objectId = ProtocolUtils.combineBytes(ProtocolUtils.lowByte(objectId), newSubtype);
            splitType();
        }

        private void splitType() {
            type = ProtocolUtils.lowByte(objectId);
            subtype = ProtocolUtils.getHighByte(objectId);
        }

        /** The record kind, for packet dumps. */
        public String getKind() {
            return "RIPM(" + type + "," + subtype + ")";
        }

        public String describe() {
            return String.format("%d:%d type=%d/%d user=%d date=%d err=%d",
                    serId, numId, type, subtype, userId, date, errCode);
        }

        public String summary() {
            return describe();
        }

        @Override
        public String toString() {
            return "ClockState{" + describe() + "}";
        }
    }

    /**
     * Keeps the (serial, number, date) of the records the stores have processed, the values a receipt
     * confirms. Records registered between beginBatch and endBatch are kept together when the batch ends.
     */
    public static class BufferCodec {
        private static final int MAX_KEPT = 512;

        private final LinkedHashMap<ElementId, Integer> processed = new LinkedHashMap<ElementId, Integer>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ElementId, Integer> eldest) {
                return size() > MAX_KEPT;
            }
        };
        private final LinkedHashMap<ElementId, Integer> batch = new LinkedHashMap<>();
        private int depth = 0;

        public synchronized void beginBatch() {
            depth++;
        }

        public synchronized void endBatch() {
            if (depth > 0) depth--;
            if (depth == 0 && !batch.isEmpty()) {
                processed.putAll(batch);
                Log2.verbose(TAG, "codec: batch of " + batch.size() + " records");
                batch.clear();
            }
        }

        public synchronized void register(int serId, int numId, int value) {
            ElementId key = new ElementId(serId, numId);
            if (depth > 0) batch.put(key, value);
            else processed.put(key, value);
        }
    }
}
