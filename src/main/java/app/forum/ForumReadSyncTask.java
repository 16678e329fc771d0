/*
 * Receives forum read-state records from the server and decides which local forum messages still
 * need syncing. start resets message flags, clears the read-info cache, reloads the persisted
 * minimum date, marks older messages read and seeds per-forum max read dates. Each processShort
 * call parses fixed-length records, updates message flags or records reading info, and collects up
 * to 20 element ids. onNotifyDone broadcasts that batch and resets it. isForumRead and
 * markForumRead share a lazily loaded set of forum/category pairs taken from the
 * FORUM_READING_INFO table.
 */
package app.forum;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.job.AppLog;
import app.job.AppLog.ElementId;
import app.job.AppLog.ElementId.CacheStore;
import app.job.CommandPacket;
import app.job.PacketBuffer;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.DateUtils;
import app.ui.TaskScheduler;
import app.ui.MessageBus;

public class ForumReadSyncTask extends ReceiveStore  {
	
  public ForumReadSyncTask(){
    baseType = 4;
    msgType  = ProtocolUtils.combineBytes(4, 47);  	 
  }
  
  /**
   * Preference key under which getMinActualDate persists its computed value; start reads it back,
   * so the date survives restarts.
   */
  private static String MIN_ACTUAL_DATE_KEY = "FORUMS_MIN_ACTUAL_DATE_AFTER_INSTALL";
  
  /**
   * Counts records in the current batch whose flag update changed at least one message row;
   * onNotifyDone reads it and then resets it.
   */
  private int pendingForumCount = 0;
  /**
   * Element ids collected across processShort calls, capped at 20; cleared by restart and
   * onNotifyDone.
   */
  private static CacheStore pendingMessages;
  
  
  /**
   * Seconds value; zero or below means it has not been computed or restored yet.
   */
  public static int minActualDate = 0;  
  
  /**
   * Null means the next isForumRead reloads the set from the table.
   */
  private static CacheStore forumReadInfo;
  
  
  /**
   * Proposes minActualDate as the max read date for every distinct forum with positive ids.
   * saveMaxReadDates writes only values above the stored ones, so later dates already stored are
   * kept.
   */
  private void restoreForumMaxDates(){
    if ( minActualDate<=0 ) return; 
    String sql = SqlUtils.ForumMessages.selectDistinctForums();
    HashMap<Element,Long> maxDates = new HashMap<Element,Long>();
    int forumId, catId;
    {Cursor cursor = null;
    try{
      cursor = Database.query( sql );
      if ( cursor!=null && cursor.getCount()>0 && cursor.moveToFirst() )
        do{
          forumId=cursor.getInt(0);catId=cursor.getInt(1);
          if ( forumId>0 && catId>0 )
            maxDates.put( CatalogManager.getElement(catId,forumId), (long)minActualDate+0 );
        } while ( cursor.moveToNext() ); 
    } finally {
      if ( cursor!=null ) cursor.close();
    }}
    ForumsReadInfoCache.saveMaxReadDates( maxDates );
  }
  
  /**
   * Subtracts 31 days in seconds (2,678,400) from the value toDayNumber returns for the current
   * time.
   */
  public static int getRecentCutoff(){
    return (int)DateUtils.toDayNumber(System.currentTimeMillis())-31*24*60*60;
  }
  
  
  public static int getMinActualDate() {
    if ( minActualDate<=0 ) {
      // Example: a session start at second 1,000,000 gives 1,000,000 − 172,800 = 827,200. The
      // value is persisted so later calls and restarts reuse it.
      minActualDate = (int)DateUtils.toSeconds(Session.getStartTime())-2*24*60*60;
      Database.Preferences.putInt( MIN_ACTUAL_DATE_KEY , minActualDate );
    }
    return minActualDate;
  }
  
  /**
   * Any one condition is enough: the user's own message, a date older than either cutoff, or a
   * forum present in the read-info set.
   */
  public static boolean isMessageNeedsSync( int userId, int dateTime, int forumId, int catId ) {
    boolean msgInReadLogs = isForumRead( forumId, catId ); 
    return ( userId==Session.getUserId() 
          || ( dateTime<getRecentCutoff() )
          || dateTime<getMinActualDate()
          || msgInReadLogs
           );
  }

    public static boolean isForumRead(int forumId, int catId) {
      if ( forumReadInfo==null ) loadReadingInfo();
      if ( forumReadInfo==null ) return false;
      return forumReadInfo.contains( forumId, catId );
    }
    
    /**
     * The store is created before the query, so an empty table leaves a non-null empty set and no
     * reload happens until start clears it.
     */
    private static void loadReadingInfo() {
      forumReadInfo = new CacheStore();
      int forumId, catId;
      String sql = "SELECT * FROM FORUM_READING_INFO";
      {Cursor cursor = null;
      try{
        cursor = Database.query( sql );
        if ( cursor!=null && cursor.getCount()>0 && cursor.moveToFirst() )
          do{
            forumId=cursor.getInt(0); catId=cursor.getInt(1); 
            forumReadInfo.add( forumId, catId );
          } while ( cursor.moveToNext() );
      } finally {
        if ( cursor!=null ) cursor.close();
      }}
    }
    
    /**
     * Drops the pair from the loaded set and from the table, so isForumRead returns false for it
     * afterwards.
     */
    public static void markForumRead(int forumId, int catId) {
      if ( forumReadInfo!=null ) forumReadInfo.remove( forumId, catId );
      SqlUtils.ForumReadingInfo.deleteReading( forumId, catId);
    }
  
  @Override protected int fillBuffers( CommandPacket buf ){
    return 0;
  }
  @Override public boolean start() {
    if ( !super.start() )  return false;
    ContentValues cv = new ContentValues();cv.put( "MSG_FLAG_NEW", 1 );
    // Puts flag values above 100 back to 1 before new records are processed.
    Database.update( "FORUM_MESSAGES", cv , "MSG_FLAG_NEW>100", null );
    if ( forumReadInfo!=null ) forumReadInfo=null;
    minActualDate=Database.Preferences.getInt(MIN_ACTUAL_DATE_KEY, 0);
    Database.execSql( SqlUtils.ForumMessages.buildMarkRead( getRecentCutoff() ) );
    restoreForumMaxDates();
    return true;
  }
  @Override protected void processShort( AppLog.ClockState clock, PacketBuffer buf ) throws IOException{
    super.processShort(clock, buf);
    int count = counterOf(ForumManager.instance);
    // A subtype byte followed by two ignored bytes.
    int subType = buf.readByte(); buf.readByte(); buf.readByte();
    if ( subType>1 ) return;
    
    if ( buf.readByte() !=27 ) return;
    // each record: category byte + item int, padded up to the record length
    int args = buf.readByte();if ( args <5 ) return; 
    // Stops once less than one full record remains, so trailing partial bytes are ignored.
    while ( buf.remaining() >= args ) {
      byte catgId       = buf.readByte();
      int itemId        = buf.readInt();
      if ( args> 5 ) buf.skip( args-5 );
      int changed = SqlUtils.ForumMessages.updateFlag(catgId, itemId, 2, count);
      
      if ( changed>0 ) pendingForumCount++; 
      else {
        // No message row matched, so the pair goes into reading info with the server id;
        // isForumRead then treats later messages of that forum as read.
        SqlUtils.ForumReadingInfo.insertReading(catgId, itemId, 2, clock.serId);
        if (forumReadInfo!=null) forumReadInfo.add(catgId, itemId);
      }
      SqlUtils.ForumMsgPush.deleteByKey(catgId, itemId);
      if ( pendingMessages==null ) pendingMessages = new CacheStore();
      // Only the first 20 ids are kept, but pendingForumCount keeps counting past that.
      if ( pendingMessages.size()<20 ) pendingMessages.add( new ElementId( catgId, itemId ) );
    }
  } 
  
  @Override public void restart(){
    // Discards collected ids so a restarted run does not broadcast stale ones.
    pendingMessages = null;
    super.restart();
  }
  @Override protected void onNotifyDone(){
    super.onNotifyDone();
    ForumManager.reloadLastInfo();
    // Broadcasts only when some record changed messages; both fields are reset either way.
    if ( pendingForumCount>0 && pendingMessages!=null )
      MessageBus.send(76, pendingForumCount, pendingMessages.size(), pendingMessages); 
    pendingForumCount = 0; pendingMessages = null;
  }

  @Override protected void onStatusChanged(){
    super.onStatusChanged();
    if ( getStatus()==4 ) 
      TaskScheduler.post( ForumManager.pushTask );
  }

  /**
   * forumId 103 returns the query result unchanged. Any other id is raised to both cutoffs; for
   * example, stored 100, recent cutoff 500 and min date 700 give 700.
   */
  @Override  protected int getSubOffset(int forumId) { 
    boolean groupOffsetUsed = (forumId==103);
    int offset = Database.queryInt( SqlUtils.ForumMessages.selectByCatCount( "MSG_DATE_BEG", !groupOffsetUsed ), 0 );
    if ( groupOffsetUsed ) return offset;
    int recentCutoff = getRecentCutoff();
    if ( offset<recentCutoff ) offset=recentCutoff;
    int minActualDate=getMinActualDate();
    if ( offset<minActualDate ) offset=minActualDate;
    return offset;
  }

}
