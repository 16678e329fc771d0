package app.job;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import java.util.HashMap;

import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.io.TagParser;
import app.ui.Log2;

public class SendJobs {
    /**
     * Deletes a finished job's stored row when the job ended with no error or with the reply's
     * error. job.tag holds the row's increment id.
     */
    private static Runnable jobCompletion = new Runnable() {
        public void run() {
            Job current = Job.currentJob;
            if (!(current instanceof PacketJob)) {
                return;
            }
            PacketJob job = (PacketJob) current;
            int errCode = job.errorCode;
            if (errCode == 0 || errCode == job.reply.errCode) {
                SqlUtils.SendBuff.deleteByIncrId(current.tag);
            }
        }
    };
    private static volatile int jobCounter = -1;
    private static volatile int sessionCounter = -1;

    /**
     * Seeded once from the highest stored increment id, so new ids continue past rows already in
     * SEND_BUFF. A value of -1 means not yet seeded.
     */
    public static synchronized int nextJobId() {
        if (jobCounter < 0) {
            jobCounter = Database.queryInt(SqlUtils.SendBuff.maxIncrementId(), 0);
        }
        jobCounter = jobCounter + 1;
        return jobCounter;
    }

    public static synchronized int nextSessionId() {
        if (sessionCounter < 0) {
            sessionCounter = Database.queryInt(SqlUtils.SendBuff.maxIncrementId(),0);
        }
        sessionCounter += 1;
        return sessionCounter;
    }

    public static void clearSendBuffers() {
        deleteSendBuffers();
    }

    public static void storeSendBuffer(int msgSize, int msgType, int locSerId) {
        QueryBuilder sb = new QueryBuilder("SEND_BUFF");
        sb.where.put("SB_TYPE", msgSize);
        sb.where.put("SB_LOC_SERID", locSerId);
        sb.where.put("SB_LOC_NUMID", msgType);
        Database.execSql(sb.buildUpdate());
    }

    /**
     * Sets session id 0 on the rows updated here. Rows with session 0 are the ones resendStored
     * claims.
     */
    public static void deleteSendBuffers() {
        ContentValues cv = new ContentValues();
        cv.put("SB_SESSION_ID", 0);
        Database.update("SEND_BUFF", cv, "", null);
    }

    /**
     * Returns -1 when nothing succeeded, 0 when the job was only stored, 1 when it was queued. The
     * row is written before queueing, so the buffer is kept even when the session is offline.
     */
    public static int sendJob(PacketJob job) {
        if (job == null) {
            Log2.warn("SJK", "SJK: sendJob !!! no job !!!");
            return -1;
        }
        // Fills any open length placeholder before the bytes are copied out.
        job.getSendBuffer().patchLength();
        HashMap<String, String> jobProps = new HashMap();
        job.saveToMap(jobProps);
        String jobPropsStr = TagParser.toElements(jobProps).toString();
        int ok = -1;
        try {
            int jobId = nextJobId();
            int jobSessionId = nextSessionId();
            // Rewound so remainingBytes copies from the start. It is rewound again so the sender
            // also starts at 0.
            job.getSendBuffer().setPosition(0);
            if (SqlUtils.SendBuff.insertSendBuff(jobId, jobSessionId, Session.getSessionNumber(),
                    job.type, job.getMType(), job.getObjID(), job.locSerID,
                    job.locNumID, job.getSendBuffer().remainingBytes(), jobPropsStr) > 0L) {
                ok = 0;
            }
            job.tag = jobId;
            job.setCompletion(jobCompletion);
            job.getSendBuffer().setPosition(0);
            if (Session.isOnline() && Session.getSendQueue().enqueue(job)) {
                ok = 1;
            } else {
                Log2.warn("SJK", "SJK: sendJob !!! session cancelled !!! job=" + job.toString());
                SqlUtils.SendBuff.clearSession(jobSessionId);
            }
        } catch (Exception e) {
            Log2.logException(e);
        } finally {
            String str = String.format("SJK: sendJob job=%s result=%s", job.toString(), String.valueOf(ok));
            Log2.debug("SJK", str);
        }
        return ok;
    }

    /**
     * Claims rows with session 0, limited to resendType unless that is 0, by stamping a fresh
     * session id. It then rebuilds and queues one job per claimed row. Returns 0 if any enqueue
     * fails, even when earlier rows were already queued.
     */
    public static int resendStored(int resendType, Handler.Callback callback, String reason) {
        Log2.debug("SENDJOBKEEP", String.format("sendStored type=%d desc=%s", resendType, StringUtils.valueOrDefault(reason, "null")));
        int resendSessionId = nextSessionId();
        QueryBuilder sb = new QueryBuilder("SEND_BUFF");
        sb.values.put("SB_SESSION_ID", resendSessionId);
        sb.where.put("SB_SESSION_ID", 0);
        if (resendType != 0) {
            sb.where.put("SB_TYPE", resendType);
        }
        Database.execSql(sb.buildUpdate());
        QueryBuilder sq = new QueryBuilder("SEND_BUFF");
        sq.where.put("SB_SESSION_ID", resendSessionId);
        int resendCount = 0;
        Cursor cs = null;
        try {
            cs = Database.query(sq.buildSelect("*"));
            if (cs != null && cs.getCount() > 0 && cs.moveToFirst()) {
                do {
                    // Column indexes follow the SEND_BUFF column order returned by "*".
                    HashMap<String, String> jobProps = TagParser.parseTagValues(cs.getString(11));
                    PacketJob resendJob;
                    if ("attachments".equals(jobProps.get("job_mode"))) {
                        resendJob = new AttachJob();
                    } else {
                        resendJob = new PacketJob();
                    }
                    resendJob.initFromRaw(cs.getInt(3), cs.getInt(4), cs.getInt(5),
                            cs.getInt(6), cs.getInt(7), cs.getBlob(10));
                    // paramB goes up by one on every resend.
                    resendJob.paramB += 1;
                    resendJob.loadFromMap(jobProps);
                    resendJob.tag = cs.getInt(0);
                    resendJob.setCompletion(jobCompletion);
                    // Fallback order: the stored description, then reason, then "resend_data".
                    if (StringUtils.isEmpty(resendJob.description)) {
                        resendJob.description = reason;
                    }
                    if (StringUtils.isEmpty(resendJob.description)) {
                        resendJob.description = "resend_data";
                    }
                    resendJob.setCallback(callback);
                    resendCount++;
                    if (!Session.isOnline() || !Session.getSendQueue().enqueue(resendJob)) {
                        SqlUtils.SendBuff.clearSession(resendSessionId);
                        resendCount = 0;
                        break;
                    }
                } while (cs.moveToNext());
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return resendCount;
    }

    public static void flushSendBuffers() {
        deleteSendBuffers();
    }
}
