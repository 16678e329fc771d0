/*
 * Requests a batch of forum messages from the server, stores the returned records in the local
 * FORUM_MESSAGES table, then decides whether another batch is needed. requestMessages sends a
 * command packet and registers this object as its interceptor. intercept splits each buffer into
 * sized records, each headed by a clock state, and passes them to processShortMessage. That method
 * inserts, replaces or marks deleted messages while counting new ones and tracking the oldest date
 * and the last key. When the job finishes, onStateChanged either posts a RangeRequest for the
 * missing messages or announces that the forum is done.
 */
package app.job;

import android.database.Cursor;

import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.forum.ForumManager;
import app.forum.ForumReadSyncTask;
import app.forum.ForumsReadInfoCache;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.MessageBus;

public class ForumMessageSync implements Job.MessageInterceptor {
	private Job currentJob;
	/**
	 * Positive values mean a request is in flight (1 starting, 2 sent, 4 receiving). 0 means the
	 * job finished and -13 that sending failed.
	 */
	protected volatile int state = -2;
	private int errorCode = 0;
	private int processedCount = 0;
	private int requestedCount = 0;
	/**
	 * requestedCount plus the extra allowance asked of the server; if at least this many records
	 * come back, the server may hold more.
	 */
	private int messageLimit = 0;
	private int bufferCount = 0;
	/**
	 * Oldest message date seen in this batch, starting at the requested date; compared with
	 * initialDate to tell whether paging made progress.
	 */
	private int lastDate = 0;
	private int initialDate = 0;
	private int forumCatId = 0;
	private int forumId = 0;
	private AppLog.ElementId startKey = null;
	private int addMsgCount = 0;
	/**
	 * Key of the last record handled, sent back as the resume point in a RangeRequest.
	 */
	private int lastMsgSerId;
	private int lastMsgNumId;

	/**
	 * Parameters of a follow-up request posted on the message bus: forum key, resume key and date,
	 * how many messages are still missing, and the extra allowance.
	 */
	public static class RangeRequest {
		public AppLog.ElementId forumKey;
		public AppLog.ElementId lastKey;
		public int date;
		public int count;
		public int addCount = 0;
	}

	/**
	 * Catches per-record failures so one malformed record does not abort the rest of the buffer;
	 * only the clock state is logged.
	 */
	private void processShortBuffer(AppLog.ClockState dateState, PacketBuffer ibuf){
		try{
			processShortMessage(dateState, ibuf);
		} catch(Exception ex){
			Log2.warn("FMHU", "processShortBuf():" + dateState.describe());
		}
	}

	@Override
	public boolean intercept(int msgId, int v1, int v2, Object obj) {
		// Messages for other jobs, or arriving once the state is 0 or below, are ignored; the
		// method always returns true.
		if(this.currentJob != obj) return true;

		if(!(this.currentJob instanceof CommandPacket)) return true;

		if(this.state <= 0) return true;

		CommandPacket job = (CommandPacket) this.currentJob;
		switch(msgId){
			case 15:
				// Keeps an error set earlier instead of overwriting it; moving to state 0 triggers
				// the completion logic in onStateChanged.
				if(this.errorCode == 0) this.errorCode = job.errorCode;
				setState(0);
				break;

			case 16:
				try (PacketInputStream pin = new PacketInputStream(job.getBuffer().toInputStream())) {
					// The payload is a stream of size-prefixed records. onStateChanged returns at
					// once for positive states, so state 4 only marks reception.
					setState(4);

					PacketBuffer ibuf = new PacketBuffer();
					AppLog.ClockState dateState = new AppLog.ClockState();
					pin.quietDepth++;
					while (pin.available() > 0) {
						pin.readSizedInto(ibuf);
						ibuf.setPosition(0);
						dateState.readFrom(ibuf);
						processShortBuffer(dateState, ibuf);
						ibuf.reset();
						// Counts records of any command, not only stored messages.
						++this.bufferCount;
					}

					Log2.debug("FMHU", "CMD_BUFFER:done");
				}
				catch (Exception ex){
					Log2.error("FMHU", "handleMessage.RM_NJOB_BUFFER: ", ex);
				}
				break;
		}

		return true;
	}

	public void log(String msg) {
		// Intentionally empty; subclasses may override.
	}

	/**
	 * Acts only once the state is 0 or below. The do-while(false) block lets the early checks
	 * break out to log their reason without posting anything.
	 */
	protected void onStateChanged() {
		Log2.debug("FMHU", String.format("doStateChanged(%d))", this.state));
		String reason = null;

		do{
			if(this.state > 0)	return;

			log("state -> " + state);

			if(this.bufferCount <= 0) {
				reason = "totalBufferCount = 0";
				break;
			}

			if(this.requestedCount <= 0) {
				reason = "requestedMsgCount = 0";
				break;
			}

			// Example: startCount 0, count 50, addMsgCount 0 gives requestedCount 50 and
			// messageLimit 50. If 50 records arrive but 10 are deletions, processedCount is 30, so
			// the batch is incomplete; since 50 <= 50, the server may hold more, and range.count
			// becomes 20.
			boolean compete = this.processedCount >= this.requestedCount;
			log("done -> allRequested = " + compete);

			int addMsgs = this.addMsgCount;

			boolean needMore = false;
			if (!compete) {
				// Fewer records than the limit means the server ran out, so the batch ends with
				// messages still missing.
				if (this.messageLimit <= this.bufferCount) {
					// An unchanged oldest date means every record shared the start date, so the
					// allowance grows by 100, after clamping a negative value to 0. Otherwise
					// paging moved on and the allowance is dropped.
					if (this.lastDate == this.initialDate) {
						log("done -> last dates equal -> need more messages");
						if(addMsgs < 0) addMsgs = 0;
						addMsgs += 100;
						needMore = true;
					}
					else {
						log("done -> last date changed");
						addMsgs = 0;
						needMore = true;
					}
				} else
					log("done -> no more messages");
			}

			if(needMore){
				log(String.format("needToRequestMore e%d:%d count=%d date=%d lastMsg=%d:%d addMsgCount=%d",
						this.forumCatId, this.forumId, requestedCount - processedCount, lastDate, lastMsgSerId, lastMsgNumId, addMsgs));

				RangeRequest range = new RangeRequest();
				range.forumKey = new AppLog.ElementId(this.forumCatId, this.forumId);
				range.lastKey = new AppLog.ElementId(lastMsgSerId, lastMsgNumId);
				range.date = this.lastDate;
				range.count = this.requestedCount - this.processedCount;
				range.addCount = addMsgs;
				MessageBus.send(196, 104, 0, range);
			}
			else{
				log("done -> postMessage");
				// Carries the forum key to signal that this forum's sync is complete.
				MessageBus.send(99, 0, 0, new AppLog.ElementId(this.forumCatId, this.forumId));
			}

			return;

		} while(false);

		log(reason);
	}

	/**
	 * Record layout: version byte, two ignored bytes, command byte, then a command-specific body.
	 * operationId is read before any nextIncrementId call here and tags every row written for this
	 * record.
	 */
	protected void processShortMessage(AppLog.ClockState dateState, PacketBuffer ibuf) {
		byte version = ibuf.readByte();
		int operationId = ForumManager.getIncrementId();
		ibuf.readByte();
		ibuf.readByte();
		if(version > 1) return;
		byte cmdId = ibuf.readByte();

		log(String.format("processShortMsg buf size=%d", ibuf.getSize()));

		boolean processed;
		int msgDate;

		switch(cmdId){
			case 24: {
				// Deletion notice: mark the stored message or insert a deleted placeholder
				ibuf.skip(16);

				int suSerId = ibuf.readInt();
				int suNumId = ibuf.readInt();

				int rowForumId = -1;
				int rowForumCatId = -1;
				Cursor cursor = null;
				try{
					cursor = Database.query(SqlUtils.ForumMessages.selectByMessageId(suSerId, suNumId));
					if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
						rowForumId = cursor.getInt(3);
						rowForumCatId = cursor.getInt(16);
					}
				}
				catch(Exception ex){}
				finally{
					if(cursor != null) cursor.close();
				}

				msgDate = dateState.date;
				// For a target not stored locally, a placeholder row keyed by the notice's own
				// clock-state key is inserted in this job's forum, with empty text and status 2.
				if(rowForumId < 0 || rowForumCatId < 0) {
					this.lastMsgSerId = dateState.serId;
					this.lastMsgNumId = dateState.numId;
					QueryBuilder query = new QueryBuilder("FORUM_MESSAGES");
						query.values.put("MSG_SERID", dateState.serId);
						query.values.put("MSG_NUMID", dateState.numId);
						query.values.put("SENDER_ID", dateState.userId);
						query.values.put("MSG_DATE_BEG", dateState.date);
						query.values.put("MSG_DATE_MOD", dateState.date);
						query.values.put("FORUM_ID", this.forumId);
						query.values.put("FORUM_CAT_ID", this.forumCatId);
						query.values.put("PARENT_SERID", 0);
						query.values.put("PARENT_NUMID", 0);
						query.values.put("ROOT_SERID", dateState.serId);
						query.values.put("ROOT_NUMID", dateState.numId);
						int incId = ForumManager.nextIncrementId();
						query.values.put("INCREMENT_ID", incId);
						query.values.put("MSG_SEBJECT", "");
						query.values.put("MSG_CONTENT", "");
						query.values.put("MSG_STATUS", 2);
						query.values.put("MSG_FLAG_NEW", 2);
						query.values.put("MSG_PRIORITY", 0);
						query.values.put("OPERATION_INCREMENT_ID", operationId);
						query.values.put("TALVOVAN_MATERIAL_ID", 0);
					Database.execSql(query.buildInsertOrIgnore());
					log(String.format("processShortMsg added deleted msg %d:%d date=%d", dateState.serId, dateState.numId, msgDate));
				}
				else{
					this.lastMsgSerId = suSerId;
					this.lastMsgNumId = suNumId;
					QueryBuilder query = new QueryBuilder("FORUM_MESSAGES");
						query.where.put("MSG_SERID", suSerId);
						query.where.put("MSG_NUMID", suNumId);
						query.values.put("MSG_DATE_MOD", dateState.date);
						query.values.put("MSG_STATUS", 2);
						query.values.put("OPERATION_INCREMENT_ID", operationId);
					Database.execSql(query.buildUpdate());
				}

				// Deletions do not count toward processedCount, but their date still feeds
				// lastDate below.
				processed = false;
				break;
			}

			case 23:
			case 26: {
				// New message; operation 3 in the trailer replaces an existing one
				int priority = cmdId == 26 ? 1 : 0;

				ibuf.skip(15);

				byte forumKind = ibuf.readByte();
				int msgForumId = ibuf.readInt();
				int msgForumCatId = ibuf.readInt();
				// Category 0 is stored as 9, and forum kind 4 forces category 4.
				if(msgForumCatId == 0) msgForumCatId = 9;
				if(forumKind == 4) msgForumCatId = 4;

				int rootSerId = ibuf.readInt();
				int rootNumId = ibuf.readInt();
				int parentSerId = ibuf.readInt();
				int parentNumId = ibuf.readInt();
				String msgSubject = ibuf.readSizedString(-1);
				String msgBody = ibuf.readSizedString(-1);

				byte operation;
				int refSerId;
				int refNumId;
				// The optional trailer is 9 bytes: operation byte plus reference key. Without it,
				// operation 1 with an empty reference is assumed.
				if(ibuf.remaining() >= 9) {
					operation = ibuf.readByte();
					refSerId = ibuf.readInt();
					refNumId = ibuf.readInt();
				}
				else {
					operation = 1;
					refSerId = 0;
					refNumId = 0;
				}

				msgDate = dateState.date;

				boolean editMsg = operation == 3;
				int incId = 0;
				boolean newIncrement;
				// An edit replaces the referenced row. Its old text goes to the edited-messages
				// table, and its increment id and original date (column 9) carry over, so
				// MSG_DATE_BEG keeps the first posting date. The old row is deleted before the new
				// one is inserted.
				if(editMsg){
					boolean found = false;
					Cursor cursor = null;
					try{
						cursor = Database.query(SqlUtils.ForumMessages.selectByMessageId(refSerId, refNumId));
						if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
							found = true;
							SqlUtils.ForumEditedMessages.updateEdited(cursor.getInt(2), refSerId, refNumId, dateState.serId, dateState.numId, cursor.getInt(8), cursor.getInt(10), cursor.getString(14), cursor.getString(15));
							incId = cursor.getInt(2);
							msgDate = cursor.getInt(9);
							SqlUtils.ForumMessages.deleteByKey(refSerId, refNumId);
						}
					}
					catch(Exception ex){
						Log2.warnException("FMHU", "DEF_REASON_MODIFY: ", ex);
					}
					finally{
						if(cursor != null) cursor.close();
					}

					// An edit whose original is missing stores nothing and returns before the
					// counters and lastDate change; only the resume key moves.
					if(!found){
						this.lastMsgSerId = refSerId;
						this.lastMsgNumId = refNumId;
						log(String.format("processShortMsg modified msg not found %d:%d", refSerId, refNumId));

						return;
					}

					newIncrement = false;
				}
				else {
					if(operation == 4){
						int userId = Session.getUserId();
						// Operation 4 referencing the current user's id raises priority by 2; for
						// command 26, 1 becomes 3.
						if(userId > 0 && refSerId == userId) priority += 2;
					}
					newIncrement = true;
					incId = 0;
				}

				if(newIncrement) incId = ForumManager.nextIncrementId();

				// MSG_FLAG_NEW becomes 2 when the read-info cache covers this forum and date, or
				// when ForumReadSyncTask reports the message needs syncing; otherwise 0.
				boolean flagNew = ForumsReadInfoCache.isMessageRead(msgForumCatId, msgForumId, dateState.date);
				if(!flagNew){
					flagNew = ForumReadSyncTask.isMessageNeedsSync(dateState.userId, dateState.date, dateState.serId, dateState.numId);
				}

				String talvovanPrefix = "{\"bizon_material_id\":";
				boolean useTalvovanPrefix = msgBody.startsWith(talvovanPrefix);
				String controlPrefix = null;
				int talvovanId = 0;

				if(useTalvovanPrefix) controlPrefix = talvovanPrefix;

				String numText;

				// The number after the prefix is taken up to the next comma, with quotes and
				// braces stripped. For a body continuing "42","x":1}, this yields 42; parsing
				// falls back to 0.
				if(controlPrefix != null){
					numText = StringUtils.substringBetween(msgBody, controlPrefix, ",", "").trim();
					if(numText.length() > 0){
						numText = numText.replace("\"", "");
						numText = numText.replace("}", "");
						talvovanId = StringUtils.parseInt(numText, 0);
					}
				}

				int talvovanPriority = 0;
				// Only the first matching row is checked. Its priority is kept even if it belongs
				// to another forum, but it is deleted only when it sits in the same forum and
				// category and is not this very message.
				if(talvovanId > 0) {
					// An older message with the same material in this forum is replaced
					Cursor cursor = null;
					try {
						cursor = Database.query(SqlUtils.ForumMessages.selectByMaterial(talvovanId));
						if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
							int oldSerId = cursor.getInt(0);
							int oldNumId = cursor.getInt(1);
							talvovanPriority = cursor.getInt(12);
							int oldIncId = cursor.getInt(2);
							int oldForumId = cursor.getInt(3);
							int oldForumCatId = cursor.getInt(16);

							if(oldForumId == msgForumId && oldForumCatId == msgForumCatId && (oldSerId != dateState.serId || oldNumId != dateState.numId)){
								Log2.info("BIZ_M_ID", String.format("f%d:%d delete %d:%d", oldForumCatId, oldForumId, oldSerId, oldNumId));
								Log2.verbose("FORUMPROC", String.format("found msg%d:%d incId=%d with bmd=%d > %d:%d", oldSerId, oldNumId, oldIncId, talvovanId, dateState.serId, dateState.numId));
								SqlUtils.ForumMessages.deleteByKey(oldSerId, oldNumId);
							}
						}
					}
					catch (Exception ex){
						Log2.warnException("FMHU", "DEF_REASON_MODIFY: ", ex);
					}
					finally{
						if(cursor != null) cursor.close();
					}
				}

				this.lastMsgSerId = dateState.serId;
				this.lastMsgNumId = dateState.numId;

				QueryBuilder query = new QueryBuilder("FORUM_MESSAGES");
					query.values.put("MSG_SERID", dateState.serId);
					query.values.put("MSG_NUMID", dateState.numId);
					query.values.put("SENDER_ID", dateState.userId);
					query.values.put("MSG_DATE_BEG", msgDate);
					query.values.put("MSG_DATE_MOD", dateState.date);
					query.values.put("FORUM_ID", msgForumId);
					query.values.put("FORUM_CAT_ID", msgForumCatId);
					try{
						Log2.verbose("FORUMPROC", String.format("f%d:%d %s m%d:%d", msgForumCatId, msgForumId, editMsg ? "~~" : "++", dateState.serId, dateState.numId));
					}
					catch(Exception ex){}
					query.values.put("PARENT_SERID", parentSerId);
					query.values.put("PARENT_NUMID", parentNumId);
					// A root key of 0:0 makes the message its own thread root.
					if(rootSerId == 0 && rootNumId == 0){
						rootSerId = dateState.serId;
						rootNumId = dateState.numId;
					}
					priority = Math.max(priority, talvovanPriority);
					query.values.put("ROOT_SERID", rootSerId);
					query.values.put("ROOT_NUMID", rootNumId);
					query.values.put("INCREMENT_ID", incId);
					query.values.put("MSG_SEBJECT", msgSubject);
					query.values.put("MSG_CONTENT", msgBody);
					query.values.put("MSG_STATUS", 0);
					query.values.put("MSG_FLAG_NEW", flagNew ? 2 : 0);
					query.values.put("MSG_PRIORITY", priority);
					query.values.put("OPERATION_INCREMENT_ID", operationId);
					query.values.put("TALVOVAN_MATERIAL_ID", talvovanId);
				// Insert-or-ignore keeps any existing row with the same key, so a repeated record
				// does not overwrite it.
				Database.execSql(query.buildInsertOrIgnore());

				if(ForumReadSyncTask.isForumRead(dateState.serId, dateState.numId))
					ForumReadSyncTask.markForumRead(dateState.serId, dateState.numId);

				log(String.format("processShortMsg added new msg %d:%d date=%d", dateState.serId, dateState.numId, msgDate));

				processed = true;
				break;
			}
			default:
				msgDate = -1;
				processed = false;
		}

		// lastDate keeps the smallest date seen, 0 meaning unset; with lastDate 500, records dated
		// 480 then 490 leave 480. Unknown commands use -1 and leave it untouched.
		if(processed) ++this.processedCount;
		if(msgDate >= 0){
			if(this.lastDate == 0 || msgDate < this.lastDate) this.lastDate = msgDate;
			log(String.format("processShortMsg minDate now - %d", this.lastDate));
		}
	}

	/**
	 * Asks for count plus addMsgCount messages of forum serrId in category numId. Returns false
	 * with errorCode 43 when no session is active, or -3 and state -13 when the job cannot be
	 * sent.
	 */
	public boolean requestMessages(int serrId, int numId, int date, int count, int startCount, AppLog.ElementId startKey, int addMsgCount) {
		setState(1);
		this.errorCode = 0;

		if(!Session.isActive()) {
			this.errorCode = 43;
			return false;
		}

		this.currentJob = new CommandPacket.FiveValuePacket(104, serrId, numId, date, count + addMsgCount, startCount);
		this.currentJob.setInterceptor(this);

		if(!Session.getConnection().sendJob(this.currentJob)){
			this.errorCode = -3;
			setState(-13);

			return false;
		}

		// Counters are set only after a successful send. requestedCount includes startCount, so
		// processedCount must reach startCount + count for the batch to count as complete.
		this.requestedCount = startCount + count;
		this.messageLimit = this.requestedCount + addMsgCount;
		this.lastDate = date;
		this.initialDate = date;
		this.forumCatId = numId;
		this.forumId = serrId;
		this.startKey = startKey;
		this.addMsgCount = addMsgCount;

		this.processedCount = 0;
		this.bufferCount = 0;


		log(String.format("requested %d msgs for e%d:%d date=%d", requestedCount, forumCatId, forumId, this.lastDate));

		setState(2);
		return true;
	}

	/**
	 * Repeated states are ignored, so onStateChanged runs once per transition.
	 */
	protected void setState(int state) {
		if(this.state == state) return;

		this.state = state;
		onStateChanged();
	}
}
