package app.forum;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.job.AppLog;
import app.job.Session;
import app.menu.SearchResultItem;
import app.ui.Log2;
import app.ui.MessageBus;

/**
 * The user's marks and favourite messages, read from the local tables MARKS, MARKS_FAVORITES and
 * PERIODIC_REMINDERS. OnlineStore calls reload() when the favourites object (base 3, subtype 401) changes on the server.
 */
public class FavoriteStore {

    /** The favourites were replaced: the screens that show marks load them again (RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED). */
    public static void reload() {
        MessageBus.send(97, 0, 0, null);
    }

    //-------------------------------------
    //	Marks (table MARKS), favourite marks (MARKS_FAVORITES), periodic reminders of marks (PERIODIC_REMINDERS)
    //-------------------------------------

    private static final String TAG = "FavoriteStore";

    /** PERIODIC_REMINDERS object type of a mark; its object id is {@link #markObjectId}. */
    public static final String MARK_OBJECT_TYPE = "mark";

    /** Reminder filters of {@link #loadMarks}: any mark, a mark with a reminder, a mark whose reminder is due. */
    public static final int REMINDER_FILTER_ANY = 0;
    public static final int REMINDER_FILTER_SET = 1;
    public static final int REMINDER_FILTER_DUE = 2;

    /** The PERIODIC_REMINDERS object id of mark serId:numId, "mark=serId:numId" (as Alarmer tags its notifications). */
    public static String markObjectId(int serId, int numId) {
        return String.format(Locale.US, "mark=%d:%d", serId, numId);
    }

    /** The period (PR_PERIODIC_VALUE) of the enabled periodic reminder of mark serId:numId; "" when it has none. */
    public static String getPeriodicReminder(int serId, int numId) {
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.PeriodicReminders.selectByObject(markObjectId(serId, numId), MARK_OBJECT_TYPE));
            if (c != null && c.moveToFirst()) {
                int enabled = c.getColumnIndex("PR_PERIODIC_ENABLED");
                int value = c.getColumnIndex("PR_PERIODIC_VALUE");
                if (enabled >= 0 && value >= 0 && c.getInt(enabled) > 0 && !c.isNull(value)) {
                    return c.getString(value);
                }
            }
        } catch (Exception e) {
            Log2.warn(TAG, "getPeriodicReminder " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    /** Whether mark serId:numId is among the favourites (MF_IS_FAVORITE set). */
    public static boolean isFavorite(int serId, int numId) {
        return SqlUtils.MarksFavorites.getFavoriteFlag(serId, numId) > 0;
    }

    /** Whether mark serId:numId was left by the current user on an object other than his own page. */
    public static boolean isOutgoing(int serId, int numId) {
        int me = Session.getUserId();
        if (me <= 0) return false;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.Marks.selectById(serId, numId));
            if (c != null && c.moveToFirst()) {
                int sender = c.getInt(c.getColumnIndex("MRK_SENDER_ID"));
                int catId = c.getInt(c.getColumnIndex("MRK_CAT_ID"));
                int elId = c.getInt(c.getColumnIndex("MRK_EL_ID"));
                return sender == me && !(catId == 2 && elId == me);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "isOutgoing " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    /** The sort counter of a marks folder (catalog 13): the latest change time of its marks, 0 when empty. */
    public static int getCounterFor(Element folder) {
        if (folder == null) return 0;
        return SqlUtils.Marks.maxDateModInFolder(folder.getId());
    }

    /**
     * The user's marks, the latest changed first, as rows of the marks lists. colorFilter: 0 any flag colour,
     * otherwise that colour (1-5); reminderFilter: one of REMINDER_FILTER_*; onlyFavorites keeps the favourite marks.
     * At most limit rows, all of them when limit <= 0. Deleted marks (send status -1) are left out.
     */
    public static ArrayList<SearchResultItem> loadMarks(int colorFilter, int reminderFilter, boolean onlyFavorites,
                                                        int limit) {
        return loadMarksWhere(null, colorFilter, reminderFilter, onlyFavorites, limit);
    }

    /**
     * The marks of element catId:elId in a folder (folderId <= 0: those in no folder; any folder when allFolders),
     * with the filters of {@link #loadMarks}.
     */
    public static ArrayList<SearchResultItem> loadElementMarks(int catId, int elId, int folderId, boolean allFolders,
                                                               int colorFilter, int reminderFilter,
                                                               boolean onlyFavorites, int limit) {
        String condition = String.format(Locale.US, "MRK_CAT_ID=%d AND MRK_EL_ID=%d", catId, elId);
        if (!allFolders) {
            condition += folderId > 0 ? String.format(Locale.US, " AND MRK_FOLDER_ID=%d", folderId)
                    : " AND (MRK_FOLDER_ID IS NULL OR MRK_FOLDER_ID<=0)";
        }
        return loadMarksWhere(condition, colorFilter, reminderFilter, onlyFavorites, limit);
    }

    private static ArrayList<SearchResultItem> loadMarksWhere(String condition, int colorFilter, int reminderFilter,
                                                              boolean onlyFavorites, int limit) {
        ArrayList<SearchResultItem> items = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM (")
                .append(SqlUtils.Marks.buildSearch(0, 0, colorFilter, reminderFilter, true))
                .append(")");
        String where = condition != null ? condition : "";
        if (onlyFavorites) {
            where += (where.length() > 0 ? " AND " : "") + "EXISTS (SELECT 1 FROM MARKS_FAVORITES WHERE MF_MARK_SERID=MRK_SERID"
                    + " AND MF_MARK_NUMID=MRK_NUMID AND MF_IS_FAVORITE=1)";
        }
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        sql.append(" ORDER BY MRK_DATEMOD DESC");
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        Cursor c = null;
        try {
            c = Database.query(sql.toString());
            if (c != null && c.moveToFirst()) {
                do {
                    SearchResultItem item = toListItem(c);
                    if (item != null) items.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "loadMarks " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return items;
    }

    /** One MARKS row as an item of the marks lists: the marked element, the text, flag, reminder and folder. */
    private static SearchResultItem toListItem(Cursor c) {
        int serId = c.getInt(c.getColumnIndex("MRK_SERID"));
        int numId = c.getInt(c.getColumnIndex("MRK_NUMID"));
        int incrementId = c.getInt(c.getColumnIndex("MRK_INCREMENT_ID"));
        int catId = c.getInt(c.getColumnIndex("MRK_CAT_ID"));
        int elId = c.getInt(c.getColumnIndex("MRK_EL_ID"));
        int dateAdd = c.getInt(c.getColumnIndex("MRK_DATEADD"));
        int dateMod = c.getInt(c.getColumnIndex("MRK_DATEMOD"));
        int color = c.getInt(c.getColumnIndex("MRK_FLAG_COLOR"));
        int remind = c.getInt(c.getColumnIndex("MRK_DATEREMIND"));
        String text = c.getString(c.getColumnIndex("MRK_TEXT"));
        int folderId = c.getInt(c.getColumnIndex("MRK_FOLDER_ID"));
        Element element = catId > 0 && elId > 0 ? CatalogManager.getElement(elId, catId) : null;
        SearchResultItem item = new SearchResultItem(element, incrementId, text != null ? text : "", color, remind,
                0, dateAdd, dateMod, 0, Math.max(folderId, 0), false, false, serId, numId);
        return item;
    }

    /** A free local increment id for a new mark (the attachments of its text are stored under it first). */
    public static int newMarkIncrementId() {
        return Database.queryInt(SqlUtils.Marks.selectMaxOf("MRK_INCREMENT_ID"), 0) + 1;
    }

    /**
     * Stores a new mark of element catId:elId by the current user, not yet sent (send status 0, the server gives
     * it its serId:numId): local incrementId (newMarkIncrementId), text, flag colour, reminder (unix seconds, 0 none),
     * folder (<= 0 none), json of the marked object. False on failure; the mark lists are told (RM_MARKS_CHANGED).
     */
    public static boolean insertMark(int incrementId, int catId, int elId, String text, int flag, int reminder,
                                     int folderId, String json) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        // until the server gives the mark its serId:numId, its key is 0:incrementId
        QueryBuilder qb = SqlUtils.Marks.buildInsertMark(incrementId, 0, incrementId, catId, elId, Session.getUserId(), 0,
                now, flag, reminder, text != null ? text : "", Math.max(folderId, 0), json != null ? json : "");
        qb.values.put("MRK_SEND_STATUS", SEND_STATUS_CHANGED);
        String sql = qb.buildInsert();
        if (!Database.execSql(sql)) {
            Log2.warn(TAG, "insertMark failed " + catId + ":" + elId);
            return false;
        }
        MessageBus.send(64, 0, 0, null);
        MarkStore.scheduleSend();
        return true;
    }

    /** The folder of the mark with local incrementId (0: none), -1 when there is no such mark. */
    public static int getMarkFolder(int incrementId) {
        return Database.queryInt(SqlUtils.Marks.selectColumnById("MRK_FOLDER_ID", incrementId), -1);
    }

    /** Moves the mark with local incrementId to a folder (<= 0: out of folders), to be sent. */
    public static boolean moveMarkToFolder(int incrementId, int folderId) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        String sql = String.format(Locale.US,
                "UPDATE MARKS SET MRK_FOLDER_ID=%d, MRK_DATEMOD=%d, MRK_SEND_STATUS=%d WHERE MRK_INCREMENT_ID=%d",
                Math.max(folderId, 0), now, SEND_STATUS_CHANGED, incrementId);
        boolean done = Database.execSql(sql);
        if (done) MessageBus.send(64, 0, 0, null);
        if (done) MarkStore.scheduleSend();
        return done;
    }

    //-------------------------------------
    //	Marks of messages: a mark linked (MARKS_FAVORITES) to a message of a tab, "msgs_with_user" (the chat with a
    //	user) or "feed_msgs" (a channel); the message menus, the chat's favourites and the mark editor use them
    //-------------------------------------

    /** Message param (SERTABLE_MSGPARAM) that pins a message among the chat's favourites. */
    public static final int PINNED_MESSAGE_PARAM = 123;

    /** Send states of a mark changed or deleted here, the states SqlUtils.Marks.selectSendStatusIn picks to send. */
    public static final int SEND_STATUS_CHANGED = 2;
    public static final int SEND_STATUS_DELETED = -2;

    /** Key of a mark's reminder text in its MRK_JSON. */
    private static final String JSON_REMIND_TEXT = "remind_text";

    /** Catalog of the marks folders. */
    private static final int FOLDERS_CATALOG = 13;

    /**
     * The mark of one message (findMark) or the link of one mark (findMarkLink). found: a MARKS_FAVORITES row links
     * them; element, elementId, id: the mark's serId:numId (one object under the three names callers use);
     * marked: the link is a favourite; active: the mark is stored and not deleted; visible: the user may see it
     * (his own or not private); pinned: the message is pinned among the chat's favourites.
     */
    public static class MarkInfo {
        public boolean found;
        public boolean active;
        public boolean marked;
        public boolean visible;
        public boolean pinned;
        public AppLog.ElementId element;
        public AppLog.ElementId elementId;
        public AppLog.ElementId id;
        /** The linked message (chatId:messageId) and its tab. */
        public AppLog.ElementId object;
        public String type;
        /** The mark's row: local id, marked element catId:elId, flag colour, reminder (unix seconds, 0 none). */
        public int incrementId = -1;
        public int catId;
        public int elId;
        public int flag;
        public int reminder;

        void setMark(AppLog.ElementId mark) {
            element = mark;
            elementId = mark;
            id = mark;
        }
    }

    /** Which message's mark to find: message chatId:messageId (object) in a tab (type). */
    public static class MessageMarkQuery {
        public final AppLog.ElementId object;
        public final String type;

        public MessageMarkQuery(AppLog.ElementId object, String type) {
            this.object = object;
            this.type = type;
        }

        public MessageMarkQuery(int first, int second, String type) {
            this(new AppLog.ElementId(first, second), type);
        }
    }

    /**
     * The mark of a message: its link (in the query's tab) to a mark, a favourite link before the others, then the
     * latest. Never null: found is false when the message has no mark.
     */
    public static MarkInfo findMark(MessageMarkQuery query) {
        MarkInfo info = new MarkInfo();
        if (query == null || query.object == null || !query.object.isValid()) return info;
        info.object = query.object;
        info.type = query.type;
        info.pinned = InlineCalendar.hasValue(PINNED_MESSAGE_PARAM, query.object.first, query.object.second);
        int markSer = -1;
        int markNum = -1;
        int bestFavorite = Integer.MIN_VALUE;
        int bestDate = Integer.MIN_VALUE;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.MarksFavorites.selectByFilter(query.object.first, query.object.second,
                    0, 0, 0, 0, query.type, false));
            if (c != null && c.moveToFirst()) {
                int serCol = c.getColumnIndex("MF_MARK_SERID");
                int numCol = c.getColumnIndex("MF_MARK_NUMID");
                int favCol = c.getColumnIndex("MF_IS_FAVORITE");
                int dateCol = c.getColumnIndex("MF_DATE");
                do {
                    int favorite = c.getInt(favCol);
                    int date = c.getInt(dateCol);
                    if (favorite > bestFavorite || (favorite == bestFavorite && date > bestDate)) {
                        bestFavorite = favorite;
                        bestDate = date;
                        markSer = c.getInt(serCol);
                        markNum = c.getInt(numCol);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "findMark " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        if (markSer >= 0 && markNum >= 0) {
            info.found = true;
            info.marked = bestFavorite > 0;
            readMark(info, markSer, markNum);
        }
        return info;
    }

    /** Mark serId:numId with its link to a message (object, tab, favourite), if it has one; never null. */
    public static MarkInfo findMarkLink(int serId, int numId) {
        MarkInfo info = new MarkInfo();
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.MarksFavorites.selectByMark(serId, numId));
            if (c != null && c.moveToFirst()) {
                info.found = true;
                info.marked = c.getInt(c.getColumnIndex("MF_IS_FAVORITE")) > 0;
                info.object = new AppLog.ElementId(c.getInt(c.getColumnIndex("MF_OBJECT_SERID")),
                        c.getInt(c.getColumnIndex("MF_OBJECT_NUMID")));
                info.type = c.getString(c.getColumnIndex("MF_TYPE"));
            }
        } catch (Exception e) {
            Log2.warn(TAG, "findMarkLink " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        if (info.object != null && info.object.isValid()) {
            info.pinned = InlineCalendar.hasValue(PINNED_MESSAGE_PARAM, info.object.first, info.object.second);
        }
        readMark(info, serId, numId);
        return info;
    }

    /** Reads the row of mark serId:numId into info (active when it is stored and not deleted). */
    private static void readMark(MarkInfo info, int serId, int numId) {
        info.setMark(new AppLog.ElementId(serId, numId));
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.Marks.selectPending(serId, numId));
            if (c != null && c.moveToFirst()) {
                info.active = true;
                info.incrementId = c.getInt(c.getColumnIndex("MRK_INCREMENT_ID"));
                info.catId = c.getInt(c.getColumnIndex("MRK_CAT_ID"));
                info.elId = c.getInt(c.getColumnIndex("MRK_EL_ID"));
                info.flag = c.getInt(c.getColumnIndex("MRK_FLAG_COLOR"));
                info.reminder = c.getInt(c.getColumnIndex("MRK_DATEREMIND"));
                int sender = c.getInt(c.getColumnIndex("MRK_SENDER_ID"));
                int isPrivate = c.getInt(c.getColumnIndex("MRK_PRIVATE"));
                info.visible = isPrivate == 0 || sender == Session.getUserId();
            }
        } catch (Exception e) {
            Log2.warn(TAG, "readMark " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        remember(info.element, info.active ? info.flag : 0, info.active ? info.reminder : 0);
    }

    /** Keeps Element.rankByElement / expireByElement (flag and reminder by mark id, read by the chat) in step. */
    private static void remember(AppLog.ElementId mark, int flag, int reminder) {
        if (mark == null) return;
        if (flag > 0) {
            Element.rankByElement.put(mark, flag);
        } else {
            Element.rankByElement.remove(mark);
        }
        if (reminder > 0) {
            Element.expireByElement.put(mark, reminder);
        } else {
            Element.expireByElement.remove(mark);
        }
    }

    /** Flag colour of mark serId:numId (0: none or no such mark). */
    public static int getFlag(AppLog.ElementId mark) {
        if (mark == null) return 0;
        return Math.max(SqlUtils.Marks.colorByIds(mark.first, mark.second), 0);
    }

    /** Whether mark serId:numId has a reminder, once or periodic. */
    public static boolean hasReminder(AppLog.ElementId mark) {
        return mark != null && getMarkRank(mark.first, mark.second) >= 0;
    }

    /** Reminder state of mark serId:numId: -1 none, 0 set for later, 1 due (its time has come). */
    public static int getMarkRank(int serId, int numId) {
        int rank = -1;
        int remind = SqlUtils.Marks.maxRemindByIds(serId, numId);
        if (remind > 0) {
            rank = remind <= now() ? 1 : 0;
        }
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.PeriodicReminders.selectByObject(markObjectId(serId, numId), MARK_OBJECT_TYPE));
            if (c != null && c.moveToFirst()) {
                int enabled = c.getInt(c.getColumnIndex("PR_PERIODIC_ENABLED"));
                long launch = c.getLong(c.getColumnIndex("PR_NEXT_LAUNCH_TIME"));
                if (enabled > 0 && launch > 0) {
                    rank = Math.max(rank, launch <= System.currentTimeMillis() ? 1 : 0);
                }
            }
        } catch (Exception e) {
            Log2.warn(TAG, "getMarkRank " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return rank;
    }

    /**
     * Changes mark serId:numId of owner (the element whose marks they are, may be null): text, flag colour, reminder
     * (unix seconds, 0 none), each kept when null. The change is to be sent; the screens are told. False when there
     * is no such mark.
     */
    public static boolean updateMark(Element owner, int serId, int numId, String text, Integer flag, Integer reminder) {
        AppLog.ElementId key = storedKey(serId, numId);
        serId = key.first;
        numId = key.second;
        ContentValues values = new ContentValues();
        if (text != null) values.put("MRK_TEXT", text);
        if (flag != null) values.put("MRK_FLAG_COLOR", Math.max(flag, 0));
        if (reminder != null) values.put("MRK_DATEREMIND", Math.max(reminder, 0));
        if (values.size() == 0) return false;
        values.put("MRK_DATEMOD", now());
        values.put("MRK_USER_DATEMOD", 0);
        values.put("MRK_SEND_STATUS", SEND_STATUS_CHANGED);
        int rows = Database.update("MARKS", values, "MRK_SERID=? AND MRK_NUMID=? AND MRK_SEND_STATUS>-1",
                idArgs(serId, numId));
        if (rows <= 0) {
            Log2.warn(TAG, "updateMark: no mark " + serId + ":" + numId);
            return false;
        }
        readMark(new MarkInfo(), serId, numId);
        notifyMarksChanged(owner, flag != null, reminder != null);
        return true;
    }

    /** The text of the reminder of mark serId:numId, null when it has none. */
    public static String getReminderText(int serId, int numId) {
        JSONObject json = readJson(Database.queryString(SqlUtils.Marks.selectColumnBySerNum("MRK_JSON", serId, numId), null));
        String text = json.optString(JSON_REMIND_TEXT, "");
        return text.length() > 0 ? text : null;
    }

    /** Sets (null or "": removes) the text of the reminder of mark serId:numId of owner; kept in the mark's json. */
    public static boolean setReminderText(Element owner, int serId, int numId, String text) {
        AppLog.ElementId key = storedKey(serId, numId);
        serId = key.first;
        numId = key.second;
        JSONObject json = readJson(Database.queryString(SqlUtils.Marks.selectColumnBySerNum("MRK_JSON", serId, numId), null));
        try {
            if (text != null && text.trim().length() > 0) {
                json.put(JSON_REMIND_TEXT, text.trim());
            } else {
                json.remove(JSON_REMIND_TEXT);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "setReminderText " + e.getMessage());
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("MRK_JSON", json.toString());
        values.put("MRK_DATEMOD", now());
        values.put("MRK_SEND_STATUS", SEND_STATUS_CHANGED);
        int rows = Database.update("MARKS", values, "MRK_SERID=? AND MRK_NUMID=? AND MRK_SEND_STATUS>-1",
                idArgs(serId, numId));
        if (rows > 0) notifyMarksChanged(owner, false, true);
        return rows > 0;
    }

    /**
     * Links mark serId:numId of owner to message objectIds of tab type (linkIds, addLinkIds: the message's other
     * ids, json: the link's description, the mark's own when null); a favourite link unless favorite is false.
     */
    public static void attachMark(Element owner, int serId, int numId, boolean favorite, AppLog.ElementId objectIds,
                                  AppLog.ElementId linkIds, String type, AppLog.ElementId addLinkIds, String json) {
        if (objectIds == null) return;
        int date = now();
        String linkJson = json != null ? json
                : Database.queryString(SqlUtils.Marks.selectColumnBySerNum("MRK_JSON", serId, numId), "");
        SqlUtils.MarksFavorites.saveFavorite(serId, numId, objectIds.first, objectIds.second,
                linkIds != null ? linkIds.first : 0, linkIds != null ? linkIds.second : 0,
                addLinkIds != null ? addLinkIds.first : 0, addLinkIds != null ? addLinkIds.second : 0,
                type, linkJson, date, -1, -1);
        if (!favorite) {
            SqlUtils.MarksFavorites.updateFavorite(serId, numId, false, date, -1, -1);
        }
        notifyFavoritesChanged(owner);
    }

    /**
     * A new mark of owner (the marked element) by the current user: text, flag, reminder, folder (null: none), json of
     * the marked object; when objectIds is given the mark is linked to that message of tab type (attachMark).
     * Returns the new mark's key (0:incrementId until the server gives its ids), null on failure.
     */
    public static AppLog.ElementId addMark(Element owner, String text, Integer flag, Integer reminder, Integer folderId,
                                           String json, boolean favorite, String type, AppLog.ElementId objectIds,
                                           AppLog.ElementId linkIds) {
        if (owner == null) return null;
        int incrementId = newMarkIncrementId();
        if (!insertMark(incrementId, owner.getCatalogId(), owner.getId(), text, flag != null ? flag : 0,
                reminder != null ? reminder : 0, folderId != null ? folderId : 0, json)) {
            return null;
        }
        if (objectIds != null) {
            attachMark(owner, 0, incrementId, favorite, objectIds, linkIds, type, null, json);
        }
        return new AppLog.ElementId(0, incrementId);
    }

    /**
     * Takes message objFirst:objSecond (of tab type) out of owner's favourites: its link to mark serId:numId is
     * no longer a favourite (the mark stays) and the message is unpinned.
     */
    public static void removeFromFavorites(Element owner, int serId, int numId, int objFirst, int objSecond,
                                           String type) {
        SqlUtils.MarksFavorites.updateFavorite(serId, numId, false, now(), -1, -1);
        unpin(objFirst, objSecond);
        notifyFavoritesChanged(owner);
    }

    /** Deletes mark serId:numId of owner with its links; message objFirst:objSecond (of tab type) is unpinned. */
    public static void removeMark(Element owner, int serId, int numId, int objFirst, int objSecond, String type) {
        AppLog.ElementId key = storedKey(serId, numId);
        serId = key.first;
        numId = key.second;
        deleteMarkWhere("MRK_SERID=? AND MRK_NUMID=?", idArgs(serId, numId), serId, numId);
        unpin(objFirst, objSecond);
        notifyFavoritesChanged(owner);
    }

    /** The favourite links of message objFirst:objSecond in tab type (any tab when null) stop being favourites. */
    public static void removeFavorite(int objFirst, int objSecond, String type) {
        ContentValues values = new ContentValues();
        values.put("MF_IS_FAVORITE", 0);
        values.put("MF_DATE", now());
        boolean byType = type != null && type.length() > 0;
        String where = "MF_OBJECT_SERID=? AND MF_OBJECT_NUMID=?" + (byType ? " AND MF_TYPE=?" : "");
        String[] args = byType ? new String[] {String.valueOf(objFirst), String.valueOf(objSecond), type}
                : idArgs(objFirst, objSecond);
        Database.update("MARKS_FAVORITES", values, where, args);
        notifyFavoritesChanged(null);
    }

    /** Makes the link of mark serId:numId a favourite or not. */
    public static void setFavorite(int serId, int numId, boolean favorite) {
        SqlUtils.MarksFavorites.updateFavorite(serId, numId, favorite, now(), -1, -1);
        notifyFavoritesChanged(null);
    }

    //-------------------------------------
    //	The mark editor (MarkRepresentationController): a mark by its local incrementId
    //-------------------------------------

    /** The mark with local incrementId (or, when there is none, serId:numId) as MarkInfo with its link; never null. */
    public static MarkInfo loadMark(int incrementId, int serId, int numId) {
        if (incrementId > 0) {
            Cursor c = null;
            try {
                c = Database.query(SqlUtils.Marks.selectColumnById("MRK_SERID, MRK_NUMID", incrementId));
                if (c != null && c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) {
                    serId = c.getInt(0);
                    numId = c.getInt(1);
                }
            } catch (Exception e) {
                Log2.warn(TAG, "loadMark " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }
        }
        return findMarkLink(serId, numId);
    }

    /** The text of the mark with local incrementId, null when there is no such mark. */
    public static String getMarkText(int incrementId) {
        return Database.queryString(SqlUtils.Marks.selectColumnById("MRK_TEXT", incrementId), null);
    }

    /**
     * Saves the editor's text, flag colour and reminder (unix seconds, 0 none) of the mark with local incrementId,
     * to be sent; false when there is no such mark.
     */
    public static boolean saveMark(int incrementId, String text, int flag, int reminder) {
        ContentValues values = new ContentValues();
        values.put("MRK_TEXT", text != null ? text : "");
        values.put("MRK_FLAG_COLOR", Math.max(flag, 0));
        values.put("MRK_DATEREMIND", Math.max(reminder, 0));
        values.put("MRK_DATEMOD", now());
        values.put("MRK_USER_DATEMOD", 0);
        values.put("MRK_SEND_STATUS", SEND_STATUS_CHANGED);
        int rows = Database.update("MARKS", values, "MRK_INCREMENT_ID=? AND MRK_SEND_STATUS>-1",
                new String[] {String.valueOf(incrementId)});
        if (rows <= 0) {
            Log2.warn(TAG, "saveMark: no mark " + incrementId);
            return false;
        }
        MarkInfo info = loadMark(incrementId, -1, -1);
        remember(info.element, Math.max(flag, 0), Math.max(reminder, 0));
        notifyMarksChanged(null, true, true);
        return true;
    }

    /** Deletes the mark with local incrementId (to be sent as deleted) with its links and periodic reminder. */
    public static boolean deleteMark(int incrementId) {
        MarkInfo info = loadMark(incrementId, -1, -1);
        boolean done = deleteMarkWhere("MRK_INCREMENT_ID=?", new String[] {String.valueOf(incrementId)},
                info.element.first, info.element.second);
        if (done) notifyFavoritesChanged(null);
        return done;
    }

    private static boolean deleteMarkWhere(String where, String[] args, int serId, int numId) {
        ContentValues values = new ContentValues();
        values.put("MRK_SEND_STATUS", SEND_STATUS_DELETED);
        values.put("MRK_DATEMOD", now());
        int rows = Database.update("MARKS", values, where + " AND MRK_SEND_STATUS>-1", args);
        Database.delete("MARKS_FAVORITES", "MF_MARK_SERID=? AND MF_MARK_NUMID=?", idArgs(serId, numId));
        Database.execSql(SqlUtils.PeriodicReminders.deleteByObject(markObjectId(serId, numId), MARK_OBJECT_TYPE));
        remember(new AppLog.ElementId(serId, numId), 0, 0);
        if (rows > 0) notifyMarksChanged(null, true, true);
        return rows > 0;
    }

    /**
     * Sets the periodic reminder of mark serId:numId of element catId:elId: period periodicJson
     * ({"unit":…,"count":n}, as Alarmer reads it) first due at nextLaunchMs, notified with caption;
     * an empty period removes it.
     */
    public static void setPeriodicReminder(int serId, int numId, int catId, int elId, String caption,
                                           String periodicJson, long nextLaunchMs) {
        String objectId = markObjectId(serId, numId);
        if (periodicJson == null || periodicJson.length() == 0 || nextLaunchMs <= 0) {
            Database.execSql(SqlUtils.PeriodicReminders.deleteByObject(objectId, MARK_OBJECT_TYPE));
        } else {
            Database.execSql(SqlUtils.PeriodicReminders.savePeriodic(objectId, MARK_OBJECT_TYPE,
                    Element.makeKey(catId, elId), caption != null ? caption : "", nextLaunchMs, periodicJson));
        }
        MessageBus.send(65, 0, 0, null);
    }

    //-------------------------------------
    //	Marks folders
    //-------------------------------------

    /**
     * Makes a marks folder titled title inside folder parentFolderId (<= 0: at the top of owner's marks): an element
     * of catalog 13 with the next free id, stored with its link under the parent; the screens are told the catalog
     * changed. Null when it cannot be made.
     */
    public static Element createFolder(Element owner, int parentFolderId, String title) {
        Element parent = parentFolderId > 0 ? CatalogManager.getElement(parentFolderId, FOLDERS_CATALOG) : owner;
        String name = title != null ? title.trim() : "";
        if (parent == null || name.length() == 0) return null;
        int id = Database.queryInt(String.format(Locale.US, "SELECT MAX(EL_ID) FROM ELEMENTS WHERE EL_CAT_ID=%d",
                FOLDERS_CATALOG), 0) + 1;
        int date = now();
        if (!Database.execSql(SqlUtils.Elements.buildUpdateElement(id, FOLDERS_CATALOG, name, "", date, 0, 0))) {
            Log2.warn(TAG, "createFolder failed: " + name);
            return null;
        }
        ContentValues link = new ContentValues();
        link.put("LINK_EL_ID_1", id);
        link.put("LINK_CAT_ID_1", FOLDERS_CATALOG);
        link.put("LINK_EL_ID_2", parent.getId());
        link.put("LINK_CAT_ID_2", parent.getCatalogId());
        link.put("LINK_TAG", 1);
        link.put("LINK_DATE", date);
        Database.insert("LINKS", null, link);
        Element folder = CatalogManager.getOrCreateElement(id, FOLDERS_CATALOG, name);
        if (folder == null) return null;
        folder.setContent(name, "", 0);
        parent.addLink(folder, false);
        CatalogManager.sendElement(folder);
        return folder;
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Mark serId:numId under the key it is stored with now: a new mark's 0:incrementId, held by a screen opened before
     * the server's acknowledgement, is the key the server has given it since (MarkStore).
     */
    private static AppLog.ElementId storedKey(int serId, int numId) {
        String key = serId != 0 ? null : Database.queryString(
                "SELECT MRK_SERID || ':' || MRK_NUMID FROM MARKS WHERE MRK_INCREMENT_ID=" + numId, null);
        return key != null ? AppLog.ElementId.parse(key) : new AppLog.ElementId(serId, numId);
    }

    private static String[] idArgs(int first, int second) {
        return new String[] {String.valueOf(first), String.valueOf(second)};
    }

    private static JSONObject readJson(String text) {
        if (text != null && text.trim().startsWith("{")) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                Log2.warn(TAG, "mark json " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    /** The message is no longer pinned among the chat's favourites. */
    private static void unpin(int objFirst, int objSecond) {
        if ((objFirst > 0 || objSecond > 0)
                && InlineCalendar.hasValue(PINNED_MESSAGE_PARAM, objFirst, objSecond)) {
            InlineCalendar.updateMsgValue(PINNED_MESSAGE_PARAM, objFirst, objSecond, 0);
        }
    }

    /** Marks changed (RM_MARKS_CHANGED, and RM_FLAGS_CHANGED / RM_REMINDERS_CHANGED when those did). */
    private static void notifyMarksChanged(Element owner, boolean flagChanged, boolean reminderChanged) {
        MessageBus.send(64, 0, 0, owner);
        MarkStore.scheduleSend();
        if (flagChanged) MessageBus.send(67, 0, 0, owner);
        if (reminderChanged) MessageBus.send(65, 0, 0, owner);
    }

    /** Favourite messages changed: the chats' pinned lists and the channels read them again. */
    private static void notifyFavoritesChanged(Element owner) {
        MessageBus.send(64, 0, 0, owner);
        MessageBus.send(97, 0, 0, owner);
        MessageBus.send(114, 0, 0, owner);
    }
}
