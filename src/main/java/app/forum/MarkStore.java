package app.forum;

import android.database.Cursor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.db.Database;
import app.db.SqlUtils;
import app.job.AppLog.ClockState;
import app.job.AppLog.ElementId;
import app.job.Job.JobBatch;
import app.job.PacketBuffer;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.ShareLinkHelper;
import app.ui.TaskScheduler;

/**
 * The user's marks on the server (subscription 4/62), as NoteManager keeps the notes: the marks changed or deleted
 * here (MARKS send status 2 / -2, SqlUtils.Marks.selectSendStatusIn) are sent, one record each; the server's
 * records (at the subscription, and each sent record given back once the server has taken it) are written to MARKS,
 * which resets the send status; a new mark, sent under 0:incrementId, takes the key the server's acknowledgement gave
 * (the header of the record given back); until then it is not sent again, and a change made meanwhile (send status
 * 2 again, where a sent mark has 1 until its acknowledgement or the connection's end) is sent under that key. A record
 * read back that links a message gets its MARKS_FAVORITES row, as attachMark wrote it where the mark was made.
 * A record: [1][1][0][125 written | 126 deleted], serId, numId, catId, elId, private, dateMod (seconds since
 * 2010-01-01), flag byte, dateRemind, folderId, sized text, sized json.
 */
public class MarkStore extends ReceiveStore {

    private static final String TAG = "MarkStore";
    private static final int MARK_WRITTEN = 125;
    private static final int MARK_DELETED = 126;
    private static final int DATE_BASE = 1262304000;

    private static MarkStore instance = null;
    private static Runnable sendTask = null;
    /** The incrementIds of the new marks sent (as 0:incrementId) whose acknowledgement has not come yet. */
    private static final Set<Integer> awaitingKey = Collections.synchronizedSet(new HashSet<Integer>());

    public MarkStore() {
        this.baseType = 4;
        this.msgType = ProtocolUtils.combineBytes(4, 62);
        instance = this;
        sendAgain();
    }

    /**
     * Online (4), the marks changed here are sent; waiting again (0), the connection is gone, and with it the jobs of
     * the marks sent and not acknowledged.
     */
    @Override
    protected void onStatusChanged() {
        super.onStatusChanged();
        if (getStatus() == 4) {
            scheduleSend();
        } else if (getStatus() == 0) {
            sendAgain();
        }
    }

    /** The marks sent and not acknowledged (status 1; their jobs end with the connection) are to be sent again. */
    private static void sendAgain() {
        awaitingKey.clear();
        Database.execSql("UPDATE MARKS SET MRK_SEND_STATUS=2 WHERE MRK_SEND_STATUS=1");
    }

    @Override
    protected int getSubOffset(int baseType) {
        return Database.queryInt(SqlUtils.Marks.maxDateModQuery(), 0);
    }

    @Override
    protected void processShort(ClockState cst, PacketBuffer buf) throws IOException {
        super.processShort(cst, buf);
        int qt = buf.readByte();
        buf.readByte();
        buf.readByte();
        if (qt > 1) {
            return;
        }
        int op = buf.readByte();
        int serId = buf.readInt();
        int numId = buf.readInt();
        int catId = buf.readInt();
        int elId = buf.readInt();
        int isPrivate = buf.readInt();
        int dateMod = buf.readInt() + DATE_BASE;
        int flag = buf.readByte();
        int dateRemind = buf.readInt();
        int folderId = buf.readInt();
        String text = buf.readSizedString(-1);
        String json = buf.readSizedString(-1);
        if (serId == 0) { // the new mark and its message links take the server's key
            Database.execSql(String.format("UPDATE MARKS SET MRK_SERID=%d, MRK_NUMID=%d"
                    + " WHERE MRK_SERID=0 AND MRK_NUMID=%d", cst.serId, cst.numId, numId));
            Database.execSql(String.format("UPDATE MARKS_FAVORITES SET MF_MARK_SERID=%d, MF_MARK_NUMID=%d"
                    + " WHERE MF_MARK_SERID=0 AND MF_MARK_NUMID=%d", cst.serId, cst.numId, numId));
            awaitingKey.remove(numId);
            serId = cst.serId;
            numId = cst.numId;
        }
        // a mark changed here again since this record was sent keeps its own state
        String known = String.format("MRK_SERID=%d AND MRK_NUMID=%d", serId, numId);
        int localDate = Database.queryInt("SELECT MRK_DATEMOD FROM MARKS WHERE " + known, -1);
        int sendStatus = Database.queryInt("SELECT MRK_SEND_STATUS FROM MARKS WHERE " + known, 0);
        if (localDate > dateMod || sendStatus == FavoriteStore.SEND_STATUS_CHANGED) {
            return;
        }
        if (op == MARK_DELETED) {
            Database.execSql(SqlUtils.Marks.buildUpdateSendStatus(serId, numId, dateMod));
        } else if (op == MARK_WRITTEN) {
            if (localDate < 0) {
                Database.execSql(SqlUtils.Marks.buildInsertMark(FavoriteStore.newMarkIncrementId(), serId, numId,
                        catId, elId, cst.userId, isPrivate, dateMod, flag, dateRemind, text, folderId, json)
                        .buildInsert());
                if (!"element".equals(ShareLinkHelper.parseLinks(json).get("type"))) {
                    ShareLinkHelper.sendMessageLinks(new ElementId(serId, numId), json, dateMod, null);
                }
            } else if (sendStatus > -1) {
                Database.execSql(SqlUtils.Marks.buildReplaceMark(serId, numId, isPrivate, dateMod, flag, dateRemind,
                        text, json));
            }
        }
    }

    @Override
    protected void onNotifyDone() {
        super.onNotifyDone();
        MessageBus.send(64, 0, 0, null);
        MessageBus.send(65, 0, 0, null);
        scheduleSend();
    }

    /** Sends the marks changed or deleted here, shortly; offline they wait for the next session. */
    public static void scheduleSend() {
        if (sendTask == null) {
            sendTask = new Runnable() {
                @Override
                public void run() {
                    if (!Session.isOnline() || instance == null || Session.getJobQueue() == null) {
                        return;
                    }
                    JobBatch batch = null;
                    Cursor cur = null;
                    try {
                        cur = Database.query(SqlUtils.Marks.selectSendStatusIn());
                        while (cur != null && cur.moveToNext()) {
                            int serId = cur.getInt(cur.getColumnIndex("MRK_SERID"));
                            int numId = cur.getInt(cur.getColumnIndex("MRK_NUMID"));
                            if (serId == 0 && !awaitingKey.add(numId)) {
                                continue;
                            }
                            if (batch == null) {
                                batch = new JobBatch();
                            }
                            batch.addJob(buildPacket(cur));
                            int status = cur.getInt(cur.getColumnIndex("MRK_SEND_STATUS"));
                            if (status == FavoriteStore.SEND_STATUS_CHANGED) {
                                Database.execSql(SqlUtils.Marks.updateSendStatus(serId, numId, 1));
                            }
                        }
                    } catch (Exception e) {
                        Log2.error(TAG, "scheduleSend:SELECT:", e);
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    if (batch != null && !Session.getJobQueue().submit(batch)) {
                        sendAgain();
                    }
                }
            };
        }
        TaskScheduler.schedule(sendTask, 100);
    }

    private static PacketJob buildPacket(Cursor cur) {
        int qt = instance.msgType;
        PacketJob packet = new PacketJob(qt, Session.getUserId());
        int serId = cur.getInt(cur.getColumnIndex("MRK_SERID"));
        int numId = cur.getInt(cur.getColumnIndex("MRK_NUMID"));
        boolean deleted = cur.getInt(cur.getColumnIndex("MRK_SEND_STATUS")) < 0;
        packet.description = "sendMark" + serId + ":" + numId;
        PacketBuffer buf = packet.getSendBuffer();
        buf.writeFirstByte((byte) 31);
        buf.markLength();
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(Session.getUserId());
        buf.writeInt(qt);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeQuad(1, 1, 0, deleted ? MARK_DELETED : MARK_WRITTEN);
        buf.writeInt(serId);
        buf.writeInt(numId);
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_CAT_ID")));
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_EL_ID")));
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_PRIVATE")));
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_DATEMOD")) - DATE_BASE);
        buf.writeByte(cur.getInt(cur.getColumnIndex("MRK_FLAG_COLOR")));
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_DATEREMIND")));
        buf.writeInt(cur.getInt(cur.getColumnIndex("MRK_FOLDER_ID")));
        buf.writeSizedString(cur.getString(cur.getColumnIndex("MRK_TEXT")));
        buf.writeSizedString(cur.getString(cur.getColumnIndex("MRK_JSON")));
        buf.patchLength();
        buf.setPosition(0);
        return packet;
    }
}
