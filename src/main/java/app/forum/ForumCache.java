package app.forum;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.db.Database;
import app.db.SqlUtils;
import app.ui.Log2;
import app.ui.MessageBus;

/**
 * Cache of the forums and channels the user follows: per forum its unread and new (important, or addressed to the
 * user) message counts, read from FORUM_MESSAGES and FORUM_MSG_PUSH, and the preview of its latest post.
 */
public class ForumCache {

    private static final String TAG = "FORUMCACHE";

    /** Catalog of forums and channels. */
    public static final int FORUM_CATALOG = 9;

    // indexes in a forum's counts
    private static final int UNREAD = 0;
    private static final int NEW = 1;

    // forum key (catalog, id) -> {unread, new}; replaced whole on every reload
    private static volatile HashMap<Long, int[]> counts = new HashMap<Long, int[]>();
    private static volatile boolean countsDirty = true;

    // forum key -> latest post; read incrementally by INCREMENT_ID
    private static final HashMap<Long, PostPreview> previews = new HashMap<Long, PostPreview>();
    private static int lastPreviewIncrement = 0;
    private static volatile boolean previewsDirty = true;

    private static final Object lock = new Object();
    private static Handler.Callback busCallback;

    //-------------------------------------
    //	Loading
    //-------------------------------------

    /** Starts the cache after the catalog is loaded: the read-info and reading-mode settings, then the counts. */
    public static void init() {
        ForumsReadInfoCache.initCache();
        ForumsReadingModeCache.initCache();
        synchronized (lock) {
            if (busCallback == null) {
                busCallback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        onBusMessage(msg.what);
                        return false;
                    }
                };
                MessageBus.addCallback(busCallback);
            }
            previews.clear();
            lastPreviewIncrement = 0;
        }
        invalidate();
        reload();
    }

    // forum messages, their read state or reading mode changed: counts are read again on next use
    private static void onBusMessage(int what) {
        switch (what) {
            case 76:    // RM_FORUM_READ_INFO
            case 99:    // RM_FORUM_MESSAGES_CHANGED
            case 106:   // RM_FORUM_MESSAGE_SEND_MODIFY_DONE
            case 163:   // RM_FORUM_READING_SCHEME_CHANGED
                invalidate();
                break;
            case 161:   // RM_FORUM_MESSAGE_DELETE_RESULT: a latest post may be gone
                synchronized (lock) {
                    previews.clear();
                    lastPreviewIncrement = 0;
                }
                invalidate();
                break;
            default:
                break;
        }
    }

    /** Marks the counts and previews stale; they are read again when next asked for. */
    public static void invalidate() {
        countsDirty = true;
        previewsDirty = true;
    }

    /** Reads the counts of all forums from the database. */
    public static void reload() {
        if (!Database.isOpen()) return;
        synchronized (lock) {
            // cleared first: an invalidate() during the queries makes the next use read again
            countsDirty = false;
            HashMap<Long, int[]> fresh = new HashMap<Long, int[]>();
            readCounts(fresh, SqlUtils.ForumMessages.countUnread(0), UNREAD);
            // announced by push but maybe not loaded yet: at least that many are unread
            readCounts(fresh, SqlUtils.ForumMsgPush.selectUnreadCounts(), UNREAD);
            readCounts(fresh, SqlUtils.ForumMessages.selectStatsWithMax(0), NEW);
            counts = fresh;
        }
    }

    // rows of (forum id, catalog id, count): keeps the larger count per forum
    private static void readCounts(HashMap<Long, int[]> into, String sql, int index) {
        Cursor cur = null;
        try {
            cur = Database.query(sql);
            if (cur != null && cur.moveToFirst()) {
                do {
                    int forumId = cur.getInt(0);
                    int catId = cur.getInt(1);
                    int n = cur.getInt(2);
                    if (n <= 0) continue;
                    Long key = key(catId, forumId);
                    int[] c = into.get(key);
                    if (c == null) {
                        c = new int[2];
                        into.put(key, c);
                    }
                    if (n > c[index]) c[index] = n;
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log2.error(TAG, "readCounts " + sql, e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    private static HashMap<Long, int[]> currentCounts() {
        if (countsDirty) reload();
        return counts;
    }

    private static Long key(int catId, int id) {
        return Long.valueOf(((long) catId << 32) | (id & 0xffffffffL));
    }

    //-------------------------------------
    //	Forums
    //-------------------------------------

    /** A forum or channel: an element of the forums' catalog. */
    public static boolean isForum(Element e) {
        return e instanceof GroupElement || (e != null && e.getCatalogId() == FORUM_CATALOG);
    }

    // e itself (when includeOwn), the forums linked with it and, below every forum, its sub-forums
    private static HashSet<Element> collectForums(Element e, boolean includeOwn) {
        HashSet<Element> result = new HashSet<Element>();
        if (e == null) return result;
        if (includeOwn) result.add(e);
        HashSet<Element> seen = new HashSet<Element>();
        seen.add(e);
        ArrayDeque<Element> queue = new ArrayDeque<Element>();
        // a forum's forums are its children; a user's or group's are linked either way
        addLinkedForums(e.getLinks().toHashSet(), seen, queue);
        if (!isForum(e)) addLinkedForums(e.getInLinks().toHashSet(), seen, queue);
        while (!queue.isEmpty()) {
            Element f = queue.poll();
            result.add(f);
            addLinkedForums(f.getLinks().toHashSet(), seen, queue);
        }
        return result;
    }

    private static void addLinkedForums(HashSet<Element> links, HashSet<Element> seen, ArrayDeque<Element> queue) {
        for (Element l : links) {
            if (isForum(l) && seen.add(l)) queue.add(l);
        }
    }

    private static int count(Element e, int index) {
        if (e == null) return 0;
        int[] c = currentCounts().get(key(e.getCatalogId(), e.getId()));
        return c != null ? c[index] : 0;
    }

    private static int total(Element e, int index, boolean includeOwn) {
        int sum = 0;
        for (Element f : collectForums(e, includeOwn)) sum += count(f, index);
        return sum;
    }

    //-------------------------------------
    //	Counts
    //-------------------------------------

    /** Unread messages of the element's own forum (a forum or channel, or the element's thread). */
    public static int getUnreadCount(Element forum) {
        return count(forum, UNREAD);
    }

    /** Unread messages of the element's forum, with those of its linked forums when withLinked. */
    public static int getUnreadCount(Element e, boolean withLinked) {
        return withLinked ? getTotalUnreadCount(e, true) : getUnreadCount(e);
    }

    /** New (important, or addressed to the user) unread messages of the element's own forum. */
    public static int getNewCount(Element forum) {
        return count(forum, NEW);
    }

    /** New unread messages of the element's forum, with those of its linked forums when withLinked. */
    public static int getNewCount(Element e, boolean withLinked) {
        return withLinked ? getTotalNewCount(e, true) : getNewCount(e);
    }

    /** Unread messages of all forums linked with the element (and its own when includeOwn). */
    public static int getTotalUnreadCount(Element e, boolean includeOwn) {
        return total(e, UNREAD, includeOwn);
    }

    /** New unread messages of all forums linked with the element (and its own when includeOwn). */
    public static int getTotalNewCount(Element e, boolean includeOwn) {
        return total(e, NEW, includeOwn);
    }

    //-------------------------------------
    //	Latest posts
    //-------------------------------------

    /** The latest (not deleted) post of a forum, null when none is stored. */
    public static PostPreview getPostPreview(Element forum) {
        return forum == null ? null : getPostPreview(forum.getCatalogId(), forum.getId());
    }

    public static PostPreview getPostPreview(int catId, int forumId) {
        synchronized (lock) {
            if (previewsDirty) loadPreviews();
            return previews.get(key(catId, forumId));
        }
    }

    // reads the latest posts added since the last read; called under lock
    private static void loadPreviews() {
        if (!Database.isOpen()) return;
        previewsDirty = false;
        Cursor cur = null;
        try {
            cur = Database.query(SqlUtils.ForumMessages.selectLatestByForum(lastPreviewIncrement));
            if (cur != null && cur.moveToFirst()) {
                do {
                    PostPreview pp = new PostPreview(cur.getInt(1), cur.getInt(0));
                    pp.date = cur.getInt(2);
                    pp.senderId = cur.getInt(3);
                    pp.content = cur.getString(4);
                    pp.version = cur.getInt(5);
                    pp.subject = cur.getString(6);
                    Long k = key(pp.catId, pp.forumId);
                    PostPreview old = previews.get(k);
                    if (old == null || pp.date >= old.date) previews.put(k, pp);
                    if (pp.version > lastPreviewIncrement) lastPreviewIncrement = pp.version;
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log2.error(TAG, "loadPreviews", e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    //-------------------------------------
    //	Nested types
    //-------------------------------------

    /** An element of the forums' catalog (9): a forum or channel, whose unread counter is its unread messages. */
    public static class GroupElement extends Element {

        public GroupElement(int id, ElementRegistry registry) {
            super(id, registry);
        }

        @Override
        public int getCounter(int kind) {
            if (kind == COUNTER_UNREAD) return ForumCache.getTotalUnreadCount(this, true);
            return super.getCounter(kind);
        }
    }

    /** Something that wants the user's attention in a service's forum: the service (catId, elId), its forum, a title. */
    public static class AttentionEvent {
        public final int catId;
        public final int elId;
        public final String title;
        /** The forum the event comes from. */
        public final Element element;

        public AttentionEvent(int catId, int elId, String title, Element element) {
            this.catId = catId;
            this.elId = elId;
            this.title = title;
            this.element = element;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AttentionEvent)) return false;
            AttentionEvent a = (AttentionEvent) o;
            return a.catId == catId && a.elId == elId;
        }

        @Override
        public int hashCode() {
            return catId * 31 + elId;
        }
    }

    /** The latest post of a forum; version is its increment id, which grows with every new post. */
    public static class PostPreview {
        public final int catId;
        public final int forumId;
        public int senderId;
        public int date;
        public String subject;
        public String content;
        public int version;

        public PostPreview(int catId, int forumId) {
            this.catId = catId;
            this.forumId = forumId;
        }
    }
}
