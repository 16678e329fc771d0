/*
 * This is the base for network jobs. It holds an error code, location ids, a packet type and
 * notification targets, and defines execute, reply handling and disposal for subclasses to extend.
 * The static activeJobs set holds jobs that have a listener, so finishByLocation can complete
 * them. dispose emits command 15 through dispatchEvent, which runs the completion, drops the job's
 * key from jobsByKey, and routes the event to the callback, the handler or the global message bus.
 * JobBatch runs a list of child jobs in order on one session.
 */
package app.job;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.io.StringUtils;
import app.ui.MessageBus;
import app.ui.Log2;
import app.ui.TaskQueueThread;
import app.ui.WakeLockManager;

@SuppressWarnings({"unused", "CanBeFinal"})
public class Job {
    protected PacketBuffer buffer = new PacketBuffer();
    // These static collections are shared by every job, and each access synchronizes on the
    // collection itself.
    static HashMap<String, Job> jobsByKey = new HashMap<>();
    // Holds jobs whose listener is non-null. setListener adds and removes them; finishByLocation,
    // and dispose for failed jobs, remove them.
    private static HashSet<Job> activeJobs = new HashSet<>();
    public static Job currentJob;
    public int errorCode = 0;
    public int locNumID = 0;
    public int locSerID = 0;
    public static String TAG = "nJob";
    public int paramB = 0;
    public static Job.JobBatch currentBatch;
    byte type = 0;
    public int tag = 0;
    public long timeStamp = 0;
    private boolean queued = false;
    private boolean scheduled = false;
    public Object tagObject = null;
    public String description = "";
    public String displayName = null;
    public boolean enabled = false;
    public int restartCount = 0;
    private Handler handler;
    private MessageInterceptor interceptor;
    private Handler.Callback callback;
    private String key;
    private Runnable completion;
    private JobCallback listener;

    /**
     * Removes the active jobs registered for the given location
     * and notifies the listener of the last one found.
     *
     * @param serID  location ser-id
     * @param numID  location num-id
     */
    public static void finishByLocation(int serID, int numID) {
        // All matching jobs and any null entries are removed, but only the last match's listener
        // is notified, and it is called after the lock is released.
        Job toEnd = null;
        if (activeJobs != null)
            synchronized (activeJobs) {
                if (activeJobs.size() <= 0) return;
                Iterator<Job> itr = activeJobs.iterator();
                while (itr.hasNext()) {
                    Job j = itr.next();
                    if (j == null) {
                        itr.remove();
                        continue;
                    }
                    if (j.locSerID == serID && j.locNumID == numID) {
                        itr.remove();
                        toEnd = j;
                    }
                }
            }
        if (toEnd != null) {
            if (toEnd.listener != null) toEnd.listener.onComplete(toEnd);
        }
    }

    public void setCompletion(Runnable completion) {
        this.completion = completion;
    }

    public static void clearActiveJobs() {
        if (activeJobs != null)
            synchronized (activeJobs) {
                activeJobs.clear();
            }
    }

    public void setListener(JobCallback listener) {
        // Passing the current listener again returns early, so registry membership stays as it is.
        if (this.listener == listener) return;
        this.listener = listener;
        if (activeJobs != null)
            synchronized (activeJobs) {
                if (listener != null) activeJobs.add(this);
                else activeJobs.remove(this);
            }
    }


    // Six ints filled by readHeader in field order. errCode stays -1 until a reply sets it.
    public static class ReplyHeader {
        public int lSerID = 0;
        public int lNumID = 0;
        public int msgTypeOrDate = 0;
        public int errCode = -1;
        public int serID = 0;
        public int numID = 0;

        public String toShortString() {
            return "CIPM(" + lSerID + "," + lNumID + "," + msgTypeOrDate + "," + errCode + "," + serID + "," + numID;
        }

        @Override
        public String toString() {
            return "CIPM{" +
                    "lSerID=" + lSerID +
                    ", lNumID=" + lNumID +
                    ", msgTypeOrDate=" + msgTypeOrDate +
                    ", errCode=" + errCode +
                    ", serID=" + serID +
                    ", numID=" + numID +
                    '}';
        }
    }

    // Runs the base execute to become currentJob, then each child in list order with an optional
    // pause. Each child is disposed, and those ending with a non-zero errorCode are counted.
    // currentJob is set back to the batch after each child, because a child's execute sets itself.
    public static class JobBatch extends Job {
        private ArrayList<Job> jobs = new ArrayList<>();
        private int errorCount = 0;
        private static int delay;

        public void addJob(Job job) {
            jobs.add(job);
        }

        public int getErrorCount() {
            return errorCount;
        }

        public ArrayList<Job> getJobs() {
            return jobs;
        }

        /**
         * The number of children that finished without an error.
         */
        public int getPendingCount() {
            return jobs.size() - errorCount;
        }

        /**
         * Scans from the newest child for a successful PacketJob of type 0x1f and returns its
         * reply's msgTypeOrDate; with no such child it falls back to the session's last message
         * date.
         */
        public int getLastMessageType() {
            if (jobs != null)
                for (int i = jobs.size() - 1; i >= 0; --i) {
                    if (jobs.get(i).errorCode == 0 && jobs.get(i) instanceof PacketJob)
                        if (((PacketJob) jobs.get(i)).type == 0x1f) {
                            return ((PacketJob) jobs.get(i)).reply.msgTypeOrDate;
                        }
                }
            return Session.getLastMessageDate();
        }

        @Override
        public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
            currentBatch = this;
            super.execute(session);
            Job j;
            for (int i = 0; i < jobs.size(); ++i) {
                // delay is static, so it applies to every batch; zero or less means no pause.
                if (delay > 0) Thread.sleep(delay);
                j = jobs.get(i);
                if (j != null) {
                    j.execute(session);
                    j.dispose();
                    if (j.errorCode != 0) ++errorCount;
                }
                currentJob = this;

            }
        }
    }

    public interface JobFilter {
        boolean accept(Job job);
    }

    public interface JobCallback {
        void onComplete(Job job);
    }

    public interface MessageInterceptor {
        boolean intercept(int cmd, int arg1, int arg2, Object tag);
    }

    // Appends the class name and then the description with no separator between them, followed by
    // the command name and the error, each ending with a comma.
    public void appendDescription(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        if (description != null && !description.isEmpty())
            sb.append(description).append(',');
        if (type != 0) sb.append(ProtocolUtils.commandName(type)).append(',');
        if (errorCode != 0) sb.append("error=").append(errorCode).append(',');
    }

    // A matching type returns true. On 0x02 it reads the error and two params, echoes type 2 and
    // the code back, and returns false. On 0x03 it throws with the code. On 0x20 it runs and
    // queues an interleaved packet, then recurses on the next type byte. Any other type sets
    // errorCode to -1.
    @SuppressWarnings("UnusedParameters")
    boolean handleReply(Session ses, byte msgType, byte expectedMsgType)
            throws ProtocolException, IOException {
        if (msgType == expectedMsgType) return true;
        switch (msgType) {
            case 0x02:
                PacketInputStream in = ses.getInput();
                errorCode = in.readLoggedInt();
                int param1 = in.readLoggedInt();
                int param2 = in.readLoggedInt();
                Log2.warn("JOB", toString() + " " +
                        String.format("S_ERROR(e=%d,p1=%d,p2=%d,\"%s\")",
                                errorCode, param1, param2, ProtocolUtils.errorMessage(errorCode))
                );
                ses.getOutput().writeLoggedByte((byte) 2);
                ses.getOutput().writeLoggedInt(errorCode);
                ses.getOutput().flush();
                return false;
            case 0x03:
                int code = ses.getInput().readLoggedInt();
                throw new ProtocolException(ProtocolUtils.errorMessage(code), code);
            case 0x20:
                BufferedPacket packet = new BufferedPacket(false);
                packet.execute(ses);
                ses.addPacket(packet);
                return handleReply(ses, ses.getInput().readLoggedByte(0), expectedMsgType);
            default:
                errorCode = -1;
                break;
        }
        return false;
    }

    // Only failed jobs with a listener leave the registry here; successful ones stay until
    // finishByLocation or setListener(null). restartCount counts disposals. Clearing both flags
    // removes the job from the task queue and the wake-lock holders before event 15 is sent.
    public void dispose() {
        if (errorCode != 0 && listener != null && activeJobs != null)
            synchronized (activeJobs) {
                activeJobs.remove(this);
            }
        ++restartCount;
        setScheduled(false);
        setQueued(false);
        dispatchEvent(15, errorCode, 0, this);
    }

    // The interceptor can consume any event. A callback runs synchronously and, if it returns
    // false, the event also goes to the bus. Without a callback, a handler gets the message
    // instead. With neither, only the bus receives it.
    public void dispatchEvent(int command, int paramA, int paramB, Object tag) {
        if (interceptor != null && interceptor.intercept(command, paramA, paramB, tag)) return;
        // 15 is sent when the job is disposed
        if (command == 15) {
            if (completion != null) completion.run();
            if (jobsByKey != null)
                synchronized (jobsByKey) {
                    if (key != null) jobsByKey.remove(key);
                }
        }
        if (callback != null) {
            Message m = new Message();
            MessageBus.fillMessage(m, command, paramA, paramB, tag);
            if (callback.handleMessage(m)) return;
        } else if (handler != null) {
            Message m = new Message();
            MessageBus.fillMessage(m, command, paramA, paramB, tag);
            handler.sendMessage(m);
            return;
        }
        MessageBus.send(command, paramA, paramB, tag);
    }

    public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
        currentJob = this;
    }

    public void reset() {
        errorCode = 0;
        type = 0;
        buffer.reset();
    }

    // Clears both flags so a collected job is released from the task queue and the wake-lock
    // holders.
    @Override
    protected void finalize() throws Throwable {
        setScheduled(false);
        setQueued(false);
        super.finalize();
    }

    public String getDisplayName() {
        // Falls back to toString, which gives the "{...}" description.
        return this.displayName == null ? this.toString() : this.displayName;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getError() {
        return errorCode;
    }

    public String getErrorMessage() {
        return ProtocolUtils.errorMessage(errorCode);
    }

    public PacketBuffer getBuffer() {
        return buffer;
    }

    public String getKey() {
        return key;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    // A missing tag gives 0 and a missing description gives "".
    public void loadFromMap(HashMap<String, String> map) {
        this.tag = StringUtils.parseInt(map.get("tag"), 0);
        this.description = StringUtils.orDefault(map.get("description"), "");
    }

    // quietDepth is raised for the six reads and restored in finally, even when a read throws.
    public void readHeader(Session session, ReplyHeader reply) throws IOException {
        PacketInputStream in = session.getInput();
        try {
            ++in.quietDepth;
            reply.lSerID = in.readLoggedInt();
            reply.lNumID = in.readLoggedInt();
            reply.msgTypeOrDate = in.readLoggedInt();
            reply.errCode = in.readLoggedInt();
            reply.serID = in.readLoggedInt();
            reply.numID = in.readLoggedInt();
            Log2.verbose("<i=", reply.toShortString());
        } finally {
            --in.quietDepth;
        }
    }

    public void saveToMap(HashMap<String, String> map) {
        // Only non-default values are written, so loadFromMap's defaults rebuild the rest.
        if (tag != 0) map.put("tag", String.valueOf(tag));
        if (tagObject != null) map.put("tagObject", tagObject.toString());
        if (!StringUtils.isEmpty(description)) map.put("description", description);
    }

    public void setInterceptor(MessageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        appendDescription(sb);
        sb.append('}');
        return sb.toString();
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public void setError(int error) {
        this.errorCode = error;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    // Clearing the flag also removes the job from TaskQueueThread; setting it only changes the
    // flag.
    public void setQueued(boolean value) {
        if (queued == value) return;
        queued = value;
        if (!value) TaskQueueThread.removeTask(this);
    }

    // Clearing the flag also releases the job's WakeLockManager hold; setting it only changes the
    // flag.
    public void setScheduled(boolean value) {
        if (scheduled == value) return;
        scheduled = value;
        if (!value) WakeLockManager.removeHolder(this);
    }

    public void setType(byte value) {
        this.type = value;
    }

}
