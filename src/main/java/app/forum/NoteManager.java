/*
 * Keeps board notes in sync between the local NOTES table, in-memory element registries and the
 * server. Incoming packets are handled in processShort, which writes or deletes NOTES rows and
 * records deleted ids. onNotifyDone then reloads changed rows through loadNotes, which merges
 * colour and position tags from serialized online objects and drops the deleted notes, and it
 * schedules sendTask. sendTask sends every active row as one packet batch tagged with a single
 * barrier stamp, and handleMessage applies that stamp to the rows once the batch finishes with no
 * errors. deskRefreshTask and syncTask rebuild desktop entries and refresh note states only when
 * their online object has a newer receive date than the last one seen.
 */
package app.forum;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.Element.BoardNote;
import app.contacts.ElementRegistry;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.forum.OnlineStore.OnlineItem;
import app.io.StringUtils;
import app.io.StringUtils.Tokenizer;
import app.io.TagParser;
import app.job.AppLog;
import app.job.AppLog.ClockState;
import app.job.Job.JobBatch;
import app.job.PacketBuffer;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.TaskScheduler;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class NoteManager extends ReceiveStore {
	static {
		// Runs once when the class is loaded, before any instance exists. Most of these numbers
		// reappear below as the second argument of ProtocolUtils.combineBytes(3, n) when the
		// online items are looked up.
		OnlineStore.queueBaseObject(65);
		OnlineStore.queueBaseObject(66);
		OnlineStore.queueBaseObject(67);
		OnlineStore.queueBaseObject(68);
		OnlineStore.queueBaseObject(69);
		OnlineStore.queueBaseObject(71);
	}

	/**
	 * Catalog -10, loaded lazily by ensureMainStore. It holds one BoardNote per NOTES row.
	 */
	public static ElementRegistry mainStore;
	/**
	 * Catalog -11, loaded lazily by ensureDeskStore and rebuilt by deskRefreshTask.
	 */
	public static ElementRegistry deskStore;
	public static String notesTag = "NOTES";
	/**
	 * Ids deleted by incoming 124 packets since the last reload. loadNotes removes them from
	 * mainStore, and onNotifyDone clears the set only after that reload.
	 */
	public static HashSet<Integer> pendingIds;
	/**
	 * Created once by scheduleSend and reused, so repeated scheduling always posts the same
	 * Runnable.
	 */
	public static Runnable sendTask = null;
	/**
	 * Highest NT_DATEMOD seen by loadNotes. onNotifyDone passes it back so that only newer rows
	 * are reloaded.
	 */
	public static int latestStamp = 0;
	/**
	 * Receive date of the desk online item at the last deskRefreshTask rebuild. Older or equal
	 * dates are skipped.
	 */
	public static int lastDeskStamp = 0;
	public static void setRollup(int noteId, int rollup) {
        // Values outside 0..4 are dropped silently, with no write and no error.
        if (rollup < 0 || rollup > 4) return;
        // The change is made between beginBatch and endBatch on the online item. If the item is
        // not present, nothing happens.
        OnlineItem sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 66));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(String.valueOf(noteId), String.valueOf(rollup));
            sess.endBatch();
        }
    }
	public static void setNotePosition(int noteId, String newContent) {
        // Stores newContent unchanged under the note id. The string is not validated here.
        OnlineItem sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 69));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(String.valueOf(noteId), newContent);
            sess.endBatch();
        }
    }
	/**
	 * Returns -1 without touching the database when catalog -10 is missing. Otherwise it inserts a
	 * template row and an in-memory note with state 1, then schedules sending.
	 */
	public static int createNote(int color, int x, int y, int width, int height) {
        ElementRegistry anchors = CatalogManager.getCatalog(-10);
        int id = -1;
        if (anchors == null) {
            return id;
        }
        id = nextFreeId();
        Database.execSql(SqlUtils.Notes.insertTemplate(id));
        BoardNote note = (BoardNote)anchors.getOrCreate(id, false);
        // Builds the note content from a colour tag and an eight-field pos tag. Example:
        // createNote(3, 10, 20, 100, 50) gives
        // "<color>3</color><pos>10:-1:-1:-1:-1:20:100:50</pos>".
        note.setContent("", String.format("%s%s", String.format("<color>%d</color>", color), String
                .format("<pos>%d:%d:%d:%d:%d:%d:%d:%d</pos>", x, -1, -1, -1, -1, y, width, height)),
                13);
        note.state = 1;
        note.title = "Новая заметка";
        scheduleSend();
        return id;
    }
	/**
	 * Clears the note's key in four online items by setting each value to null. In item 67 it also
	 * clears the companion "xmsg"+id key.
	 */
	public static void removeNote(int noteId) {
        String id = String.valueOf(noteId);

        OnlineItem sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 66));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(id, null);
            sess.endBatch();
        }

        sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 69));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(id, null);
            sess.endBatch();
        }

        sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 65));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(id, null);
            sess.endBatch();
        }

        sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 67));
        if (sess != null) {
            sess.beginBatch();
            sess.setValue(id, null);
            sess.setValue("xmsg" + id, null);
            sess.endBatch();
        }
    }
	public static void ensureMainStore() {
        if (mainStore == null) {
            mainStore = CatalogManager.getCatalog(-10);
        }
    }
	public static void ensureDeskStore() {
        if (deskStore == null) {
            deskStore = CatalogManager.getCatalog(-11);
        }
    }
	/**
     * Appends each note's value from the serialized tags as a tagName element to the note's entry in the map.
     *
     * @param map      Target map.
     * @param tagName  Tag to store (e.g. pos).
     * @param posStr   Serialized tags keyed by note id.
     */
    static public void appendPosTags(Map<Integer, String> map, String tagName, String posStr) {
        TagParser parser = new TagParser(posStr);
        while (parser.nextTag()) {
            String idStr = parser.getTagName();
            String posVal = parser.readValue();
            if (StringUtils.leadChar(idStr) == 'x') {
                continue;
            }
            int key = StringUtils.parseInt(idStr, -1);
            if (key < 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            String found = map.get(key);
            if (found != null) {
                sb.append(found);
            }
            TagParser.appendElement(sb, tagName, posVal);
            map.put(key, sb.toString());
        }
    }
	/**
     * Like appendPosTags, but keys are "id_property"; the property, when present, is used as the tag name.
     *
     * @param map      Target map.
     * @param tagName  Tag to store when the key has no property.
     * @param colorStr Serialized tags keyed by note id and property.
     */
    static public void appendColorTags(Map<Integer, String> map, String tagName, String colorStr) {
        TagParser parser = new TagParser(colorStr);
        while (parser.nextTag()) {
            String idTk = parser.getTagName();
            String colorVal = parser.readValue();
            if (StringUtils.leadChar(idTk) == 'x') {
                continue;
            }
            Tokenizer tk = new Tokenizer(idTk);
            String idStr = tk.readUntil('_');
            String propName = tk.remainder();
            int key = StringUtils.parseInt(idStr, -1);
            if (key < 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            String found = map.get(key);
            if (found != null) {
                sb.append(found);
            }
            if (propName.isEmpty()) {
                TagParser.appendElement(sb, tagName, colorVal);
            } else {
                TagParser.appendElement(sb, propName, colorVal);
            }
            map.put(key, sb.toString());
        }
    }
    static public NoteManager getInstance() {
        return instance;
    }
    /**
     * Starts from the current time in whole seconds and counts up past ids already in catalog -10.
     * Example: if 500 and 501 are taken, a start of 500 returns 502. When the catalog is missing,
     * the time value is returned unchecked.
     */
    static public int nextFreeId() {
        Calendar calendar = Calendar.getInstance();
        int id = (int)(calendar.getTimeInMillis() / 1000L);
        ElementRegistry catalog = CatalogManager.getCatalog(-10);
        if (catalog != null) {
            while (catalog.get(id) != null) {
                id++;
            }
        }
        return id;
    }
    static public void reloadNotes() {
        loadNotes(0);
    }
    /**
     * Colours from sub type 66 are read before positions from sub type 69, so each note's tag text
     * holds color elements first and pos after. The desk is refreshed before any note rows are
     * read.
     */
    static public void loadNotes(int maxDateMod) {
        ensureMainStore();
        HashMap<Integer, String> poses = new HashMap<>();
        QueryBuilder qb = new QueryBuilder("SEROBJ");
        qb.where.put("SO_BASE_TYPE", 3);
        qb.where.put("SO_SUB_TYPE", 66);
        String colors = Database.queryString(qb.buildSelect("SO_SERCNT"), "");
        appendColorTags(poses, "color", colors);
        qb.where.put("SO_SUB_TYPE", 69);
        String poses2 = Database.queryString(qb.buildSelect("SO_SERCNT"), "");
        appendPosTags(poses, "pos", poses2);
        BoardNote.resetStates();
        deskRefreshTask.run();
        Cursor cur = null;
        try {
            cur = Database.query(SqlUtils.Notes.selectModifiedSince(maxDateMod));
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                do {
                    int id = cur.getInt(0);
                    int datemod = cur.getInt(2);
                    // Keeps the largest modification date over the rows read, which becomes the
                    // lower bound for the next incremental reload.
                    if (latestStamp == 0 || latestStamp < datemod) {
                        latestStamp = datemod;
                    }
                    int state = cur.getInt(4);
                    String name = cur.getString(6);
                    // Each id's tag text is taken out of the map as it is used. A note with no
                    // colour or position gets an empty string.
                    String pos = StringUtils.orDefault(poses.remove(id), "");
                    BoardNote note = (BoardNote)mainStore.getOrCreate(id, true);
                    note.setContent(name, pos, 11);
                    note.title = name;
                    note.state = state;
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Rows deleted by 124 packets are already gone from NOTES, so they are never read again.
        // Their in-memory elements are removed here.
        if (pendingIds != null) {
            Element element;
            for (Integer id : pendingIds) {
                element = mainStore.get(id);
                if (element != null) {
                    ((BoardNote)element).remove();
                }
            }
        }
        MessageBus.send(95);
    }
    /**
     * Receive date of online item 66 last handled by syncTask. Zero means the next run refreshes
     * every note.
     */
    private static int lastSeenStamp = 0;


    /**
     * Each call schedules the task again with delay 100. The work runs only while the session is
     * online and an instance has been started.
     */
    static public void scheduleSend() {
        if (sendTask == null) {
            sendTask = new Runnable() {

                @Override
                public void run() {
                    if (Session.isOnline() && getInstance() != null) {
                        JobBatch batch = null;
                        Cursor cur = null;
                        try {
                            cur = Database.query(SqlUtils.Notes.selectActiveStates());
                            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                                long barrierStamp = 0;
                                do {
                                    // One barrier stamp is taken for the first row and shared by
                                    // every row and by the batch. handleMessage uses it to find
                                    // the rows of this batch when it completes.
                                    if (barrierStamp <= 0) {
                                        barrierStamp = AppLog.nextStamp();
                                    }
                                    int qt = ProtocolUtils.combineBytes(4, 61);
                                    PacketJob packet = new PacketJob(qt, Session.getUserId());
                                    packet.description = "sendNote" + cur.getInt(0);
                                    packet.setCallback(getInstance());
                                    String cont = cur.getString(8);
                                    PacketBuffer buf = packet.getSendBuffer();
                                    // Header: a lead byte, a length placeholder filled by
                                    // patchLength, then six ints including the user id and the
                                    // message type.
                                    buf.writeFirstByte((byte)31);
                                    buf.markLength();
                                    buf.writeInt(0);
                                    buf.writeInt(0);
                                    buf.writeInt(Session.getUserId());
                                    buf.writeInt(qt);
                                    buf.writeInt(0);
                                    buf.writeInt(0);

                                    int state = cur.getInt(3);
                                    // State 1 is sent as a 122 record and state 3 as a 123 record.
                                    // The field order matches what processShort reads back: id,
                                    // date, sized name, content-type byte, sized content. Any
                                    // other state sends only the header.
                                    if (state == 1 || state == 3) {
                                        buf.writeQuad(1, 1, 0, state == 1 ? 122 : 123);
                                        buf.writeInt(cur.getInt(0));
                                        buf.writeInt(cur.getInt(2));
                                        buf.writeSizedString(cur.getString(6));
                                        buf.writeFirstByte((byte)cur.getInt(4));
                                        buf.writeSizedString(cont);
                                    }
                                    buf.patchLength();
                                    buf.setPosition(0);
                                    // The row is marked with the barrier stamp as soon as its
                                    // packet is built, even before the batch is submitted.
                                    Database.execSql(SqlUtils.Notes.updateState(cur.getInt(0), barrierStamp));
                                    if (batch == null) {
                                        batch = new JobBatch();
                                        batch.timeStamp = barrierStamp;
                                        batch.tag = 8;
                                    }
                                    batch.addJob(packet);
                                } while (cur.moveToNext());
                            }
                        } catch (Exception e) {
                            Log2.error(notesTag, "OnlineObjects.userChanged():SELECT:", e);
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                        // The batch is submitted only if at least one row was read and a job queue
                        // exists. If no queue exists, the rows stay marked with the stamp.
                        if (batch != null && Session.getJobQueue() != null) {
                            Session.getJobQueue().submit(batch);
                        }
                    }
                }

            };
        }
        TaskScheduler.schedule(sendTask, 100);
    }
    public static Runnable deskRefreshTask = new Runnable() {

        @Override
        public void run() {
            OnlineItem sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 68));
            if (sess == null) {
                return;
            }
            if (sess.getDateRcv() <= lastDeskStamp) {
                return;
            }
            // Starts by marking every desk element for removal. Each key found in the online item
            // then unmarks its element, so whatever is left no longer appears in the item.
            HashSet<Element> toRemove = new HashSet<>();
            ensureDeskStore();
            deskStore.copyTo(toRemove);
            boolean noId = true;
            int i = 1;
            for (String idStr : sess.getKeys()) {
                String pos = sess.getValue(idStr);
                if (StringUtils.leadChar(idStr) == 'x') {
                    continue;
                }
                int id = StringUtils.parseInt(idStr, -1);
                if (id < 0) {
                    continue;
                }
                Element note = deskStore.getOrCreate(id, true);
                note.setContent("", pos, 11);
                // Order counts down in key order: the first entry gets 1, the second 0, the third
                // -1.
                note.order = i--;
                note.refresh();
                toRemove.remove(note);
                noId = false;
            }
            if (toRemove.size() > 0) {
                Iterator<Element> iter = toRemove.iterator();
                while (iter.hasNext()) {
                    Element note = iter.next();
                    if (note != null) {
                        // without any positioned note the desktop entry is kept
                        if (noId && note.equals(BoardNote.DESKTOP)) {
                            continue;
                        }
                        note.remove();
                    }
                }
            }
            lastDeskStamp = sess.getDateRcv();
        }

    };

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        latestStamp = 0;
        lastDeskStamp = 0;
        lastSeenStamp = 0;
        instance = this;
        ensureMainStore();
        ensureDeskStore();
        // Element 0 of the desk catalog is given a fixed title and empty content on each start.
        deskStore.getElement(0).setContent("Рабочий стол", "", 0);
        reloadNotes();
        Log2.info(notesTag, "notes count = " + Database.queryInt("SELECT count(*) FROM NOTES", 0));
        Log2.info(notesTag, "deskNotes count = " + deskStore.size());
        QueryBuilder qb = new QueryBuilder("NOTES");
        // Rows whose state is above 999 are put back to 1, the state that scheduleSend sends as a
        // 122 record.
        qb.where.put("NT_STATE>", 999);
        qb.values.put("NT_STATE", 1);
        Database.execSql(qb.buildUpdate());
        return true;
    }
    @Override
    protected int getSubOffset(int baseType) {
        // The offset is the newest NT_DATEMOD in NOTES, whatever baseType is passed.
        return Database.queryInt(SqlUtils.Notes.selectMaxModified(), 0);
    }
    private static NoteManager instance = null;
    public static Runnable syncTask = new Runnable() {

        @Override
        public void run() {
            ensureMainStore();
            OnlineItem sess = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 66));
            if (sess == null) {
                return;
            }
            if (sess.getDateRcv() <= lastSeenStamp) {
                return;
            }
            // On the first run after a start, no history baseline exists, so every note's state is
            // refreshed and the current receive date becomes the baseline.
            if (lastSeenStamp <= 0) {
                for (Map.Entry<Integer, Element> entry : mainStore.getMap().entrySet()) {
                    ((BoardNote)entry.getValue()).refreshState();
                }
                lastSeenStamp = sess.getDateRcv();
                return;
            }
            HashSet<Integer> ids = new HashSet<>();
            int gridType = ProtocolUtils.combineBytes(3, 66);
            Cursor cur = null;
            try {
                cur = Database.query(
                        SqlUtils.SerObjHistory.selectByType(gridType, lastSeenStamp));
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    do {
                            // Pulls each text between '<' and '>' out of the history content as a
                            // candidate note id.
                            Tokenizer tk = new Tokenizer(cur.getString(4));
                            while (!tk.atEnd()) {
                                tk.readUntil('<');
                                String idStr = tk.readUntil('>');
                                if (StringUtils.leadChar(idStr) == 'x') {
                                    continue;
                                }
                                // Keys ending in 'k' have their last eight characters dropped
                                // before parsing. Ids that parse to 0 or fail to parse are
                                // ignored.
                                if (StringUtils.tailChar(idStr) == 'k') {
                                    idStr = idStr.substring(0, idStr.length() - 8);
                                }
                                int id = StringUtils.parseInt(idStr, 0);
                                if (id == 0) {
                                    continue;
                                }
                                ids.add(id);
                            }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            // The id set removes duplicates, so a note named in several history rows is refreshed
            // once.
            for (Integer id : ids) {
                Element element = mainStore.get(id);
                if (element != null) {
                    ((BoardNote)element).refreshState();
                }
            }
            lastSeenStamp = sess.getDateRcv();
        }

    };

    public NoteManager() {
        this.baseType = 4;
        // The same message type that sendTask writes into outgoing packets.
        this.msgType =  ProtocolUtils.combineBytes(4, 61);
    }
    @Override
    protected void processShort(ClockState cst, PacketBuffer buf) throws IOException {
        super.processShort(cst, buf);
        // Reads the first byte and skips two bytes, mirroring the writeQuad call in sendTask.
        // Records whose first byte is above 1 are ignored.
        int qt = buf.readByte();
        buf.readByte();
        buf.readByte();
        if (qt > 1) {
            return;
        }
        int qtType = buf.readByte();
        switch (qtType) {
            case 122:
            case 123:
                {
                    int id = buf.readInt();
                    // dates arrive as seconds since 2010-01-01 UTC
                    int dateMod = buf.readInt() + 1262304000;
                    String name = buf.readSizedString(-1);
                    int cntType = buf.readByte();
                    String cont = buf.readSizedString(-1);

                    ContentValues values = new ContentValues();
                    // Name and content go through Database.sanitize before being stored. State 2
                    // marks the row as received, not as pending send.
                    values.put("NT_NAME", Database.sanitize(name));
                    values.put("NT_CONTENT", Database.sanitize(cont));
                    values.put("NT_STATE", 2);
                    values.put("NT_CNTTYPE", cntType);
                    values.put("NT_DATEMOD", dateMod);
                    values.put("NT_ID", id);
                    // Only 122 records set NT_DATEADD. A 123 record keeps the row's existing add
                    // date.
                    if (qtType == 122) {
                        values.put("NT_DATEADD", dateMod);
                    } else {
                        values.put("NT_DATEMOD", dateMod);
                    }
                    Database.insert("NOTES", null, values);
                }
                break;
            case 124:
                {
                    int noteId = buf.readInt();
                    // The set is created on first use because onNotifyDone sets it back to null
                    // after every reload.
                    if (pendingIds == null) {
                        pendingIds = new HashSet<>();
                    }
                    pendingIds.add(noteId);
                    // The note is archived with the packet clock date before its NOTES row is
                    // deleted.
                    SqlUtils.NoteArchive.archiveNotes(noteId, cst.date);
                    Database.execSql(SqlUtils.Notes.deleteById(noteId));
                }
                break;
            default:
                Log2.warn(notesTag, "unknown qtType=" + qtType);
                break;
        }
    }

    @Override
    protected void onNotifyDone() {
        super.onNotifyDone();
        // The reload must run before pendingIds is cleared, because loadNotes uses that set to
        // remove deleted notes from mainStore.
        loadNotes(latestStamp);
        pendingIds = null;
        scheduleSend();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 15:
                if (!(msg.obj instanceof JobBatch)) {
                    break;
                }
                JobBatch batch = (JobBatch)msg.obj;
                // Only batches built by sendTask (tag 8) with a real stamp and no failed jobs
                // update the rows stamped with that value. Any other message is passed to the
                // superclass.
                if (batch.tag == 8 && batch.timeStamp > 999L && batch.getErrorCount() <= 0) {
                    Database.execSql(SqlUtils.Notes.updateStateByState(batch.timeStamp));
                    return true;
                }
                break;
        }
        return super.handleMessage(msg);
    }
	
}
