package app.messages;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.forum.ForumManager;
import app.forum.OnlineStore;
import app.job.AppLog;
import app.job.Session;
import app.db.Database;
import app.db.SqlUtils;
import app.menu.ForumMessage;
import ru.talvovan.app_288000025839.BaseActivity;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.MessageBus;
import app.ui.TaskQueueThread;

class HistoryLoader implements Runnable {
    ForumFragment fragment;
    private int upperBound;
    private int chatType;
    private int chatId;
    private int threadType;
    private int threadId;
    private int maxServerId;
    private int maxRevision;
    private boolean filterEnabled;
    private boolean hasDuplicates;
    private int prependedCount;
    private int loadedCount;
    private int lowerBound;
    final ForumFragment owner;
    final boolean onlyIncoming;
    final ForumFragment target;
    final int requestedUpperBound;
    final int requestedLowerBound;
    private ArrayList<ForumMessage> mergedItems;
    private ArrayList<ForumMessage> loadedItems;
    private ArrayList<ForumMessage> pendingItems;
    private HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore> keyLinks;
    private int unreadCount;
    private int incomingUnreadCount;
    private int firstUnreadIndex;
    private int firstUnreadDate;
    private boolean limitReached;
    private boolean incomingOnly;
    private String tag;

    HistoryLoader(ForumFragment owner, boolean onlyIncoming, ForumFragment target, int requestedUpperBound,
            int requestedLowerBound) {
        this.owner = owner;
        this.onlyIncoming = onlyIncoming;
        this.target = target;
        this.requestedUpperBound = requestedUpperBound;
        this.requestedLowerBound = requestedLowerBound;
        mergedItems = new ArrayList<>();
        loadedItems = new ArrayList<>();
        pendingItems = new ArrayList<>();
        keyLinks = new HashMap<>();
        unreadCount = 0;
        incomingUnreadCount = 0;
        firstUnreadIndex = -1;
        firstUnreadDate = -1;
        limitReached = false;
        incomingOnly = false;
        tag = "";
    }

    private void merge(ArrayList<ForumMessage> pending, ArrayList<ForumMessage> loaded) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        mergedItems.clear();
        boolean needSort = false;
        hasDuplicates = false;
        prependedCount = 0;
        ArrayList<ForumMessage> prepared = ForumFragment.filterList(pending);
        boolean hasLoaded;
        if (loaded != null) {
            Collections.sort(loaded, new ForumFragment.MarkComparator());
            hasLoaded = loaded.size() > 0;
        } else {
            hasLoaded = false;
        }
        boolean hasPrepared = prepared != null && prepared.size() > 0;
        if (hasLoaded && hasPrepared) {
            AppLog.ElementId.CacheStore keys = new AppLog.ElementId.CacheStore();
            for (int i = 0; i < loaded.size(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                ForumMessage item = loaded.get(i);
                mergedItems.add(item);
                keys.add(item.address, item.id);
            }
            // prepared items that are already loaded are skipped, the rest go in front
            for (int i = prepared.size() - 1; i >= 0; i--) {
                ForumMessage item = prepared.get(i);
                if (keys.contains(item.address, item.id)) {
                    hasDuplicates = true;
                } else {
                    mergedItems.add(0, item);
                    prependedCount++;
                }
            }
            needSort = true;
        } else {
            if (prepared != null) {
                mergedItems.addAll(prepared);
                prependedCount = prepared.size();
            }
            if (loaded != null) {
                mergedItems.addAll(loaded);
            }
        }
        if (needSort) {
            Collections.sort(mergedItems, new ForumFragment.MarkComparator());
        }
    }

    public void recount() {
        merge(pendingItems, loadedItems);
        int i = 0;
        unreadCount = 0;
        incomingUnreadCount = 0;
        ArrayList<ForumMessage> list = mergedItems;
        if (list != null && list.size() != 0) {
            int previousDate = -1;
            for (; i < mergedItems.size(); i++) {
                ForumMessage item = mergedItems.get(i);
                boolean newDay = previousDate < 0 ? true : !ChatUtils.isSameDay(item.date, previousDate);
                previousDate = item.date;
                if (!item.hidden) {
                    int serverId = item.rankA;
                    if (serverId > maxServerId) {
                        maxServerId = serverId;
                    }
                    int revision = item.rankB;
                    if (revision > maxRevision) {
                        maxRevision = revision;
                    }
                }
                item.showDate = newDay;
                if (item.isUnread()) {
                    if (firstUnreadIndex < 0 && (onlyIncoming ? !item.own : true)) {
                        firstUnreadIndex = i;
                        firstUnreadDate = item.date;
                    }
                    unreadCount++;
                    if (!item.own) {
                        incomingUnreadCount++;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        ForumFragment source = fragment = target;
        upperBound = requestedUpperBound;
        this.lowerBound = requestedLowerBound;
        this.incomingOnly = onlyIncoming;
        chatType = source.forumId;
        chatId = target.topicId;
        threadType = target.subjectId;
        threadId = target.typeId;
        maxServerId = target.maxA;
        maxRevision = target.maxB;
        filterEnabled = target.flagEnabled;
        if (target.mergedList != null) {
            mergedItems.addAll(target.mergedList);
        }
        if (target.loadedList != null) {
            loadedItems.addAll(target.loadedList);
        }
        if (target.pendingList != null) {
            pendingItems.addAll(target.pendingList);
        }
        if (target.extraMarks != null) {
            keyLinks.putAll(target.extraMarks);
        }
        unreadCount = target.countA;
        incomingUnreadCount = target.countB;
        hasDuplicates = target.hasDup;
        prependedCount = target.dupCount;
        TaskQueueThread.addStage(this.tag = target.getMessageKey());
        try {
            this.loadedCount = 0;
            if (requestedUpperBound < requestedLowerBound) {
                return;
            }
            String query = SqlUtils.ForumMessages.selectPage(chatType, chatId, threadType, threadId, upperBound, -1);
            int userId = Session.getUserId();
            this.limitReached = false;
            Cursor cursor = null;
            try {
                cursor = Database.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int unreadLoaded = 0;
                    do {
                        int peerType = cursor.getInt(0);
                        int peerId = cursor.getInt(1);
                        int serverId = cursor.getInt(2);
                        int revision = cursor.getInt(19);
                        OnlineStore.RelatedItem filter;
                        if (!filterEnabled || (filter = ForumManager.connection) == null
                                || filter.containsPair(peerType, peerId)) {
                            int kind = cursor.getInt(3);
                            int linkType = cursor.getInt(4);
                            int linkId = cursor.getInt(5);
                            int forwardType = cursor.getInt(6);
                            int forwardId = cursor.getInt(7);
                            int authorId = cursor.getInt(8);
                            int date = cursor.getInt(9);
                            int flags = cursor.getInt(10);
                            int status = cursor.getInt(11);
                            int readState = cursor.getInt(12);
                            int attachmentCount = cursor.getInt(13);
                            String authorName = cursor.getString(14);
                            String rawText = cursor.getString(15);
                            int editDate = cursor.getInt(16);
                            int order = cursor.getInt(17);
                            NewsParser.ParsedMessage parser = new NewsParser.ParsedMessage();
                            parser.parse(authorId, 2, rawText);
                            String text = parser.getText();
                            HashMap<String, String> linkMap = parser.repostInfo;
                            NewsParser.Repost links = linkMap != null ? new NewsParser.Repost(linkMap) : null;
                            HashMap<String, String> buttonMap = parser.newsInfo;
                            NewsParser.OriginalPost buttons = buttonMap != null ? new NewsParser.OriginalPost(buttonMap) : null;
                            String clientId = parser.talvovanMaterialId;
                            String quote = parser.talvovanPostId;
                            String forward = parser.talvovanPostType;
                            ForumMessage existing = ForumFragment.findDuplicate(loadedItems, serverId, peerType, peerId,
                                    clientId);
                            if (existing != null) {
                                if (existing.isUnread()) {
                                    unreadLoaded++;
                                }
                            } else {
                                ForumMessage item = new ForumMessage(serverId, revision, peerType, peerId, kind,
                                        linkType, linkId, forwardType, forwardId, authorId, date, flags, status,
                                        readState, attachmentCount, authorName, text, false, editDate,
                                        authorId == userId, order, links, buttons, clientId, quote, forward);
                                loadedItems.add(0, item);
                                this.loadedCount++;
                                if (item.isUnread()) {
                                    unreadLoaded++;
                                }
                            }
                            if (forwardType > 0 && forwardId > 0) {
                                ForumFragment.applyGroupMarks(peerType, peerId, linkType, linkId, keyLinks);
                                ForumFragment.applyGroupMarks(peerType, peerId, forwardType, forwardId, keyLinks);
                            }
                            if (unreadLoaded >= 100) {
                                this.limitReached = true;
                                break;
                            }
                            if (date < this.lowerBound) {
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Log2.debug("OFF", String.format("%s doInBg>after_load_from_db", toString()));
            if (this.loadedCount > 0) {
                recount();
                Log2.debug("OFF", String.format("%s doInBg>after_sort", toString()));
            }
        } finally {
            if (this.loadedCount > 0) {
                ForumFragment.MarkPayload result = new ForumFragment.MarkPayload(chatType, chatId, 0, this.tag);
                try {
                    result = new ForumFragment.MarkPayload(upperBound, chatType, chatId, threadType, threadId,
                            maxServerId, maxRevision, 0, filterEnabled, mergedItems, loadedItems, pendingItems,
                            keyLinks, hasDuplicates, prependedCount, unreadCount, owner.countB,
                            this.loadedCount, this.lowerBound, this.firstUnreadIndex, this.firstUnreadDate,
                            this.limitReached, this.incomingOnly ? 1 : 0, this.tag);
                } finally {
                    BaseMarksFragment host = fragment;
                    if (host != null && BaseActivity.isActive(host.getMainActivity())) {
                        Message message = new Message();
                        MessageBus.fillMessage(message, 177, 0, 0, result);
                        BaseActivity.postToUi(fragment.getMainActivity(), new MessageDispatcher(this, message));
                    } else {
                        owner.postResult(177);
                    }
                }
            }
            Log2.debug("OFF", String.format("%s doInBg<", toString()));
        }
    }
}
