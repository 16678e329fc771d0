/*
 * Keeps a local UCBMSG table of notification messages in step with the server and mirrors its rows
 * into the elements of catalog -12. Incoming packets go through processShort, which updates or
 * inserts rows and counts them in state. When a notify round ends, onNotifyDone loads the rows
 * into elements, refreshes the static counters, invalidates every element and schedules an upload.
 * Local answers from setUcbMsgStatus flag rows with send status 1. The postSync task stamps rows
 * in a batch with its timestamp and submits them, and handleMessage clears or re-flags the stamped
 * rows once the upload result arrives.
 */
package app.forum;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.Codec;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.CommandPacket;
import app.job.Job;
import app.job.NotificationUploader;
import app.job.PacketBuffer;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.Notifier;
import app.ui.TaskScheduler;

public class CenteredImageSpan extends ReceiveStore {
	/**
	 * Doctype to skin cache filled from column 4 of the first matching element row; a miss is not
	 * cached, so it queries again next time.
	 */
	public static HashMap<String, String> skinByDocType = new HashMap<String, String>();
	/**
	 * Both counters hold -1 until refreshCounters first runs, and start resets them to -1.
	 */
	public static int importantCount = -1;
	public static int unreadCount = -1;
	
	/**
	 * Set by the constructor; static methods read it for the upload callback and the operation
	 * counter.
	 */
	private static CenteredImageSpan instance;
	/**
	 * Highest UCB_INCR_ID known; inserts in processShort pre-increment it, so new rows continue
	 * from the table maximum.
	 */
	private int lastIncrId = -1; 
	// number of messages received since the last notify-done
	private int state = 0; 
	
	
	public CenteredImageSpan() {
		instance = this;
		baseType = 9;
		msgType = 50;
	}
	
	
	public static void invalidateElement(Element e, String reason) {
		notifyElementChange(e, true, reason);
	}
	
	public static void notifyElementChange(Element e, boolean notify, String reason) {
		Log2.info("UCBSUBSCR", String.format(
				"talvovanNotificationToAppNotifController for e=%s r=%s",
				((e == null) ? "(null)" : e.toString()),
				StringUtils.ifNull(reason, "(null)")));
		
		ElementRegistry registry = CatalogManager.getCatalog(-12);
		// A null element means every element in the registry; otherwise a one-item list holding
		// just that element.
		Collection<Element> elements = (e == null) ? registry.getMap().values() : new ArrayList<Element>(1);
		
		if (e != null) {
			elements.add(e);
		}
		Notifier.getInstance().notifyElements(4, elements, notify);
	}

	public static String getSkinByDocType(String doctype) {
		// A null or empty doctype returns "" without touching the database or cache.
		if (doctype != null && doctype.length() > 0) {
			
			String skin = skinByDocType.get(doctype);
			if (skin != null) {
				return skin;
			}
			
			// Returned when no row matches or the query throws.
			skin = "";
			String q = SqlUtils.Elements.buildByContent(doctype).buildSelect("*");
			Cursor c = null;
			try {
				c = Database.query(q);
				if (c != null && c.moveToFirst()) {
					skin = c.getString(4);
					skinByDocType.put(doctype, skin); 
				}
			} catch (Exception e) {
				Log2.error("UcbSubscr", "getSkinByDocType " + q, e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return skin;
		}
		return "";
	}
	
	private void reloadMessages() {
		// Skips loading when the catalog is absent, but lastIncrId is still refreshed below.
		if (CatalogManager.getCatalog(-12) != null) {
			Cursor c = null;
			try { 
				c = Database.query(SqlUtils.UcbMsg.selectAfterId(counter));
				if ((c != null) && (c.getCount() > 0)) {
					if (c.moveToFirst()) {
						do {
							updateElementFromCursor(c, false);
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
				Log2.error("UcbSubscr", "getUCBMsgsForElements", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}				
		}
		// Runs whether or not rows were loaded, so the next inserted id follows the table maximum.
		lastIncrId = SqlUtils.UcbMsg.maxIncrementId();
	}
	
	private void updateElementFromCursor(Cursor c, boolean isEvent) {
		ElementRegistry registry = CatalogManager.getCatalog(-12);	
		// Column positions are fixed: 0 id, 5 status, 14 priority, 7 modified date, 11 content;
		// changing the select's column order breaks this.
		int id = c.getInt(0);
		int status = c.getInt(5);
		int priority = c.getInt(14);
		long datemod = c.getLong(7);
		String data = c.getString(11);
		
		// Status 0 creates a missing element; any other status only updates an existing one, so
		// such a row without an element is skipped.
		Element.ElementView el = (Element.ElementView)((status == 0) ? registry.getOrCreate(id, true) : registry.get(id));
		if (el != null) {
			el.modifiedAt = datemod;
			String needAnswer = "";
			String important = "true";
			// Priority 6 or more gives important="true"; 3 to 5 gives need_answer="true"; below 3
			// leaves both empty. For example, status 0 and priority 4 give
			// <status>0</status><important></important><need_answer>true</need_answer>.
			if (priority < 6) {
				if (priority >= 3) {
					needAnswer = "true";
					important = "";
				} else {
					important = "";
				}
			}
			String info = String.format("<%s>%d</%s><%s>%s</%s><%s>%s</%s>", 
					"status", status, "status", 
					"important", important, "important", 
					"need_answer", needAnswer, "need_answer");
			el.update(Codec.extractEventText(data), info, 0);
			// Only the single-row path from setUcbMsgStatus invalidates here; bulk reloads rely on
			// onNotifyDone invalidating all elements.
			if (isEvent) {
				invalidateElement(el, "UcbSubscr.invalidateTalvovanNotificationOneElement");
			}
		}
	}
	
	/**
	 * Built once on first use and then rescheduled with each new delay.
	 */
	private static Runnable notifyTask;
	
	public static void postSync(int delay) {
		if (notifyTask == null) {
			notifyTask = new Runnable() {
				public void run() {
					// While offline nothing is sent and pending rows stay as they are until a
					// later run.
					if (!Session.isOnline()) {
						return;
					}
					// This stamp is stored as each batched row's send status; handleMessage later
					// finds those rows by it, and values above 999 set them apart from the flags 0
					// and 1.
					long now = AppLog.nextStamp();
					NotificationUploader.NotificationBatch u = NotificationUploader.collectPendingNotifications();
					if (u != null) { 
						// An empty payload is skipped without stamping any row.
						if (u.json != null && u.json.length() != 0) {
							NotificationUploader upl = new NotificationUploader();
							upl.payload = u.json;
							upl.timeStamp = now;
							upl.tag = 35;
							upl.setCallback(instance);
							
							if (u.ids != null) {
								for (Integer i : u.ids) {
									QueryBuilder q = new QueryBuilder("UCBMSG");
									
									q.values.put("UCB_SEND_STATUS", now);
									q.values.put("UCB_OPERATION_INCREMENT_ID", counterOf(instance));
									
									q.where.put("UCB_INCR_ID", i);
									Database.execSql(q.buildUpdate());
								}
							}
							
							Session.getInstance().submit(upl);
						}
					}
				}
			};
		}
		TaskScheduler.schedule(notifyTask, delay);
	}
	

	
	
	public static void setUcbMsgStatus(int incId, int status, String answer) {
		QueryBuilder q = new QueryBuilder("UCBMSG");
		int c = counterOf(instance);
		// Send status 1 flags the row as changed locally and waiting for upload.
		q.values.put("UCB_SEND_STATUS", 1);
		q.values.put("UCB_STATUS", status);
		q.values.put("UCB_DATEMOD", Session.now());
		q.values.put("UCB_ANSWER_USERID", Session.getUserId());
		q.values.put("UCB_ANSWER", answer);
		q.values.put("UCB_OPERATION_INCREMENT_ID", c);
		
		q.where.put("UCB_INCR_ID", incId);
		Database.execSql(q.buildUpdate());

		postSync(900);
		
		Cursor ucbMsgCursor = null;
		try {
			ucbMsgCursor = Database.query(SqlUtils.UcbMsg.selectByIncrId(incId));
			if ((ucbMsgCursor != null) && (ucbMsgCursor.getCount() > 0)) {
				if (ucbMsgCursor.moveToFirst()) {
					if (instance != null) {
						instance.updateElementFromCursor(ucbMsgCursor, true);
					}
				}
			}
		} catch (Exception e) {
			Log2.logException(e);
			Log2.error("UcbSubscr", "setUcbMsgStatus/invalidateElement", e);
		} finally {
			if (ucbMsgCursor != null) {
				ucbMsgCursor.close();
			}
		}
		refreshCounters(String.format(
				"setUcbMsgStatus id=%d > status=%d", 
				incId, status));
		
		// Broadcast only after the row, the element and the counters are all updated.
		MessageBus.postWithArgs(79, incId, status, answer);
	}


	private static void refreshCounters(String reason) {
		importantCount = SqlUtils.UcbMsg.countImportant();
		unreadCount = SqlUtils.UcbMsg.countUnread();		
		Log2.info("UcbSubscr", String.format(
				"important=%d , unread=%d, reason=%s",
				importantCount,
				unreadCount,
				StringUtils.ifNull(reason, "(null)")));
		
		// Flag 80 tells listeners to re-read the static counters.
		MessageBus.postFlag(80, true);
	}

	
	@Override
	public boolean start() {
		if (!super.start()) {
			return false;
		}
		state = 0;
		// counter and lastIncrId are reset before reloadMessages, so the reload starts from -1.
		counter = -1;
		lastIncrId = -1;
		importantCount = -1;
		unreadCount = -1;
		ElementRegistry registry = CatalogManager.getCatalog(-12);
		// Cache cleared first so elements are rebuilt from the table.
		registry.clearCache();
		
		reloadMessages();
		
		int c;
		// Migration: the column is added and set to 0 on every row, and the counter then starts at
		// 1; otherwise it resumes from the column's maximum, or 0 if that query gives nothing.
		if (!Database.columnExists("UCBMSG", "UCB_OPERATION_INCREMENT_ID")) {
			Database.addColumn("UCBMSG", "UCB_OPERATION_INCREMENT_ID", "INTEGER NULL");
			String q = String.format("UPDATE %s SET %s=%d",
					"UCBMSG", "UCB_OPERATION_INCREMENT_ID", 0);
			Database.execSql(q);
			c = 1;
		} else {
			c = Database.queryInt(SqlUtils.UcbMsg.maxOf("UCB_OPERATION_INCREMENT_ID"), 0);
		}
		
		// counter is only raised here, never lowered.
		if (c > counter) {
			counter = c;
		}
		
		QueryBuilder q = new QueryBuilder("UCBMSG");
		// Rows still holding an upload stamp above 999 whose result never came back are set back
		// to 1, so they are sent again.
		q.where.put("UCB_SEND_STATUS>", 999);
		q.values.put("UCB_SEND_STATUS", 1);
		q.values.put("UCB_OPERATION_INCREMENT_ID", counterOf(instance));
		Database.execSql(q.buildUpdate());
		
		refreshCounters("UcbSubscr.init");
		
		return true;
	}
		
	@Override
	protected int fillBuffers(CommandPacket pkt) {
		// This store sends nothing in its own buffers.
		return 0;
	}

	@Override
	protected int getSubOffset(int id) {
		// Resumes from the newest UCB_DATEMOD; with none, it goes back 366 days, e.g.
		// 1,700,000,000 - 31,622,400 = 1,668,377,600.
		int subOffset = Database.queryInt(SqlUtils.UcbMsg.maxDateMod(), 0);
		if (subOffset <= 0) {
			subOffset = Session.now() - 366 * 86400;
		}
		return subOffset;
	}

	@Override
	protected void processShort(AppLog.ClockState clockState, PacketBuffer buf) throws IOException  {
		super.processShort(clockState, buf);
		// Read order must match the packet: 4 raw bytes, uid, sid, then fields that depend on the
		// subtype.
		byte[] msgTypeBytes = buf.readRawBytes4();
		String uid = buf.readFixedString();
		String sid = buf.readFixedString();
		int type = clockState.objectId;
		// objectId 50 is turned into the combined (9, 50) form so UCB_TYPE is stored the same way.
		if (type == 50) {
			type = ProtocolUtils.combineBytes(9, 50);
		}
		// Drawn before the switch, so it is taken even for packets the default branch drops.
		int incId = nextCounter();
		// The fourth type byte selects the action: 24 updates status and answer on rows matched by
		// type and sid, 125 applies the -1001 update, and 21 inserts a new row.
		switch (msgTypeBytes[3]) { 
		case 24:
			int status = buf.readInt();
			String answer = buf.readSizedString(-1);
			QueryBuilder q = new QueryBuilder("UCBMSG");
			q.where.put("UCB_TYPE", type);
			q.where.put("UCB_SID", sid);
			q.values.put("UCB_STATUS", status);
			q.values.put("UCB_DATEMOD", clockState.date);
			q.values.put("UCB_ANSWER", answer);
			q.values.put("UCB_ANSWER_USERID", clockState.userId);
			q.values.put("UCB_OPERATION_INCREMENT_ID", incId);
			Database.execSql(q.buildUpdate());
			break;
		case 125:
			Database.execSql(SqlUtils.UcbMsg.buildUpdate(-1001, clockState.date, sid, type, incId));
			break;
		case 21:
			int eventStatus = buf.readInt();
			String entry = buf.readSizedString(-1);
			
			int startDate = TagParser.getIntTag(entry, "eventdatestart", 0);
			int endDate = TagParser.getIntTag(entry, "eventdateend", 0);
			answer = TagParser.getElementText(entry, "answer", "");
			String creator = TagParser.getElementText(entry, "sender", "");
			int datemod = clockState.date;
			int answ_uid = 0;
			int priority = TagParser.getIntTag(entry, "eventpriority", 0);
			// Answer date and user come from the tags only when an answer exists; otherwise
			// datemod is the packet date and the user is 0.
			if (answer != null && answer.length() > 0) {
				datemod = TagParser.getIntTag(entry, "answer_date", datemod);
				answ_uid = TagParser.getIntTag(entry, "answer_userid", clockState.userId);
			}
			ContentValues vals = new ContentValues();
			vals.put("UCB_INCR_ID", ++lastIncrId);
			vals.put("UCB_TYPE", type);
			int elementId = TagParser.getIntTag(entry, "forumid", -1);
			int elementCatId = TagParser.getIntTag(entry, "forumcatid", 9);
			// forumcatid defaults to 9, so a positive forumid alone forces status -9; e.g.
			// forumid=12 with no category gives -9.
			if ((elementId > 0) && (elementCatId > 0)) {
				eventStatus = -9;
			}
			vals.put("UCB_DATEADD", clockState.date);
			vals.put("UCB_CREATOR_ID", Database.sanitize(creator));
			vals.put("UCB_DATEMOD", datemod);
			vals.put("UCB_STATUS", eventStatus);
			vals.put("UCB_ANSWER", Database.sanitize(answer));
			vals.put("UCB_ANSWER_USERID", answ_uid);
			vals.put("UCB_CONTENT", Database.sanitize(entry));
			vals.put("UCB_DATESTART", startDate);
			vals.put("UCB_DATEEND", endDate);
			// New rows start with send status 0, so they are not queued for upload.
			vals.put("UCB_SEND_STATUS", 0);
			vals.put("UCB_UID", Database.sanitize(uid));
			vals.put("UCB_SID", Database.sanitize(sid));
			vals.put("UCB_PRIORITY", priority);
			vals.put("UCB_OPERATION_INCREMENT_ID", incId);
			Database.insert("UCBMSG", null, vals);
			break;
		default:
			// Unknown subtypes return before state++, so they are not counted.
			return;
		}
		state++;
	}
	
	@Override
	protected void onNotifyDone() {	
		super.onNotifyDone();
		// Elements are reloaded before the counters and the full invalidation, so listeners see
		// the updated data.
		reloadMessages();
		refreshCounters("UcbSubscr.doNotifyDone");
		invalidateElement(null, "UcbSubscr.doNotifyDone");
		// 78 is posted only if at least one packet was handled since the last round.
		if (state > 0) {
			MessageBus.post(78);
		}
		postSync(2000);
		state = 0;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 15) {
			QueryBuilder q;
			if ((msg.obj instanceof Job.JobBatch)) {
				Job.JobBatch j = (Job.JobBatch)msg.obj;
				// A batch tagged 35 with an upload stamp and no errors sets its stamped rows back
				// to 0.
				if ((j.tag == 35) && (j.timeStamp > 999L) && 
						(j.getErrorCount() <= 0)) {
					q = new QueryBuilder("UCBMSG");
					if (j.getErrorCount() > 0) {
						q.where.put("UCB_SEND_STATUS", 1);
					} else {
						q.where.put("UCB_SEND_STATUS", j.timeStamp);
					}
					q.values.put("UCB_SEND_STATUS", 0);
					q.values.put("UCB_OPERATION_INCREMENT_ID", counterOf(instance));
					Database.execSql(q.buildUpdate());
					return true;
				}

			} else if ((msg.obj instanceof NotificationUploader)) {
				NotificationUploader j = (NotificationUploader)msg.obj;
				if ((j.tag == 35) && (j.timeStamp > 999L)) {
					q = new QueryBuilder("UCBMSG");
					// A failed upload sets its stamped rows back to pending 1; a successful one
					// sets them to 0.
					if (j.getError() != 0) {
						q.values.put("UCB_SEND_STATUS", 1);
					} else {
						q.values.put("UCB_SEND_STATUS", 0);
					}
					q.where.put("UCB_SEND_STATUS", j.timeStamp);
					q.values.put("UCB_OPERATION_INCREMENT_ID", counterOf(instance));
					Database.execSql(q.buildUpdate());
					return true;
				}
			}
		}
		// Any other message goes to the superclass.
		return super.handleMessage(msg);
	}
		
	@Override
	protected void onStatusChanged() {
		super.onStatusChanged();
		// Status 4 triggers a full invalidation of all elements.
		if (getStatus() == 4) {
			invalidateElement(null, "UcbSubscr.doStatusChanged");
		}
	}
}
