/*
 * Turns catalog subscription messages into rows in the CATALOGS, ELEMENTS and LINKS tables. Every
 * message takes one operation number from a counter and stamps it on the element and link rows it
 * writes. start() brings the schema up to date and seeds that counter from the largest number
 * already stored in ELEMENTS or LINKS, then loads the catalogs. processShortMessage parses each
 * message while holding the CatalogManager.class lock. Once notifications are done, the store
 * reloads the new rows and broadcasts the settings. clearPending raises a one-time event after the
 * subscription first comes online, and onStatusChanged re-arms that event when the status drops to
 * zero or below.
 */
package app.forum;

import android.content.ContentValues;

import java.io.IOException;

import app.contacts.CatalogManager;
import app.contacts.ElementRegistry;
import app.contacts.UnknownRequestManager;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.Notifier;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.job.AppLog;
import app.job.PacketBuffer;
import app.job.Session;
import ru.talvovan.app_288000025839.utils.UserUtils;

public class CatalogStore extends ReceiveStore
{
	//Признак того, что уведомление о первом срабатывании подписки уже отправлено
	private boolean firstNotifyDone = false;

	public CatalogStore()
	{
		// The static helpers use the most recently constructed store through this field;
		// insertElement writes no element row while it is null.
		instance = this;
		baseType = 9;
		msgType = 1006;
	}

	public static CatalogStore instance; 
	
	@Override public boolean start()
	{
		// If the superclass fails to start, the method returns before any schema change or catalog
		// load.
		boolean rslt = super.start();
		if(!rslt) return false;
		UnknownRequestManager.reset();
		//Восстанавливаем счётчик операций из БД
		if(!Database.columnExists("ELEMENTS", "OPERATION_INCREMENT_ID")) {
			// Existing rows are stamped 0, which is below the counter's starting value of 1 set
			// just after.
			Database.addColumn("ELEMENTS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
			Database.execSql(String.format("UPDATE %s SET %s=%d",
				"ELEMENTS", "OPERATION_INCREMENT_ID", 0));
			counter = 1;
		} else {
			// The counter resumes from the largest stored operation number; 0 is the fallback
			// passed to queryInt.
			counter = Database.queryInt(SqlUtils.Elements.maxOf("OPERATION_INCREMENT_ID"), 0);
		}

		// Each row is keyed by the (CEI_MINITEL, CEI_TYPE) pair, so there is at most one row per
		// pair.
		if(!Database.tableExists("CATALOG_ELEMENT_INFOS")) {
			Database.execSql(
				"CREATE TABLE IF NOT EXISTS [CATALOG_ELEMENT_INFOS]\n" +
				"(\n" +
				"  [CEI_MINITEL] TEXT not null,\n" +
				"  [CEI_TYPE] integer NULL,\n" +
				"  [CEI_JSON] TEXT null,\n" +
				"  [CEI_LAST_DATE] integer NULL,\n" +
				"    CONSTRAINT CATALOG_ELEMENT_INFOKEYS PRIMARY KEY (CEI_MINITEL, CEI_TYPE)\n" +
				")");
		}

		int linkCounter = 0;
		if(!Database.columnExists("LINKS", "OPERATION_INCREMENT_ID")) {
			Database.addColumn("LINKS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
			Database.execSql(String.format("UPDATE %s SET %s=%d", "LINKS", "OPERATION_INCREMENT_ID", 0));
			linkCounter = 1;
		} else {
			linkCounter = Database.queryInt(SqlUtils.Links.maxOf("OPERATION_INCREMENT_ID"), 0);
		}
		// The counter takes the larger of the two maxima, so numbers handed out later continue
		// above both tables; e.g. an ELEMENTS max of 40 and a LINKS max of 55 give a counter of
		// 55.
		if(linkCounter > counter) counter = linkCounter;
		
		// The root registry is fetched as catalog -1 and gets the current session before the
		// catalog data is loaded from the database.
		ElementRegistry.RootRegistry rr = ((ElementRegistry.RootRegistry)CatalogManager.getCatalog(-1));
		rr.setRoot(Session.getCurrent());
		CatalogManager.loadFromDatabase();
		// load forums templates
		ForumCache.init();
		// cur_user
		UserUtils.refresh();
		return true;
	}

	@Override public void reset()
	{
		super.reset();
		UnknownRequestManager.reset();
	}

	/**
	 * Runs any statement it is given, including the updates built for recType 3. Errors are logged
	 * and swallowed, so one bad record does not stop the rest of the message.
	 */
	public void dbDelete(String statement)
	{
		try {
			Database.execSql(statement);
		} catch(Exception lex) {
			Log2.error("CatStore", "dbDelete: ", lex);
		}
	}

	/**
	 * Like dbDelete, a failure is only logged and is not rethrown to the parser.
	 */
	public void dbPut(QueryBuilder qb)
	{ 
		try { 
			String statement = qb.buildInsertOrReplace(); 
			Database.execSql(statement);
		}
		catch(Exception lex) 
		{
			Log2.error("CatStore", "dbPut: ", lex); 
		} 
	}

	// one message's rows are written before CatalogManager.loadNewFromDatabase (on another store's thread) reads past
	// their operation number: both hold the same lock, as the contact list's parse does
	@Override public void processShortMessage(AppLog.ClockState cst, PacketBuffer buf)
	{
		synchronized(CatalogManager.class) { super.processShortMessage(cst, buf); }
	}

	//Заносит данные в таблицы CATALOGS, ELEMENTS, LINKS
	@Override protected void processShort(AppLog.ClockState cst, PacketBuffer buf) throws IOException
	{
		super.processShort(cst, buf);
		//номер операции для поля OPERATION_INCREMENT_ID
		int counter;
		// One number per message: all element and link rows this message writes or marks share it.
		counter = nextCounter();

		// Four header bytes are always skipped, plus 16 more when the object id or subtype equals
		// the same value this store sets as msgType.
		buf.skip(4);
		if((cst.objectId == 1006) || (cst.subtype == 1006)) {
			buf.skip(16);
		}

		// Each record starts with a 4-byte header (recType byte, table byte, short length), so 4
		// or fewer trailing bytes are left unread.
		while(buf.remaining() > 4) 
		{
			//операция: 1, 2 - запись, 3 - удаление
			final byte recType = buf.readByte();
			//номер таблицы: 1 - каталоги, 2 - элементы, 3 - связи
			final byte tableIndex = buf.readByte();
			final int position = buf.setLimitAhead(buf.readShort());
			// Record types 1 and 2 are handled the same way, as writes.
			if((recType == 1) || (recType == 2)) {
				switch(tableIndex) {
					case 1: {
						int catId = buf.readInt();
						// Four bytes between the catalog id and the name length are ignored.
						// Catalog rows are written with INSERT OR REPLACE and get no operation
						// number.
						buf.skip(4);
						int nameLen = buf.readInt();
						int contentLen = buf.readInt();
						String value = buf.readSizedString(nameLen);
						String content = buf.readSizedString(contentLen);

						QueryBuilder statement = new QueryBuilder("CATALOGS");
						statement.addValue("CAT_ID", catId);
						statement.values.put("CAT_NAME", value);
						statement.values.put("CAT_CONTENT", content);
						dbPut(statement);
						break;
					}
					case 2: {
						int elID = buf.readInt();
						int elCatalogId = buf.readInt();
						int elNameLen = buf.readInt();
						int elContentLen = buf.readInt();
						String elName = buf.readSizedString(elNameLen);
						String elContent = buf.readSizedString(elContentLen);

						// The element takes the message date; a date later than Session.now() is
						// only logged, and the row is still stored.
						int date = cst.date;
						if(date > Session.now()) {
							Log2.warn("CSUBSCR", String.format(
								"!!! processShortMsg element %d:%d date=%d > currentTime !!!",
								elCatalogId, elID, date));
						}
						
						ContentValues values = new ContentValues();
						values.put("EL_ID", elID);
						values.put("EL_CAT_ID", elCatalogId);
						values.put("EL_NAME", Database.sanitize(elName));
						values.put("EL_CONTENT", Database.sanitize(elContent));
						values.put("EL_DATE", date);
						// EL_STATE 0 marks a live element; the removal branch below sets it to 1.
						values.put("EL_STATE", 0);
						values.put("OPERATION_INCREMENT_ID", counter);
						Database.insert("ELEMENTS", null, values);
						break;
					}
					case 3: {
						int elId1 = buf.readInt();
						int catId1 = buf.readInt();
						int elId2 = buf.readInt();
						int catId2 = buf.readInt();
						int linkTag = buf.readInt();

						ContentValues values = new ContentValues();
						values.put("LINK_EL_ID_1", elId1);
						values.put("LINK_CAT_ID_1", catId1);
						values.put("LINK_EL_ID_2", elId2);
						values.put("LINK_CAT_ID_2", catId2);
						values.put("LINK_TAG", linkTag);
						values.put("LINK_DATE", cst.date);
						values.put("OPERATION_INCREMENT_ID", counter);
						Database.insert("LINKS", null, values);
						break;
					}
					default:
						throw new IOException("unknown table index " + String.valueOf(tableIndex));
				}
			}
			else if(recType == 3) {
				// Only catalogs are removed outright. An element removal sets EL_STATE to 1 and a
				// link removal sets LINK_TAG to -1; both are stamped with this message's operation
				// number so readers that take rows above an earlier number see the change.
				String statement = null;
				switch(tableIndex) {
					case 1: {
						int catId = buf.readInt();
						QueryBuilder qb = new QueryBuilder("CATALOGS");
						qb.keys.put("CAT_ID", catId);
						statement = qb.buildDelete();
						break;
					}
					case 2: {
						int elId = buf.readInt();
						int elCatId = buf.readInt();
						QueryBuilder qb = new QueryBuilder("ELEMENTS");
						qb.keys.put("EL_ID", elId);
						qb.keys.put("EL_CAT_ID", elCatId);
						qb.values.put("EL_STATE", 1);
						qb.values.put("OPERATION_INCREMENT_ID", counter);
						statement = qb.buildUpdate();
						break;
					}
					case 3: {
						int elId1 = buf.readInt();
						int catId1 = buf.readInt();
						int elId2 = buf.readInt();
						int catId2 = buf.readInt();
						QueryBuilder qb = new QueryBuilder("LINKS");
						qb.keys.put("LINK_EL_ID_1", elId1);
						qb.keys.put("LINK_CAT_ID_1", catId1);
						qb.keys.put("LINK_EL_ID_2", elId2);
						qb.keys.put("LINK_CAT_ID_2", catId2);
						qb.values.put("LINK_TAG", -1);
						qb.values.put("LINK_DATE", cst.date);
						qb.values.put("OPERATION_INCREMENT_ID", counter);
						statement = qb.buildUpdate();
						break;
					}
					default:
						throw new IOException("unknown table index " + String.valueOf(tableIndex));
				}
				dbDelete(statement);
			}
			else throw new IOException("unknown command " + String.valueOf(recType));
			buf.setLimitAhead(-1);
			buf.setPosition(position);
		}
	}

	/**
	 * The settings broadcast reads catalog 7 from CatalogManager, so it runs after
	 * loadNewFromDatabase has picked up the freshly written rows.
	 */
	@Override protected void onNotifyDone()
	{
		Log2.info("CAT_SUBSCR", String.format("doNotifyDone>> count=%d", pendingWrites));
		super.onNotifyDone();
		Log2.info("CAT_SUBSCR", "doNotifyDone.before-doAfterCatalogChanged");
		CatalogManager.loadNewFromDatabase();
		Log2.info("CAT_SUBSCR", "doNotifyDone.after-doAfterCatalogChanged");
		Log2.info("CAT_SUBSCR", "doNotifyDone.before-notifyAboutTalvovanSettingsChanged");
		notifyTalvovanSettingsChanged();
		Log2.info("CAT_SUBSCR", "doNotifyDone.after-notifyAboutTalvovanSettingsChanged");
		Log2.info("CAT_SUBSCR", "doNotifyDone<<");
	}

	/**
	 * The event is raised at most once per online period: firstNotifyDone stays true until
	 * onStatusChanged sees a status of zero or below.
	 */
	@Override protected void clearPending()
	{
		Log2.info("CAT_SUBSCR", String.format("doProcessingDone>> count=%d", pendingWrites));
		super.clearPending();
		if(!firstNotifyDone) {
			Log2.info("CAT_SUBSCR", "doProcessingDone-not firstNotifyCatalogDone");
			if(isSubscriptionOnline()) {
				Log2.info("CAT_SUBSCR", "doProcessingDone- subscrOnline");
				firstNotifyDone = true;
				Log2.info("CAT_SUBSCR", "doProcessingDone-beforeDoEvent");
				MessageBus.runPending(171, true);
				Log2.info("CAT_SUBSCR", "doProcessingDone-afterDoEvent");
			} else Log2.info("CAT_SUBSCR", "doProcessingDone- subscrNotOnline");
		}
	}

	@Override protected void onStatusChanged()
	{
		super.onStatusChanged();
		// Status 4 schedules a load through UnknownRequestManager, while a status of zero or below
		// re-arms the first-notify event.
		if(getStatus() == 4) UnknownRequestManager.scheduleLoad();
		else if(getStatus() <= 0) firstNotifyDone = false;
	}

	@Override public void run()
	{
		super.run();
	}

	
	public static void notifyTalvovanSettingsChanged()
	{
		notifySettingsChanged(true);
	}

	/**
	 * Sends the values of catalog 7's map to the Notifier with kind 5, passing the flag through
	 * unchanged.
	 */
	public static void notifySettingsChanged(final boolean withBizOptionsCommand)
	{
		ElementRegistry list = CatalogManager.getCatalog(7);
		Notifier.getInstance().sendUpdate(5, list.getMap().values(), withBizOptionsCommand);
	}
	
	
	/**
	 * Takes a fresh operation number on each call. When no store instance exists, no element row
	 * is written, but the type info is still saved if withTypeInfo is set.
	 */
	public static void insertElement(
		int elId,								///< Идентификатор элемента
		int catId,								///< Идентификатор каталога, в котором находится элемент
		String name,							///< Имя элемента
		String content,							///< Содержимое записи
		int date,								///< Дата элемента
		boolean withTypeInfo
	)
	{
		if(instance != null) {
			int counter = instance.nextCounter();
			ContentValues values = new ContentValues();
			values.put("EL_ID", elId);
			values.put("EL_CAT_ID", catId);
			values.put("EL_NAME", Database.sanitize(name));
			values.put("EL_CONTENT", Database.sanitize(content));
			values.put("EL_DATE", date);
			values.put("EL_STATE", 0);
			values.put("OPERATION_INCREMENT_ID", counter);
			Database.insert("ELEMENTS", null, values);
		}
		if(withTypeInfo) SqlUtils.ElementsInfo.saveInfo(elId, catId);
	}
	
	public static boolean isSubscriptionOnline()
	{
		return ((instance!=null) && instance.isOnline());
	}

	public static boolean isOnlineAndReady()
	{
		// Unlike isSubscriptionOnline, this also requires that clearPending has already raised the
		// first-notify event.
		return ((instance!=null) && instance.isOnline() && instance.firstNotifyDone);
	}
}
