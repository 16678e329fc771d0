/*
 * Loads forum messages for a fragment from the local database on a worker thread and posts the
 * result back. run() copies the fragment's ids, counters and lists, reads one page of rows into
 * ForumMessage objects, and merges them with the pending ones. It then recomputes display flags
 * and counts and wraps everything in a MarkPayload sent as message 176. The lists are copies, but
 * the ForumMessage objects in them are shared with the fragment, so flags set in sortMerged also
 * show through the fragment's lists.
 */
package app.messages;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.db.Database;
import app.db.SqlUtils;
import app.forum.ForumManager;
import app.forum.OnlineStore;
import app.contacts.Element;
import app.job.Session;
import app.menu.ForumMessage;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NewsParser;
import ru.talvovan.app_288000025839.BaseActivity;

/** Фоновый поток загрузки меток форума из локальной БД (асинхронная задача). */
class MarkLoader implements Runnable {
    /**
     * Constructor arguments kept unchanged; run() copies them into the mutable fields below so
     * each load starts from them.
     */
    final int capturedKind;
    final int capturedTargetX;
    final int capturedTargetY;
    final boolean capturedForceLoad;
    final int capturedSourceFlag;

    /**
     * Working state filled by run() from the owner and the constructor arguments, and passed on in
     * the MarkPayload.
     */
    private int kind;
    private int groupId;
    private int userId;
    private int subjectId;
    private int typeId;
    private int maxA;
    private int maxB;
    private boolean flagEnabled;
    private int loadedCount;
    private ArrayList<ForumMessage> merged;
    private ArrayList<ForumMessage> loaded;
    private ArrayList<ForumMessage> pending;
    private HashMap<app.job.AppLog.ElementId, app.job.AppLog.ElementId.CacheStore> extraMarks;
    private int countA;
    private int countB;
    private boolean hasDup;
    private int dupCount;
    private int targetX;
    private int targetY;
    private int loadMode;
    /**
     * Values for loadMode set in the constructor: -1 for no target, 0 when the target is already
     * in merged, and 1 when the target must be read from the database.
     */
    private int modeNone;
    private int modeFirst;
    private int modeAll;
    private boolean forceLoad;
    public int sourceFlag;
    private String sessionKey;

    final ForumFragment source;
    final ForumFragment fragment;
    /**
     * Set to source when run() starts. owner supplies the input state and the activity used for
     * posting, while fragment only receives postResult when that activity is not active.
     */
    ForumFragment owner;

    MarkLoader(ForumFragment parent, ForumFragment src, int kindArg,
               int targetXArg, int targetYArg, boolean forceLoadArg, int sourceFlagArg) {
        fragment = parent;
        source = src;
        capturedKind = kindArg;
        capturedTargetX = targetXArg;
        capturedTargetY = targetYArg;
        capturedForceLoad = forceLoadArg;
        capturedSourceFlag = sourceFlagArg;
        modeNone = -1;
        modeFirst = 0;
        modeAll = 1;
        merged = new ArrayList<>();
        loaded = new ArrayList<>();
        pending = new ArrayList<>();
        extraMarks = new HashMap<>();
        countA = 0;
        countB = 0;
        targetX = -1;
        targetY = -1;
        loadMode = modeNone;
        forceLoad = false;
        sourceFlag = 0;
        sessionKey = "";
    }

    /**
     * A negative coordinate means no target (modeNone). A target already in merged gives
     * modeFirst, and run() then stops without querying. Otherwise modeAll reads until one allowed
     * row past the target. For example, target (5,7) with a merged message of groupA 5 and groupB
     * 7 gives 0.
     */
    private int computeLoadMode() {
        if (targetX < 0 || targetY < 0) {
            return modeNone;
        }
        int size = merged.size();
        for (int i = 0; i < size; i++) {
            ForumMessage msg = merged.get(i);
            if (msg.groupA == targetX && msg.groupB == targetY) {
                return modeFirst;
            }
        }
        return modeAll;
    }

    /**
     * Rebuilds merged from the filtered first list and the second list, which is sorted in place
     * first. When both are non-empty, second-list entries go in, then each filtered entry whose
     * (groupA, groupB) pair is not in the second list is put in front, and the whole list is
     * re-sorted. dupCount counts filtered entries kept, not dropped ones. hasDup records that at
     * least one was dropped.
     */
    private void mergeLists(ArrayList<ForumMessage> firstList, ArrayList<ForumMessage> secondList) {
        merged.clear();
        boolean needSort = false;
        hasDup = false;
        dupCount = 0;
        ArrayList<ForumMessage> filtered = ForumFragment.filterList(firstList);
        boolean hasSecond = false;
        if (secondList != null) {
            Collections.sort(secondList, new ForumFragment.MarkComparator());
            hasSecond = secondList.size() > 0;
        }
        boolean hasFiltered = filtered != null && filtered.size() > 0;
        if (hasSecond && hasFiltered) {
            app.job.AppLog.ElementId.CacheStore store = new app.job.AppLog.ElementId.CacheStore();
            for (int j = 0; j < secondList.size(); j++) {
                ForumMessage msg = secondList.get(j);
                merged.add(msg);
                store.add(msg.groupA, msg.groupB);
            }
            // Walking backwards while inserting at index 0 keeps the kept filtered entries in
            // their original order ahead of the second list before the final sort.
            for (int j = filtered.size() - 1; j >= 0; j--) {
                ForumMessage msg = filtered.get(j);
                if (store.contains(msg.groupA, msg.groupB)) {
                    hasDup = true;
                } else {
                    merged.add(0, msg);
                    dupCount = dupCount + 1;
                }
            }
            needSort = true;
        } else {
            if (filtered != null) {
                merged.addAll(filtered);
                dupCount = filtered.size();
            }
            if (secondList != null) {
                merged.addAll(secondList);
            }
        }
        if (needSort) {
            Collections.sort(merged, new ForumFragment.MarkComparator());
        }
    }

    /**
     * Merges pending with loaded and then, in one pass, marks each message that starts a new group
     * by groupKey (showDate). It raises maxA and maxB from visible messages and counts active
     * messages (countA) and active pinned ones (countB). maxA and maxB are only raised, never
     * reset, so the owner's values act as a floor.
     */
    public void sortMerged() {
        mergeLists(pending, loaded);
        countA = 0;
        countB = 0;
        if (merged != null && merged.size() != 0) {
            int prevGroup = -1;
            for (int i = 0; i < merged.size(); i++) {
                ForumMessage msg = merged.get(i);
                // The first message has no predecessor (prevGroup -1), so it always starts a group
                // and shows its date.
                boolean differs = prevGroup >= 0;
                boolean newGroup = !differs || !ChatUtils.isSameGroup(msg.groupKey, prevGroup);
                prevGroup = msg.groupKey;
                if (!msg.hidden) {
                    if (msg.rankA > maxA) {
                        maxA = msg.rankA;
                    }
                    if (msg.rankB > maxB) {
                        maxB = msg.rankB;
                    }
                }
                msg.showDate = newGroup;
                if (msg.isActive()) {
                    countA++;
                    if (msg.isPinned()) {
                        countB++;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        String listQuery;
        Cursor cursor = null;
        // The snapshot is taken when run() starts, so changes the fragment makes after this point
        // are not seen by this load.
        owner = source;
        kind = capturedKind;
        targetX = capturedTargetX;
        targetY = capturedTargetY;
        forceLoad = capturedForceLoad;
        groupId = owner.forumId;
        userId = owner.topicId;
        subjectId = owner.subjectId;
        typeId = owner.typeId;
        maxA = owner.maxA;
        maxB = owner.maxB;
        flagEnabled = owner.flagEnabled;
        if (owner.mergedList != null) {
            merged.addAll(owner.mergedList);
        }
        if (owner.loadedList != null) {
            loaded.addAll(owner.loadedList);
        }
        if (owner.pendingList != null) {
            pending.addAll(owner.pendingList);
        }
        if (owner.extraMarks != null) {
            extraMarks.putAll(owner.extraMarks);
        }
        countA = owner.countA;
        countB = owner.countB;
        hasDup = owner.hasDup;
        dupCount = owner.dupCount;
        sourceFlag = capturedSourceFlag;
        sessionKey = owner.getMessageKey();
        try {
            // When the target is already in merged, nothing is queried and no rows are added. On a
            // first run loadedCount is still 0, so the finally block posts nothing.
            loadMode = computeLoadMode();
            if (loadMode == modeFirst) {
                return;
            }
            listQuery = SqlUtils.ForumMessages.selectPage(groupId, userId, subjectId, typeId, kind, -1);
            // A new message is flagged when its send time equals this counter value.
            int nextSeq = Session.nextCounter();
            loadedCount = 0;
            try {
                cursor = Database.query(listQuery);
                // Columns are read by position, so the page query must return them in this order.
                // Columns 0 and 1 hold the group pair, 2 the author, 3 to 13 stamps and flags, 14
                // the name, 15 the raw text, 16 and 17 the team and reply ids, and 19 rankA.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    boolean targetFound = false;
                    do {
                        int groupA = cursor.getInt(0);
                        int groupB = cursor.getInt(1);
                        int authorId = cursor.getInt(2);
                        int rankA = cursor.getInt(19);
                        boolean allowed = true;
                        // With flag filtering on, a row is skipped when a connection exists and
                        // lacks its pair. With no connection, every row passes.
                        if (flagEnabled) {
                            OnlineStore.RelatedItem connection = ForumManager.connection;
                            if (connection != null && !connection.containsPair(groupA, groupB)) {
                                allowed = false;
                            }
                        }
                        if (allowed) {
                            int timestamp = cursor.getInt(3);
                            int timestamp2 = cursor.getInt(4);
                            int copyGroupA = cursor.getInt(5);
                            int copyGroupB = cursor.getInt(6);
                            int prevStamp = cursor.getInt(7);
                            int sendTime = cursor.getInt(8);
                            int flagA = cursor.getInt(9);
                            int flagB = cursor.getInt(10);
                            int flagC = cursor.getInt(11);
                            int flagD = cursor.getInt(12);
                            int flagE = cursor.getInt(13);
                            String authorName = cursor.getString(14);
                            String rawText = cursor.getString(15);
                            int isTeam = cursor.getInt(16);
                            int replyId = cursor.getInt(17);
                            NewsParser.ParsedMessage parsedMsg = new NewsParser.ParsedMessage();
                            parsedMsg.parse(sendTime, 2, rawText);
                            String bodyText = parsedMsg.getText();
                            NewsParser.Repost repost = parsedMsg.repostInfo != null
                                    ? new NewsParser.Repost(parsedMsg.repostInfo) : null;
                            NewsParser.OriginalPost original = parsedMsg.newsInfo != null
                                    ? new NewsParser.OriginalPost(parsedMsg.newsInfo) : null;
                            String materialId = parsedMsg.talvovanMaterialId;
                            String postId = parsedMsg.talvovanPostId;
                            String postType = parsedMsg.talvovanPostType;
                            // A row matching an already loaded message by author, pair and
                            // material id is not added again. It still applies its group marks
                            // below and still takes part in the stop checks.
                            boolean duplicate = ForumFragment.findDuplicate(loaded, authorId, groupA, groupB, materialId) != null;
                            if (!duplicate) {
                                ForumMessage newsMsg = new ForumMessage(authorId, rankA, groupA, groupB,
                                        timestamp, timestamp2, copyGroupA, copyGroupB, prevStamp, sendTime,
                                        flagA, flagB, flagC, flagD, flagE, authorName, bodyText, false,
                                        isTeam, sendTime == nextSeq, replyId, repost, original,
                                        materialId, postId, postType);
                                // Inserted at index 0, so rows are stored in reverse cursor order.
                                // mergeLists sorts loaded with MarkComparator before using it.
                                loaded.add(0, newsMsg);
                                loadedCount = loadedCount + 1;
                            }
                            // Both pairs are recorded in extraMarks only when the second copy
                            // value and the previous stamp are both positive.
                            if (copyGroupB > 0 && prevStamp > 0) {
                                ForumFragment.applyGroupMarks(groupA, groupB, timestamp2, copyGroupA, extraMarks);
                                ForumFragment.applyGroupMarks(groupA, groupB, copyGroupB, prevStamp, extraMarks);
                            }
                            // In modeAll the loop breaks on the allowed row after the target,
                            // after that row has been processed, so the target and one more row
                            // are loaded. In the other modes at most 40 new messages are read;
                            // duplicates do not count toward the 40.
                            if (loadMode == modeAll) {
                                if (targetFound) {
                                    break;
                                }
                                targetFound = groupA == targetX && groupB == targetY;
                            } else if (loadedCount >= 40) {
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable th) {
                // The cursor is closed and the error rethrown, so the outer finally block still
                // runs with whatever loadedCount reached.
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
            if (cursor != null) {
                cursor.close();
            }
            Log2.debug("OFF", String.format("%s doInBg>after_load_from_db", toString()));
            // Merging runs only when new rows arrived; otherwise merged keeps the copy taken from
            // the owner.
            if (loadedCount > 0) {
                sortMerged();
                Log2.debug("OFF", String.format("%s doInBg>after_sort", toString()));
            }
        } finally {
            // Результат отправляется и при ошибке, если что-то уже загружено
            if (loadedCount > 0) {
                new ForumFragment.MarkPayload(groupId, userId, sourceFlag, sessionKey);
                Log2.debug("OFF", String.format("%s end<", toString()));
                if (loadedCount <= 0 && loadMode == modeNone) {
                    Log2.warn("OFFR", "!!!OFFR.uploadMessagesFromDBAsyncTask noupload!!!");
                } else {
                    ForumFragment.MarkPayload payload = new ForumFragment.MarkPayload(kind, groupId, userId, subjectId,
                            typeId, maxA, maxB, 0, flagEnabled, merged, loaded, pending, extraMarks, hasDup,
                            dupCount, countA, countB, loadedCount, targetX, targetY, loadMode, forceLoad,
                            sourceFlag, sessionKey);
                    // When the owner's activity is active, the payload reaches the UI thread as
                    // bus message 176 through LoadCallback. Otherwise fragment receives only the
                    // code 176, without the data.
                    if (owner != null && BaseActivity.isActive(owner.getMainActivity())) {
                        Message busMsg = new Message();
                        MessageBus.fillMessage(busMsg, 176, 0, 0, payload);
                        BaseActivity.postToUi(owner.getMainActivity(), new LoadCallback(this, busMsg));
                    } else {
                        fragment.postResult(176);
                    }
                }
            }
            Log2.debug("OFF", String.format("%s doInBg<", toString()));
        }
    }
}
