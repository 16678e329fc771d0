/*
 * Coordinates status and contact-list subscriptions with the server and routes incoming short
 * packets to handlers. The startup methods build command packets that pair each contact or owner
 * object id with the last serial stored in SEROBJ (0 when none), using INSTANCE as the callback.
 * Replies arrive as buffered packets through onRIPMRcvData and rcvObjects, or as command-packet
 * callbacks through handleMessage. Received rows go into SEROBJ and bump counters such as
 * statusChangeCount, which onNotifyDone later zeroes while reloading catalog data. The single
 * INSTANCE owns the registered ReceiveStore list, and static fields track readiness, ignored
 * message keys and pending loads.
 */
package app.forum;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import app.contacts.CategoryRef;
import app.contacts.CatalogManager;
import app.contacts.ContactsSync;
import app.db.Database;
import app.db.HotWordStore;
import app.db.QueryBuilder;
import app.db.SqlUtils.Contacts;
import app.db.SqlUtils.SerObj;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.AppLog.BufferCodec;
import app.job.AppLog.ClockState;
import app.job.BufferedPacket;
import app.job.CommandPacket;
import app.job.CommandPacket.CounterPacket;
import app.job.Job;
import app.job.PacketBuffer;
import app.job.PacketInputStream;
import app.job.PacketJob;
import app.job.ProtocolException;
import app.job.ProtocolUtils;
import app.job.SendJobs;
import app.job.Session;
import app.ui.BaseStore;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.TaskScheduler;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainSubscr extends BaseStore implements Handler.Callback {
  private static String TAG = "MSUBSCR";

  /**
   * Created eagerly and used as the callback for every packet built here; the private constructor
   * keeps it the only instance.
   */
  private static MainSubscr INSTANCE = new MainSubscr();
  /**
   * Copy-on-write, so the tasks and receive paths can iterate while addSubscr appends; addSubscr
   * is the only place that adds.
   */
  private CopyOnWriteArrayList<ReceiveStore> subscrs = new CopyOnWriteArrayList<>();
  /**
   * Raised after each status request round and reset to 0 by onSubscrDropped.
   */
  public static int pendingLoads = 0;
  /**
   * Re-subscribes (command 49) to types 1 and 2 for each dirty category whose userInfo is active,
   * while holding the dirty set's lock. The set is cleared only when nothing was queued or send
   * returned true, so categories from a failed send stay for the next run.
   */
  public static Runnable actualizeStatusesTask = new Runnable() {
    public void run() {
      HashSet<CategoryRef> cats = CategoryRef.dirtyCategories;
      if (cats == null) return;
      synchronized (cats) {
        // While disconnected it returns without touching the dirty set.
        if (! Session.isConnected()) return;

        Log2.debug(TAG, "actualizeLineStatuses");
        CounterPacket c = new CounterPacket((byte) 49, 1);
        c.setCallback(INSTANCE);
        c.description = "actualize_statuses";
        c.tag = 1001;

        for (CategoryRef cat : CategoryRef.dirtyCategories) {
          if (cat.userInfo == null || !cat.userInfo.isActive()) continue;

          c.addEntry(1, cat.getId(), 0);
          c.addEntry(2, cat.getId(), 0);
        }
        if(c.isEmpty() || Session.getSession().send(c)) {
          CategoryRef.dirtyCategories.clear();
        }
      }
    }
  };
  /**
   * Counts SEROBJ status writes since the last notify; onRIPMIdle checks it before calling
   * process, and onNotifyDone zeroes it and reloads statuses.
   */
  public static volatile int statusChangeCount = 0;
  /**
   * Latches true once no subscriber reports offline; onSubscrDropped clears it.
   */
  private static boolean subscrReady=false;
  public static int ownStatusChanges = 0;
  /**
   * Registered as pending runnable 92 in the static block below. It counts subscribers not yet
   * online; at zero it marks readiness and the session's onlineDone, cancels pending entry 93 and
   * resends stored jobs. With no subscribers registered the count is already 0, so it becomes
   * ready on the first run.
   */
  public static Runnable subscrReadyCheckTask = new Runnable() {
    public void run() {
      if (subscrReady) return;
      int cnt = 0;
      for (ReceiveStore s : INSTANCE.subscrs) {
        if (!s.isOnline()) {
          cnt+=1;
        }
      }
      if (cnt==0) {
        subscrReady=true;
        Session.getSession().onlineDone=true;
        MessageBus.cancelPending(93);
        SendJobs.resendStored(0, null, null);
      }
    }
  };

  static {
    MessageBus.addPendingRunnable(92, subscrReadyCheckTask);
  }

  /**
   * Reconciles the session status text with the dnd state of the current user. It returns on a
   * missing text, user or userInfo, and when the status XML's date is older than the stored
   * user-change date; an unparsable date becomes -1, which is below the default preference of 0,
   * so that also returns. Otherwise it adds or strips the dnd marker, may update
   * Session.statusDate from the ';d=' part of the status element, and applies the text.
   */
  private void updateDndStatus() {
    String s = Session.statusText;
    CategoryRef usr = Session.currentUser();
    if (s == null || usr == null) return;

    if (usr.userInfo == null) return;

    boolean dnd = s.toLowerCase().contains("dnd");
    String statusXml = usr.getStatusString();
    String xstatus = TagParser.getElementText(statusXml, "status", "");

    String date = TagParser.getElementText(statusXml, "date", "");

    int dateInt = StringUtils.parseIntOrDefault(date, -1);

    int lastDateChanged = Database.Preferences.getInt("last_date_status_changed_by_user", 0);
    // A status dated before the last change the user made locally is left alone.
    if (dateInt < lastDateChanged) return;

    boolean oldDnd = usr.userInfo.isDnd();
    boolean newDnd = usr.userInfo.isDnd();
    if (oldDnd != dnd) {
      if (newDnd) {
        // The prefix is added only when the raw text lacks lowercase 'dnd', so 'away' becomes
        // 'dnd;away' and 'dnd;away' stays unchanged.
        if (!s.contains("dnd")) s = "dnd;" + s;
        String newDate = StringUtils.substringBetween(xstatus, ";d=", ";", null);
        if (newDate!=null) {
          Session.statusDate = StringUtils.parseLongOrDefault(newDate, 0);
        }
      } else {
        // Removes every 'dnd' occurrence but not its separator, so 'dnd;away' becomes ';away'.
        s = s.replace("dnd","");
      }
    } else {
      if (newDnd) {
        String newDate = StringUtils.substringBetween(xstatus, ";d=", ";", null);
        if (newDate!=null) {
          Session.statusDate = StringUtils.parseLongOrDefault(newDate, 0);
        }
      }
    }

    Session.applyStatusText(s);
  }

  private MainSubscr() {
  }

  /**
   * Scheduled with delay 70 by processShortMsg2 after a subscriber handles a short message.
   */
  public static Runnable idleTask = new Runnable() {
    public void run() {
      Log2.info(TAG, "doOnRIPMIdle:");
      onRIPMIdle();
    }
  };

  /**
   * Packed server id and number id pairs of messages already handled locally. The set is null
   * whenever it is empty: addIgnoredKey creates it, while removeIgnoredKey and onSubscrDropped
   * drop it.
   */
  public static HashSet<Long> ignoredMsgKeys = null;

  /**
   * Returns true when the pair was present and removes it, so only the first later arrival with
   * those ids is skipped. The set goes back to null when its last key is removed.
   */
  public static boolean removeIgnoredKey(int serID, int numID) {
    if (MainSubscr.ignoredMsgKeys == null) return false;
    boolean rez = MainSubscr.ignoredMsgKeys.remove(AppLog.packKey(serID, numID));
    if (rez && MainSubscr.ignoredMsgKeys.size() == 0) MainSubscr.ignoredMsgKeys = null;
    return rez;
  }

  /**
   * Resets serOjbMaxSerMod to 0 before reloading statuses, then sets every registered subscriber
   * to status 4.
   */
  public static void startAfterFastOnline() {
    Log2.debug("MAINSUBSCR", "startAfterFastOnline");
    CatalogManager.serOjbMaxSerMod = 0;
    Log2.debug("MAINSUBSCR", "doLoadStatuses startAfterFastOnline");
    CatalogManager.loadStatuses();
    for (ReceiveStore subscr : INSTANCE.subscrs) {
      subscr.setStatus(4);
    }
  }

  /** get all contacts with statuses */
  public static void startOfflineJob(Session session) throws ProtocolException, IOException, InterruptedException {
    Log2.debug("MAINSUBSCR", "startOfflineJob");
    // One command-50 packet requests three object ids built by combineBytes, each with the current
    // user's last stored serial. markLength reserves a length slot that patchLength fills, so
    // every write must sit between those two calls.
    int packetObjectId = ProtocolUtils.combineBytes(3, ProtocolUtils.GROUP_SUB_STATION);
    CommandPacket p = new CommandPacket((byte) 50, packetObjectId);
    p.setCallback(INSTANCE);
    p.description = "get_contacts";
    p.tag = 1000;
    p.getBuffer().markLength();
    p.getBuffer().writeIdValue(0, ProtocolUtils.nextId());
    int systime = Database.queryInt(SerObj.selectSermodByType(packetObjectId, Session.currentUserId()), 0);
    p.getBuffer().writeIdValueAt(packetObjectId, Session.getSessionInfo().getSessionKey(), systime);

    int packetObjectIdStatusVersion = ProtocolUtils.combineBytes(5, ProtocolUtils.GROUP_SUB_STATUS);
    systime = Database.queryInt(SerObj.selectSermodByType(packetObjectIdStatusVersion, Session.currentUserId()), 0);
    p.getBuffer().writeIdValueAt(packetObjectIdStatusVersion, Session.getSessionInfo().getSessionKey(), systime);

    int packetObjectIdIsOnlineVersion = ProtocolUtils.combineBytes(3, 360);
    systime = Database.queryInt(SerObj.selectSermodByType(packetObjectIdIsOnlineVersion, Session.currentUserId()), 0);
    p.getBuffer().writeIdValueAt(packetObjectIdIsOnlineVersion, Session.getSessionInfo().getSessionKey(), systime);

    p.getBuffer().patchLength();

    // Tag 1000 is what handleMessage passes to processDbReceived when this packet returns through
    // INSTANCE.
    p.execute(session);
  }

  /** get owner status in offline mode */
  public static void getOwnStatusOffline(Session session) throws ProtocolException, IOException, InterruptedException {
    Log2.debug("MAINSUBSCR", "getOwnStatusOfflineJob");
    int packetObjectId = ProtocolUtils.combineBytes(3, ProtocolUtils.GROUP_SUB_STATION);
    CommandPacket p = new CommandPacket((byte) 50, packetObjectId);
    p.setCallback(INSTANCE);
    p.description = "get_own_status";
    p.getBuffer().markLength();
    p.getBuffer().writeIdValue(0, ProtocolUtils.nextId());
    // Unlike startOfflineJob, only object id 1 is requested, with the serial stored under SEROBJ
    // type 1, and no tag is set.
    int systime = Database.queryInt(SerObj.selectSermodByType(1, Session.currentUserId()), 0);
    p.getBuffer().writeIdValueAt(1, Session.getSessionInfo().getSessionKey(), systime);
    p.getBuffer().patchLength();
    p.execute(session);
  }

  /** get statuses of all contacts except the current user */
  public static void getStatusesOffline(Session session) throws ProtocolException, IOException, InterruptedException {
    Log2.debug("MAINSUBSCR", "getStatusesOffline");
    // Each contact except the current user adds types 1 and 2 with its stored serial. Lookups use
    // remove, so an id the cursor returns twice gets 0 the second time.
    CounterPacket c = new CounterPacket((byte) 50, 1);
    c.setCallback(INSTANCE);
    c.description = "get_statuses_offline";
    c.tag = 1001;

    HashMap<Integer, Integer> map1 = new HashMap<Integer, Integer>();
    Database.fillMapFromQuery(map1, SerObj.selectIdSermodByType(1));

    HashMap<Integer, Integer> map2 = new HashMap<Integer, Integer>();
    Database.fillMapFromQuery(map2, SerObj.selectIdSermodByType(2));

    Cursor cu = null;
    try {
      cu = Database.query(Contacts.selectIdGroup());
      // The do-while runs only when this test passes, so a null or empty cursor adds nothing;
      // continue inside a do-while still evaluates moveToNext.
      if (cu!=null && cu.getCount() > 0 && cu.moveToFirst())
      do {
        int id = cu.getInt(0);
        if (id == Session.currentUserId()) continue;
        int status = ProtocolUtils.orDefault(map1.remove(id), 0);
        c.addEntry(1, id, status);
        int statusStatus = ProtocolUtils.orDefault(map2.remove(id), 0);
        c.addEntry(2, id, statusStatus);
      } while(cu.moveToNext());
    } finally {
      if(cu!=null) cu.close();
    }

    // An empty packet is never executed, and the pending load count and status reload happen only
    // when execute leaves error 0.
    if(!c.isEmpty()) {
      c.execute(session);
      if(c.getError()==0) {
        pendingLoads++;
        Log2.debug("MAINSUBSCR", "doLoadStatuses getStatusesOffline");
        CatalogManager.loadStatuses();
      }
    }
  }

  /**
   * Synchronized on the class, so concurrent registrations are serialized.
   */
  public static synchronized void addSubscr(ReceiveStore subscr) {
    INSTANCE.subscrs.add(subscr);
  }

  /**
   * Sends command 49 with types 1 and 2 for each contact, always including the current user, then
   * one entry per queued owner object id with its serial from SEROBJ rows of base type at least 3,
   * plus what InlineCalendar.subscribe3 adds. It counts a pending load and schedules a read for
   * every subscriber.
   */
  public static void startOnlineJob() {
    Log2.debug("MAINSUBSCR", "startOnlineJob");
    CounterPacket c = new CounterPacket((byte) 49, 1);
    c.setCallback(INSTANCE);
    c.description = "subscr_statuses";
    c.tag = 1001;

    HashMap<Integer, Integer> map1 = new HashMap<Integer, Integer>();
    Database.fillMapFromQuery(map1, SerObj.selectIdSermodByType(1));
    HashMap<Integer, Integer> map2 = new HashMap<Integer, Integer>();
    Database.fillMapFromQuery(map2, SerObj.selectIdSermodByType(2));
    Cursor cu = null;
    boolean ownInList = false;

    try {
      cu = Database.query(Contacts.selectIdGroup());
      if (cu!=null && cu.getCount() > 0 && cu.moveToFirst())
      do {
        int userId = cu.getInt(0);
        c.addEntry(1, userId, ProtocolUtils.orDefault(map1.remove(userId), 0));
        c.addEntry(2, userId, ProtocolUtils.orDefault(map2.remove(userId), 0));
        if(!ownInList) if(userId==Session.currentUserId()) ownInList=true;
      } while(cu.moveToNext());

    } finally {
      if(cu!=null) cu.close();
    }

    // Adds the owner when absent from the contacts query; map lookups still default to 0 for a
    // missing serial.
    if(!ownInList) {
      int oid = Session.currentUserId();
      c.addEntry(1, oid, ProtocolUtils.orDefault(map1.remove(oid), 0));
      c.addEntry(2, oid, ProtocolUtils.orDefault(map2.remove(oid), 0));
    }

    HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    QueryBuilder q = new QueryBuilder("SEROBJ");
    q.where.put("SO_BASE_TYPE>=", 3);
    q.where.put("SO_ID", Session.currentUserId());
    q.setOrderBy("SO_SUB_TYPE");
    Database.fillMapFromQuery(map, q.buildSelect("SO_TYPE", "SO_SERMOD"));

    Log2.info("fillMap.OObjects " + map.size(), map.toString());

    // queuedIds may be null; iteration holds its lock, so other code locking the same list waits
    // until the entries are added.
    ArrayList<Integer> list = OnlineStore.queuedIds;
    if (list != null) {
      synchronized (list) {
        for (int objectId : OnlineStore.queuedIds) {
          c.addEntry(objectId, Session.currentUserId(),
                  ProtocolUtils.orDefault(map.get(objectId), 0));
          Log2.info("subscrOOBje", String.format("(%d,%d)", ProtocolUtils.lowByte(objectId), ProtocolUtils.getHighByte(objectId)));
        }
      }
    }

    InlineCalendar.subscribe3(c);
    Session.getSession().send(c);

    pendingLoads++;

    for (ReceiveStore subscr : INSTANCE.subscrs) {
      TaskScheduler.scheduleRead(subscr);
    }
  }

  public static void addIgnoredKey(int serID, int numID) {
    if (MainSubscr.ignoredMsgKeys == null) MainSubscr.ignoredMsgKeys = new HashSet<Long>();
    MainSubscr.ignoredMsgKeys.add(AppLog.packKey(serID, numID));
  }

  /**
   * Calls process only when contacts were parsed or statuses changed, then schedules a read of
   * every subscriber. Exceptions are logged, so the runnable does not throw them.
   */
  public static void onRIPMIdle() {
    try {
      if (ContactsSync.parseCount > 0 || statusChangeCount > 0) {
        getInstance().process();
      }
      for (ReceiveStore subscr : INSTANCE.subscrs) {
        TaskScheduler.scheduleRead(subscr);
      }
    } catch (Exception e) {
      Log2.error(TAG, "doOnRIPMIdle:", e);
    }
  }

  /**
   * Returns to the not-ready state: clears pending loads, ignored keys and readiness, flushes send
   * buffers, disables the calendar, resets each subscriber and prepares the catalog for offline
   * use.
   */
  public static void onSubscrDropped() {
    Log2.debug("MAINSUBSCR", "doSubscrDropped");
    MainSubscr.pendingLoads=0;
    MainSubscr.ignoredMsgKeys=null;
    subscrReady=false;
    SendJobs.flushSendBuffers();
    InlineCalendar.disable();
    for (ReceiveStore s : INSTANCE.subscrs) {
      s.reset();
    }
    CatalogManager.prepareOffline();
  }

  public static void createRbuffTable() {
    // LOC_SER_ID serves as the marker for all three columns; when it exists nothing is added.
    if(!Database.columnExists("RBUFF","LOC_SER_ID")) {
      Database.addColumn("RBUFF","LOC_SER_ID","INTEGER");
      Database.addColumn("RBUFF","LOC_NUM_ID","INTEGER");
      Database.addColumn("RBUFF","DESCRIPTION","VARCHAR(255)");
    }
  }

  /**
   * Runs createRbuffTable first, installs a new shared BufferCodec before any subscriber restarts,
   * then clears send buffers, creates the hot-word and calendar tables and resets serOjbMaxSerMod.
   */
  public static void onUserChanged() {
    createRbuffTable();
    ownStatusChanges=0;
    ReceiveStore.bufferCodec = new BufferCodec();
    for (ReceiveStore subscr : INSTANCE.subscrs) {
      if (subscr != null) {
        Log2.debug(TAG, "doUserChanged for subscr " + subscr.toString());
        subscr.restart();
      }
    }

    SendJobs.clearSendBuffers();

    HotWordStore.createTable();
    InlineCalendar.createTables();
    CatalogManager.serOjbMaxSerMod = 0;
  }

  public static MainSubscr getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the first subscriber, in registration order, whose matchesType accepts mType, or null
   * when none does.
   */
  public static ReceiveStore findSubscr(int mType) {
    if (MainSubscr.INSTANCE != null && MainSubscr.INSTANCE.subscrs != null) {
      for (ReceiveStore s : MainSubscr.INSTANCE.subscrs) {
        if (s.matchesType(mType)) {
          return s;
        }
      }
    }
    return null;
  }

  @Override
  protected void onNotifyDone() {
    // Runs the deferred reloads: contacts from the database plus bus message 63 when any were
    // parsed, statuses when any changed, and dnd reconciliation when the owner's status changed.
    // Each counter is zeroed before its reload.
    super.onNotifyDone();

    if (ContactsSync.parseCount > 0) {
      ContactsSync.parseCount = 0;
      CatalogManager.loadNewFromDatabase();
      MessageBus.send(63, 0, 0, null);
    }

    if (statusChangeCount > 0) {
      statusChangeCount = 0;
      Log2.debug("MAINSUBSCR", "doLoadStatuses doNotifyDone");
      CatalogManager.loadStatuses();
    }

    if(ownStatusChanges>0) {
      ownStatusChanges=0;
      updateDndStatus();
    }
  }

  /**
   * Keeps serOjbMaxSerMod at the minimum of itself and the given value: with 500 stored, 300
   * lowers it to 300 and 700 changes nothing. After a reset to 0, positive values leave it at 0.
   */
  public static void lowerStatusId(int msgType) {
    if (msgType < CatalogManager.serOjbMaxSerMod) CatalogManager.serOjbMaxSerMod=msgType;
  }

  /**
   * Parses a batch of length-prefixed records. Each readInt length sets a read limit and yields
   * the record's end position; after the header and body are handled, the limit is cleared and the
   * position moved to that end, so a partly read body cannot misalign the next record.
   */
  public static void rcvObjects(BufferedPacket buffpack) throws UnsupportedEncodingException, EOFException {
    Log2.debug(TAG, "Start process MainSubscr.rcvObjects");
    statusChangeCount++;
    ClockState cs = new ClockState();

    PacketBuffer data=buffpack.getBuffer();
    int iobjects=0;
    int objectId;
    int pos_ishere;
    StringBuilder sb = new StringBuilder();
    int eCnt=0;
    for(; data.remaining()>0; ) {
      pos_ishere = data.setLimitAhead(data.readInt());
      cs.readFrom(data);
      // Type 15 records are counted whatever their error code; any one of them enables the
      // calendar after the loop.
      if(cs.type==15) iobjects++;
      switch(cs.errCode) {
        case 0:
          objectId = ProtocolUtils.lowByte(cs.objectId);
          // Low byte 3 or 5, or 14 with subtype 1, goes to OnlineStore with the full objectId; 15
          // goes to the calendar; every other low byte is stored in SEROBJ.
          if (objectId == 3 || objectId == 5 || (objectId == 14 && cs.subtype == 1)) {
            OnlineStore.onReceived(cs.objectId, cs.date, data.readRemainingString(true));
          } else if (objectId == 15) {
            InlineCalendar.importParams(cs.subtype, cs.date, data);
          } else {
            String messageData = data.readRemainingString(true);
            Database.execSql(SerObj.buildInsertObj(cs.userId, cs.objectId, 0, cs.date,0, messageData, ""));
            if (cs.userId == Session.currentUserId()) {
              Log2.debug("STSCONT", String.format("[%d]=%s from group status", cs.userId, messageData));
            }
            lowerStatusId(cs.date);
            // One increment per stored record comes on top of the increment at entry, so a batch
            // with two stored rows raises the counter by 3.
            statusChangeCount++;
          }
        break;
        // Error 40 is counted but not logged; other nonzero codes are appended to the log line as
        // well.
        case 40:
          eCnt++;
          break;
        default:
          sb.append(String.format(" %d type=%d,", cs.errCode, cs.objectId));
          eCnt++;
          break;
      }
      data.setLimitAhead(-1);
      data.setPosition(pos_ishere);
    }
    if(iobjects>0) InlineCalendar.enable();
    if(sb.length()>0) {
      Log2.verbose(TAG, "OObjects rcv " + eCnt + " errors " + sb.toString());
    }
    getInstance().process();

  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 15:
        Object obj = msg.obj;
        if(obj instanceof Job) {
          if(((Job) obj).enabled) {
          }
        }
        if (obj instanceof CommandPacket) {
          return true;
        }
        break;
      case 16:
        Object obj1 = msg.obj;
        if(obj1 instanceof CommandPacket) {
          CommandPacket packet = (CommandPacket) obj1;
          PacketBuffer buffer = packet.getBuffer();
          buffer.setPosition(0);
          processDbReceived(packet.tag, buffer);
          buffer.reset();
          return true;
        }
        break;
    }
    return false;
  }

  /**
   * Reads size-prefixed frames into one reused PacketBuffer, rewinds it, reads the ClockState
   * header and parses the body, then resets it for the next frame. The first exception ends the
   * loop and is logged at info level, and the reader is closed in every case.
   */
  private void processDbReceived(int sessionNum, PacketBuffer packetBuffer) {
    ClockState clock = new ClockState();
    PacketBuffer data = new PacketBuffer();
    PacketInputStream reader = null;
    try {
      reader = new PacketInputStream(packetBuffer.toInputStream());
      while (reader.available() > 0) {
        reader.readSizedInto(data);
        data.setPosition(0);

        clock.readFrom(data);

        parseShortMsg(sessionNum, data, clock);
        data.reset();
      }
    } catch (Exception e) {
      Log2.info(TAG, "dbProcessReceived:read:", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          Log2.info(TAG, "dbProcessReceived:reader.close:", e);
        }
      }
    }
  }

  /**
   * Nonzero error headers are skipped. Type 3 with the group subtype goes to ContactsSync; other
   * type 3, type 5 and type 14 with subtype 1 go to OnlineStore; 15 goes to the calendar; 1 and 2
   * are stored, and the owner's type 1 is also applied to the session and current user before dnd
   * reconciliation. Any other type is dropped.
   */
  private void parseShortMsg(int sessionNum, PacketBuffer data, ClockState clock) throws UnsupportedEncodingException, EOFException {
    Log2.debug(TAG, clock.toString());
    if (clock.errCode != 0) return;

    if (clock.type == 3 && clock.subtype == ProtocolUtils.GROUP_SUB_STATION) {
      ContactsSync.sendGroupUpdate(clock, data.readRemainingString(true));
    } else if (clock.type != 3 && clock.type != 5 && !(clock.type == 14 && clock.subtype == 1)) {
      if (clock.type == 15) {
        InlineCalendar.importParams(clock.subtype, clock.date, data);
      } else if (clock.type == 1 || clock.type == 2) {
        String messageData = data.readRemainingString(true);
        Database.execSql(SerObj.buildInsertObj(clock.userId, clock.objectId, 0, clock.date, 0, messageData, ""));
        lowerStatusId(clock.date);
        statusChangeCount++;

        if (clock.type == 1 && clock.userId == Session.currentUserId()) {
          Session.applyStatusText(messageData, clock.date);
          if (Session.currentUser() != null) Session.currentUser().setStatus(messageData, clock.date);
          updateDndStatus();
        }
      }
    } else {
      String messageData = data.readRemainingString(true);

      OnlineStore.onReceived(clock.objectId, clock.date, messageData);
    }
  }

  /**
   * Dispatches a received packet by header type. Types 0, 1, 2, 3, 5, 14 and 15, and type 10 with
   * flag 84 or 105, are handled and return. Type 10 with flag 40 re-targets the header to 1006 and
   * copies its ids into the packet, then, like other type 10 flags and unknown types, goes on to
   * the subscriber routing below.
   */
  public static void onRIPMRcvData(BufferedPacket buffpack) {
    try {
      ClockState cs = buffpack.getBuffer2();
      PacketBuffer data = buffpack.getBuffer();
      switch (cs.type) {
        case 0:
          rcvObjects(buffpack);
          return;

        case 1:
        case 2:
          // Error or not, the counter rises once here, and once more after a successful store.
          statusChangeCount++;
          if(cs.errCode==0) {
            String s = buffpack.getBuffer().readRemainingString(true);
            Database.execSql(SerObj.buildInsertObj(cs.userId, cs.objectId, 0, cs.date, 0, s, ""));
            Log2.debug("STSCONT", String.format("[%d]=%s", cs.userId, s));
            lowerStatusId(cs.date);
            statusChangeCount++;

            // An empty own type 1 status clears mainSessionId and counts an own status change, so
            // onNotifyDone later runs updateDndStatus.
            if(cs.type==1 && s.length()==0 && Session.currentUserId()==cs.userId) {
              Session.mainSessionId=0;
              ownStatusChanges++;
            }

            if (cs.type == 1 && Session.currentUserId() == cs.userId) {
              Session.applyStatusText(s, cs.date);
            }
          }
          return;

        case 3: {
          // This branch checks the packet's errorCode rather than the header's errCode.
          if(buffpack.errorCode!=0) {
            return;
          }
          String body2 = buffpack.getBuffer().readRemainingString(true);
          if (cs.subtype == ProtocolUtils.GROUP_SUB_STATION) {
            ContactsSync.sendGroupUpdate(cs, body2);
            return;
          }
          int objectId = cs.objectId;
          int serial = cs.date;
          OnlineStore.onReceived(objectId, serial, body2);
          return;
        }

        case 5: {
          // Subtype 4 carries the main session id as text; StringUtils.toInt falls back to 0.
          if (buffpack.getBuffer2().subtype == 4) {
            String sessionText = data.readRemainingString(false);
            Log2.verbose(TAG, "rcv:mainSession=" + sessionText);
            Session.mainSessionId = StringUtils.toInt(sessionText, 0);
            return;
          }
          Log2.debug(TAG, "rcv:serverobj" + cs.objectId);
          int objectId = cs.objectId;
          int serial = cs.date;
          String body = buffpack.getBuffer().readRemainingString(true);
          OnlineStore.onReceived(objectId, serial, body);
          return;
        }

        case 14: {
          if (buffpack.getBuffer2().subtype == 1) {
            int objectId = cs.objectId;
            int serial = cs.date;
            String body = buffpack.getBuffer().readRemainingString(true);
            OnlineStore.onReceived(objectId, serial, body);
          }
          return;
        }

        case 15:
          InlineCalendar.importParams(cs.subtype, cs.date, buffpack.getBuffer());
          return;

        case 10: {
          // Needs the 3 skipped bytes plus the flag byte.
          if (data.remaining() < 4) {
            return;
          }
          data.skip(3);
          // the byte after a 3-byte header decides: 40 re-targets the message, 84/105 set a user flag
          byte flag = data.readByte();
          if (flag == 40) {
            cs.convertTo(1006);
            buffpack.locSerID = cs.serId;
            buffpack.locNumID = cs.numId;
          } else if (flag == 84 || flag == 105) {
            CategoryRef.applyFlag(cs.userId, flag == 105);
            return;
          }
          break;
        }

        default:
          break;
      }

      // Messages recorded by processShortMsg2 are dropped here once, which also consumes their
      // key.
      if (removeIgnoredKey(cs.serId, cs.numId)) {
        Log2.debug(TAG, "onRIPMRcvData:IGNORED MSG:" + cs.describe());
        return;
      }
      for (ReceiveStore subscr : INSTANCE.subscrs) {
        // The first subscriber matching objectId, or the subtype unless it is 47, gets the whole
        // packet stored from position 0 with the location ids and description; the read position
        // is then restored and no other subscriber receives it.
        if (subscr.matchesType(cs.objectId) || (subscr.matchesType(cs.subtype) && cs.subtype != 47)) {
          try {
            int ppp = data.getPosition();
            data.setPosition(0);
            ReceiveStore.insertRbuf(2, subscr.msgType, data.getSize(), data.remainingBytes(), buffpack.locSerID, buffpack.locNumID, buffpack.description);
            data.setPosition(ppp);
          } catch(Exception ex) {
            Log2.error(TAG, "subscr.processShortBuf:"+cs.describe(), ex);
          }
          return;
        }
      }
      Log2.warn(TAG, "onRIPMRcvData:unknown handler:" + cs.describe());
    } catch (UnsupportedEncodingException e) {
      Log2.error(TAG, "onRIPMRcvData:.msgType==0:", e);
    } catch (EOFException e) {
      Log2.logException(e);
    }
  }

  /**
   * Handles outgoing jobs locally by the low byte of mType. Type 1 only logs an own status; type 3
   * with the group subtype feeds ContactsSync with a header filled from the reply; type 4 stores
   * the built packet and dumps it. Types 8 and 9 let the matching subscriber process the body
   * after a 29-byte prefix, record its ids as ignored and schedule idleTask after 70.
   */
  public static void processShortMsg2(PacketJob message) {
    int baseType = ProtocolUtils.lowByte(message.getMType());
    int subType = ProtocolUtils.getHighByte(message.getMType());
    ReceiveStore subscr;


    switch (baseType) {

    case 1:
      if (message.errorCode == 0) {
        if (subType == 0 && message.getObjID()==Session.currentUserId()) try {
          Log2.debug("STATUS", "!!!IGNORED save status=" + message.readSendText());
        } catch (EOFException e) {
          Log2.error(TAG, "basType=BASE_TYPE_MSG_ONLINE_STATUS:", e);
        } catch (UnsupportedEncodingException e) {
          Log2.error(TAG, "basType=BASE_TYPE_MSG_ONLINE_STATUS:", e);
        }
      }
      return;

    case 3:
      if (subType == ProtocolUtils.GROUP_SUB_STATION) try {
        ClockState clock = new ClockState();
        clock.fill(message.getMType(), message.reply.serID, message.reply.numID, Session.currentUserId(), message.reply.msgTypeOrDate, message.sessionNum);
        String messageData = message.readSendText();
        ContactsSync.sendGroupUpdate(clock, messageData);
      } catch (UnsupportedEncodingException ex) {
        Log2.error(TAG, "..parseContacts()ENCODE", ex);
      } catch (EOFException ex) {
        Log2.error(TAG, "..parseContacts()EOF", ex);
      }
      break;

    case 4:
      if (!message.wlrEnabled) {
        return;
      }
      byte[] bytesData = message.buildPacket();
      // Only reached when wlrEnabled is set; the dump logs every byte of the built packet.
      ReceiveStore.insertRbuf(2, message.getMType(), bytesData.length, bytesData, message.locSerID, message.locNumID, message.description);
      StringBuilder sb = new StringBuilder();
      StringUtils.DumpUtils.appendDump(sb, bytesData, 0, bytesData.length);
      Log2.info("DATA", " " + sb.toString());
      break;
    case 8:
    case 9:
      if (!message.wlrEnabled) {
        return;
      }

      subscr = MainSubscr.findSubscr(message.getMType());
      if (subscr == null) return;

      ClockState clock = new ClockState();
      clock.fill(message.getMType(), message.reply.serID, message.reply.numID, Session.currentUserId(), message.reply.msgTypeOrDate, message.sessionNum);
      PacketBuffer buf = message.getSendBuffer();
      buf.skip(29);
      // beginTask is paired with endTask in the finally block, so the subscriber is released even
      // when processShort throws.
      subscr.beginTask();
      try {
        subscr.processShort(clock, buf);

        // Recording the ids makes onRIPMRcvData skip the next received packet with the same server
        // and number ids.
        MainSubscr.addIgnoredKey(clock.serId, clock.numId);
        TaskScheduler.scheduleDelayed(MainSubscr.idleTask, 70);
      } catch (IOException e) {
        Log2.error(TAG, "processShortMsg(info=" + clock.describe(), e);
      } finally {
        subscr.endTask();
      }
      break;
    }
  }

}
