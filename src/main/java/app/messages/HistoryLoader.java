package app.messages;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import core.ChatState;
import core.Filters;
import data.Protocol;
import app.job.Session;
import app.db.Database;
import db.Queries;
import items.MessageItem;
import ru.talvovan.app_288000025839.App;
import tools.Logger;
import tools.Markup;
import tools.MessageUtils;
import tools.TaskRegistry;

class HistoryLoader implements Runnable {
    ChatFragment fragment;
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
    final ChatFragment owner;
    final boolean onlyIncoming;
    final ChatFragment target;
    final int requestedUpperBound;
    final int requestedLowerBound;
    private ArrayList<MessageItem> mergedItems;
    private ArrayList<MessageItem> loadedItems;
    private ArrayList<MessageItem> pendingItems;
    private HashMap<Protocol.MessageKey, Protocol.MessageKey.KeySet> keyLinks;
    private int unreadCount;
    private int incomingUnreadCount;
    private int firstUnreadIndex;
    private int firstUnreadDate;
    private boolean limitReached;
    private boolean incomingOnly;
    private String tag;

    HistoryLoader(ChatFragment owner, boolean onlyIncoming, ChatFragment target, int requestedUpperBound,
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

    private void merge(ArrayList<MessageItem> pending, ArrayList<MessageItem> loaded) {
        if (ChatFragment.abortCounter > 0) {
            return;
        }
        mergedItems.clear();
        boolean needSort = false;
        hasDuplicates = false;
        prependedCount = 0;
        ArrayList<MessageItem> prepared = ChatFragment.prepareItems(pending);
        boolean hasLoaded;
        if (loaded != null) {
            Collections.sort(loaded, new ChatFragment.MessageOrderComparator());
            hasLoaded = loaded.size() > 0;
        } else {
            hasLoaded = false;
        }
        boolean hasPrepared = prepared != null && prepared.size() > 0;
        if (hasLoaded && hasPrepared) {
            Protocol.MessageKey.KeySet keys = new Protocol.MessageKey.KeySet();
            for (int i = 0; i < loaded.size(); i++) {
                if (ChatFragment.abortCounter > 0) {
                    return;
                }
                MessageItem item = loaded.get(i);
                mergedItems.add(item);
                keys.add(item.peerType, item.peerId);
            }
            // prepared items that are already loaded are skipped, the rest go in front
            for (int i = prepared.size() - 1; i >= 0; i--) {
                MessageItem item = prepared.get(i);
                if (keys.contains(item.peerType, item.peerId)) {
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
            Collections.sort(mergedItems, new ChatFragment.MessageOrderComparator());
        }
    }

    public void recount() {
        merge(pendingItems, loadedItems);
        int i = 0;
        unreadCount = 0;
        incomingUnreadCount = 0;
        ArrayList<MessageItem> list = mergedItems;
        if (list != null && list.size() != 0) {
            int previousDate = -1;
            for (; i < mergedItems.size(); i++) {
                MessageItem item = mergedItems.get(i);
                boolean newDay = previousDate < 0 ? true : !DateHelper.isSameDay(item.date, previousDate);
                previousDate = item.date;
                if (!item.local) {
                    int serverId = item.serverId;
                    if (serverId > maxServerId) {
                        maxServerId = serverId;
                    }
                    int revision = item.revision;
                    if (revision > maxRevision) {
                        maxRevision = revision;
                    }
                }
                item.showDate = newDay;
                if (item.isUnread()) {
                    if (firstUnreadIndex < 0 && (onlyIncoming ? item.isIncoming() : true)) {
                        firstUnreadIndex = i;
                        firstUnreadDate = item.date;
                    }
                    unreadCount++;
                    if (item.isIncoming()) {
                        incomingUnreadCount++;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        ChatFragment source = fragment = target;
        upperBound = requestedUpperBound;
        this.lowerBound = requestedLowerBound;
        this.incomingOnly = onlyIncoming;
        chatType = source.chatType;
        chatId = target.chatId;
        threadType = target.threadType;
        threadId = target.threadId;
        maxServerId = target.maxServerId;
        maxRevision = target.maxRevision;
        filterEnabled = target.filterEnabled;
        if (target.mergedItems != null) {
            mergedItems.addAll(target.mergedItems);
        }
        if (target.loadedItems != null) {
            loadedItems.addAll(target.loadedItems);
        }
        if (target.pendingItems != null) {
            pendingItems.addAll(target.pendingItems);
        }
        if (target.keyLinks != null) {
            keyLinks.putAll(target.keyLinks);
        }
        unreadCount = target.unreadCount;
        incomingUnreadCount = target.incomingUnreadCount;
        hasDuplicates = target.hasDuplicates;
        prependedCount = target.prependedCount;
        TaskRegistry.register(this.tag = target.getTaskTag());
        try {
            this.loadedCount = 0;
            if (requestedUpperBound < requestedLowerBound) {
                return;
            }
            String query = Queries.Messages.selectHistory(chatType, chatId, threadType, threadId, upperBound, -1);
            int userId = Session.getUserId();
            this.limitReached = false;
            Cursor cursor = null;
            try {
                cursor = Database.rawQuery(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int unreadLoaded = 0;
                    do {
                        int peerType = cursor.getInt(0);
                        int peerId = cursor.getInt(1);
                        int serverId = cursor.getInt(2);
                        int revision = cursor.getInt(19);
                        Filters.MessageFilter filter;
                        if (!filterEnabled || (filter = ChatState.messageFilter) == null
                                || filter.accepts(peerType, peerId)) {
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
                            Markup.Parser parser = new Markup.Parser();
                            parser.parse(authorId, 2, rawText);
                            String text = parser.getText();
                            HashMap<String, String> linkMap = parser.links;
                            Markup.Links links = linkMap != null ? new Markup.Links(linkMap) : null;
                            HashMap<String, String> buttonMap = parser.buttons;
                            Markup.Buttons buttons = buttonMap != null ? new Markup.Buttons(buttonMap) : null;
                            String clientId = parser.clientId;
                            String quote = parser.quote;
                            String forward = parser.forward;
                            MessageItem existing = ChatFragment.findItem(loadedItems, serverId, peerType, peerId,
                                    clientId);
                            if (existing != null) {
                                if (existing.isUnread()) {
                                    unreadLoaded++;
                                }
                            } else {
                                MessageItem item = new MessageItem(serverId, revision, peerType, peerId, kind,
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
                                ChatFragment.addKeyLink(peerType, peerId, linkType, linkId, keyLinks);
                                ChatFragment.addKeyLink(peerType, peerId, forwardType, forwardId, keyLinks);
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
            Logger.debug("OFF", String.format("%s doInBg>after_load_from_db", toString()));
            if (this.loadedCount > 0) {
                recount();
                Logger.debug("OFF", String.format("%s doInBg>after_sort", toString()));
            }
        } finally {
            if (this.loadedCount > 0) {
                ChatFragment.HistoryResult result = new ChatFragment.HistoryResult(chatType, chatId, this.tag);
                try {
                    result = new ChatFragment.HistoryResult(upperBound, chatType, chatId, threadType, threadId,
                            maxServerId, maxRevision, 0, filterEnabled, mergedItems, loadedItems, pendingItems,
                            keyLinks, hasDuplicates, prependedCount, unreadCount, owner.incomingUnreadCount,
                            this.loadedCount, this.lowerBound, this.firstUnreadIndex, this.firstUnreadDate,
                            this.limitReached, this.incomingOnly, this.tag);
                } finally {
                    BaseFragment host = fragment;
                    if (host != null && App.isAlive(host.getHostActivity())) {
                        Message message = new Message();
                        MessageUtils.fill(message, 177, 0, 0, result);
                        App.runOnUiThread(fragment.getHostActivity(), new MessageDispatcher(this, message));
                    } else {
                        owner.postEmpty(177);
                    }
                }
            }
            Logger.debug("OFF", String.format("%s doInBg<", toString()));
        }
    }
}
