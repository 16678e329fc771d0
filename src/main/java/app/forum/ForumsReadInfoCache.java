/*
 * Keeps a max read date for each forum in an online preferences item, with keys such as "3:17" and
 * date strings as values, and mirrors them into a static map. initCache fetches the item,
 * registers reloadTask for it and posts it. reloadTask rebuilds the map, marks local messages up
 * to each forum's date as read, adds affected forums to ForumManager.changedForums and schedules
 * an update. Writers only ever raise a stored date. isMessageRead answers from the in-memory map
 * without touching the database.
 */
package app.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.Element.CountRange;
import app.db.SqlUtils;
import app.forum.OnlineStore.OnlineItem;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.ui.TaskScheduler;
import app.ui.Log2;

public class ForumsReadInfoCache {

  /**
   * Replaced as a whole by reloadMaxReadDates under getLock; null when no positive dates were
   * found.
   */
  private static HashMap<CountRange,Long> maxReadDates;

  
  private static OnlineItem cachedPrefs;
  /**
   * Catalog id, colon, id: 3 and 17 give "3:17". An invalid pair gives an empty string.
   */
  public static String forumKey(int eMessage,int id) {
    return CatalogManager.isValidKey(eMessage,id)?(String.format("%s%s%s",eMessage,':',id)):"";
  }
  public static String forumKeyOf( Element e ) { 
    return CatalogManager.isValid(e)?( forumKey(e.getCatalogId(), e.getId()) ):"" ;
  }
  
  public static OnlineItem getPrefs() {
    if (cachedPrefs==null) {
      cachedPrefs = OnlineStore.getItem( ProtocolUtils.combineBytes( 3, 360 ) );
    }
    return cachedPrefs;
  }
  
  private static Object prefsLock;
  /**
   * Lazily created object that reloadMaxReadDates locks on while swapping the map.
   */
  public static Object getLock() {
    if (prefsLock == null) prefsLock = new Object();
    return prefsLock;
  }
  
  /**
   * A zero argument counts as read. With a loaded map, the lookup pair is (catId, forumId). An
   * unknown forum is unread, and a date above the stored one is unread: with 500 stored, 500 is
   * read and 501 is not. A null or empty map, or an exception, gives false.
   */
  public static boolean isMessageRead(int forumId,int catId, long msgDate) {
    if (forumId==0||catId==0||msgDate==0) return true;
    try{
      if ( maxReadDates!=null && maxReadDates.size()>0) {
        Long r = maxReadDates.get(new CountRange(catId, forumId));
        if (r==null) return false;
        if (msgDate>r) return false; 
        return true;
      }
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADINFO", String.format(
        "!!!isMsgAlreadyReadInForum for %d:%d date=%d except", forumId, catId, msgDate), e
      );
    }
    return false;
  }



  public static void initCache() {
    try{
      int key = ProtocolUtils.combineBytes( 3, 360 );
      cachedPrefs = OnlineStore.getItem( key );
      OnlineStore.queueBaseObject(360);
      OnlineStore.addTask(key, reloadTask);
      TaskScheduler.post( reloadTask );
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADINFO", "!!!init except", e );    
    }
  }   


  
  public static Runnable reloadTask = new Runnable(){
    @Override public void run(){
      try{
        reloadMaxReadDates();
        HashSet<CountRange> changed = null;
        if (maxReadDates!=null && maxReadDates.size()>0) {
          HashMap<CountRange,Long> unreadDates = new HashMap<CountRange,Long>();
          unreadDates.putAll(maxReadDates);
          CountRange key ;Long value; int forumId,catId ;
          
          for( Map.Entry<CountRange, Long>e : unreadDates.entrySet() ) {
            key=e.getKey(); value=e.getValue();
            // Skips invalid keys and non-positive dates.
            if ( !Element.isValidKey( key )||value<=0 ) continue;
            forumId   = key.first; catId = key.second;
            // Passes false, so the reload does not write dates back into the preferences it just
            // read.
            int maxLoadedDate = loadForumMessages( forumId, catId, value.intValue(), ReceiveStore.counterOf(ForumManager.instance), false );
            // A positive result means at least one row was marked read.
            if ( maxLoadedDate>0 ) {
              if (changed==null) changed = new HashSet<CountRange>();
              changed.add( key );
            }
          }
        }
        if ( changed==null || changed.size()==0 ) return;
        if ( ForumManager.changedForums==null ) ForumManager.changedForums = new HashSet<Element>();
        for ( CountRange r : changed  ) {
          if ( r!=null ) ForumManager.changedForums.add( CatalogManager.getElement( r.first, r.second ) );
        }
        if ( ForumManager.instance==null ) return;
        // No update is scheduled while ForumManager is busy; the changed forums stay recorded in
        // changedForums.
        if ( TaskScheduler.isBusy( ForumManager.instance ) ) return;
        ForumManager.instance.scheduleUpdate( 0 );
      } catch ( Exception e ) { 
        Log2.logException(e);
        Log2.error( "FREADINFO", "!!!doOnForumsReadInfoChanged except", e );
      }
    }
  } ;

  /**
   * The target date is the larger of dateToRead (or the forum's max unread date when dateToRead is
   * 0 or below) and the max push date. For example, dateToRead 0, unread max 1200 and push max
   * 1500 give 1500. Messages and push entries up to that date are marked. Returns the date if any
   * row changed; otherwise, or on an exception, returns 0.
   */
  public static int loadForumMessages( int forumId, int catId, int dateToRead, int defAccount, boolean setMaxReadDate) {
    if ( catId<=0 || forumId<=0 ) return 0;
    try{
      int deletingMaxReadDate = Math.max(
          ( dateToRead<=0 )?SqlUtils.ForumMessages.maxUnreadDate(forumId, catId):dateToRead,
          SqlUtils.ForumMsgPush.getMaxDate(forumId, catId) );
      if ( deletingMaxReadDate<=0 ) return 0;
      // Optionally raises the stored max read date before marking.
      if (setMaxReadDate) {
        setForumMaxReadDateFor( CatalogManager.getElement( forumId, catId ), deletingMaxReadDate );
      }
      int markedReaded = SqlUtils.ForumMessages.markReadByForum(forumId, catId, 0, 0, deletingMaxReadDate, defAccount, false);
      int archived =  SqlUtils.ForumMsgPush.markRead( forumId, catId, deletingMaxReadDate) ;
      if ( markedReaded + archived ==0 )
        return 0 ;
      return deletingMaxReadDate;
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADINFO", String.format("!!!readAllMessagesInForumInDB for %d:%d date=%d except"
        ,catId, forumId, dateToRead), e
      );
      return 0;
    }
  }
  
  /**
   * Uses the ForumManager counter as the account argument.
   */
  public static int loadForumMessagesSince(Element model, int maxDate, boolean setMaxReadDate) {
    return loadForumMessagesFor(model,maxDate,ReceiveStore.counterOf(ForumManager.instance),setMaxReadDate);
  }
  /**
   * The forum's id becomes forumId and its catalog id becomes catId.
   */
  public static int loadForumMessagesFor(Element forum, int dateToRead, int defAccount, boolean recalc) {
  if(!CatalogManager.isValid(forum) ) return 0;
  return loadForumMessages( forum.getId(), forum.getCatalogId(), dateToRead, defAccount ,recalc);
}
  /**
   * Builds a fresh map from the preference keys, skipping null keys, invalid keys and non-positive
   * values, then swaps it in under the lock. With no positive values the map becomes null. An
   * exception is logged and leaves the old map in place.
   */
  public static void reloadMaxReadDates() {
    try{
      OnlineItem ext = getPrefs();
      ArrayList< String> keys = ext.getKeys();
      String value; CountRange itemKey;
      HashMap<CountRange, Long> newMaxReadDates = null;
      if (keys!=null) for (String key : keys) {
        if(key==null) continue;
        itemKey = Element.parseKey( key );
        if ( !Element.isValidKey(itemKey) ) continue;
        value =  ext.getValue(key);
        // Unparsable values become 0 and are dropped.
        long maxReadDate = StringUtils.parseLongOr(value, 0);
        if ( maxReadDate>0 ) {
          if (newMaxReadDates==null) newMaxReadDates = new HashMap<CountRange, Long>();
          newMaxReadDates.put(itemKey,maxReadDate);
        }
      }
      synchronized (getLock()) {
        maxReadDates = newMaxReadDates;
      }
     
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADINFO", "!!!reloadForumsReadInfo except", e);
    }
  }
  
  /**
   * Opens a batch only at the first real write, so nothing is batched when no entry changes.
   * Returns whether anything was written.
   */
  public static boolean saveMaxReadDates(HashMap<Element,Long> maxReadDates) {
    try{
      if (  maxReadDates==null || maxReadDates.size()==0 ) return false;
      OnlineItem items = getPrefs();
      if (items==null) return false;
      Iterator<Map.Entry<Element, Long>> iterator=maxReadDates.entrySet().iterator();
      Element forum;Long rDate;String forumKey;
      boolean changed = false;
      while ( iterator.hasNext() ) {
        Map.Entry<Element, Long> entry = iterator.next();
        forum = entry.getKey();rDate = entry.getValue();
        if ( !CatalogManager.isValid(forum) || rDate==null || rDate == 0 ) continue;
        forumKey = forumKeyOf( forum );
        long oldDate = items.getLong(forumKey, 0);
        // Example: with 800 stored, 700 and 800 are skipped and 900 is written.
        if ( oldDate>0 && rDate<=oldDate ) continue;
        if ( changed==false ) {
          items.beginBatch();
          changed = true;
        }
        items.setValue(forumKey, String.valueOf(rDate));
      }
      if (changed) items.endBatch();
      return changed;
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADINFO", "!!!setForumsMaxReadDates except", e);
    }
    return false;
  }
  
  /**
   * Same raise-only rule for a single forum, each call with its own batch.
   */
  public static boolean setForumMaxReadDate( int catId,int forumId,long readedMaxDate){ 
  try{
    if ( !CatalogManager.isValidKey( catId ,forumId) || readedMaxDate==0 ) return false;
    String forumKey = forumKey(catId,forumId);
    OnlineItem prefs = getPrefs();
    if(prefs==null) return false;
    long oldVal = prefs.getLong( forumKey , 0 );
    if(oldVal>0&&readedMaxDate<=oldVal) return false;
    prefs.beginBatch();
    prefs.setValue(forumKey, String.valueOf( readedMaxDate ));
    prefs.endBatch();
    return true;
  }catch(Exception e){ 
    Log2.logException(e);
    Log2.error("FREADINFO", String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except"
      ,catId, forumId, readedMaxDate), e
    );
  }
  return false;
}
  
  public static boolean setForumMaxReadDateFor( Element forum,long readedMaxDate){ 
  try{
    if ( !CatalogManager.isValid(forum) || readedMaxDate==0 ) return false;
    String forumKey = forumKeyOf(forum);
    OnlineItem prefs = getPrefs();
    if(prefs==null) return false;
    long oldVal = prefs.getLong( forumKey , 0 );
    if(oldVal>0&&readedMaxDate<=oldVal) return false;
    prefs.beginBatch();
    prefs.setValue(forumKey, String.valueOf( readedMaxDate ));
    prefs.endBatch();
    return true;
  }catch(Exception e){ 
    Log2.logException(e);
    Log2.error("FREADINFO", String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except"
      ,forum.getCatalogId(),forum.getId(),readedMaxDate), e
    );
    }
    return false;
  }

}
