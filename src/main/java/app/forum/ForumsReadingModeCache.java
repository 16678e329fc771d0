/*
 * Tracks which forums are in reading mode, stored in an online preferences item whose "cat:forum"
 * keys have the value "1". initCache fetches the item, registers reloadTask for it and posts it;
 * the task rebuilds the static set from the stored keys. setReadingMode writes or clears the
 * preference and sends a bus message only when membership actually changes. It does not replace
 * the in-memory set; only reloadReadingModes does that.
 */
package app.forum;

import java.util.ArrayList;
import java.util.HashSet;

import app.contacts.Element;
import app.contacts.Element.CountRange;
import app.forum.OnlineStore.OnlineItem;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.ui.TaskScheduler;
import app.ui.Log2;
import app.ui.MessageBus;

public class ForumsReadingModeCache {
  private static OnlineItem cachedPrefs;
  /**
   * Starts empty and is replaced as a whole under getLock.
   */
  private static HashSet<CountRange> readingModeForums = new HashSet<CountRange>();
  /**
   * catId 3 and forumId 17 give "3:17".
   */
  public static String  readingModeKey(int catId, int forumId) { 
    return String.format("%s%s%s", catId ,':', forumId);
  }
  
  
  public static OnlineItem getPrefs() {
    if ( cachedPrefs==null ) {
      cachedPrefs = OnlineStore.getItem( ProtocolUtils.combineBytes( 3, 361 ) );
    }
    return cachedPrefs;
  }
  
  private static Object prefsLock;
  public static Object getLock() {
    if (prefsLock == null) prefsLock = new Object();
    return prefsLock;
  }


  public static void initCache() {
    try{
    int key = ProtocolUtils.combineBytes( 3, 361 );
      cachedPrefs = OnlineStore.getItem( key );
      OnlineStore.queueBaseObject(361);
      OnlineStore.addTask(key, reloadTask);
      TaskScheduler.post( reloadTask );
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADMODEINF", "!!!init except", e );    
    }
  }   


  
  public static Runnable reloadTask = new Runnable(){
    @Override public void run(){
      try{
        reloadReadingModes();
      } catch ( Exception e ) { 
        Log2.logException(e);
        Log2.error( "FREADMODEINF", "!!!doOnForumsReadInfoChanged except", e );
      }
    }
  } ;

  public static boolean isReadingMode(int catId, int forumId ) {
    if(readingModeForums==null||readingModeForums.size()==0) return false;
    // The lookup pair is built with forumId first and catId second.
    return readingModeForums.contains( new CountRange(forumId, catId) );
  }
public static boolean isReadingModeFor( Element forum ) {
  if ( forum==null ) return false;
  return isReadingMode( forum.getCatalogId(), forum.getId() );
}

  /**
   * Only values that parse to exactly 1 are kept; an unparsable value becomes -1 and is excluded.
   * Empty preferences yield an empty set. An exception is logged and leaves the old set in place.
   */
  public static void reloadReadingModes() {
    try{
      OnlineItem ext = getPrefs();
      ArrayList< String> keys = ext.getKeys();
      String value; CountRange itemKey;
      HashSet<CountRange> changedModes = new HashSet<CountRange>();
      if (keys!=null) for (String key : keys) {
        if(key==null) continue;
        itemKey = Element.parseKey( key );
        if ( !Element.isValidKey(itemKey) ) continue;
        value =  ext.getValue(key);
        int v = StringUtils.parseIntOr(value, -1);
        if ( v==1 ) changedModes.add( itemKey );
      }
      synchronized ( ForumsReadingModeCache.getLock() ) {
        readingModeForums = changedModes ;
      }
     
    }catch(Exception e){
      Log2.logException(e);
      Log2.error("FREADMODEINF", "!!!reloadForumsReadingModeInfo except", e);
    }
  }
  public static void setReadingMode(int catId, int forumId, boolean isReadingMode) {
    OnlineItem prefs = getPrefs();
    if ( prefs==null ) return;
    HashSet<CountRange> newModes = new HashSet<CountRange>();
    CountRange frk = new CountRange( forumId, catId );
    synchronized ( ForumsReadingModeCache.getLock() ) {
      // The copy is made under the lock, so the membership test below works on a private set.
      if ( readingModeForums!=null ) newModes.addAll( readingModeForums );
    }
    // add returns false if the pair is already present and remove returns false if it is absent,
    // so a no-op change writes and broadcasts nothing.
    if (   isReadingMode 
         ? newModes.add( frk ) 
         : newModes.remove( frk )
        ) {
      prefs.beginBatch();
      String keyName = readingModeKey(catId, forumId);
      if (isReadingMode) prefs.setValue( keyName, "1");
      else  prefs.clearValue(keyName, "0");
      prefs.endBatch();
      MessageBus.send(163, 0, isReadingMode?1:0, frk);
      
    }
    
  }
  public static void setReadingModeFor( Element f, boolean isReadingMode ) {
    if(f==null) return;
    setReadingMode( f.getCatalogId(), f.getId(), isReadingMode );
  }
  
  
}
