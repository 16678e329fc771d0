package app.forum;

import android.content.ContentValues;
import android.database.Cursor;

import app.contacts.Element;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.CommandPacket;
import app.job.Job;
import app.job.PacketBuffer;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NewsParser;
import app.ui.PreferenceStore;
import app.ui.TaskScheduler;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InlineCalendar
{
    private static int stateCounter;
    private static boolean enabled;
    private static final int STATE_SEND = 3;
    private static final int STATE_LATE_BASE = 100;

    public static Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if(!InlineCalendar.isReady())
                return;

            int i;
            synchronized (flushTask) {
                stateCounter++;
                i = stateCounter;

                Database.execSql(IntParamTable.buildStateQuery(0, 3, i, 0));
                Database.execSql(MsgParamTable.buildStateQuery(0, 3, i, 0));
                Database.execSql(MsgParamTable.buildStateQuery(0, 4, i, 0));
            }

            String selectQuery;
            int subId;
            Cursor cursor;
            StringBuilder sbs;
            Map<Integer, StringBuilder> stringBuilderMap;
            StringBuilder s;
            
            Set<Integer> idsToSync = null;

            QueryBuilder selection = new QueryBuilder("SERTABLE_INTPARAM");
            selection.where.put("SI_STATE", i);
            selection.setOrderBy("SI_SUB_TYPE", "SI_DATEMOD");

            cursor = null;
            stringBuilderMap = null;
            subId = -1;
            try {
                selectQuery = selection.buildSelect("*");
                cursor = Database.query(selectQuery);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            int subType = cursor.getInt(0);
                            if (subType != subId) {
                                subId = subType;
                            }
                            int sID = cursor.getInt(1);
                            int nID = cursor.getInt(2);
                            int value = cursor.getInt(3);
                            if (stringBuilderMap == null)
                                stringBuilderMap = new HashMap<Integer, StringBuilder>();

                            sbs = stringBuilderMap.get(subId);
                            if (sbs == null) {
                                sbs = new StringBuilder();
                                stringBuilderMap.put(subId, sbs);
                            }
                            if(sbs.length()>0)
                                sbs.append('\n');

                            sbs.append('"');
                            sbs.append(sID);
                            sbs.append(':');
                            sbs.append(nID);
                            sbs.append("\":{");
                            if(value!=0) {
                                sbs.append("\"int\":\"");
                                sbs.append(value);
                                sbs.append('"');
                            }
                            sbs.append('}');
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            selection = new QueryBuilder("SERTABLE_MSGPARAM");
            selection.where.put("SM_STATE", i);
            selection.setOrderBy("SM_SUB_TYPE", "SM_DATEMOD");

            cursor = null;
            try {
                selectQuery = selection.buildSelect("*");
                cursor = Database.query(selectQuery);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            int subType = cursor.getInt(0);
                            int sID = cursor.getInt(1);
                            int nID = cursor.getInt(2);
                            int value = cursor.getInt(3);
                            String sender = cursor.getString(4);
                            String receiver = cursor.getString(5);
                            int message_date = cursor.getInt(6);
                            int message_direction = cursor.getInt(7);
                            String message_text = cursor.getString(8);

                            if (stringBuilderMap == null)
                                stringBuilderMap = new HashMap<Integer, StringBuilder>();
                            if (idsToSync == null)
                                idsToSync = new HashSet<Integer>();

                            idsToSync.add(subType);
                            sbs = stringBuilderMap.get(subType);
                            if (sbs == null) {
                                sbs = new StringBuilder();
                                stringBuilderMap.put(subType, sbs);
                            }
                            
                            
                            JSONArray jsonMsgArray = null;

                            jsonMsgArray = NewsParser.parseJsonArray(sbs.toString());

                            JSONObject jsonRow = new JSONObject();
                            try{
                                jsonRow.put("IDS",String.format("%d%s%d",sID, ':', nID));
                                jsonRow.put("int", value);

                                if (value != 0) {
                                    jsonRow.put("sender", sender);
                                    jsonRow.put("receiver", receiver);
                                    jsonRow.put("msgdate", message_date);
                                    jsonRow.put("direction", message_direction);
                                    jsonRow.put("txt", message_text);
                                }
                            } catch (Exception e) {
                            }

                            if (jsonMsgArray == null) {
                                jsonMsgArray = new JSONArray();
                            }

                            jsonMsgArray.put(jsonRow);
                            sbs.setLength(0);
                            sbs.append(jsonMsgArray.toString());
                        } while (cursor.moveToNext());
                    }
                }
            }
            finally{
                if(cursor!=null)
                    cursor.close();
            }

            if(stringBuilderMap!=null && stringBuilderMap.size()!=0){
                for (Map.Entry<Integer, StringBuilder> e:
                     stringBuilderMap.entrySet()) {
                    subId = e.getKey();
                    s = e.getValue();
                    s.insert(0,'{');
                    s.append('}');
                    PacketJob job = new PacketJob();
                    job.wlrEnabled = false;
                    job.setCompletion(sendTask);
                    job.timeStamp = i;
                    job.tag = subId;
                    job.description = "OnlineTable.send." + String.valueOf(subId);
                    job.initWithText(Session.nextCounter(),
                            ProtocolUtils.combineBytes(15,subId),
                            s.toString());
                    if(!Session.queue().offer(job))
                        return;
                }
            }
        }
    };
    private static Runnable sendTask
            = new Runnable() {
        @Override
        public void run() {
            Job job = Job.currentJob;
            if(job==null)
                return;

            if(job.errorCode!=0)
                return;

            if(job instanceof PacketJob)
            {
                String query = null;
                query = InlineCalendar.buildQuery(job.tag,(int)job.timeStamp, 0,((PacketJob) job).reply.msgTypeOrDate);
                if(query.length()>0)
                    Database.execSql(query);
            }
        }
    };
    private static volatile int suspendDepth = 0;
    private static HashSet<Integer> updatedIds = new HashSet<Integer>();
    private static HashSet<Integer> deletedIds = new HashSet<Integer>();
    private static HashSet<Integer> subscribedIds = new HashSet<Integer>();

    private static HashMap<Integer,ArrayList<Runnable>> listeners = null;
    private static HashMap<Integer, ArrayList<Runnable>> altListeners = null;

    public static void initDropFlag() {
        String v = PreferenceStore.getInstance().getString("ot_msgparam", "need_to_drop_to_zero", null, false);
        if (v == null) {
            PreferenceStore.getInstance().putString("ot_msgparam","need_to_drop_to_zero","true",false);
        }
    }

    public static void subscribe3(CommandPacket.CounterPacket packet)
    {
        resetState();
        Log2.debug("OnlineTable","subscribe()");

        Map<Integer,Integer> dateToUseMap = new HashMap<Integer, Integer>();
        String query = IntParamTable.buildDateQuery();

        int entry;
        Database.fillMapFromQuery(dateToUseMap,query);

        if (isNeedToDropToZero() && !isDroppedToZero()) {
            MsgParamTable.resetStates();
            markDroppedToZero();
        }

        query = MsgParamTable.buildDateQuery();
        Database.fillMapFromQuery(dateToUseMap,query);

        for (Integer subId : subscribedIds) {
            entry = subId;
            Integer dateToUse = dateToUseMap.remove(entry);
            dateToUse = ProtocolUtils.orDefault(dateToUse,0);
            packet.addEntryFor(15,entry, Session.nextCounter(), dateToUse);
        }
    }

    public static void disable() {
        enabled = false;
    }

    public static String fixTextEscaping(String messageStr,  AppLog.ElementId.CacheStore messagePairsCache) {
        if (messageStr==null || messageStr.length()==0)
            return null;

        try {
            String messageStrCorrected = messageStr;

                int recStart, recEnd, nextStart;
                recStart = indexOfRecord(messageStr, 0 /* pos */);
                while(recStart > 0){
                    nextStart = indexOfRecord(messageStrCorrected, recStart +1 /* pos */);
                    if (nextStart < 0) {
                        recEnd = messageStrCorrected.length();
                        nextStart = -1; // Reached end
                    } else {
                        recEnd = nextStart;
                    }
                    recEnd = messageStrCorrected.lastIndexOf("}", recEnd);
                    if (recEnd > 0 && recEnd > (recStart + 4)) {
                        String jsStrObjRec = messageStrCorrected.substring(recStart + 4, recEnd);
                        if (jsStrObjRec != null && jsStrObjRec.length() > 0) {
                            boolean isClean = true;
                            try {
                                new JSONObject(String.format("{%s}", jsStrObjRec));
                            } catch (Exception e) {
                                isClean = false;
                            }

                            if (!isClean) {
                                int txtStart, txtEnd, quoteEnd;
                                String messageRef;
                                txtStart = jsStrObjRec.indexOf(",\"txt\":\"");
                                txtEnd = jsStrObjRec.lastIndexOf("\",\"date\":\"");
                                if (txtEnd < 0) {
                                    // Message rec corrupted
                                    txtEnd = jsStrObjRec.lastIndexOf("\"");
                                }
                                if (txtStart > 0 && txtEnd > 0 && txtStart < txtEnd) {
                                    txtStart += 8; // ,"txt":"
                                    messageRef = jsStrObjRec.substring(txtStart, txtEnd);
                                    if (messageRef != null && messageRef.length() > 0) {
                                        String jsTxtStr;
                                        JSONObject jsString = new JSONObject();
                                        jsString.put("t", messageRef);
                                        jsTxtStr = jsString.toString();
                                        jsTxtStr = jsTxtStr.substring(6, jsTxtStr.length() - 2); // Remove prefix {"t":" and postfix "}

                                        if (!messageRef.equals(jsTxtStr)) {
                                            if (nextStart > 0) {
                                                nextStart += (jsTxtStr.length() - messageRef.length()); // Shift the next record by the length change
                                            }

                                            jsStrObjRec = String.format("%s%s%s",
                                                    jsStrObjRec.substring(0, txtStart),
                                                    jsTxtStr,
                                                    jsStrObjRec.substring(txtEnd));

                                            messageStrCorrected = String.format("%s%s%s",
                                                    messageStrCorrected.substring(0, recStart + 4),
                                                    jsStrObjRec,
                                                    messageStrCorrected.substring(recEnd));

                                            if(messagePairsCache!=null) {
                                                quoteEnd = messageStrCorrected.lastIndexOf(":",recStart);
                                                int quoteStart = -1;
                                                if(quoteEnd > 0)
                                                    quoteStart = messageStrCorrected.lastIndexOf("\"",quoteEnd);
                                                try{
                                                    if(quoteStart > 0) {
                                                        String idStr = messageStrCorrected.substring(quoteStart+1, recStart);
                                                        StringUtils.Tokenizer idsParser = new StringUtils.Tokenizer(idStr);
                                                        String sIDStr= idsParser.readUntil(":");
                                                        String nIDStr = idsParser.remainder();
                                                        int sID =-1;
                                                        int nID =-1;
                                                        sID = StringUtils.parseInt(sIDStr,sID);
                                                        nID = StringUtils.parseInt(nIDStr,nID);
                                                        if(sID>=0 && nID>=0){
                                                            messagePairsCache.record(sID,nID);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                recStart = nextStart;
            }
            return messageStrCorrected;
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isDroppedToZero() {
        String v = PreferenceStore.getInstance().getString("ot_msgparam", "dropped_to_zero", null, false);
        return v != null && v.equals("true");
    }

    public static void updateMsgValue(int type, int sID, int nID, int value) {
        QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
        query.where.put("SM_SUB_TYPE", type);
        query.where.put("SM_SERID", sID);
        query.where.put("SM_NUMID", nID);
        query.values.put("SM_VALUE", value);
        String sql = query.buildUpdate();
        Database.execSql(sql);
        queueChange(type,true);
        TaskScheduler.schedule(flushTask, 2000);
    }

    private static void queueChange(int type, boolean wasUpdate) {
        if (suspendDepth > 0) {
            if(wasUpdate) {
                if(updatedIds!=null)synchronized (updatedIds){
                    updatedIds.add(type);
                }
            }
            else{
                if(deletedIds!=null)synchronized (deletedIds){
                    deletedIds.add(type);
                }
            }
            return;
        }

        dispatchChange(type,wasUpdate);
    }

    private static void dispatchChange(int type, boolean wasUpdate) {
        if(wasUpdate)
            runUpdateListeners(type);
        else
            runListeners(type);
        MessageBus.send(111,type,wasUpdate?1:0,null);
    }

    public static void enable() {
        enabled = true;
        TaskScheduler.schedule(flushTask, 600);
    }

    public static int indexOfRecord(String messageStr, int initPos) {
        if (messageStr == null || messageStr.length() == 0)
            return -1;

        if(initPos<0)
            initPos = 0;

        if(initPos>=messageStr.length())
            return -1;

        int blockStart = messageStr.indexOf("\":{\"", initPos);

        while(blockStart>0){
            // Walk back over "sID:nID" and the line break to the '{' or ',' before the record
            int cur = blockStart - 1;
            int digits1 = 0;
            int digits2 = 0;
            boolean hasColon = false;
            boolean quoteStart = false;
            boolean quoteEnd = false;
            boolean hasNewLine = false;
            boolean found = false;
            char ch;
            while(true){
                if(cur<0){
                    cur = 0;
                    break;
                }
                ch = messageStr.charAt(cur);
                boolean matches;
                if(Character.isDigit(ch)){
                    if(!hasColon) {
                        digits1++;
                        matches = true;
                    } else if(quoteStart) {
                        matches = false;
                    } else {
                        digits2++;
                        matches = true;
                    }
                } else if(ch==':') {
                    if(hasColon || digits1<=0) {
                        matches = false;
                    } else {
                        hasColon = true;
                        digits1 = 0;
                        matches = true;
                    }
                } else if(ch=='"'){
                    if(!hasColon || quoteStart || digits2<=0) {
                        matches = false;
                    } else {
                        quoteStart = true;
                        digits2 = 0;
                        quoteEnd = true;
                        matches = true;
                    }
                } else if(ch=='\n' || ch=='\r'){
                    if(!quoteEnd) {
                        matches = false;
                    } else {
                        hasNewLine = true;
                        matches = true;
                    }
                } else if(ch=='{' || ch==','){
                    if(hasColon && quoteStart && quoteEnd && hasNewLine) {
                        found = true;
                        break;
                    }
                    matches = false;
                } else {
                    matches = Character.isSpaceChar(ch) && hasColon && quoteStart && quoteEnd;
                }
                if(!matches)
                    break;
                cur--;
            }
            if(!found)
                found = cur==0 && hasColon && quoteStart && quoteEnd && hasNewLine;
            if(found)
                return blockStart;

            int nextPos = blockStart + 4;
            if(nextPos<messageStr.length())
                blockStart = messageStr.indexOf("\":{\"", nextPos);
            else
                blockStart = -1;
        }
        return -1;
    }

    public static boolean isReady() {
        return Session.isRunning() && enabled;
    }

    public static int getMsgDate(int msgType, int sID, int nID) {
        QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
        query.where.put("SM_SUB_TYPE", msgType);
        query.where.put("SM_SERID", sID);
        query.where.put("SM_NUMID", nID);
        String strQuery = query.buildSelect("SM_MSG_DATE");
        return Database.queryInt(strQuery, -1);
    }

    public static Cursor queryByReceiver(int subType, String minitel) {
        QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
        query.where.put("SM_SUB_TYPE", subType);
        query.where.put("SM_RECEIVER_MINITEL", minitel);

        String strQuery = query.buildSelect("*");
        return Database.query(strQuery);
    }

    private static String buildQuery(int subType, int subState, int STATE, int dateMod) {
        switch (subType)
        {
            case 113:
                return IntParamTable.buildStateQuery(subType, subState, STATE, dateMod);
            case 123:
                return MsgParamTable.buildStateQuery(subType, subState, STATE, dateMod);
            default:
                return "";
        }
    }

    public static void createTables() {
        enabled = false;
        suspendDepth = 0;
        String strCreateChatMessages = "CREATE TABLE IF NOT EXISTS [SERTABLE_INTPARAM] ([SI_SUB_TYPE]      INTEGER NOT NULL,\n" +
                "[SI_SERID]         INTEGER NOT NULL,\n" +
                "[SI_NUMID]         INTEGER NOT NULL,\n" +
                "[SI_VALUE]         INTEGER NULL,\n" +
                "[SI_DATEMOD]       INTEGER NULL,\n" +
                "[SI_STATE]         INTEGER NULL,\n" +
                "  CONSTRAINT SEROBJKEYS PRIMARY KEY (SI_SUB_TYPE, SI_SERID, SI_NUMID))";
        Database.execSql(strCreateChatMessages);

        String strCreateOnlineMessages = "CREATE TABLE IF NOT EXISTS [SERTABLE_MSGPARAM] ([SM_SUB_TYPE]      INTEGER NOT NULL,\n" +
                "[SM_SERID]         INTEGER NOT NULL,\n" +
                "[SM_NUMID]         INTEGER NOT NULL,\n" +
                "[SM_VALUE]         INTEGER NULL,\n" +
                "[SM_SENDER_MINITEL]         TEXT NULL,\n" +
                "[SM_RECEIVER_MINITEL]         TEXT NULL,\n" +
                "[SM_MSG_DATE]         INTEGER NULL,\n" +
                "[SM_MSG_DIRECTION]         INTEGER NULL,\n" +
                "[SM_MSG_TEXT]         TEXT NULL,\n" +
                "[SM_DATEMOD]       INTEGER NULL,\n" +
                "[SM_STATE]         INTEGER NULL,\n" +
                "  CONSTRAINT SEROBJMSGKEYS PRIMARY KEY (SM_SUB_TYPE, SM_SERID, SM_NUMID))";
        Database.execSql(strCreateOnlineMessages);

        resetState();
    }

    public static boolean hasValue(int subType, int sID, int nID) {
        String query = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d",
                "SERTABLE_MSGPARAM",
                "SM_SUB_TYPE", subType,
                "SM_SERID", sID,
                "SM_NUMID", nID,
                "SM_VALUE", 0
        );
        int count = Database.queryInt(query, -1);
        return count > 0;
    }

    public static boolean hasForeignReceiver(int sID, int nID) {
        Cursor cur = null;
        try {
            String query = String.format("SELECT %s,%s FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d",
                    "SM_RECEIVER_MINITEL","SM_MSG_DIRECTION",
                    "SERTABLE_MSGPARAM",
                    "SM_SUB_TYPE", 123,
                    "SM_SERID", sID,
                    "SM_NUMID", nID,
                    "SM_VALUE", 0
            );
            cur = Database.query(query);
            if (cur!=null && cur.getCount() > 0 && cur.moveToFirst()) {
                int msgDir = cur.getInt(1);
                if((msgDir==2)){
                    int tstId = Element.parseId(cur.getString(0)).second;
                    if(tstId>0){
                        if(tstId!=Session.nextCounter())
                            return true;
                    }
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    public static boolean isNeedToDropToZero() {
        String v = PreferenceStore.getInstance().getString("ot_msgparam", "need_to_drop_to_zero", null, false);
        return v != null && v.equals("true");
    }

    public static void importParams(int subType, int msgID, PacketBuffer packetBuffer) throws UnsupportedEncodingException, EOFException {
        ContentValues values;
        AppLog.ElementId mID = null;

        Map<AppLog.ElementId,Integer> msgDateMap = null;

        boolean isInt = subType == 113;
        boolean isMsg = subType == 123;

        Cursor cur = null;
        QueryBuilder srcMap = null;
        int subCol = 0;
        if (isInt) {
            srcMap = new QueryBuilder("SERTABLE_INTPARAM");
            srcMap.values.put("SI_SUB_TYPE",subType);
            srcMap.values.put("SI_STATE>",0);
            subCol = 4;
        } else if (isMsg) {
            srcMap = new QueryBuilder("SERTABLE_MSGPARAM");
            srcMap.values.put("SM_SUB_TYPE",subType);
            srcMap.values.put("SM_STATE>",0);
            subCol = 9;
        }

        if(srcMap!=null) {
            try {
                cur = Database.query(srcMap.buildSelect("*"));
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        do {
                            if(msgDateMap==null){
                                msgDateMap = new HashMap<AppLog.ElementId, Integer>();
                            }
                            int sID = cur.getInt(1);
                            int nID = cur.getInt(2);
                            int value = cur.getInt(subCol);
                            msgDateMap.put(new AppLog.ElementId(sID,nID),value);
                        }while (cur.moveToNext());
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }

        boolean wasUpdate = false;

        if(isInt) {
            String intParamsStr = packetBuffer.readRemainingString(false);
            StringUtils.Tokenizer intParamsParser = new StringUtils.Tokenizer(intParamsStr);
            intParamsParser.skipPast('{'); // Skip to the fist rec

            values = new ContentValues();
            values.put("SI_SUB_TYPE", subType);
            values.put("SI_STATE", 0);

            while (!intParamsParser.atEnd()) {
                intParamsParser.skipPast('"');
                int sId = intParamsParser.nextInt(':', -1);
                int nId = intParamsParser.nextInt("\":{", -1);
                if(sId==-1 || nId==-1)
                    continue;
                String intParamRec = intParamsParser.readUntil("},");
                int value = StringUtils.extractBetween(intParamRec, "\"int\":\"", "\"",0);
                int dateMod = StringUtils.extractBetween(intParamRec, "\"date\":\"", "\"",0);


                if (msgDateMap!=null && msgDateMap.size()>0) {
                    if(mID==null) {
                        mID = new AppLog.ElementId(sId,nId);
                    }
                    else {
                        mID.update(sId,nId);
                    }
                    Integer date = msgDateMap.remove(mID);
                    if(date!=null){
                        if(date>dateMod)
                            continue;
                    }
                }

                values.put("SI_SERID", sId);
                values.put("SI_NUMID", nId);
                values.put("SI_VALUE", value);
                values.put("SI_DATEMOD", dateMod);
                Database.insert("SERTABLE_INTPARAM", null, values);
                wasUpdate = true;
            }
        } else {
            String stringIfy;
            String messageStr;

            if(isMsg) {
                messageStr = packetBuffer.readRemainingString(false);
                if(messageStr.length()>0)
                {
                    if (messageStr.startsWith("{"))
                        if(messageStr.length()>1)
                            messageStr = messageStr.substring(1);
                    if (messageStr.endsWith("}"))
                        messageStr = messageStr.substring(0,messageStr.length()-1);
                }
                try
                {
                    JSONArray jsonMsgArray = null;
                    jsonMsgArray = NewsParser.parseJsonArray(messageStr);
                    if(jsonMsgArray!=null) {
                        for(int i=0;i < jsonMsgArray.length();i++)
                        {
                            JSONObject jsonObjRec = jsonMsgArray.getJSONObject(i);
                            if(jsonObjRec==null)continue;
                            StringUtils.Tokenizer idsParser = null;
                            String idStr = NewsParser.optString(jsonObjRec,"IDS",null);
                            if(idStr==null)continue;

                            idsParser = new StringUtils.Tokenizer(idStr);
                            int sId = idsParser.nextInt(':', -1);
                            int nId = idsParser.nextInt(":", -1);
                            if(sId==-1||nId==-1)continue;

                            int dateMod = Integer.valueOf(NewsParser.optInt(jsonObjRec,"date",0));

                            if (msgDateMap!=null && msgDateMap.size()>0) {
                                if(mID==null) {
                                    mID = new AppLog.ElementId(sId,nId);
                                }
                                else {
                                    mID.update(sId,nId);
                                }
                                Integer date = msgDateMap.remove(mID);
                                if(date!=null){
                                    if(date>dateMod)
                                        continue;
                                }
                            }

                            int value = NewsParser.optInt(jsonObjRec,"int",0);

                            String sender = NewsParser.optString(jsonObjRec,"sender","");
                            String receiver = NewsParser.optString(jsonObjRec,"receiver","");
                            int msgDate = NewsParser.optInt(jsonObjRec,"msgdate",0);
                            int msgDirection = NewsParser.optInt(jsonObjRec,"direction",0);
                            String txt = NewsParser.optString(jsonObjRec,"txt","");

                            if(msgDate<=100){
                                int tmp = msgDirection;
                                msgDirection = msgDate;
                                msgDate = tmp;
                            }

                            values = new ContentValues();
                            values.put("SM_SUB_TYPE", subType);
                            values.put("SM_STATE", 0);
                            values.put("SM_SERID", sId);
                            values.put("SM_NUMID", nId);
                            values.put("SM_VALUE", value);

                            values.put("SM_SENDER_MINITEL", sender);
                            values.put("SM_RECEIVER_MINITEL", receiver);
                            values.put("SM_MSG_DATE", msgDate);
                            values.put("SM_MSG_DIRECTION", msgDirection);
                            values.put("SM_MSG_TEXT", txt);
                            values.put("SM_DATEMOD", dateMod);

                            Database.insert("SERTABLE_MSGPARAM", null, values);

                            wasUpdate = true;

                        }
                    }
                    else{
                        JSONObject jsonObjRec = null;
                        JSONObject jsonRow = null;
                        stringIfy = String.format("{%s}",
                                messageStr);
                        jsonObjRec = new JSONObject(stringIfy);
                        Iterator<String> recIds = jsonObjRec.keys();
                        if(recIds!=null) {
                            while (recIds.hasNext()){
                                String id = recIds.next();
                                if(id==null)continue;
                                StringUtils.Tokenizer idsParser = new StringUtils.Tokenizer(id);
                                int sId = idsParser.nextInt(':', -1);
                                int nId = idsParser.nextInt(":", -1);

                                jsonRow = jsonObjRec.getJSONObject(id);
                                if(sId==-1 || nId==-1 || jsonRow==null) continue;

                                int dateMod = NewsParser.optInt(jsonRow,"date",0);

                                if (msgDateMap!=null && msgDateMap.size()>0) {
                                    if(mID==null) {
                                        mID = new AppLog.ElementId(sId,nId);
                                    }
                                    else {
                                        mID.update(sId,nId);
                                    }
                                    Integer date = msgDateMap.remove(mID);
                                    if(date!=null){
                                        if(date>dateMod)
                                            continue;
                                    }
                                }

                                int value = NewsParser.optInt(jsonRow,"int",0);

                                String sender = NewsParser.optString(jsonRow,"sender","");
                                String receiver = NewsParser.optString(jsonRow,"receiver","");
                                int msgDate = NewsParser.optInt(jsonRow,"msgdate",0);
                                int msgDirection = NewsParser.optInt(jsonRow,"direction",0);
                                String txt = NewsParser.optString(jsonRow,"txt","");

                                if(msgDate<=100){
                                    int tmp = msgDirection;
                                    msgDirection = msgDate;
                                    msgDate = tmp;
                                }

                                values = new ContentValues();
                                values.put("SM_SUB_TYPE", subType);
                                values.put("SM_STATE", 0);
                                values.put("SM_SERID", sId);
                                values.put("SM_NUMID", nId);
                                values.put("SM_VALUE", value);

                                values.put("SM_SENDER_MINITEL", sender);
                                values.put("SM_RECEIVER_MINITEL", receiver);
                                values.put("SM_MSG_DATE", msgDate);
                                values.put("SM_MSG_DIRECTION", msgDirection);
                                values.put("SM_MSG_TEXT", txt);
                                values.put("SM_DATEMOD", dateMod);

                                Database.insert("SERTABLE_MSGPARAM", null, values);

                                wasUpdate = true;
                            }
                        }
                    }
                }catch (Exception ex)
                {
                    Log2.logException(ex);
                    Log2.info("OT","msgParam except " + ex.getMessage());
                    AppLog.ElementId.CacheStore messagePairsCache = new AppLog.ElementId.CacheStore();
                    String correctedStr = fixTextEscaping(messageStr,messagePairsCache);
                    if(correctedStr!=null && !correctedStr.equals(messageStr)) {
                        messageStr = correctedStr;
                        try
                        {
                            JSONArray jsonMsgArray = null;

                            jsonMsgArray = NewsParser.parseJsonArray(messageStr);

                            if(jsonMsgArray!=null) {
                                for(int i=0;i < jsonMsgArray.length();i++)
                                {
                                    JSONObject jsonObjRec = jsonMsgArray.getJSONObject(i);
                                    if(jsonObjRec==null)continue;
                                    StringUtils.Tokenizer idsParser = null;

                                    String idStr = NewsParser.optString(jsonObjRec,"IDS",null);
                                    if(idStr==null)continue;

                                    idsParser = new StringUtils.Tokenizer(idStr);
                                    int sId = idsParser.nextInt(':', -1);
                                    int nId = idsParser.nextInt(":", -1);

                                    if(sId==-1||nId==-1)continue;


                                    int dateMod = Integer.valueOf(NewsParser.optInt(jsonObjRec,"date",0));

                                    if (msgDateMap!=null && msgDateMap.size()>0) {
                                        if(mID==null) {
                                            mID = new AppLog.ElementId(sId,nId);
                                        }
                                        else {
                                            mID.update(sId,nId);
                                        }
                                        Integer date = msgDateMap.remove(mID);
                                        if(date!=null){
                                            if(date>dateMod)
                                                continue;
                                        }
                                    }

                                    int value = Integer.valueOf(NewsParser.optInt(jsonObjRec,"int",0));

                                    String sender = NewsParser.optString(jsonObjRec,"sender","");
                                    String receiver = NewsParser.optString(jsonObjRec,"receiver","");
                                    int msgDate = Integer.valueOf(NewsParser.optInt(jsonObjRec,"msgdate",0));
                                    int msgDirection = Integer.valueOf(NewsParser.optInt(jsonObjRec,"direction",0));
                                    String txt = NewsParser.optString(jsonObjRec,"txt","");

                                    if(msgDate<=100){
                                        int tmp = msgDirection;
                                        msgDirection = msgDate;
                                        msgDate = tmp;
                                    }

                                    int msgState = 0;
                                    if(messagePairsCache.contains(sId,nId)) {
                                        msgState = 4;
                                        dateMod++;
                                    }

                                    values = new ContentValues();
                                    values.put("SM_SUB_TYPE", subType);
                                    values.put("SM_STATE", msgState);
                                    values.put("SM_SERID", sId);
                                    values.put("SM_NUMID", nId);
                                    values.put("SM_VALUE", value);

                                    values.put("SM_SENDER_MINITEL", sender);
                                    values.put("SM_RECEIVER_MINITEL", receiver);
                                    values.put("SM_MSG_DATE", msgDate);
                                    values.put("SM_MSG_DIRECTION", msgDirection);
                                    values.put("SM_MSG_TEXT", txt);
                                    values.put("SM_DATEMOD", dateMod);

                                    Database.insert("SERTABLE_MSGPARAM", null, values);

                                    wasUpdate = true;
                                }
                            }
                            else{
                                JSONObject jsonObjRec = null;
                                JSONObject jsonRow = null;
                                stringIfy = String.format("{%s}",
                                        messageStr);
                                jsonObjRec = new JSONObject(stringIfy);
                                Iterator<String> recIds = jsonObjRec.keys();
                                if(recIds!=null) {
                                    while (recIds.hasNext()){
                                        String id = recIds.next();
                                        if(id==null)continue;
                                        StringUtils.Tokenizer idsParser = new StringUtils.Tokenizer(id);
                                        int sId = idsParser.nextInt(':', -1);
                                        int nId = idsParser.nextInt(":", -1);

                                        jsonRow = jsonObjRec.getJSONObject(id);
                                        if(sId==-1 || nId==-1 || jsonRow==null) continue;

                                        int dateMod = NewsParser.optInt(jsonRow,"date",0);

                                        if (msgDateMap!=null && msgDateMap.size()>0) {
                                            if(mID==null) {
                                                mID = new AppLog.ElementId(sId,nId);
                                            }
                                            else {
                                                mID.update(sId,nId);
                                            }
                                            Integer date = msgDateMap.remove(mID);
                                            if(date!=null){
                                                if(date>dateMod)
                                                    continue;
                                            }
                                        }

                                        int value = NewsParser.optInt(jsonRow,"int",0);

                                        String sender = NewsParser.optString(jsonRow,"sender","");
                                        String receiver = NewsParser.optString(jsonRow,"receiver","");
                                        int msgDate = NewsParser.optInt(jsonRow,"msgdate",0);
                                        int msgDirection = NewsParser.optInt(jsonRow,"direction",0);
                                        String txt = NewsParser.optString(jsonRow,"txt","");

                                        if(msgDate<=100){
                                            int tmp = msgDirection;
                                            msgDirection = msgDate;
                                            msgDate = tmp;
                                        }

                                        int msgState = 0;
                                        if(messagePairsCache.contains(sId,nId)) {
                                            msgState = 4;
                                            dateMod++;
                                        }

                                        values = new ContentValues();
                                        values.put("SM_SUB_TYPE", subType);
                                        values.put("SM_STATE", msgState);
                                        values.put("SM_SERID", sId);
                                        values.put("SM_NUMID", nId);
                                        values.put("SM_VALUE", value);

                                        values.put("SM_SENDER_MINITEL", sender);
                                        values.put("SM_RECEIVER_MINITEL", receiver);
                                        values.put("SM_MSG_DATE", msgDate);
                                        values.put("SM_MSG_DIRECTION", msgDirection);
                                        values.put("SM_MSG_TEXT", txt);
                                        values.put("SM_DATEMOD", dateMod);

                                        Database.insert("SERTABLE_MSGPARAM", null, values);

                                        wasUpdate = true;
                                    }
                                }
                            }
                        }catch (Exception ex2)
                        {
                            // The first parse failure is the one reported
                            Log2.logException(ex);
                            Log2.info("OT","msgParam corrected except " + ex.getMessage());
                        }
                    }
                }

            }
        }

        if(wasUpdate) {
            queueChange(subType, false);
        }
        return;
    }

    public static void addListener(int subType, Runnable listener) {
        subscribedIds.add(subType);
        if(listener==null)
            return;

        if(listeners==null) {
            listeners = new HashMap<Integer, ArrayList<Runnable>>();
        }
        ArrayList<Runnable> runnables = listeners.get(subType);
        if(runnables==null){
            runnables = new ArrayList<Runnable>();
            listeners.put(subType,runnables);
        }
        runnables.add(listener);
    }

    private static void resetState() {
        String stateQuery = IntParamTable.buildCleanupQuery();
        Database.execSql(stateQuery);
        stateQuery = MsgParamTable.buildCleanupQuery();
        Database.execSql(stateQuery);
        stateCounter = 11111;
    }

    private static void runUpdateListeners(int toRun) {
        if(altListeners==null)
            return;
        ArrayList<Runnable> runnables = altListeners.get(toRun);
        if(runnables==null)
            return;
        for (Runnable run : runnables) {
            run.run();
        }
    }

    private static void runListeners(int toRun) {
        if(listeners==null)
            return;
        ArrayList<Runnable> runnables = listeners.get(toRun);
        if(runnables==null)
            return;
        for (Runnable run : runnables) {
            run.run();
        }
    }

    public static void saveIntParam(int subID, int serID, int numID, int value) {

        ContentValues values = new ContentValues();
        values.put("SI_SUB_TYPE", subID);
        values.put("SI_SERID", serID);
        values.put("SI_NUMID", numID);
        values.put("SI_VALUE", value);
        values.put("SI_DATEMOD", Session.currentTime());
        values.put("SI_STATE", STATE_SEND);

        Database.insert("SERTABLE_INTPARAM", null, values);
        queueChange(subID,true);

        TaskScheduler.schedule(flushTask, 2000);
    }

    public static void markDroppedToZero() {
        PreferenceStore.getInstance().putString("ot_msgparam", "dropped_to_zero", "true", false);
    }

    public static void saveMsgParamRecord(int subType,
                                          int sID,
                                          int nID,
                                          int value,
                                          String sender,
                                          String receiver,
                                          int msgDate,
                                          int msgDirection,
                                          String msgTxt) {
        ContentValues values;

        values = new ContentValues();
        values.put("SM_SUB_TYPE", subType);
        values.put("SM_SERID", sID);
        values.put("SM_NUMID", nID);
        values.put("SM_VALUE", value);
        values.put("SM_SENDER_MINITEL", StringUtils.defaultString(sender,""));
        values.put("SM_RECEIVER_MINITEL", StringUtils.defaultString(receiver,""));
        values.put("SM_MSG_DATE", msgDate);
        values.put("SM_MSG_DIRECTION", msgDirection);
        values.put("SM_MSG_TEXT", StringUtils.defaultString(msgTxt,""));
        values.put("SM_DATEMOD", Session.currentTime());
        values.put("SM_STATE", STATE_SEND);

        Database.insert("SERTABLE_MSGPARAM", null, values);
        queueChange(subType,true);
        TaskScheduler.schedule(flushTask, 2000);
    }

    public static class IntParamTable extends SqlUtils
    {
        private static String buildCleanupQuery() {
            QueryBuilder query = new QueryBuilder("SERTABLE_INTPARAM");
            query.where.put("SI_STATE>", STATE_LATE_BASE);
            query.values.put("SI_STATE", 3);
            return query.buildUpdate();
        }

        private static String buildStateQuery(int subType, int subState, int STATE, int dateMod) {
            QueryBuilder query = new QueryBuilder("SERTABLE_INTPARAM");
            if(subType!=0)
                query.where.put("SI_SUB_TYPE",subType);
            query.where.put("SI_STATE",subState);
            query.values.put("SI_STATE", STATE);
            if(dateMod>0) {
                query.values.put("SI_DATEMOD", dateMod);
            }
            return query.buildUpdate();
        }

        private static String buildDateQuery() {
            QueryBuilder query = new QueryBuilder("SERTABLE_INTPARAM");
            query.where.put("SI_STATE",0);
            query.setGroupBy("SI_SUB_TYPE");
            return query.buildSelect("SI_SUB_TYPE",maxOf("SI_DATEMOD"));
        }
    }

    public static class MsgParamTable extends SqlUtils
    {
        public static String queryBlankParticipants()
        {
            return String.format("SELECT * FROM %s WHERE %s=%d AND ((%s IS NULL OR %s='') OR (%s IS NULL OR %s=''))",
                    "SERTABLE_MSGPARAM",
                    "SM_SUB_TYPE", 123,
                    "SM_SENDER_MINITEL","SM_SENDER_MINITEL",
                    "SM_RECEIVER_MINITEL","SM_RECEIVER_MINITEL");
        }

        public static String selectByIds(int sID, int nID) {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            query.where.put("SM_SERID", sID);
            query.where.put("SM_NUMID", nID);

            return query.buildSelect("*");
        }

        private static String buildCleanupQuery() {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            query.where.put("SM_STATE>", STATE_LATE_BASE);
            query.values.put("SM_STATE", 3);
            return query.buildUpdate();
        }

        private static String buildStateQuery(int subType, int subState, int STATE, int dateMod) {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            if(subType!=0)
                query.where.put("SM_SUB_TYPE",subType);
            query.where.put("SM_STATE",subState);
            query.values.put("SM_STATE", STATE);
            if(dateMod>0) {
                query.values.put("SM_DATEMOD", dateMod);
            }
            return query.buildUpdate();
        }

        private static String buildDateQuery() {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            query.where.put("SM_STATE",0);
            query.setGroupBy("SM_SUB_TYPE");
            return query.buildSelect("SM_SUB_TYPE",maxOf("SM_DATEMOD"));
        }

        public static void resetStates()
        {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            query.where.put("SM_STATE",0);
            query.values.put("SM_DATEMOD", 0);
            String updateQuery = query.buildUpdate();
            Database.execSql(updateQuery);
        }

        public static void deleteOldRows()
        {
            int utc_for_delete = 2;
            Cursor cur = null;

            try {
                int msgDirection;
                int msgDate;

                String updateQuery;
                QueryBuilder query;
                String selectQuery = String.format("SELECT * FROM %s WHERE %s<=%d",
                        "SERTABLE_MSGPARAM",
                        "SM_MSG_DATE", utc_for_delete);
                cur = Database.query(selectQuery);
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        do {
                            msgDirection = cur.getInt(6);
                            msgDate = cur.getInt(7);

                            query = new QueryBuilder("SERTABLE_MSGPARAM");
                            query.where.put("SM_SUB_TYPE", cur.getInt(0));
                            query.where.put("SM_SERID", cur.getInt(1));
                            query.where.put("SM_NUMID", cur.getInt(2));
                            query.values.put("SM_MSG_DIRECTION", msgDirection);
                            query.values.put("SM_MSG_DATE", msgDate);
                            updateQuery = query.buildUpdate();
                            Database.execSql(updateQuery);

                        }while(cur.moveToNext());
                    }
                }
            }catch(Exception ex){
                ;
            }finally {
                if(cur!=null) cur.close();
            }

        }

        public static void updateRecord(int sID, int nID, int sender, int receiver, int direction) {
            QueryBuilder query = new QueryBuilder("SERTABLE_MSGPARAM");
            query.where.put("SM_SERID", sID);
            query.where.put("SM_NUMID", nID);
            query.values.put("SM_SENDER_MINITEL", Element.makeKey(2,sender));
            query.values.put("SM_RECEIVER_MINITEL", Element.makeKey(2,receiver));
            query.values.put("SM_MSG_DIRECTION", direction);

            Database.execSql(query.buildUpdate());
        }
    }
}
