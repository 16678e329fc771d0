/*
 * Loads one page of a dialog's stored messages on a background thread, reading until one row past
 * a target chat/message pair, and folds them into task-owned copies of a source AppConfig's
 * message lists. run() snapshots the source state and prepends each cursor row to the pending
 * list. It then calls markSortedFlags, which uses mergeMessages to combine the stored and pending
 * lists, sets date and grouping flags, and finds the target's position. A result is built only
 * when rows were read and the target pair is in the merged list; it is posted to the UI, and
 * otherwise appConfig.finishLoading(2) is called.
 */
package app.messages;

import android.database.Cursor;
import android.os.Message;

import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.menu.MessageItem;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NewsParser;
import app.ui.TaskQueueThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000025839.BaseActivity;

/**
 * Background worker that loads messages from the database up to the requested id pair,
 * merges them with the already shown ones and posts the result back to the chat screen.
 */
class UploadMessagesTask implements Runnable {
    /**
     * Set to source at the start of run(); while it is null the UI post is skipped.
     */
    AppConfig activity;
    /**
     * Receives finishLoading(2) whenever no result is posted to the UI.
     */
    final AppConfig appConfig;
    final AppConfig source;
    /**
     * Chat id and message id of the target message; both must be non-negative for any query to
     * run.
     */
    final int startId;
    final int startKey;
    /**
     * Page size handed to the SQL query through maxCount.
     */
    final int limit;
    /**
     * The task fills these with copies of the source's list contents and edits only these lists;
     * new rows are prepended to pendingMessages.
     */
    private ArrayList<MessageItem> pendingMessages;
    private ArrayList<MessageItem> dbMessages;
    private ArrayList<MessageItem> mergedMessages;
    private int maxCount;
    private int loadedCount;
    private int markedCount;
    private int markedTotal;
    private int maxLoadedId;
    private int maxFlag;
    /**
     * Set by mergeMessages when a stored message's pair is also among the pending ones.
     */
    private boolean duplicateFound;
    private int fromId;
    private int fromKey;
    /**
     * Position of the target pair in mergedMessages, or -1 if markSortedFlags never met it; a
     * result is produced only when this is non-negative.
     */
    private int anchorIndex;
    private int dialogId;
    private int anchorTime;
    private String sessionTag;
    /**
     * Built from mergedMessages before the query and used to tell whether a loaded row is already
     * shown.
     */
    private HashSet<Integer> seenIds;
    private AppLog.ElementId.CacheStore keyPairs;

    /**
     * sessionTag starts empty and is replaced by the source's message key in run().
     */
    UploadMessagesTask(AppConfig appConfig, int startId, int startKey, AppConfig source, int limit) {
        this.appConfig = appConfig;
        this.startId = startId;
        this.startKey = startKey;
        this.source = source;
        this.limit = limit;
        this.markedCount = 0;
        this.markedTotal = 0;
        this.dbMessages = new ArrayList<>();
        this.pendingMessages = new ArrayList<>();
        this.mergedMessages = new ArrayList<>();
        this.sessionTag = "";
    }

    /**
     * Rebuilds seenIds (user ids) and keyPairs (chat/message pairs) from mergedMessages, clearing
     * existing sets rather than replacing them. If mergedMessages is null or empty it returns
     * before touching them, so they keep their old contents, or stay null on a first call. Null
     * items are skipped.
     */
    private void rebuildIdSets() {
        if (mergedMessages == null) {
            return;
        }
        int mergedSize = mergedMessages.size();
        if (mergedSize == 0) {
            return;
        }
        if (seenIds == null) {
            seenIds = new HashSet<>();
        } else {
            seenIds.clear();
        }
        if (keyPairs == null) {
            keyPairs = new AppLog.ElementId.CacheStore();
        } else {
            keyPairs.clear();
        }
        for (int index = 0; index < mergedSize; ++index) {
            MessageItem current = mergedMessages.get(index);
            if (current != null) {
                seenIds.add(current.userId);
                keyPairs.addPair(current.chatId, current.messageId);
            }
        }
    }

    /**
     * Rebuilds mergedMessages from both lists, sorting each input in place with
     * AppConfig.MessageOrder. The first non-hidden pending textId is compared with the last stored
     * textId. If both are positive and the stored range reaches the pending range, the lists are
     * merged item by item; otherwise the stored items are simply followed by the pending items.
     */
    private void mergeMessages(ArrayList<MessageItem> dbList, ArrayList<MessageItem> pendingList) {
        mergedMessages.clear();
        duplicateFound = false;
        int pendingFirstId = -1;
        if (pendingList != null) {
            Collections.sort(pendingList, new AppConfig.MessageOrder());
            for (int index = 0; index < pendingList.size(); ++index) {
                MessageItem pending = pendingList.get(index);
                if ((pending != null) && (!pending.isHidden())) {
                    pendingFirstId = pending.textId;
                    break;
                }
            }
        }
        int dbLastId = -1;
        if (dbList != null) {
            Collections.sort(dbList, new AppConfig.MessageOrder());
            if (dbList.size() > 0) {
                dbLastId = dbList.get(dbList.size() - 1).textId;
            }
        }
        boolean needResort = false;
        // Example: pendingFirstId = 100 with dbLastId = 120 takes the overlap path; with dbLastId
        // = 90 the lists are concatenated stored-first and not re-sorted.
        if (pendingFirstId > 0 && dbLastId > 0) {
            if (dbLastId >= pendingFirstId) {
                needResort = true;
                AppLog.ElementId.CacheStore pendingKeys = new AppLog.ElementId.CacheStore();
                for (int pendingIndex = 0; pendingIndex < pendingList.size(); ++pendingIndex) {
                    MessageItem msg = pendingList.get(pendingIndex);
                    mergedMessages.add(msg);
                    pendingKeys.addPair(msg.chatId, msg.messageId);
                }
                // Walking backwards and inserting at index 0 keeps stored items in order ahead of
                // the pending ones. A stored item whose pair is already pending is never added. If
                // its textId is above pendingFirstId it is skipped quietly. If its textId is at or
                // below pendingFirstId (e.g. 80 against 100), it sets duplicateFound.
                for (int dbIndex = dbList.size() - 1; dbIndex >= 0; --dbIndex) {
                    MessageItem dbMsg = dbList.get(dbIndex);
                    if (dbMsg.textId <= pendingFirstId || !pendingKeys.containsPair(dbMsg.chatId, dbMsg.messageId)) {
                        if (pendingKeys.containsPair(dbMsg.chatId, dbMsg.messageId)) {
                            duplicateFound = true;
                        } else {
                            mergedMessages.add(0, dbMsg);
                        }
                    }
                }
            } else {
                mergedMessages.addAll(dbList);
                mergedMessages.addAll(pendingList);
            }
        } else {
            if (dbList != null) {
                mergedMessages.addAll(dbList);
            }
            if (pendingList != null) {
                mergedMessages.addAll(pendingList);
            }
        }
        // Needed only after the overlap path, where stored items were placed in front whatever
        // their textId.
        if (needResort) {
            Collections.sort(mergedMessages, new AppConfig.MessageOrder());
        }
    }

    /**
     * Re-runs the merge from dbMessages and pendingMessages, then walks the merged list once to
     * count items and set the display flags. textId is compared as a time value: it drives both
     * the 3600 grouping gap and ChatUtils.isSameDay.
     */
    private void markSortedFlags() {
        markedCount = 0;
        markedTotal = 0;
        mergeMessages(dbMessages, pendingMessages);
        if (mergedMessages == null) {
            return;
        }
        int mergedSize = mergedMessages.size();
        if (mergedSize == 0) {
            return;
        }
        int prevOutgoing = -1;
        boolean prevOutgoingState = false;
        for (int index = 0; index < mergedSize; ++index) {
            MessageItem current = mergedMessages.get(index);
            boolean newDay;
            boolean timeOut;
            // The first item always gets a date header and starts a group. A later item starts a
            // group when the outgoing direction changes, or when textId rose by at least 3600;
            // e.g. 1000 then 4600 starts one, while 1000 then 4599 does not.
            if (prevOutgoing == -1) {
                newDay = true;
                timeOut = true;
            } else {
                timeOut = current.outgoing != prevOutgoingState;
                if (!timeOut) {
                    timeOut = (current.textId - prevOutgoing) >= 3600;
                }
                newDay = !ChatUtils.isSameDay(current.textId, prevOutgoing);
            }
            // Counts only items that are not blocked and are either remote or visible to the user;
            // both counters are reset at the top of the method, so repeated calls do not
            // accumulate.
            if (!current.isBlocked() && (current.isRemote() || current.isVisibleToUser())) {
                markedCount += 1;
                markedTotal += 1;
            }
            // If the pair occurs more than once, the last occurrence wins.
            if (current.chatId == startId && current.messageId == startKey) {
                anchorIndex = index;
                anchorTime = current.textId;
            }
            prevOutgoing = current.textId;
            prevOutgoingState = current.outgoing;
            current.showDate = newDay;
            current.firstInGroup = timeOut;
        }
    }

    @Override
    public void run() {
        // From here the task works on copies of the source's lists and counters, and the result
        // receives fresh copies.
        activity = source;
        maxCount = limit;
        fromId = startId;
        fromKey = startKey;
        anchorIndex = -1;
        anchorTime = -1;
        if (source.pendingMessages != null) {
            pendingMessages.addAll(activity.pendingMessages);
        }
        if (activity.mergedMessages != null) {
            mergedMessages.addAll(activity.mergedMessages);
        }
        if (activity.dbMessages != null) {
            dbMessages.addAll(activity.dbMessages);
        }
        markedCount = source.markedCount;
        markedTotal = source.markedTotal;
        dialogId = source.dialogId;
        maxLoadedId = source.maxLoadedId;
        maxFlag = source.maxFlag;
        duplicateFound = source.duplicateFound;
        String taskKey = source.getMessageKey();
        sessionTag = taskKey;
        // Registered before the try, so the matching removeStage in the innermost finally runs on
        // every exit after this point.
        TaskQueueThread.addStage(taskKey);

        AppConfig.UploadResult upRes = null;
        try {
            loadedCount = 0;
            // Negative ids skip the load, so loadedCount stays 0, no result is built and
            // finishLoading(2) follows.
            if ((fromId >= 0 && fromKey >= 0)) {

                // Each row read is prepended to pendingMessages, reversing cursor order until
                // mergeMessages sorts the list.
                String sql_query = SqlUtils.Msgs.selectPageBefore(dialogId, -1, maxCount);

                // Must run before the loop, so that rows are checked against what was shown before
                // this load.
                rebuildIdSets();

                Cursor c = null;
                try {

                    Log2.info("OUMF_UMTI", String.format("searching %d:%d , query=%s", startId, startKey, sql_query));

                    c = Database.query(sql_query);
                    if (c != null && c.getCount() > 0) {
                        if (c.moveToFirst()) {

                            int chatId, messageId, userId, flags, currentUserFlag;
                            String text;
                            boolean more;
                            boolean targetCaptured = false;
                            int isIncoming;
                            MessageItem message;
                            do {
                                chatId = c.getInt(0);
                                messageId = c.getInt(1);
                                userId = c.getInt(2);
                                isIncoming = c.getInt(4);
                                // A value of 2 in column 4 puts the message on the left side.
                                boolean leftSide = isIncoming == 2;

                                flags = c.getInt(5);

                                text = c.getString(6);

                                currentUserFlag = c.getInt(7);
                                // In the current user's own dialog, any non-negative value in
                                // column 7 becomes 2.
                                if (dialogId == Session.currentUserId())
                                    if (currentUserFlag >= 0) currentUserFlag = 2;

                                c.getInt(8);
                                int dbIndex1 = c.getInt(9);

                                Log2.info("OUMF_UMTI", "loaded msg = " + String.format("%d:%d > %s", chatId, messageId, StringUtils.typeToString(flags)));

                                // maxLoadedId and maxFlag only grow from the values copied from
                                // source.
                                int msgDate = c.getInt(5);
                                if (msgDate > maxLoadedId) maxLoadedId = msgDate;
                                if ((dbIndex1 > maxFlag)) {
                                    maxFlag = dbIndex1;
                                }
                                // The text is parsed with the dialog id; the parsed text replaces
                                // the raw text, and the parser's initial author and date go onto
                                // the item.
                                NewsParser.ParsedMessage parsedMsg = new NewsParser.ParsedMessage();
                                parsedMsg.parse(dialogId, 2, text);
                                text = parsedMsg.getText();
                                // A row already among the shown messages is passed to
                                // removePushMessage with both lists; the debug line is written
                                // only when the result reports found and matched.
                                if (AppConfig.containsMessage(seenIds, keyPairs, userId, chatId, messageId)) {
                                    AppConfig.CheckResult deleteResult = AppConfig.removePushMessage(mergedMessages, pendingMessages, userId, chatId, messageId, true);
                                    if ((deleteResult.found) && (deleteResult.matched))
                                        Log2.debug("OUMF", String.format("%s > del push %d:%d", toString(), chatId, messageId));
                                }
                                message = new MessageItem(chatId, messageId, userId, dialogId, leftSide, false, false, flags, text, currentUserFlag, false);
                                message.originalAuthor = parsedMsg.getInitialAuthorChat();
                                message.originalDate = parsedMsg.getInitialMsgDate();
                                pendingMessages.add(0, message);
                                if ((!message.isBlocked()) && (!message.isRemote()))
                                    message.isVisibleToUser();
                                ++loadedCount;
                                // one more row after the requested message is loaded, then reading stops
                                if (targetCaptured) {
                                    more = false;
                                } else {
                                    targetCaptured = (chatId == fromId) && (messageId == fromKey);
                                    more = c.moveToNext();
                                }
                            } while (more);
                        }
                    }
                    // getCount is the number of rows in the page, not the number read; loadedCount
                    // holds the latter.
                    Log2.info("OUMF", String.format("%s -> count=%d", toString(), c != null ? c.getCount() : -1));
                } finally {
                    // Closed in a finally, so the cursor is released even if parsing or item
                    // building throws.
                    if (c != null) c.close();
                }
                Log2.debug("OUMF", String.format("%s doInBg>after_load_from_db", toString()));

                markSortedFlags();

                Log2.debug("OUMF", String.format("%s doInBg>after_sort", toString()));
            } else {
                Log2.info("OUMF_UMTI", String.format("uploadMessagesTillIdsAsyncTask doInBg wrong id - %d:%d!", fromId, fromKey));
            }
        } finally {
            try {
                Log2.debug("OUMF", String.format("%s end<", toString()));

                // A load that read rows but never reached the target pair yields no result, so
                // finishLoading(2) is called below.
                if (loadedCount > 0) {
                    if (anchorIndex >= 0) {
                        // New lists hold the task's items, so later changes to the task's lists do
                        // not alter the result.
                        upRes = new AppConfig.UploadResult();
                        upRes.dbMessages = new ArrayList<>();
                        upRes.dbMessages.addAll(dbMessages);

                        upRes.pendingMessages = new ArrayList<>();
                        upRes.pendingMessages.addAll(pendingMessages);

                        upRes.mergedMessages = new ArrayList<>();
                        upRes.mergedMessages.addAll(mergedMessages);

                        upRes.duplicateFound = duplicateFound;
                        upRes.maxLoadedId = maxLoadedId;
                        upRes.maxFlag = maxFlag;
                        upRes.anchorIndex = anchorIndex;

                        upRes.markedCount = markedCount;
                        upRes.markedTotal = markedTotal;
                        upRes.elementId = new AppLog.ElementId(fromId, fromKey);
                    }
                } else {
                    Log2.info("OUMF", "!!!uploadMessagesTillIdsAsyncTask noupload!!!");
                }
            } finally {
                // Posting needs a result, a non-null activity and an active main activity.
                // ResultCallback receives this task and a message filled with 169, the dialog id,
                // 2 and the result; in every other case finishLoading(2) ends the load.
                if (upRes != null && activity != null && BaseActivity.isActive(activity.getMainActivity())) {
                    Message msg = new Message();
                    MessageBus.fillMessage(msg, 169, dialogId, 2, upRes);
                    BaseActivity.postToUi(activity.getMainActivity(), new ResultCallback(this, msg));
                } else {
                    appConfig.finishLoading(2);
                }
                // In the innermost finally, so it runs after either outcome.
                TaskQueueThread.removeStage(sessionTag);
            }
        }
    }
}
