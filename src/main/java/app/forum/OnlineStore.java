package app.forum;

import android.database.Cursor;
import android.os.Message;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contacts.CategoryRef;
import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.AppLog.ElementId;
import app.job.Job;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.TaskScheduler;

public class OnlineStore extends ReceiveStore {

    private static HashMap<Integer, OnlineItem> items = new HashMap<>();
    private static OnlineStore instance;
    public static HashMap<Integer, Integer> defaultBaseTypes;
    public static HashMap<Integer, Integer> itemTypes;
    public static ArrayList<Integer> queuedIds;
    public static Runnable sendRunnable;
    public static Runnable loadLimits;
    public static Runnable loadPartners;
    public static ArrayList<KeyedTask> keyedTasks = null;
    public static ArrayList<KeyedTask> loadTasks = null;

    static {
        defaultBaseTypes = new HashMap<>();
        itemTypes = new HashMap<>();
        queuedIds = new ArrayList<>();
        // items of base type 3 are stored as tagged elements unless overridden in itemTypes
        defaultBaseTypes.put(3, 1);
        OnlineStore.queueBaseObject(36);
        OnlineStore.queueBaseObject(37);
        OnlineStore.queueBaseObject(ProtocolUtils.NEWS_CAT);
        OnlineStore.queueBaseObject(72);
        OnlineStore.queueBaseObject(410);
        OnlineStore.queueBaseObject(401);
        OnlineStore.queueBaseObject(400);
        OnlineStore.queueBaseObject(337);
        OnlineStore.queueBaseObject(335);
        OnlineStore.queueBaseObject(333);

        OnlineStore.sendRunnable = new Runnable() {
            @Override
            public void run() {
                long loTmStamp = AppLog.nextStamp();
                QueryBuilder builder = new QueryBuilder("SEROBJ");
                builder.values.put("SO_FLAG", loTmStamp);
                builder.where.put("SO_FLAG = ", 4);
                builder.where.put("SO_BASE_TYPE", new int[]{3, 14});
                Database.execSql(builder.buildUpdate());
                QueryBuilder selBuilder = new QueryBuilder("SEROBJ");
                selBuilder.where.put("SO_FLAG", loTmStamp);
                Cursor c = null;
                Job.JobBatch jobBatch = null;
                try {
                    c = Database.query(selBuilder.buildSelect("*"));

                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        do {
                            if (jobBatch == null) {
                                jobBatch = new Job.JobBatch();
                                jobBatch.timeStamp = loTmStamp;
                                jobBatch.setCallback(OnlineStore.getInstance());
                            }
                            PacketJob pj = new PacketJob();
                            pj.initWithEncodedText(c.getInt(0), c.getInt(1), c.getString(5));
                            jobBatch.addJob(pj);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log2.error("rcvStore", "OnlineObjects.sender.run:SELECT:", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                if (Session.isOnline()) {
                    if (jobBatch != null) {
                        Session.getConnection().send(jobBatch);
                    }
                }
            }
        };

        OnlineStore.loadLimits = new Runnable() {
            HashMap<Element, Integer> limits;

            @Override
            public void run() {
                limits = new HashMap<>();
                collectLimits(65, -10);
                Element.maxCounts = limits;
            }

            public void collectLimits(int typeId, int catId) {
                ElementRegistry cat = CatalogManager.getCatalog(catId);
                OnlineItem item = OnlineStore.getItem(ProtocolUtils.combineBytes(3, typeId));
                for (Map.Entry<String, String> e : item.copyValues().entrySet()) {
                    if (StringUtils.firstChar(e.getKey()) != 'x' && e.getValue() != null) {
                        int maxCount = new StringUtils.Tokenizer(e.getValue()).nextInt(';', -1);
                        if (maxCount < 1) {
                            continue;
                        }
                        Element el = cat.getElement(Integer.valueOf(e.getKey()));
                        limits.put(el, maxCount);

                    }
                }
            }
        };

        OnlineStore.loadPartners = new Runnable() {
            HashSet<Element> partners;

            @Override
            public void run() {
                partners = new HashSet<>();
                collectPartners(71, 2);
                if (Session.getCurrent() != null) {
                    Session.getCurrent();
                    CategoryRef.partners = partners;
                }
            }

            public void collectPartners(int typeId, int catId) {
                ElementRegistry cat = CatalogManager.getCatalog(catId);
                String pat = OnlineStore.getItem(ProtocolUtils.combineBytes(3, typeId)).getValue("partners");
                if (pat != null && pat.length() > 0) {
                    StringUtils.Tokenizer toker = new StringUtils.Tokenizer(pat);
                    while (!toker.isEnd()) {
                        int mask = toker.nextIntToken(",", -1);
                        if (mask >= 0) {
                            Element el = cat.getElement(mask);
                            partners.add(el);

                        }
                    }
                }
            }
        };

    }

    public OnlineStore() {
        instance = this;
        baseType = 3;
        msgType = 3;
    }

    public static void queueBaseObject(int loType) {
        OnlineStore.queueCombined(3, loType);
    }

    public static void queueCombined(int loBase, int loType) {
        if (OnlineStore.queuedIds != null) {
            synchronized (OnlineStore.queuedIds) {
                OnlineStore.queuedIds.add(Integer.valueOf(ProtocolUtils.combineBytes(loBase, loType)));
            }
        }
    }

    public static void queueTyped(int ident, int type) {
        if (OnlineStore.queuedIds != null) {
            synchronized (OnlineStore.queuedIds) {
                OnlineStore.queuedIds.add(Integer.valueOf(ident));
                OnlineStore.itemTypes.put(ident, type);
            }
        }
    }

    public static void onReceived(int ident, int dateRcvObj, String content) {
        OnlineItem oi = OnlineStore.getItem(ident);

        if (oi.dateRcv > dateRcvObj) {
            Log2.warn("rcvStore", String.valueOf(oi.toString()) + " dateRcv<existDate!!!!!WTF!!!!!!!!!!");
        } else if (oi.locMod < dateRcvObj) {

            if (oi.dateRcv == 0) {
                oi.parseFields(content, null);
            } else {
                OnlineItem newItem = OnlineStore.createItem(ident, dateRcvObj);
                newItem.parseFields(content, null);
                OnlineStore.storeHistory(ident, dateRcvObj, content, OnlineStore.diffValues(newItem.values, oi.values));
                oi.copyFrom(newItem);
            }
            Database.execSql(SqlUtils.SerObj.buildInsertObj(Session.getUserId(), ident, 0, dateRcvObj, 0, content, ""));
            OnlineStore.notifyChanged(oi);
        } else {
            OnlineItem newItem = OnlineStore.createItem(ident, dateRcvObj);
            newItem.parseFields(content, null);
            String log;
            int cc = 0;
            Iterator<Map.Entry<String, Integer>> iterator = oi.fieldVersions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                if ((int) entry.getValue() >= dateRcvObj) {
                    ++cc;
                    newItem.values.put(entry.getKey(), oi.getValue(entry.getKey()));
                }
            }
            // fields changed locally since dateRcvObj are kept and marked for sending
            String content1content = content;
            int flag = 0;
            if (cc > 0) {
                content1content = newItem.buildContent().toString();
                flag = 4;
            }
            log = OnlineStore.diffValues(newItem.values, oi.values);
            OnlineStore.storeHistory(ident, dateRcvObj, content1content, log);
            oi.copyFrom(newItem);
            Database.execSql(SqlUtils.SerObj.buildInsertObj(Session.getUserId(), ident, flag,
                    dateRcvObj, 0, content1content, ""));
            if (cc > 0) {
                TaskScheduler.postDelayed(OnlineStore.sendRunnable, 200);
            }

            OnlineStore.notifyChanged(oi);
        }
    }

    public static OnlineItem createItem(int loType, int lDtRcv) {
        if (loType == ProtocolUtils.combineBytes(3, 77)) {
            return new RelatedItem(loType, lDtRcv);
        }
        return new OnlineItem(loType, lDtRcv);
    }

    public static void notifyChanged(OnlineItem ooi) {
        MessageBus.send(66, ProtocolUtils.getHighByte(ooi.type), 0, ooi);
        int subType = ooi.getSubType();
        switch (subType) {
            case 37:
            case 65:
            case 400: {
                AppLog.refreshMessages(0);
                break;
            }
            case 36:
            case 67:
            case 401: {
                if (subType == 401) {
                    FavoriteStore.reload();
                }
                AppLog.refreshNewsCat(0);
                break;
            }
            case 71: {
                TaskScheduler.post(OnlineStore.loadPartners);
                break;
            }
            default: {
                break;
            }
        }
        ArrayList<KeyedTask> tasks = OnlineStore.keyedTasks;
        if (tasks != null) {
            for (KeyedTask lli : tasks) {
                if (lli.itemType == ooi.type) {
                    TaskScheduler.post(lli.task);
                }
            }
        }
    }

    public static OnlineItem getItem(int loType) {
        OnlineItem oi = OnlineStore.items.get(loType);
        if (oi == null) {
            oi = OnlineStore.createItem(loType, 0);
            oi.loadFromDb();
            OnlineStore.items.put(loType, oi);
        }
        return oi;
    }

    public static OnlineItem getItemOf(int loBase, int loType) {
        return OnlineStore.getItem(ProtocolUtils.combineBytes(loBase, loType));
    }

    public static OnlineStore getInstance() {
        return OnlineStore.instance;
    }

    public static OnlineItem findItem(int itemId) {
        return OnlineStore.items.get(itemId);
    }

    public static ArrayList<String> diffKeys(AbstractMap<String, String> left, AbstractMap<String, String> right) {
        ArrayList<String> diffs = new ArrayList<>();
        HashSet<String> leftKeys = new HashSet<String>(right.keySet());
        for (Map.Entry<String, String> e : left.entrySet()) {
            String val = right.get(e.getKey());
            if (!StringUtils.equalsSafe(e.getValue(), val)) {
                diffs.add(e.getKey());
            }
            leftKeys.remove(e.getKey());
        }
        if (!leftKeys.isEmpty()) {
            diffs.addAll(leftKeys);
        }
        return diffs;
    }

    public static String diffValues(AbstractMap<String, String> left, AbstractMap<String, String> right) {
        StringBuilder diffLog = new StringBuilder();
        for (String k : diffKeys(left, right)) {
            diffLog.append('<').append(k).append('>');
        }
        return diffLog.toString();
    }

    protected static void scheduleSend(OnlineItem item) {
        TaskScheduler.postDelayed((Runnable) OnlineStore.sendRunnable, 3000);
    }

    public static void addTask(int type, Runnable toCall) {
        if (OnlineStore.keyedTasks == null) {
            OnlineStore.keyedTasks = new ArrayList<>();
        }
        OnlineStore.keyedTasks.add(new KeyedTask(type, toCall));
    }

    public static void storeHistory(int identifier, int tStamp, String content, String changeLog) {
        QueryBuilder store = SqlUtils.SerObjHistory.buildHistory(identifier, tStamp, content, changeLog);
        if (ProtocolUtils.lowByte(identifier) != 3) {
            Log2.warn("rcvStore", "storeHistory:wrong base type sql=" + store.buildInsert());
        } else {
            Database.execSql(store.buildInsert());
        }
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    protected boolean subscribeBase() {
        if (Session.isLoggedIn() && this.getStatus() == 0) {
            this.setStatus(3);
        }
        return false;
    }

    @Override
    public void restart() {
        super.restart();
        if (OnlineStore.items.size() > 0) {
            Cursor c = null;
            try {
                c = Database.query(SqlUtils.SerObj.selectColumnByBaseType("*", 3, Session.getUserId()));
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int id = c.getInt(1);
                        OnlineItem item = OnlineStore.findItem(id);
                        if (item != null) {
                            item.dateRcv = c.getInt(3);
                            item.locMod = c.getInt(4);
                            item.parseFields(c.getString(5), c.getString(8));
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log2.error("rcvStore", "OnlineObjects.userChanged():SELECT:", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        AppLog.refreshNewsCat(0);
        AppLog.refreshMessages(0);
    }

    public void markReceived(long id, int timeStamp) {

        QueryBuilder b = new QueryBuilder("SEROBJ");
        b.values.put("SO_FLAG", id);
        b.values.put("SO_BASE_TYPE", this.baseType);
        Cursor cursor = null;
        try {

            cursor = Database.query(b.buildSelect("*"));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(1);
                    OnlineItem item = OnlineStore.getItem(type);
                    item.locMod = 0;
                    item.fieldVersions = null;
                    item.dateRcv = timeStamp;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log2.error("rcvStore", "dbProcessReceived:SELECT:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        b = new QueryBuilder("SEROBJ");
        b.values.put("SO_LOCMOD", 0);
        b.values.put("SO_CHANGELOG", "");
        b.values.put("SO_FLAG", 0);
        b.where.put("SO_FLAG", id);
        Database.execSql(b.buildUpdate());
    }

    @Override
    public boolean handleMessage(Message inMessage) {

        if (super.handleMessage(inMessage)) {
            return true;
        }
        if (inMessage.what == 15 && inMessage.obj instanceof Job.JobBatch) {

            Job.JobBatch batch = (Job.JobBatch) inMessage.obj;
            if (batch.getPendingCount() >= 1 && batch.timeStamp > 0) {
                this.markReceived(batch.timeStamp, batch.getLastMessageType());
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean dbProcessReceived() {
        return false;
    }

    public static class KeyedTask {
        public int itemType;
        public Runnable task;

        public KeyedTask(int itemType, Runnable task) {
            this.itemType = itemType;
            this.task = task;
        }
    }

    public static class OnlineItem {
        private Object lock;
        protected int batchDepth = 0;
        private int pendingSaves = 0;
        private int type;
        private int dateRcv;
        private int locMod;
        private HashMap<String, Integer> fieldVersions;
        private ConcurrentHashMap<String, String> values;
        private ArrayList<String> order;

        public OnlineItem(int type, int dateRcv) {
            this.type = type;
            this.dateRcv = dateRcv;
            this.locMod = 0;
            this.values = new ConcurrentHashMap<>();
            this.order = new ArrayList<>();
            this.lock = new Object();
        }

        public void loadFromDb() {
            String changeLog = "";
            String CONTENT = "";
            Cursor c = null;
            this.fieldVersions = null;
            this.dateRcv = 0;
            this.locMod = 0;
            String query = SqlUtils.SerObj.selectColumnByTypeId("*", this.type, Session.getUserId());
            try {
                c = Database.query(query);
                if (c != null && c.moveToFirst()) {
                    this.dateRcv = c.getInt(3);
                    this.locMod = c.getInt(4);
                    CONTENT = c.getString(5);
                    changeLog = c.getString(8);
                }
            } catch (Exception e) {
                Log2.warnException("rcvStore", "OOItem.loadFromDB: " + query, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            this.parseFields(CONTENT, changeLog);
            ArrayList<KeyedTask> tasks = OnlineStore.loadTasks;
            if (tasks != null) {
                for (KeyedTask lli : tasks) {
                    if (lli.itemType == this.type) {
                        TaskScheduler.post(lli.task);
                    }
                }
            }
        }

        public boolean removeFromList(String key, String toRem, char splitMark) {
            if (key == null) {
                return false;
            }
            if (this.lock != null) {
                boolean v6;
                synchronized (this.lock) {
                    String oldValues = this.values.get(key);
                    if (StringUtils.isEmpty(oldValues)) {
                        v6 = false;
                    } else {
                        toRem = StringUtils.nvl(toRem, "");
                        StringBuilder sb = new StringBuilder();
                        int removed = 0;
                        StringUtils.Tokenizer toker = new StringUtils.Tokenizer(oldValues);
                        while (!toker.isEnd()) {
                            String tmp = toker.nextToken(splitMark);
                            if (toRem.equals(tmp)) {
                                ++removed;
                            } else {
                                if (sb.length() > 0) {
                                    sb.append(splitMark);
                                }
                                sb.append(tmp);
                            }
                        }
                        v6 = removed > 0 ? this.setValue(key, sb.toString()) : false;
                    }
                }
                return v6;
            }
            return false;
        }

        public boolean clearValue(String exc, String newVal) {
            return this.setValue(exc, null);
        }

        public void parseFields(String serCnt, String modLog) {
            String key = null;
            String value = null;
            ArrayList<String> lordder = new ArrayList<>();
            ConcurrentHashMap<String, String> lvalues = new ConcurrentHashMap<>();
            this.fieldVersions = null;
            this.locMod = 0;

            // 1: tagged elements, 2: key=value pairs, otherwise the whole text is the "content" field
            switch (this.getSyncMode()) {
                case 1: {
                    TagParser parser = new TagParser(serCnt);
                    while (parser.nextTag()) {
                        key = parser.getTagName();
                        value = parser.readValue();
                        lordder.add(key);
                        lvalues.put(key, value);
                    }
                    break;
                }
                case 2: {
                    StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(serCnt);
                    while (tokens.remaining() > 0) {
                        key = tokens.nextToken('=');
                        value = tokens.nextValue();
                        lordder.add(key);
                        lvalues.put(key, value);
                    }
                    break;
                }
                default: {
                    lordder.add("content");
                    lvalues.put("content", serCnt);
                }
            }
            if (this.lock != null) {
                synchronized (this.lock) {
                    this.order = lordder;
                    this.values = lvalues;
                }
            }
            if (modLog != null && !modLog.isEmpty()) {
                StringUtils.Tokenizer toker = new StringUtils.Tokenizer(modLog);
                while (toker.remaining() > 0) {
                    key = toker.nextToken('=');
                    int tstamp = toker.nextInt(';', 0);
                    if (tstamp > 0) {
                        this.getVersions().put(key, tstamp);
                        if (tstamp > this.locMod) {
                            this.locMod = tstamp;
                        }
                    }
                }
            }
        }

        public boolean setValue(String tag, String value) {
            if (tag == null) {
                return false;
            }
            boolean v7;
            if (this.lock != null) {
                synchronized (this.lock) {
                    String prev = this.values.get(tag);
                    if (value != null && value.equals(prev) || value == null && prev == null) {
                        v7 = false;
                    } else {
                        int lsve = Session.currentStamp();
                        this.getVersions().put(tag, lsve);
                        if (this.locMod < lsve) {
                            this.locMod = lsve;
                        }
                        this.values.put(tag, StringUtils.nvl(value, ""));
                        if (prev == null) {
                            this.order.add(tag);
                        }
                        this.saveToDb();
                        v7 = true;
                    }
                }
            } else {
                v7 = false;
            }
            return v7;
        }

        public boolean addToList(String key, String value, char splitMark) {
            if (key == null) {
                return false;
            }
            boolean v6 = false;
            if (this.lock != null) {

                synchronized (this.lock) {
                    value = StringUtils.nvl(value, "");
                    String oldValues = this.values.get(key);
                    if (StringUtils.isEmpty(oldValues)) {
                        v6 = this.setValue(key, value);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(splitMark).append(oldValues).append(splitMark);
                        if (sb.indexOf("" + splitMark + value + splitMark) > -1) {
                            v6 = false;
                        } else {
                            sb.deleteCharAt(0);
                            v6 = this.setValue(key, sb.append(value).toString());
                        }
                    }
                }
            }
            return v6;
        }

        public void copyFrom(OnlineItem src) {
            this.order = src.order;
            this.values = src.values;
            this.locMod = src.locMod;
            this.fieldVersions = src.fieldVersions;
            this.dateRcv = src.dateRcv;
            this.pendingSaves = src.pendingSaves;
        }

        public void beginBatch() {
            ++this.batchDepth;
        }

        protected void saveToDb() {

            if (this.batchDepth > 0) {
                ++this.pendingSaves;
                return;
            }
            this.pendingSaves = 0;
            QueryBuilder b = new QueryBuilder("SEROBJ");
            b.values.put("SO_FLAG", 4);
            b.values.put("SO_LOCMOD", this.locMod);
            String cnt = this.buildContent().toString();
            b.values.put("SO_SERCNT", cnt);
            b.values.put("SO_CHANGELOG", this.buildChangeLog());
            b.values.put("SO_BASE_TYPE", ProtocolUtils.lowByte(this.type));
            b.values.put("SO_SUB_TYPE", ProtocolUtils.getHighByte(this.type));
            b.addValue("SO_ID", Session.getUserId());
            b.addValue("SO_TYPE", this.type);
            Database.execSql(b.buildInsertOrReplace());
            StringBuilder sb = new StringBuilder();
            HashMap<String, Integer> versions = this.fieldVersions;
            if (versions != null) {
                for (String tmp : versions.keySet()) {
                    sb.append('<').append(tmp).append('>');
                }
            }
            OnlineStore.storeHistory(this.type, this.locMod, cnt, sb.toString());
            OnlineStore.notifyChanged(this);
            OnlineStore.scheduleSend(this);
        }

        public void endBatch() {

            if (--this.batchDepth <= 0) {
                this.batchDepth = 0;
                if (this.pendingSaves > 0) {
                    this.saveToDb();
                }
            }
        }

        public HashMap<String, Integer> getVersions() {

            if (this.fieldVersions == null) {
                this.fieldVersions = new HashMap<>();
            }
            return this.fieldVersions;
        }

        public String buildChangeLog() {

            if (this.fieldVersions == null || this.fieldVersions.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : this.fieldVersions.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
                if (this.order.indexOf(e.getKey()) < 0) {
                    this.order.add(e.getKey());
                }
            }
            return sb.toString();
        }

        public StringBuilder buildContent() {
            StringBuilder content = new StringBuilder();
            if (this.lock != null) {
                synchronized (this.lock) {
                    if (this.getSyncMode() == 0) {
                        content.append(this.getValueOr("content", ""));
                    } else {
                        for (String k : this.order) {
                            if (k != null) {
                                Object v = this.values.get(k);
                                if (v != null) {
                                    TagParser.appendElement(content, k, v.toString()).append('\n');
                                }
                            }
                        }
                    }
                }
            }
            return content;
        }

        public int getSyncMode() {
            Integer obSyncMode = OnlineStore.itemTypes.get(this.type);
            if (obSyncMode == null) {
                obSyncMode = OnlineStore.defaultBaseTypes.get(ProtocolUtils.lowByte(this.type));
                if (obSyncMode == null) {
                    return 1;
                }
            }
            return ProtocolUtils.orDefault(obSyncMode, 1);
        }

        public int getInt(String key, int def) {
            return StringUtils.toInt(this.getValue(key), def);
        }

        public long getLong(String key, long def) {
            return StringUtils.toLong(this.getValue(key), def);
        }

        public int getType() {
            return this.type;
        }

        public int getDateRcv() {
            return this.dateRcv;
        }

        public int getSubType() {
            return ProtocolUtils.getHighByte(this.type);
        }

        public ArrayList<String> getKeys() {
            if (this.lock != null) {
                synchronized (this.lock) {
                    return new ArrayList<String>(this.order);
                }
            }
            return null;
        }

        public String getValue(String tag) {
            if (tag == null) {
                return null;
            }
            if (this.lock != null) {
                synchronized (this.lock) {
                    return this.values.get(tag);
                }
            }
            return null;
        }

        public String getValueOr(String tag, String deflt) {
            if (tag == null) {
                return deflt;
            }
            if (this.lock != null) {
                synchronized (this.lock) {
                    String result = this.values.get(tag);
                    return result != null ? result : deflt;
                }
            }
            return deflt;
        }

        public ConcurrentHashMap<String, String> copyValues() {
            if (this.lock != null) {
                synchronized (this.lock) {
                    return new ConcurrentHashMap<>(this.values);
                }
            }
            return null;
        }
    }

    public static class RelatedItem extends OnlineItem {
        private ElementId cachedKey;
        public HashMap<Element, ElementId.CacheStore> subscriptions;
        private HashSet<Element> dirtyKeys = null;
        private int batchDepth2 = 0;

        public RelatedItem(int type, int dateRcv) {
            super(type, dateRcv);
        }

        private boolean saveKey(Element elKey, Collection<ElementId> members) {
            this.batchDepth2++;
            boolean v6;
            try {
                if (this.dirtyKeys == null) {
                    this.dirtyKeys = new HashSet<>();
                }
                this.dirtyKeys.add(elKey);
                v6 = this.setValue(ElementId.keyOf(elKey.getCatalogId(), elKey.getId()), members == null || members.isEmpty() ? "" : ElementId.join(members));
            } finally {
                --this.batchDepth2;
            }
            return v6;
        }

        @Override
        public void parseFields(String serCnt, String modLog) {
            super.parseFields(serCnt, modLog);
            HashMap<Element, ElementId.CacheStore> newSubs = null;
            for (Map.Entry<String, String> e : copyValues().entrySet()) {
                Element elKey = CatalogManager.parseElement(e.getKey());
                String data = e.getValue();
                if (data != null && !data.isEmpty()) {
                    ElementId.CacheStore items = new ElementId.CacheStore();
                    ElementId.parse(data, items);
                    if (newSubs == null) {
                        newSubs = new HashMap<>();
                    }
                    newSubs.put(elKey, items);
                }
            }
            if (this.subscriptions != null) {
                HashSet<Element> diff = new HashSet<>();
                this.diffInto(diff, newSubs, this.subscriptions);
                this.subscriptions = newSubs;
                CatalogManager.sendChangedElements(diff);
                return;
            }
            this.subscriptions = newSubs;
        }

        @Override
        public boolean setValue(String tag, String value) {
            if (this.batchDepth2 <= 0) {
                Element eKey = CatalogManager.findElementByKey(tag);
                if (eKey == null) {
                    return false;
                }
                ElementId.CacheStore newSubs = new ElementId.CacheStore();
                ElementId.parse(value, newSubs);
                HashMap<Element, ElementId.CacheStore> subs = this.getOrCreateMap();
                subs.put(eKey, newSubs);
                if (this.dirtyKeys == null) {
                    this.dirtyKeys = new HashSet<Element>();
                }
                this.dirtyKeys.add(eKey);
            }
            return super.setValue(tag, value);
        }

        public boolean addEntry(Element element, int nSelector, int mask) {

            HashMap<Element, ElementId.CacheStore> subs = this.getOrCreateMap();
            if (subs != null) {

                synchronized (subs) {
                    ElementId.CacheStore found = subscriptions.get(element);
                    if (found == null) {
                        found = new ElementId.CacheStore();
                        subscriptions.put(element, found);
                    }
                    if (found.add(new ElementId(nSelector, mask))) {
                        return this.saveKey(element, found);
                    }
                }
            }
            return false;
        }

        public boolean containsPair(int nSelector, int mask) {
            HashMap<Element, ElementId.CacheStore> subs = this.subscriptions;
            if (subs == null) {

                return false;
            }

            synchronized (subs) {

                for (ElementId.CacheStore members : subscriptions.values()) {
                    if (members.contains(pairKey(nSelector, mask))) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean containsFor(int elCatalog, int elType, int nSelector, int mask) {
            HashMap<Element, ElementId.CacheStore> subs = this.subscriptions;
            if (subs == null) {

                return false;
            }

            synchronized (subs) {
                for (Map.Entry<Element, ElementId.CacheStore> entry : subscriptions.entrySet()) {
                    Element el = entry.getKey();
                    if (el == null || el.getId() != elType || el.getCatalogId() != elCatalog) {
                        continue;
                    }
                    return entry.getValue().contains(pairKey(nSelector, mask));
                }

            }
            return false;
        }

        public boolean hasEntry(Element element, int nSelector, int mask) {
            HashMap<Element, ElementId.CacheStore> subs = this.subscriptions;
            if (subs == null) {

                return false;
            }
            synchronized (subs) {

                ElementId.CacheStore found = subscriptions.get(element);
                return found != null && found.contains(pairKey(nSelector, mask));

            }
        }

        public int diffInto(Collection<Element> dest, Map<Element, ?> a,
                            Map<Element, ?> b) {

            int changes = 0;
            if (a != null && !a.isEmpty()) {
                if (b != null && !b.isEmpty()) {
                    HashSet<Element> leftKeys = new HashSet<Element>(
                            b.keySet());
                    for (Map.Entry<Element, ?> e : a.entrySet()) {
                        Object v = null;
                        if (leftKeys.remove(e.getKey())) {
                            v = b.get(e.getKey());
                        }
                        if (v != null && v.equals(e.getValue())
                                || e.getValue() == null && v == null) {
                            continue;
                        }
                        if (!dest.add(e.getKey())) {
                            continue;
                        }
                        ++changes;
                    }
                    if (leftKeys.size() > 0) {
                        changes += leftKeys.size();
                        dest.addAll(leftKeys);
                    }
                } else if (a.isEmpty()) {
                    changes = 0;
                } else {

                    changes = a.size();
                    dest.addAll(a.keySet());
                }
            } else if (b != null && !b.isEmpty()) {

                changes = b.size();
                dest.addAll(b.keySet());
            }
            return changes;
        }

        public HashMap<Element, ElementId.CacheStore> getOrCreateMap() {
            if (subscriptions == null) {
                subscriptions = new HashMap<>();
            }
            return subscriptions;
        }

        // reuses one lookup key instead of allocating a new one per query
        public ElementId pairKey(int hash, int mask) {
            if (cachedKey == null) {
                cachedKey = new ElementId(hash, mask);
            } else {
                cachedKey.set(hash, mask);
            }
            return cachedKey;
        }

        public boolean removeFromAll(int eCatalog, int eType, int nSelector, int mask) {

            boolean changed = false;
            HashMap<Element, ElementId.CacheStore> subs = this.subscriptions;
            if (subs == null) {
                return false;
            }

            synchronized (subs) {
                this.beginBatch();
                try {
                    Iterator<Map.Entry<Element, ElementId.CacheStore>> it = subscriptions.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Element, ElementId.CacheStore> e = it.next();
                        Element el = e.getKey();
                        if (el != null && el.getId() == eType
                                && el.getCatalogId() == eCatalog) {
                            ElementId.CacheStore simple = e.getValue();
                            if (simple != null && simple.size() != 0) {
                                if (!simple.remove(pairKey(nSelector, mask))) {
                                    continue;
                                }
                                if (this.saveKey(el, simple)) {
                                    changed = true;
                                }
                                if (simple.size() != 0) {
                                    continue;
                                }
                            }
                            it.remove();
                        }
                    }

                } finally {
                    this.endBatch();
                }
            }
            return changed;
        }

        public boolean removeEntry(Element element, int nSelector, int mask) {
            HashMap<Element, ElementId.CacheStore> subs = this.subscriptions;
            if (subs == null) {

                return false;
            }
            synchronized (subs) {
                ElementId.CacheStore found = subscriptions.get(element);
                if (found == null || !found.remove(pairKey(nSelector, mask))) {
                    return false;
                }
                saveKey(element, found);
                if (found.isEmpty()) {
                    subscriptions.remove(element);
                }
            }
            return false;
        }

        @Override
        protected void saveToDb() {
            super.saveToDb();

            if (this.batchDepth <= 0) {
                HashSet<Element> dirty = this.dirtyKeys;
                if (dirty != null) {
                    CatalogManager.sendChangedElements(dirty);
                    this.dirtyKeys = null;
                }
            }
        }
    }
}
