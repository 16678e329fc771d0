/*
 * Receives forum messages: ForumManager parses incoming packets, and database processing runs
 * inside one ForumManager connection batch. start loads history before the base start. subscribe2
 * either sends history requests or persists the synced state, depending on whether any message
 * date is stored. Status 4 resends stored outgoing forum messages.
 */
package app.forum;

import app.db.Database;
import app.db.SqlUtils;
import app.job.AppLog;
import app.job.CommandPacket;
import app.job.PacketBuffer;
import app.job.SendJobs;

import java.io.IOException;

public class MessagesSyncTask extends ReceiveStore  {

  public MessagesSyncTask(){
    baseType = 9;
    msgType  = 104;  	 
  }
  private boolean hasSyncDate() {
    // True when the stored date query returns a positive value.
    return Database.queryInt(SqlUtils.ForumMessages.selectByCatCount("MSG_DATE_BEG", true),0)>0;
  }
	@Override public boolean start() {HistoryLoader.load();
    return super.start();
  }
  
  @Override protected void processShort( AppLog.ClockState clock, PacketBuffer buf ) throws IOException{
    super.processShort(clock, buf);
    if ( ForumManager.instance!=null ) ForumManager.instance.processShort(clock, buf);
  }
  
  @Override protected boolean subscribe2( int minDate, int groupOffsetUsed ) {
    if ( hasSyncDate() )  HistoryLoader.sendRequests(); 
    else HistoryLoader.persistSynced();
    return super.subscribe2(minDate,groupOffsetUsed);
  }
  

  @Override protected int fillBuffers( CommandPacket buf ){
    return 0;
  }
  
  @Override protected void onNotifyDone(){
    super.onNotifyDone();
    if ( ForumManager.instance!=null ) ForumManager.instance.onFinish();
  }
  
  @Override protected boolean dbProcessReceived() {
    // The finally block ends the batch even when processing throws.
    ForumManager.connection.beginBatch();
    try{
      return super.dbProcessReceived();
    }finally{
      ForumManager.connection.endBatch();
    }
  }
  @Override protected void onStatusChanged(){
    super.onStatusChanged();
    if ( getStatus()==4 ) {
      SendJobs.resendStored(msgType
        , ForumManager.instance, "DESCRIPTION_SEND_NEW_FORUM_MESSAGE");
    }
  }
  

  @Override  protected int getSubOffset(int forumId) { 
    boolean groupOffsetUsed = ( forumId==103 );
    int offset = Database.queryInt( SqlUtils.ForumMessages.selectByCatCount( "MSG_DATE_BEG", !groupOffsetUsed ), 0 );
    // With no stored date, uses now minus 2 days (172,800 s), raised to getMinActualDate. For
    // example, now 1,000,000 gives 827,200 unless the min date is later.
    if( offset<=0) {
      offset = (int)(System.currentTimeMillis()/1000) - (2*24*60*60);
      int minActualDate=ForumReadSyncTask.getMinActualDate();
      if ( offset<minActualDate ) offset=minActualDate;
    }
    return offset;
  }
}
