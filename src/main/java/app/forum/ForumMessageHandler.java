/*
 * Stores forum messages received in packets, and only those whose content starts with a
 * material-id marker holding a positive id. processShort lets the base class read first, then
 * reads the rest of the fields in a fixed order. A saved message with the same material id in the
 * same forum and category is updated in place. Otherwise a new row is inserted with fresh ids from
 * ForumManager. Each write then raises ForumManager's pending-write count and reports the forum
 * and category to its change listener.
 */
package app.forum;

import android.database.Cursor;

import java.io.IOException;

import app.ui.Log2;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.CommandPacket;
import app.job.PacketBuffer;
import app.job.ProtocolUtils;

public class ForumMessageHandler extends ReceiveStore
{

	public ForumMessageHandler()
	{
		super();
		baseType = 4;
		msgType = ProtocolUtils.combineBytes(4, 555);
	}

	@Override protected int getSubOffset(int serId)
	{
		// The flag passed is false only when serId is 103; a result of zero or less falls back to
		// a computed start date.
		int result = Database.queryInt(SqlUtils.ForumMessages.selectByCatCount(
			"MSG_DATE_BEG", serId != 103), 0);
		if(result <= 0) {
			//по умолчанию берём последние двое суток, но не раньше минимальной даты
			int sza = 24 * 3600;
			// Two days back in Unix seconds, e.g. now 1,000,000 gives 827,200, raised to the
			// minimum actual date if that is later.
			result = (int)(System.currentTimeMillis() / 1000) - (2 * sza);
			int minDate = ForumReadSyncTask.getMinActualDate();
			if(result < minDate) result = minDate;
		}
		return result;
	}

	@Override protected void processShort(AppLog.ClockState info, PacketBuffer buf) throws IOException
	{
		Log2.info("FORUMMSG", "bms from ipm > " + ((info != null) ? info.toString() : "(null_info)"));
		super.processShort(info, buf);

		//версия
		final byte fldVersion;
		fldVersion = buf.readByte();
		// Both bytes must still be read so the buffer position stays aligned for the fields after
		// them.
		buf.readByte();
		buf.readByte();

		final int CUR_VER = 1;
		// Packets newer than version 1 are dropped before anything else is read.
		if(fldVersion > CUR_VER) return;	//не обрабатываем
		//тип записи
		int recType;
		recType = buf.readByte();
		if(!(recType==23 || recType==26)) {
			return;
		}
		// Only record types 23 and 26 get past this point, and type 26 is stored with priority 1.
		int priority = (recType==26) ? 1 : 0;
		buf.skip(15);
		//тип родителя
		int fldCatType;
		fldCatType = buf.readByte();
		int fldPrntId, fldSubId;
		fldPrntId = buf.readInt();	//forumId
		fldSubId = buf.readInt();
		// A zero sub id becomes 9, but a category type of 4 then forces it to 4 anyway.
		if(fldSubId==0) {
			fldSubId = 9;
		}
		if(fldCatType==4) {
			fldSubId = 4;
		}//если это сообщение к заявке, то принудительно записать catId=4, чтоб оно приклеилось к теме
		int rootId, rootNumId;
		rootId = buf.readInt();		//rootId Serid
		rootNumId = buf.readInt();	//rootId Numid
		int parentSerId, parentNumId;
		parentSerId = buf.readInt();
		parentNumId = buf.readInt();
		String fldSubject, fldContent;
		fldSubject = buf.readSizedString(-1);
		fldContent = buf.readSizedString(-1);

		int msgDate = info.date;
		int bizMaterialId = 0;
		final String fldMarker = "{\"bizon_material_id\":";
		// For content like {"bizon_material_id":"42",...}, the text before the first comma is
		// "42", and stripping quotes and braces gives 42, with 0 as the fallback that ends
		// processing.
		if(fldContent.startsWith(fldMarker)) {
			String rslt = StringUtils.between(fldContent, fldMarker, ",", "").trim();
			if(rslt.length()>0) {
				bizMaterialId = StringUtils.parseInt(rslt.replace("\"", "").replace("}", ""), 0);
			}
		}
		if(bizMaterialId <= 0) {
			return;
		}	//не обрабатываем

		//Ищем уже сохранённое сообщение с тем же материалом в той же теме
		int parentMessagPrevId = 0;
		Cursor cur = null;
		try {
			// Only the first row is checked, and its columns are read by position (0, 1, 2, 3,
			// 16), so this depends on the column order of selectByMaterial.
			cur = Database.query(SqlUtils.ForumMessages.selectByMaterial(bizMaterialId));
			if(cur!=null && cur.getCount() > 0) {
				if(cur.moveToFirst()) {
					int msgSerId = cur.getInt(0);
					int msgNumId = cur.getInt(1);
					int forumId = cur.getInt(3);
					int catId = cur.getInt(16);
					if(catId == fldSubId && forumId == fldPrntId) { // в той же теме!!!
						parentMessagPrevId = cur.getInt(2);
						Log2.debug("FORUMMSG", String.format("bms found msg%d:%d incId=%d with bmd=%d > %d:%d",
							msgSerId, msgNumId,
							parentMessagPrevId, bizMaterialId, info.serId, info.numId)
						);
						Log2.info("BIZ_M_ID", String.format("f%d:%d got prev msg %d:%d",
							catId, forumId, msgSerId, msgNumId)
						);
					}
				}
			}
		} catch(Exception lex) {
			// A failed lookup is only logged, so processing continues as if nothing matched and a
			// new row is inserted.
			Log2.error("rcvStore", "bms:processShortMsg ", lex);
		} finally {
			if(cur!=null) cur.close();
		}
		int counter = ReceiveStore.counterOf(ForumManager.instance);
		QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
		// An update rewrites only the material id, dates, content and operation counter of the row
		// keyed by INCREMENT_ID.
		if(parentMessagPrevId > 0) {
			qb.addValue("TALVOVAN_MATERIAL_ID",
				bizMaterialId);
			qb.where.put("INCREMENT_ID", parentMessagPrevId);
			qb.values.put("MSG_DATE_BEG", msgDate);
			qb.values.put("MSG_DATE_MOD", info.date);
			qb.values.put("MSG_CONTENT", fldContent);
			qb.values.put("OPERATION_INCREMENT_ID", counter);
		} else {
			int lastIncr = ForumManager.nextIncrementId();
			qb.values.put("MSG_SERID", 0);
			qb.values.put("MSG_NUMID", ForumManager.nextMessageId());
			qb.values.put("SENDER_ID", info.userId);
			qb.values.put("MSG_DATE_BEG", msgDate);
			qb.values.put("MSG_DATE_MOD", info.date);
			qb.values.put("FORUM_ID", fldPrntId);
			qb.values.put("FORUM_CAT_ID", fldSubId);
			qb.values.put("PARENT_SERID", parentSerId);
			qb.values.put("PARENT_NUMID", parentNumId);
			// With no root given in the packet, the message becomes its own root through the
			// packet's ids.
			if(rootId==0 && rootNumId==0) {
				rootId = info.serId;
				rootNumId = info.numId;
			}
			qb.values.put("ROOT_SERID", rootId);
			qb.values.put("ROOT_NUMID", rootNumId);
			qb.values.put("INCREMENT_ID", lastIncr);
			qb.values.put("MSG_SEBJECT", fldSubject);
			qb.values.put("MSG_CONTENT", fldContent);
			qb.values.put("MSG_STATUS", 0);
			qb.values.put("MSG_FLAG_NEW", 2);
			qb.values.put("MSG_PRIORITY", priority);
			qb.values.put("OPERATION_INCREMENT_ID", counter);
			qb.values.put("TALVOVAN_MATERIAL_ID", bizMaterialId);
		}
		Database.execSql(parentMessagPrevId > 0 ? qb.buildUpdate() : qb.buildInsertOrReplace());
		if(ForumManager.instance!=null) ForumManager.instance.pendingWrites++;
		if(ForumManager.pendingChanges!=null) ForumManager.pendingChanges.onCountChanged(fldPrntId, fldSubId);
	}

	/**
	 * This handler adds nothing to outgoing packets.
	 */
	@Override protected int fillBuffers(CommandPacket pkt) { return 0; }

	@Override protected void onNotifyDone()
	{
		super.onNotifyDone();
		ForumManager fm = ForumManager.instance;
		// After the base notification, the manager's periodic task runs when a manager exists.
		if(fm!=null) fm.onPeriodicTask();
	}
}
