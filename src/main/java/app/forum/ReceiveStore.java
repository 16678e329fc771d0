/*
 * Keeps a per-message-type inbox in the RBUFF table and drives a subscription state machine around
 * it. Replies from the session are written as rows by handleMessage, and subscribe2 puts a stop
 * marker row ahead of them. On the scheduler thread, run() picks a step from the status and the
 * pass flags. It either hands processTask to the shared pool or sends a subscribe packet.
 * processTask reads the type's rows in command-then-id order and passes each decoded message to
 * processShort. After each pass it schedules run() again, so data crosses threads between the
 * scheduler and the pool.
 */
package app.forum;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.ui.BaseStore;
import app.ui.DedupThreadPool;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.TaskScheduler;
import app.db.Database;
import app.db.SqlUtils.InfoMsg;
import app.db.SqlUtils.RBuff;
import app.db.QueryBuilder;
import app.job.AppLog;
import app.job.CommandPacket;
import app.job.Job;
import app.job.PacketBuffer;
import app.job.PacketInputStream;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads buffered rows from the RBUFF table and dispatches them: single short
 * messages (RIPM), packed buffers of short messages and stop markers.
 */
public class ReceiveStore extends BaseStore implements Runnable, Handler.Callback {

	/**
	 * Runs on a DedupThreadPool thread. It processes the stored rows once, moves the pass counters
	 * forward, then gives control back to the scheduler by queuing run() again.
	 */
	private Runnable processTask = new Runnable() {
		
		@Override
		public void run() {
			
			final boolean is_CatalogStore = ReceiveStore.this instanceof CatalogStore;
			
			if (is_CatalogStore) logIf(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb >>", ReceiveStore.this.describe()) );
			
			ReceiveStore.this.dbProcessReceived();
			
			if (is_CatalogStore) logIf(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb dbProcessReceived done", ReceiveStore.this.describe()) );
			
			// counts the passes over the buffered rows
			if (!ReceiveStore.this.firstPassDone) {
				
				// Pass counting: the first pass sets firstPassDone, the second sets
				// secondPassDone, and every later pass increments idleCount. run() uses these to
				// decide between another pass and a subscribe or status step.
				ReceiveStore.this.firstPassDone = true;
				
			} else {
				if (!ReceiveStore.this.secondPassDone) ReceiveStore.this.secondPassDone = true;
				else ReceiveStore.this.idleCount++;
			}
			
			// run() returns without calling endTask when it hands this task off, so taskDepth is
			// still raised here. Setting it to zero directly keeps the next run() from being
			// refused by its taskDepth guard.
			ReceiveStore.this.taskDepth = 0;
			
			if (is_CatalogStore) logIf(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb before addTask", ReceiveStore.this.describe()) );
			
			// CatalogStore instances go to the front of the scheduler queue; all other stores go
			// to the back.
			if (is_CatalogStore) TaskScheduler.addTaskFirst(ReceiveStore.this);
			else TaskScheduler.addTask(ReceiveStore.this);
			
		}
	};
	
	/**
	 * Shared by every store. Each handled short message registers its location ids and date here,
	 * and buffer rows are bracketed with beginBatch and endBatch.
	 */
	public static AppLog.BufferCodec bufferCodec = new AppLog.BufferCodec();
	
	/**
	 * Static, so the five-second log throttle is shared by all stores, not kept per instance.
	 */
	private static long lastLogTime;
	private static long logIntervalMs = 5000;
	
	private boolean firstPassDone = false;
	private boolean secondPassDone = false;
	
	private int idleCount = 0;
	/**
	 * Incremented by onStatusChanged each time the status becomes 4.
	 */
	public int resumeCount = 0;
	
	/**
	 * A null store yields 1 without advancing any counter.
	 */
	public static int counterOf(ReceiveStore rs) {
		
		return rs != null ? rs.nextCounter() : 1;
		
	}
	
	private static void logIf(boolean cond, String tag, String msg) {
		
		if (cond) Log2.debug(tag, msg);
		
	}
	
	/**
	 * Returns true at most once per logIntervalMs across all callers. For example, calls at 0,
	 * 3000 and 5000 ms after a logged call give false, false and true.
	 */
	private static boolean shouldLogNow() {
		
		long now = System.currentTimeMillis();

	    if (now - lastLogTime >= logIntervalMs) {
	        lastLogTime = now;
	        return true;
	    }
	    
	    return false;
	}

	/**
	 * Adds one inbox row. cmd picks the handling in dbProcessReceivedMsgType: 0 is a packed
	 * buffer, 1 is a stop marker and 2 is a single message. RB_SUB_TYPE is always 0 here.
	 */
	public static void insertRbuf(int cmd, int type, int len, byte[] data, int locSer, int locNum, String descr) {
		
		ContentValues content = new ContentValues();
		
		content.put("RB_CMD", cmd);
		content.put("RB_SUB_TYPE", 0);
		content.put("RB_TYPE", type); 
		content.put("RB_SIZE", len);
		content.put("RB_CONTENT", data);
		content.put("LOC_SER_ID", locSer);
		content.put("LOC_NUM_ID", locNum);
		content.put("DESCRIPTION", Database.sanitize(descr));
		
		Database.insert("RBUFF", null, content);
		
	}
	
	public ReceiveStore() {
		super();
		// Each new store registers itself with MainSubscr as it is built.
		MainSubscr.addSubscr(this);
	}
	
	/**
	 * -10 means not started, 0 waiting, 2 subscribing, 3 first reply seen, 4 online and -1 failed;
	 * see statusName.
	 */
	private volatile int status =  -10;  
	
	protected int msgType = 0;
	protected int baseType = 0;
	/**
	 * Besides its own msgType, matchesType accepts any type listed here.
	 */
	protected int[] allowedTypes = null; //array of allowed msgTypes. Used by matchesType() for match with passed type.
	protected int counter = 0;
	
		
	public int nextCounter() {
		
		counter++;
		return counter;
		
	}	
	
	/**
	 * Nesting depth of beginTask and endTask calls. While it is above zero, run() does nothing,
	 * and pending work is flushed only when it drops back to zero.
	 */
	private volatile int taskDepth = 0;
	
	public int getStatus() {
		
		return status;
		
	}	
	
	/**
	 * Any value missing from the switch, including the initial -10, is shown as UNKNOWN.
	 */
	public String statusName() {
		
		switch (status) {
		
		case 0: return "IS_WAIT";
		
		case 2: return "IS_SUBSCRIBING";
		
		case 3: return "IS_SHORT_RECIEVED";
		
		case 4: return "IS_ONLINE";
		
		case -1: return "IS_FAILED";
		
		default: return "UNKNOWN";
		
		}
		
	}	
	
	public String describe() {
		
		return this.toString();
		
	}	
	
	
	/**
	 * Acts only on the first call after construction or restart. It moves the status to 0 and
	 * stores a stop marker for msgType, which stops the first processing pass at that row. It uses
	 * a plain assignment rather than setStatus, so onStatusChanged is not called.
	 */
	public boolean start() {
		
		if (status == -10) { 
			
			status = 0;
			
			insertRbuf(1, msgType, 0, null, 0, 0, null);
			
			return true;
			
		} else return false;
		
	}	
	
	/**
	 * The buffer is reset and the message's location is recorded even when processShort throws.
	 * That way one bad message does not prevent bookkeeping for the others in a batch.
	 */
	public void processShortMessage(AppLog.ClockState ts, PacketBuffer recvPacket) {
		
		try {
			
			this.processShort(ts, recvPacket);
			
			
		} catch (final Exception ex) {
			
			Log2.warn("rcvStore", "processShortMsg:" + ts.summary());
						
		}
		
		recvPacket.reset();
		
		
		this.recordShortMsg(ts);
		
	}	
	
	/**
	 * Called for every short message; subclasses handle the content.
	 */
	
	protected void processShort(AppLog.ClockState ts, PacketBuffer recvPacket) throws IOException {
		
		// The base handler only counts the message; endTask calls notifyChanged once when the
		// outermost task ends.
		this.pendingWrites++;
		
	}
	
	
	public void setStatus(int newStatus) {
		
		if (this.status != newStatus) {
		
			this.status = newStatus;
			
			this.onStatusChanged();		
			
			Log2.info("rcvStore", "newStatus:" + this.toString());

		}
		
	}	

	
	public void beginTask() {
		
		this.taskDepth++;
		
	}	
	
	protected void recordEvent(int locSer, int locNum, int counterVal) {
		
		
		bufferCodec.register(locSer, locNum, counterVal);
		
	}	
	
	/**
	 * Messages whose serId and numId are both 0 are not registered with bufferCodec.
	 */
	protected void recordShortMsg(AppLog.ClockState ts) {
		
		int locSer = ts.serId;
		
		if (locSer != 0 || ts.numId != 0) {
			
			this.recordEvent(locSer, ts.numId, ts.date);
			
		}
		
	}	
	
	protected boolean subscribeBase() {
		
		return this.subscribe2(this.baseType, this.msgType);
		
	}
	
	
	/**
	 * Returns the store to the waiting state.
	 */
	public void reset() {
		
		this.setStatus(0);
		
	}	
	
	/**
	 * Requires a connected session and returns false otherwise. It first stores a stop marker so
	 * the inbox pauses until the reply arrives, then submits the subscribe packet. A successful
	 * submit moves the status to 2.
	 */
	protected boolean subscribe2(final int baseT, final int msgT) {
		
		if (!Session.isConnected()) return false;
		
		
		insertRbuf(1, msgT, 0, null, 0, 0, null);
		
		
		Log2.info("rcvStore", this.getClass().getSimpleName() + ".subscribe(" + msgT +"):");
		
		
		// Base types 8 and 9 also get a separate PacketJob. Its command combines the two type
		// bytes with the session id, and its reply also comes back through handleMessage.
		if (baseT == 8 || baseT == 9) {
			
			final PacketJob openSection = new PacketJob();
			
			openSection.setCallback(this);
			
			openSection.initCommand(ProtocolUtils.combineBytes(baseT, msgT), Session.getSessionId());
			
			Session.getInstance().submit(openSection);
			
		}		
		
		CommandPacket com = new CommandPacket(this.getSubscribeType(baseT), msgT);
		
		com.flagged = true;
		com.setQueued(true);
		com.description = this.toString();
		
		if (this instanceof SpecialStore) com.enabled = true;
		
		// fillBuffers writes the locally known message id pairs for msgType and returns how many
		// it wrote.
		int sent = this.fillBuffers(com);

		// nothing stored for this type: send a plain subscribe request
		if (sent <= 0) {
			
			// With no pairs written, the packet type is switched to the subscribe flag and the
			// request carries msgT and the offset from getSubOffset.
			com.setType(this.getSubscribeFlag(baseT));
			com.getBuffer().writeInt(msgT);

			com.getBuffer().writeInt(this.getSubOffset(msgT)); 

					
		}
		
		com.setCallback(this);
		
		boolean success = Session.getInstance().submit(com);
		
		
		if (success){
			
			this.setStatus(2);
		
		}
		
		return success;
		
	}	

	
	/**
	 * Forces the not-started state and calls start, which stores a new stop marker. The status is
	 * set directly, so onStatusChanged does not run and the pass counters keep their values.
	 */
	public void restart() {
		
		this.status = -10;
		
		this.start();
		
	}	
	
	
	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
		
		// Command reply. It is handled only if its type2 matches this store. A flagged packet with
		// an error moves the store to -1. A reply for the main type while subscribing moves the
		// store to 3. Otherwise it runs the RBuff statement for command 1 and this type, then runs
		// run() again after 200 ms.
		case 15:
			
			if (msg.obj instanceof CommandPacket) {
				
				final CommandPacket com = (CommandPacket) msg.obj;
				
				if (this.matchesType(com.type2)) {
					
					if (com.getError() != 0 && com.flagged) {
						
						this.setStatus(-1);
						return true;
						
					}
					
					if (com.type2 == this.msgType && this.status== 2) {

						this.setStatus(3);
						
					}
					
					Database.execSql(RBuff.selectByCmdType(1, com.type2));
					
					TaskScheduler.addTaskDelayed(this, 200);
					
					
					return true;					
					
				}
				
			}
			
			break;
			
		// Data packet. Its whole buffer from position 0 is stored as a command 0 row under this
		// store's msgType, together with the job's location ids and description, for a later
		// processing pass.
		case 16:
			
			if (msg.obj instanceof CommandPacket) {
				
				
				final Job job = (Job) msg.obj;
				
				final PacketBuffer bu = ((CommandPacket) job).getBuffer();
				bu.setPosition(0);
				
				insertRbuf(0, this.msgType, 0, bu.remainingBytes(), job.locSerID, job.locNumID, job.description);
				
				bu.reset();
				
				if (this instanceof CatalogStore) logIf(true, "CAT_SUBSCR", "dbInsertRBUF");
								
				return true;
				
			}
			
			break;
			
		}
		
		return false;
		
	}	
	
	protected boolean dbProcessReceived() {
		
		return this.dbProcessReceivedMsgType(this.baseType, this.msgType);
		
	}
	
	protected boolean dbProcessReceivedMsgType(int baseT, int msgT) {
		
		AppLog.ClockState ts;
		
		boolean is_CatalogStore = this instanceof CatalogStore;
		
		// Selects all columns, so the indices used below depend on the RBUFF column order: 0 is
		// the row id, 1 the command, 5 the content, 6 and 7 the location ids, and 8 the
		// description.
		QueryBuilder qb = new QueryBuilder("RBUFF");
		qb.where.put("RB_TYPE", msgT);
		
		StringBuilder sb = new StringBuilder(String.format("dbProcessReceivedMsgType baseType=%d msgType=%d", baseT, msgT));
		
		int result = 1;
		int bufCount = 0;

		Cursor c = null;
		ts = new AppLog.ClockState();
		
		qb.setOrderBy("RB_CMD", "RB_ID");
		
		try {
			
			this.beginTask();
			
			c = Database.query(qb.buildSelect("*"));

			if (c != null) {

				if (c.getCount() > 0) { // records found...

					if (c.moveToFirst()) {

						boolean stop = false;
						
						do  {


							this.locSerId = c.getInt(6);
							this.locNumId = c.getInt(7);
							
							this.description = c.getString(8);
							
							if (this.locSerId > 0 ) {
								
								// Locations are collected for every row and released by
								// clearPending when the outermost task ends.
								if (this.pendingLocs == null) this.pendingLocs = new AppLog.ElementId.CacheStore();
								
								this.pendingLocs.add(new AppLog.ElementId(this.locSerId, this.locNumId));
								
								
							}
							
							switch (c.getInt(1)) {

							// Single message: a ClockState header is read from the blob, then the
							// rest of the packet goes to processShortMessage.
							case 2:
								
								PacketBuffer recvPacket = new PacketBuffer(c.getBlob(5));
							
								recvPacket.setPosition(0);
																
								ts.read(recvPacket);

								if (is_CatalogStore) logIf(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM before processShortBuf");
								
								if (shouldLogNow()) Log2.debug("PSBLOG", String.format("%s:CMD_RIPM-psb", this.toString()));
								
								this.processShortMessage(ts, recvPacket);

								if (is_CatalogStore) logIf(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM after processShortBuf");
								
								
								break;

							// Packed buffer: size-prefixed packets are read one after another
							// until the stream is empty. Each has its own header and is handled
							// like a single message. A read error ends the buffer early, but the
							// row is still passed to dbRemoveBuf afterwards.
							case 0:

								bufCount = 0;
								
								PacketInputStream reader = null;
								PacketBuffer recvBuf = new PacketBuffer(c.getBlob(5));
								InputStream bufferData = null;
								
								
									try {
									
										bufferData = recvBuf.toInputStream();
										
										reader = new PacketInputStream(bufferData);
										reader.quietDepth++;

										if (is_CatalogStore) logIf(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_BUFFER before reader");
										
										bufferCodec.beginBatch();
										while (reader.available() > 0)
										{
												
											PacketBuffer buf = new PacketBuffer();
											reader.readSizedInto(buf);
											buf.setPosition(0);
											ts.read(buf);
											if (shouldLogNow()) Log2.debug("PSBLOG", String.format("%s:CMD_BUFFER-psb", this.toString()));
											this.processShortMessage(ts, buf);
											
											if (is_CatalogStore) bufCount++;
										}
											Log2.info(this.getClass().getSimpleName(), "CMD_BUFFER:done");
									}
									catch (final Exception e) {
										Log2.error("rcvStore", "dbProcessReceived:read: " + sb.toString() + " ", e );

									}
									finally {
									
										if (reader != null) reader.close();
										
										if (is_CatalogStore) logIf(true, "CAT_SUBSCR", String.format("dbProcessReceivedMsgType>CMD_BUFFER after reader bufCount=%d", bufCount) );
										
										bufferCodec.endBatch();
										
									}
									
								break;

							// Stop marker: makes this method return false.
							case 1:


								if (is_CatalogStore) logIf(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM_STOP");
								
								Log2.debug("rcvStore", this.toString() + " CMD_RIPM_STOP" );
								stop = true;
								result = 0;
								break;

							}


							// the stop marker ends processing and stays in the table
							if (stop) {
								
								break;
							}

							// Handled rows are passed to dbRemoveBuf by id; the stop row never
							// reaches this line because the loop breaks first.
							this.dbRemoveBuf(c.getInt(0));
							

						} while (c.moveToNext());


					}
				}

			}


		} catch (final Exception e) {
			
			Log2.error("rcvStore", "dbProcessReceived:SELECT:", e);
			
		} finally {

			if (c != null) c.close();
			
			// Matches the beginTask at the top of the try block.
			this.endTask();
			
		}
		
		return result > 0;
		
	}	
	
	

	protected void dbRemoveBuf(int id) {

		try {
			
			Database.execSql(RBuff.selectById(id));
			
		} catch (final Exception e) {
			
			Log2.error("rcvStore", "dbRemoveBuf:", e );
			
		}

	}	
	
		
	protected volatile int pendingWrites = 0;
	
	AppLog.ElementId.CacheStore pendingLocs = null;
	protected int locSerId = 0;
	protected int locNumId = 0;
	protected String description = "";
	
	/**
	 * Calls Job.finishByLocation for each location collected while processing rows, then drops the
	 * collection.
	 */
	protected void clearPending() {
		
		if (this.pendingLocs != null && this.pendingLocs.size() != 0) {
			
			for (AppLog.ElementId les: this.pendingLocs) Job.finishByLocation(les.first, les.second);
			
			this.pendingLocs = null;
			
		}
		
	}	
	
	protected void onStatusChanged() {
		
		// Going online cancels pending message 92 on MessageBus. Returning to 0 clears the pass
		// counters, so run() starts again with a fresh processing pass.
		if (this.status == 4) {

			MessageBus.cancelPending(92);
			
			this.resumeCount++;
		
		} else if (this.status == 0) {
			
			this.firstPassDone = false;
			this.secondPassDone = false;
			this.idleCount = 0;
			
		}
		
	}
	
	
	@Override
	public void run() {
		
		// Refuses to run while another task on this store is still open.
		if (this.taskDepth > 0) return;
		
		this.beginTask();
		
		if (this.status == -10) {
			
			this.start();
			
			this.status = 0;
			
		}
		
		// The state machine may only advance on the TaskScheduler thread; any other caller only
		// undoes its own beginTask.
		if (Thread.currentThread() != TaskScheduler.getThread()) {
			
			Log2.warn("rcvStore", this.toString() + " RUNNED UNDER OTHER THREAD");
			
			this.endTask();
			
			return;
		
		} else {
			
			// While the status is 3, passes continue until two have been done. After that, a
			// connected session moves the store to online below.
			if (this.status == 3) {

				if (!this.secondPassDone) {
					DedupThreadPool.getInstance().submitUnique(processTask);
					
					return;
					
				}
				

			} else if (this.status == 4) {
				
				// When online, a pass that found nothing to change raised idleCount. In that case
				// run() clears it and does no pass this time, and the next run() does one.
				if (this.idleCount != 0) {
					
					this.idleCount = 0;
					
				} else {
					
					DedupThreadPool.getInstance().submitUnique(processTask);
					return;
					
				}
				

			}
			
			// In waiting or failed state, one pass over stored rows comes first, and only after it
			// does run() subscribe again.
			if (status == 0 || status == -1) {
				
				if (!this.firstPassDone) {
					
					DedupThreadPool.getInstance().submitUnique(processTask);
					return;
					
				} else {

					this.subscribeBase();
				
				}
				
			} else {
				
				if (this.status == 3) {
					
					if (Session.isConnected()) this.setStatus(4);
					
				}
				
			}
			

			
		} 

		Log.d("rcvStore", this.toString() + " run() done");

		this.endTask();
		
	}
	
	public void endTask() {
		
		this.taskDepth--;
		
		if (this.taskDepth <= 0) {
			
			this.taskDepth = 0;
			
			if (this.pendingWrites > 0) { 
				
				this.notifyChanged();
				this.pendingWrites = 0;
				
			}
			
			
			this.clearPending();
			
		}
		
	}
	
	
	/**
	 * Writes msgType, then a length-marked list of id pairs from the InfoMsg rows of that type.
	 * The length is patched once the list is complete. A null cursor writes nothing and returns 0.
	 */
	protected int fillBuffers(CommandPacket com) {
		
		Cursor c = null;
		int result = 0;
		
		try {
			
			c = Database.query(InfoMsg.selectByType(this.msgType));
			
			if (c != null) {
				
				com.getBuffer().writeInt(this.msgType);
				
				com.getBuffer().markLength();
				
				while(c.moveToNext()) {
					
					com.getBuffer().writeIntPair(c.getInt(0), c.getInt(1));
				
					result++;
				}

				com.getBuffer().patchLength();

			}
			
		} catch (final Exception e) {
			
			Log2.logException(e);
			
		} finally {
			
			if (c != null) c.close();
		}
		
		return result;
	}
	
	
	@Override
	public String toString() {

		return String.format("%s[%d:%s]", this.getClass().getSimpleName(), this.msgType, this.statusName());
		
	}	
	
	/**
	 * Base 4 uses 0x24 and every other base uses 0x0B. getSubscribeFlag follows the same pattern
	 * with 0x1D and 0x0A.
	 */
	protected byte getSubscribeType(int base) {
		
		return base == 4 ? (byte) 0x24 : 0x0B;
		
	}	
	
	protected byte getSubscribeFlag(int base) {
		
		return base == 4 ? (byte) 0x1D: 0x0A;
		
	}	
	
	protected int getSubOffset(int msgT) {
		
		return 0;
		
	}

	public boolean isOnline() {
		
		return this.status == 4;
		
	}
	
	/**
	 * Matches its own msgType, a type whose high byte equals msgType, or any entry of
	 * allowedTypes.
	 */
	protected boolean matchesType(int msgType) {
		
		if (this.msgType == msgType || this.msgType == ProtocolUtils.getHighByte(msgType)) return true;
		
		if (this.allowedTypes != null) {
			
			int len = this.allowedTypes.length;
			
			for (int i=0; i<len; i++) {
				
				if (this.allowedTypes[i] == msgType) return true;
				
			}
			
		}
		
		return false;

		
	}
	
}
