/*
 * Requests catalog elements that are in state 12 from the server, and lets registered jobs run
 * once all of their elements have been found. Loaders gather ids from the database and from
 * catalogs 1, 2, 9, 4 and 8. They skip ids already in a shared static store and pack them as
 * (catalog id, id, weight) int triples into packets of type 40, or type 41 for the own element.
 * Packets are sent only while the session is connected and the catalog store is online. Every
 * packet reports to one shared listener. The listener re-reads the triples it sent and marks
 * elements that CatalogManager now finds as done in each registered job. It then posts a task that
 * starts jobs with nothing left pending. Jobs are held through soft references, so a job that
 * nothing else holds can be collected, and it is then pruned from the list.
 */
package app.contacts;

import android.database.Cursor;

import app.db.Database;
import app.db.SqlUtils;
import app.forum.CatalogStore;
import app.forum.ReceiveStore;
import app.job.AppLog;
import app.job.Job;
import app.job.PacketBuffer;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.MessageBus;
import app.ui.Log2;
import app.ui.TaskScheduler;

import java.io.EOFException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class UnknownRequestManager {
///////////////////////////////////////////////////////
//   внутренний класс для пакетной обработки
    public static abstract class UnknownRequestJob implements Runnable {
        protected volatile int priority;
        /**
         * Zero until tryStart has executed the job; submit resets it so a resubmitted job can
         * execute again.
         */
        private volatile int runCount = 0;
        /**
         * completed is also the lock object that submit and the listener hold while they change
         * both sets.
         */
        protected HashSet<Element> completed = new HashSet<>();
        private HashSet<Element> pending = new HashSet<>();
        private volatile long startTime;
        /**
         * Each new job adds a soft reference to itself to jobRefs, which is how the listener and
         * cleanupTask find it.
         */
        public UnknownRequestJob() {
            if (jobRefs != null)
                synchronized (jobRefs) {
                    jobRefs.add(new SoftReference<UnknownRequestJob>(this));
                }
        }

        protected abstract void execute();

///////////////////////////////////////////////////////
//        количество еще не полученных объектов

        public int pendingCount() {
            return pending.size();
        }

///////////////////////////////////////////////////////
//        пометить объект как обработанный

        private void markDone(Element item) {
            // Moves an element from pending to completed only if it was pending; elements already
            // completed or never submitted are ignored.
            if ((pending != null) && (pending.size() > 0))
                if (pending.remove(item)) {
                    completed.add(item);
                }
        }

///////////////////////////////////////////////////////
//        если все объекты уже получены - выполнить задачу один раз и вернуть true

        private boolean tryStart() {
            // Example: with pending empty and runCount 0, runCount becomes 1 and execute runs; a
            // second call returns true without executing again. While elements are pending, it
            // returns false and does nothing.
            if (pendingCount() <= 0) {
                if (runCount > 0) {
                    return true;
                }
                ++runCount;
                execute();
                return true;
            } else
                return false;
        }

///////////////////////////////////////////////////////
//        настройка задачи

        public int submit(Collection<Element> collection, int priority) {
            // Non-null elements in state 12 go to pending and all others go straight to completed.
            // The job is then posted to TaskScheduler, and the returned pending count tells the
            // caller that 0 means the posted run will execute at once.
            if (completed != null)
                synchronized (completed) {
                    // startTime is later truncated to int and sent as the packet's local number
                    // id.
                    startTime = AppLog.currentTime();
                    completed.clear();
                    pending.clear();
                    this.priority = priority;
                    for (Element el : collection) {
                        if (el == null)
                            continue;
                        if (el.getState() == 12)
                            pending.add(el);
                        else
                            completed.add(el);
                    }
                    runCount = 0;
                }
            TaskScheduler.post(this);
            return pendingCount();
        }

///////////////////////////////////////////////////////
//        стандартная задача

        @Override public void run() {
            // A job with nothing pending executes here and sends no packet.
            if (tryStart())
                return;
            final PacketJob process = new PacketJob();
            // processListener is the single listener for every request packet, the loaders'
            // packets included.
            process.setListener(processListener);
            process.setType((byte) 40);
            // The header is the type byte, a length mark and two ints (local serial id 17 and the
            // truncated start time); the listener starts reading after this header.
            process.getSendBuffer().writeFirstByte(40);
            process.getSendBuffer().markLength();
            process.locSerID = 17;
            process.locNumID = (int) startTime;
            process.getSendBuffer().writeInts(process.locSerID, process.locNumID);
            int cnt = 0;
            if ((pending != null) && (pending.size() > 0))
                for (Element el : pending) {
                    ++cnt;
                    // Each pending element adds a triple of catalog id, id and weight 0, the
                    // layout the listener reads back, and is saved through SqlUtils.ElementsInfo.
                    process.getSendBuffer().writeInts(el.getCatalogId(), el.getId(), 0);
                    SqlUtils.ElementsInfo.saveNow(el.getCatalogId(), el.getId());
                }
            // When the packet completes, each pending element is saved again, this time with its
            // serID field as the catalog id.
            process.setCompletion(new Runnable() {
                @Override public void run() {
                    for (Element el : pending) {
                        SqlUtils.ElementsInfo.saveNow(el.serID, el.getId());
                    }
                }
            });

// проверить что есть что послать
            if (cnt <= 0) {
                // This branch runs only when pending was emptied between tryStart's check and the
                // loop. The pending elements are then treated as completed and the job executes
                // directly.
                if (completed != null)
                    synchronized (completed) {
// добавить в выполненные и выполнить
                        completed.addAll(pending);
                        execute();
                    }
                return;
            }

            // When offline, nothing is sent and the job waits; it can still finish when a later
            // packet's listener marks its elements done.
            if (Session.isConnected()) {
                ReceiveStore store = CatalogStore.instance;
                if (store != null)
                    if (store.isOnline()) {
// послать запрос
                        Session.getSender().send(process);
                    }
            }
        }
    }

///////////////////////////////////////////////////////
//    пакетный обработчик неизвестных

    private static class UnknownRequestLoader implements Runnable {
        /**
         * True for dbLoader, which requests ids read from the database before it scans the
         * catalogs.
         */
        boolean fromDatabase;

        public UnknownRequestLoader(boolean fromDb) {
            fromDatabase = fromDb;
        }

        ///////////////////////////////////////////////////////
        // создание пакета

        private PacketJob createRequest(byte type) {
            PacketJob req = new PacketJob();
            req.setType(type);
            req.getSendBuffer().writeFirstByte(type);
            req.getSendBuffer().markLength();
            req.setListener(processListener);
            req.locSerID = 17;
            req.locNumID = (int) AppLog.currentTime();
            req.getSendBuffer().writeInts(req.locSerID, req.locNumID);
            return (req);
        }

        /**
         * A packet is created only when its first triple is written, so run sends only packets
         * that carry triples.
         */
        private PacketJob request40;
        private PacketJob request41;

        private PacketJob getCachedRequest(byte type) {
            PacketJob req = null;
            switch (type) {
                case 40:
                    if (request40 == null)
                        request40 = createRequest((byte) 40);
                    req = request40;
                    break;
                case 41:
                    if (request41 == null)
                        request41 = createRequest((byte) 41);
                    req = request41;
                    break;
            }
            return req;
        }

///////////////////////////////////////////////////////
//        заполняем пакет

        private static AppLog.ElementId.CacheStore elid = new AppLog.ElementId.CacheStore();
        /**
         * Positive while database rows are being requested, so ids that come from the database are
         * not saved back to it.
         */
        private int nesting = 0;

        /**
         * Ids are checked against and added to elid, a static store shared by both loaders, which
         * takes the id before the catalog id. A zero id is ignored, and each pair is written at
         * most once until reset; for example, requesting 5:7 twice writes one triple.
         */
        private void requestUnknown(int serID, int nomID, int weight) {
            if ((serID == 0) || (nomID == 0))
                return;
// уже запрошен
            if (elid.contains(nomID, serID))
                return;

// добавили в память
            elid.add(nomID, serID);
            if (nesting <= 0)
                SqlUtils.ElementsInfo.saveNow(serID, nomID);

            // Type 41 is used only when the id is 2 and the catalog id equals the session's own
            // serial id; every other pair goes into the type 40 packet.
            PacketJob req = null;
// для своего элемента - 41й, иначе 40й
            if ((2 != nomID) || (Session.getOwnSerID() != serID))
                req = getCachedRequest((byte) 40);
            else
                req = getCachedRequest((byte) 41);
            req.getSendBuffer().writeInts(serID, nomID, weight);
            Log2.verbose("RgUNKEl", String.format("rqUnknown=%d:%d", serID, nomID));
        }

        private void requestUnknownElement(Element object, int weight) {
            requestUnknown(object.getCatalogId(), object.getId(), weight);
        }

        /**
         * Requests every element of the registry that is in state 12, with weight 0.
         */
        private void requestUnknownsIn(ElementRegistry namespace) {
            if (namespace == null)
                return;
            Collection<Element> items = namespace.getMap().values();
            for (Element el : items)
                if (el.getState() == 12) {
                    requestUnknownElement(el, 0);
                }
        }

        /**
         * Does nothing unless the session is connected and the catalog store is online.
         */
        public void run() {
            if (!Session.isConnected())
                return;
            ReceiveStore store = CatalogStore.instance;
            if (store == null)
                return;
            if (!store.isOnline())
                return;

            // Packets left from an earlier run are dropped, so each run builds and sends fresh
            // ones.
            request40 = null;
            request41 = null;
// запросить неизвестных из базы
            if (fromDatabase) {
                ++nesting;
                Cursor cu = null;
                try {
                    // Each row supplies the catalog id, id and weight in columns 0 to 2, and the
                    // weight passes through ProtocolUtils.orDefault with 0 as the default.
                    cu = Database.query(SqlUtils.ElementsInfo.buildSelectWithAge(0));
                    if ((cu != null)
                            && (cu.getCount() > 0)
                            && (cu.moveToFirst())) {
                        do {
                            requestUnknown(cu.getInt(0), cu.getInt(1), ProtocolUtils.orDefault(cu.getInt(2), 0));
                        } while (cu.moveToNext());
                    }
                } catch (Exception e) {
                    Log2.error("RgUNKEl", "RequestUnknownsFromDB", e);
                } finally {
                    try {
                        if (cu != null)
                            cu.close();
                    } finally {
                        --nesting;
                        // Counts finished database loads, including failed ones; isRunning stays
                        // false until this count is positive.
                        ++activeLoads;
                    }
                }
            }

// пройтись по всем спискам контактов
            requestUnknownsIn(CatalogManager.findCatalog(1));
            // Ids already requested from the database or by an earlier run are skipped by elid.
            requestUnknownsIn(CatalogManager.findCatalog(2));
            requestUnknownsIn(CatalogManager.findCatalog(9));
            requestUnknownsIn(CatalogManager.findCatalog(4));
            requestUnknownsIn(CatalogManager.findCatalog(8));
// послать запросы
            if (request40 != null)
                Session.getSender().send(request40);
            if (request41 != null)
                Session.getSender().send(request41);
        }
    }

///////////////////////////////////////////////////////
//    загрузчик неизвестных

    private static UnknownRequestLoader pendingLoader = new UnknownRequestLoader(false);
    /**
     * dbLoader is used only in the static block; scheduleLoad posts pendingLoader, which skips the
     * database.
     */
    private static UnknownRequestLoader dbLoader = new UnknownRequestLoader(true);

///////////////////////////////////////////////////////
//    слушатель завершения пакета

    private static class ProcessDoneListener implements Job.JobCallback {
        /**
         * Treats an element as received when CatalogManager can now find it, checking each triple
         * this packet sent.
         */
        @Override public void onComplete(Job done) {
            if (!(done instanceof PacketJob))
                return;
            // Nothing is parsed while no job is registered.
            if ((jobRefs == null) || (jobRefs.size() == 0))
                return;

            HashSet<Element> processed = new HashSet<>();
// прочитали пакет
            final PacketBuffer buffer = ((PacketJob) done).getSendBuffer();
            // Reading starts where the triples begin, after the header written when the packet was
            // built.
            buffer.setPosition(13);

            StringBuilder bl = new StringBuilder();
            bl.append("UnknownEl processDone. rqList=[");
            // Each pass consumes one triple of three ints, and the weight is skipped.
            while (buffer.remaining() >= 12) {
                try {
                    int fromSer = buffer.readInt();
                    int fromNom = buffer.readInt();
                    bl.append(fromNom);
                    bl.append(':');
                    bl.append(fromSer);
                    bl.append(',');

// вес
                    buffer.skip(4);
// проверить получилось ли
                    Element reqEl = CatalogManager.findElement(fromSer, fromNom);
                    if (reqEl != null)
                        processed.add(reqEl);
                } catch (Exception e) { // the buffer's reads throw EOFException unchecked
                    Log2.logException(e);
                }
            }
            Log2.debug("RgUNKEl", bl.toString());
            // When none of the requested elements is found, jobs are left untouched and
            // cleanupTask is not posted.
            if (processed.size() <= 0)
                return;
// заняться списками
            if (jobRefs != null)
                synchronized (jobRefs) {
                    Iterator<SoftReference<UnknownRequestJob>> arrIt = jobRefs.iterator();
                    while (arrIt.hasNext()) {
                        SoftReference<UnknownRequestJob> ref = arrIt.next();
// проверить что ссылка еще не умерла
                        if ((ref == null) || (ref.get() == null)) {
                            // Dead soft references are pruned during the walk.
                            arrIt.remove();
                            continue;
                        }
                        UnknownRequestJob job = ref.get();
                        if (job != null)
                            if (job.completed != null)
                                synchronized (job.completed) {
                                    for (Element el : processed)
                                        job.markDone(el);
                                }
                    }
                }
            // cleanupTask runs later on the scheduler and executes each job whose pending set has
            // just become empty.
            TaskScheduler.post(cleanupTask);
        }
    }

///////////////////////////////////////////////////////
//      слушатель пакетов запроса

    public static Job.JobCallback processListener = new ProcessDoneListener();

///////////////////////////////////////////////////////
//      перезапуск задач и очистка умерших ссылок

    public static Runnable cleanupTask = new Runnable() {
        // Prunes dead references and calls tryStart on each live job, so a job executes once its
        // pending set is empty and does not run again until it is resubmitted.
        @Override public void run() {
            if (jobRefs != null)
                synchronized (jobRefs) {
                    Iterator<SoftReference<UnknownRequestJob>> arrIt = jobRefs.iterator();
                    while (arrIt.hasNext()) {
                        SoftReference<UnknownRequestJob> ref = arrIt.next();
// проверить что ссылка еще не умерла
                        if ((ref == null) || (ref.get() == null)) {
                            arrIt.remove();
                            continue;
                        }
                        UnknownRequestJob job = ref.get();
                        job.tryStart();
                    }
                }
        }
    };

///////////////////////////////////////////////////////
//      массив задач

    public static ArrayList<SoftReference<UnknownRequestJob>> jobRefs = new ArrayList<>();

///////////////////////////////////////////////////////
//      сброс

    private static int activeLoads = 0;

    /**
     * True only after at least one database load has finished since the last reset, and while the
     * store held by AppLog's instance is online.
     */
    public static boolean isRunning() {
        if (activeLoads <= 0)
            return false;
        ReceiveStore store = AppLog.getInstance().store;
        if (store == null)
            return false;
        if (!store.isOnline())
            return false;
        return true;
    }

    /**
     * After reset, submitRequest does nothing until dbLoader runs again, and ids requested before
     * may be requested again.
     */
    public static void reset() {
        activeLoads = 0;
        UnknownRequestLoader.elid.clear();
    }

///////////////////////////////////////////////////////
//      планировщик

    public static void scheduleLoad() {
        if (pendingLoader == null)
            pendingLoader = new UnknownRequestLoader(false);
        // Every call posts pendingLoader after 1000 ms; when it runs more than once, elid keeps
        // already requested ids out of the later packets.
        TaskScheduler.postDelayed(pendingLoader, 1000);
    }

///////////////////////////////////////////////////////
//      подсчитать

    static {
        // Runs when the class is initialized and hands dbLoader to MessageBus under code 93.
        MessageBus.addPendingRunnable(93, dbLoader);
    }

    /**
     * Example: elements in states [12, null, 14, 12] give a count of 2.
     */
    public static int countPending(Collection<Element> objs) {
        if ((objs == null) || (objs.size() == 0))
            return 0;
        int c = 0;
        for (Element el : objs)
            if ((el != null) && (el.getState() == 12))
                ++c;
        return c;
    }

///////////////////////////////////////////////////////
//      запросить

    public static void submitRequest(Element object, boolean immediate) {
        // With immediate set, an element in state 14 is updated first, and the state 12 check then
        // sees its state after that update. Elements in state 12 are not sent from here: they are
        // picked up by the next pendingLoader scan, which covers only catalogs 1, 2, 9, 4 and 8.
        if (object == null)
            return;
// если не в сети то не запрашиваем
        if (!isRunning()) {
            Log2.debug("RgUNKEl", "stopped request for " + object.toString());
            return;
        }
// если немедленно - обновить объект
        if (immediate)
            if (object.getState() == 14)
                object.update();

// неизвестные запрашиваются пакетом
        if (object.getState() == 12)
            scheduleLoad();
    }
}
