package app.forum;

import android.database.Cursor;
import android.os.Message;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Job;
import app.job.PacketBuffer;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.TaskScheduler;

/**
 * The store of the forums' and channels' messages (table FORUM_MESSAGES): it writes the message records that
 * MessagesSyncTask receives, hands out the local ids (increment, operation and local message ids) and tells
 * ForumCache and the screens which forums changed.
 */
public class ForumManager extends ReceiveStore {

    private static final String TAG = "FORUMMGR";

    /** The online object (base 3, subtype 77) of the messages the user linked with elements. */
    private static final int CONNECTION_SUBTYPE = 77;

    /** Content of a message that carries a material: it starts with this key. */
    private static final String MATERIAL_MARKER = "{\"bizon_material_id\":";

    public static ForumManager instance;

    /** The user's message links per element (online object 3/77); MarkLoader keeps only the messages listed here. */
    public static OnlineStore.RelatedItem connection;

    /** Forums whose messages or read state changed since the screens were last told. */
    public static volatile HashSet<Element> changedForums;

    /** Collects the forums whose counts changed into changedForums. */
    public static final ChangeCollector pendingChanges = new ChangeCollector();

    // INCREMENT_ID of the latest message row, MSG_NUMID of the latest local (serId 0) message,
    // OPERATION_INCREMENT_ID of the latest change; -1 until read from the table
    private static int lastIncrementId = -1;
    private static int lastLocalMessageId = -1;
    private static int lastOperationId = -1;

    private static final Object CHANGES_LOCK = new Object();

    /** Drops the push announcements (FORUM_MSG_PUSH) whose messages have arrived, then tells the screens. */
    public static final Runnable pushTask = new Runnable() {
        @Override
        public void run() {
            Cursor c = null;
            try {
                c = Database.query(SqlUtils.ForumMsgPush.buildJoinQuery());
                if (c != null && c.moveToFirst()) {
                    do {
                        SqlUtils.ForumMsgPush.deleteByKey(c.getInt(0), c.getInt(1));
                        pendingChanges.onCountChanged(c.getInt(2), c.getInt(3));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log2.error(TAG, "pushTask", e);
            } finally {
                if (c != null) c.close();
            }
            publishChanges();
        }
    };

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            publishChanges();
        }
    };

    public ForumManager() {
        super();
        instance = this;
        baseType = 9;
        msgType = ProtocolProxy.getSendVtype();
        OnlineStore.queueBaseObject(CONNECTION_SUBTYPE);
        connection = (OnlineStore.RelatedItem) OnlineStore.getItem(ProtocolUtils.combineBytes(3, CONNECTION_SUBTYPE));
    }

    //-------------------------------------
    //	Ids
    //-------------------------------------

    /** The INCREMENT_ID of a new message row: one more than any stored. */
    public static synchronized int nextIncrementId() {
        if (lastIncrementId < 0) lastIncrementId = Math.max(0, SqlUtils.ForumMessages.maxIncrementId());
        return ++lastIncrementId;
    }

    /** The OPERATION_INCREMENT_ID of a change made now; every call gives a larger one. */
    public static synchronized int getIncrementId() {
        if (lastOperationId < 0) {
            lastOperationId = Math.max(0, Database.queryInt(
                    SqlUtils.ForumMessages.selectByCatSort("OPERATION_INCREMENT_ID", 0), 0));
        }
        return ++lastOperationId;
    }

    /** The MSG_NUMID of a message stored before the server numbered it (MSG_SERID 0). */
    public static synchronized int nextMessageId() {
        if (lastLocalMessageId < 0) {
            lastLocalMessageId = Math.max(0, Database.queryInt(SqlUtils.ForumMessages.maxNumId(), 0));
        }
        return ++lastLocalMessageId;
    }

    // the ids are read from the table again (another user's database)
    private static synchronized void resetIds() {
        lastIncrementId = -1;
        lastLocalMessageId = -1;
        lastOperationId = -1;
    }

    /** The store's counter (ReceiveStore.counterOf) is the operation id, so it keeps growing across runs. */
    @Override
    public int nextCounter() {
        return getIncrementId();
    }

    //-------------------------------------
    //	Store
    //-------------------------------------

    /** No subscription of its own: the records come through MessagesSyncTask. */
    @Override
    public boolean start() {
        if (getStatus() != -10) return false;
        setStatus(0);
        return true;
    }

    @Override
    public void restart() {
        resetIds();
        super.restart();
    }

    @Override
    protected boolean subscribeBase() {
        if (Session.isConnected() && (getStatus() == 0 || getStatus() == -1)) setStatus(3);
        return false;
    }

    @Override
    protected boolean dbProcessReceived() {
        return false;
    }

    @Override
    protected boolean matchesType(int type) {
        return false;
    }

    /** A resent forum message (SendJobs.resendStored) is done: the forum screens reload. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 15 && msg.obj instanceof Job) {
            Job job = (Job) msg.obj;
            MessageBus.send(106, job.getError(), 0, job);
            return true;
        }
        return false;
    }

    //-------------------------------------
    //	Records
    //-------------------------------------

    /**
     * One forum message record: {@code byte ver(<=1), byte, byte, byte rec}; rec 23 (message) or 26 (important):
     * {@code skip 15, byte forumKind, int forumId, int catId, int rootSer, int rootNum, int parentSer,
     * int parentNum, sized subject, sized body [, byte op (3 edit, 4 reply to me), int refSer, int refNum]};
     * rec 24 (deleted): {@code skip 16, int ser, int num}.
     */
    @Override
    protected void processShort(AppLog.ClockState clock, PacketBuffer buf) throws IOException {
        super.processShort(clock, buf);
        byte version = buf.readByte();
        buf.readByte();
        buf.readByte();
        if (version > 1) return;
        byte rec = buf.readByte();
        switch (rec) {
            case 24:
                buf.skip(16);
                processDeleted(clock, buf.readInt(), buf.readInt());
                break;
            case 23:
            case 26:
                processMessage(clock, buf, rec == 26 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    private void processDeleted(AppLog.ClockState clock, int serId, int numId) {
        int forumId = -1;
        int catId = -1;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.ForumMessages.selectByMessageId(serId, numId));
            if (c != null && c.moveToFirst()) {
                forumId = c.getInt(3);
                catId = c.getInt(16);
            }
        } catch (Exception e) {
            Log2.error(TAG, "processDeleted", e);
        } finally {
            if (c != null) c.close();
        }
        int operationId = getIncrementId();
        if (forumId < 0) {
            // not loaded yet: a deleted row keeps a later copy (history) from being stored
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
            qb.values.put("MSG_SERID", serId);
            qb.values.put("MSG_NUMID", numId);
            qb.values.put("SENDER_ID", clock.userId);
            qb.values.put("MSG_DATE_BEG", clock.date);
            qb.values.put("MSG_DATE_MOD", clock.date);
            qb.values.put("FORUM_ID", 0);
            qb.values.put("FORUM_CAT_ID", 0);
            qb.values.put("PARENT_SERID", 0);
            qb.values.put("PARENT_NUMID", 0);
            qb.values.put("ROOT_SERID", serId);
            qb.values.put("ROOT_NUMID", numId);
            qb.values.put("INCREMENT_ID", nextIncrementId());
            qb.values.put("MSG_SEBJECT", "");
            qb.values.put("MSG_CONTENT", "");
            qb.values.put("MSG_STATUS", 2);
            qb.values.put("MSG_FLAG_NEW", 2);
            qb.values.put("MSG_PRIORITY", 0);
            qb.values.put("OPERATION_INCREMENT_ID", operationId);
            qb.values.put("TALVOVAN_MATERIAL_ID", 0);
            Database.execSql(qb.buildInsertOrIgnore());
            return;
        }
        QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
        qb.where.put("MSG_SERID", serId);
        qb.where.put("MSG_NUMID", numId);
        qb.values.put("MSG_STATUS", 2);
        qb.values.put("MSG_DATE_MOD", clock.date);
        qb.values.put("OPERATION_INCREMENT_ID", operationId);
        Database.execSql(qb.buildUpdate());
        pendingChanges.onCountChanged(forumId, catId);
    }

    private void processMessage(AppLog.ClockState clock, PacketBuffer buf, int priority) {
        buf.skip(15);
        byte forumKind = buf.readByte();
        int forumId = buf.readInt();
        int catId = buf.readInt();
        if (catId == 0) catId = 9;
        // a request's message is kept with its topic
        if (forumKind == 4) catId = 4;
        int rootSerId = buf.readInt();
        int rootNumId = buf.readInt();
        int parentSerId = buf.readInt();
        int parentNumId = buf.readInt();
        String subject = buf.readSizedString(-1);
        String body = buf.readSizedString(-1);
        int operation = 1;
        int refSerId = 0;
        int refNumId = 0;
        if (buf.remaining() >= 9) {
            operation = buf.readByte();
            refSerId = buf.readInt();
            refNumId = buf.readInt();
        }

        int dateBeg = clock.date;
        int incId;
        int flagNew = -1;
        if (operation == 3) {
            // an edit replaces the stored message; its old text goes to FORUM_EDITED_MESSAGES
            incId = -1;
            Cursor c = null;
            try {
                c = Database.query(SqlUtils.ForumMessages.selectByMessageId(refSerId, refNumId));
                if (c != null && c.moveToFirst()) {
                    incId = c.getInt(2);
                    dateBeg = c.getInt(9);
                    flagNew = c.getInt(13);
                    SqlUtils.ForumEditedMessages.updateEdited(incId, refSerId, refNumId, clock.serId, clock.numId,
                            c.getInt(8), c.getInt(10), c.getString(14), c.getString(15));
                }
            } catch (Exception e) {
                Log2.warnException(TAG, "edit " + refSerId + ":" + refNumId, e);
            } finally {
                if (c != null) c.close();
            }
            if (incId < 0) {
                Log2.debug(TAG, String.format("edited msg %d:%d not stored", refSerId, refNumId));
                return;
            }
            SqlUtils.ForumMessages.deleteByKey(refSerId, refNumId);
        } else {
            if (operation == 4) {
                int userId = Session.getUserId();
                if (userId > 0 && refSerId == userId) priority += 2;
            }
            incId = nextIncrementId();
        }
        if (flagNew < 0) {
            boolean read = ForumsReadInfoCache.isMessageRead(catId, forumId, clock.date)
                    || ForumReadSyncTask.isMessageNeedsSync(clock.userId, clock.date, clock.serId, clock.numId);
            flagNew = read ? 2 : 0;
        }

        // an older copy of the same material in this forum (e.g. the one stored after posting) is replaced
        int materialId = materialIdOf(body);
        if (materialId > 0) {
            Cursor c = null;
            try {
                c = Database.query(SqlUtils.ForumMessages.selectByMaterial(materialId));
                if (c != null && c.moveToFirst()) {
                    do {
                        // the stored row of this very message (live or deleted) is kept; the insert below leaves it
                        if (c.getInt(3) == forumId && c.getInt(16) == catId
                                && (c.getInt(0) != clock.serId || c.getInt(1) != clock.numId)) {
                            priority = Math.max(priority, c.getInt(12));
                            SqlUtils.ForumMessages.deleteByKey(c.getInt(0), c.getInt(1));
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log2.warnException(TAG, "material " + materialId, e);
            } finally {
                if (c != null) c.close();
            }
        }

        if (rootSerId == 0 && rootNumId == 0) {
            rootSerId = clock.serId;
            rootNumId = clock.numId;
        }
        QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
        qb.values.put("MSG_SERID", clock.serId);
        qb.values.put("MSG_NUMID", clock.numId);
        qb.values.put("SENDER_ID", clock.userId);
        qb.values.put("MSG_DATE_BEG", dateBeg);
        qb.values.put("MSG_DATE_MOD", clock.date);
        qb.values.put("FORUM_ID", forumId);
        qb.values.put("FORUM_CAT_ID", catId);
        qb.values.put("PARENT_SERID", parentSerId);
        qb.values.put("PARENT_NUMID", parentNumId);
        qb.values.put("ROOT_SERID", rootSerId);
        qb.values.put("ROOT_NUMID", rootNumId);
        qb.values.put("INCREMENT_ID", incId);
        qb.values.put("MSG_SEBJECT", subject);
        qb.values.put("MSG_CONTENT", body);
        qb.values.put("MSG_STATUS", 0);
        qb.values.put("MSG_FLAG_NEW", flagNew);
        qb.values.put("MSG_PRIORITY", priority);
        qb.values.put("OPERATION_INCREMENT_ID", getIncrementId());
        qb.values.put("TALVOVAN_MATERIAL_ID", materialId);
        Database.execSql(qb.buildInsertOrIgnore());

        // the read notice that came before the message is used up
        if (ForumReadSyncTask.isForumRead(clock.serId, clock.numId)) {
            ForumReadSyncTask.markForumRead(clock.serId, clock.numId);
        }
        pendingChanges.onCountChanged(forumId, catId);
    }

    // the material id of a message's content ({"bizon_material_id":…}), 0 when it has none
    private static int materialIdOf(String content) {
        if (StringUtils.isEmpty(content)) return 0;
        if (content.startsWith(MATERIAL_MARKER)) {
            String id = StringUtils.between(content, MATERIAL_MARKER, ",", "").trim();
            id = id.replace("\"", "").replace("}", "");
            return Math.max(0, StringUtils.parseInt(id, 0));
        }
        if (content.charAt(0) != '{') return 0;
        try {
            JSONObject json = new JSONObject(content);
            String id = json.optString("bizon_material_id", json.optString("talvovan_material_id", ""));
            return Math.max(0, StringUtils.parseInt(id.trim(), 0));
        } catch (Exception e) {
            return 0;
        }
    }

    //-------------------------------------
    //	Notifications
    //-------------------------------------

    /** Counts of forums that changed; the screens are told by {@link #publishChanges()}. */
    public static class ChangeCollector {

        /** The messages of forum (forumId, catId) changed. */
        public void onCountChanged(int forumId, int catId) {
            if (forumId <= 0 || catId <= 0) return;
            addChanged(CatalogManager.getElement(forumId, catId));
        }
    }

    private static void addChanged(Element forum) {
        if (forum == null) return;
        synchronized (CHANGES_LOCK) {
            if (changedForums == null) changedForums = new HashSet<Element>();
            changedForums.add(forum);
        }
    }

    /** Tells ForumCache and the screens (RM_FORUM_MESSAGES_CHANGED, CATALOG_CHANGED) which forums changed. */
    private static void publishChanges() {
        HashSet<Element> changed;
        synchronized (CHANGES_LOCK) {
            changed = changedForums;
            changedForums = null;
        }
        if (changed == null || changed.isEmpty()) return;
        ForumCache.invalidate();
        AppLog.ElementId one = null;
        if (changed.size() == 1) {
            Element f = changed.iterator().next();
            one = new AppLog.ElementId(f.getCatalogId(), f.getId());
        }
        MessageBus.send(99, changed.size(), 0, one);
        CatalogManager.sendChangedElements(changed);
    }

    /** Tells the screens about the changed forums after delayMs. */
    public void scheduleUpdate(int delayMs) {
        TaskScheduler.schedule(updateTask, delayMs);
    }

    /** A batch of records from MessagesSyncTask is written. */
    public void onFinish() {
        publishChanges();
    }

    /** Called after ForumMessageHandler's batch of material messages. */
    public void onPeriodicTask() {
        publishChanges();
    }

    @Override
    protected void onNotifyDone() {
        super.onNotifyDone();
        publishChanges();
    }

    /** The read state of forums changed (ForumReadSyncTask): counts and latest posts are read again. */
    public static void reloadLastInfo() {
        ForumCache.invalidate();
        ForumCache.reload();
        publishChanges();
    }

    //-------------------------------------
    //	User actions
    //-------------------------------------

    /**
     * Stores the message the user has just posted to the topic over HTTP (ForumPostTask), so that it shows at
     * once; postedMessage is the server's "posted_message" JSON. The server's own record replaces it later
     * (same material id in the same forum).
     */
    public static void addMaterialMessageForForum(final Element topic, final String postedMessage) {
        if (topic == null || StringUtils.isEmpty(postedMessage)) return;
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                storePostedMessage(topic, postedMessage);
            }
        });
    }

    private static void storePostedMessage(Element topic, String postedMessage) {
        int forumId = topic.getId();
        int catId = topic.getCatalogId();
        int materialId = materialIdOf(postedMessage);
        if (materialId <= 0) {
            Log2.warn(TAG, "posted message without material id: " + postedMessage);
            return;
        }
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.ForumMessages.selectByMaterial(materialId));
            if (c != null && c.moveToFirst()) {
                do {
                    // the server's record is here already
                    if (c.getInt(3) == forumId && c.getInt(16) == catId) return;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log2.error(TAG, "addMaterialMessageForForum", e);
        } finally {
            if (c != null) c.close();
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        int numId = nextMessageId();
        QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
        qb.values.put("MSG_SERID", 0);
        qb.values.put("MSG_NUMID", numId);
        qb.values.put("SENDER_ID", Session.getUserId());
        qb.values.put("MSG_DATE_BEG", now);
        qb.values.put("MSG_DATE_MOD", now);
        qb.values.put("FORUM_ID", forumId);
        qb.values.put("FORUM_CAT_ID", catId);
        qb.values.put("PARENT_SERID", 0);
        qb.values.put("PARENT_NUMID", 0);
        qb.values.put("ROOT_SERID", 0);
        qb.values.put("ROOT_NUMID", numId);
        qb.values.put("INCREMENT_ID", nextIncrementId());
        qb.values.put("MSG_SEBJECT", StringUtils.isEmpty(topic.getTitle()) ? "" : topic.getTitle());
        qb.values.put("MSG_CONTENT", postedMessage);
        qb.values.put("MSG_STATUS", 0);
        qb.values.put("MSG_FLAG_NEW", 2);
        qb.values.put("MSG_PRIORITY", 0);
        qb.values.put("OPERATION_INCREMENT_ID", getIncrementId());
        qb.values.put("TALVOVAN_MATERIAL_ID", materialId);
        Database.execSql(qb.buildInsertOrReplace());
        addChanged(topic);
        publishChanges();
    }

    /**
     * The user is done with message serId:numId of forum (forumId, catId): the forum counts as read up to it
     * (its messages are marked read and the read date is saved for the other devices).
     */
    public static void updateForumPosition(final int serId, final int numId, final int forumId, final int catId) {
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                int fId = forumId;
                int cId = catId;
                // the forum the message is stored under wins
                Element.CountRange stored = SqlUtils.ForumMessages.selectIdPair(serId, numId);
                if (stored != null) {
                    fId = stored.first;
                    cId = stored.second;
                }
                int date = SqlUtils.ForumMessages.countAfterDate(serId, numId, fId, cId, 0, 0);
                if (date <= 0) return;
                Element forum = CatalogManager.getElement(fId, cId);
                ForumsReadInfoCache.loadForumMessagesFor(forum, date, getIncrementId(), true);
                addChanged(forum);
                publishChanges();
            }
        });
    }

    /** "Mark all read": every message of the element's forum and of the forums below it is marked read. */
    public static void updateForumCounts(final Element element) {
        if (element == null) return;
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                for (Element forum : forumsOf(element)) {
                    if (ForumsReadInfoCache.loadForumMessagesFor(forum, 0, getIncrementId(), true) > 0) {
                        addChanged(forum);
                    }
                }
                addChanged(element);
                publishChanges();
            }
        });
    }

    // the element, the forums linked with it and, below every forum, its sub-forums
    private static HashSet<Element> forumsOf(Element e) {
        HashSet<Element> result = new HashSet<Element>();
        result.add(e);
        ArrayDeque<Element> queue = new ArrayDeque<Element>();
        HashSet<Element> candidates = e.getLinks().toHashSet();
        if (!ForumCache.isForum(e)) candidates.addAll(e.getInLinks().toHashSet());
        for (Element l : candidates) {
            if (ForumCache.isForum(l) && result.add(l)) queue.add(l);
        }
        while (!queue.isEmpty()) {
            for (Element l : queue.poll().getLinks().toHashSet()) {
                if (ForumCache.isForum(l) && result.add(l)) queue.add(l);
            }
        }
        return result;
    }
}
