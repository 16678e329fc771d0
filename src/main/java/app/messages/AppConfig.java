package app.messages;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.forum.FavoriteStore;
import app.forum.InlineCalendar;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Job;
import app.job.PacketJob;
import app.job.Session;
import app.menu.MessageItem;
import app.menu.MessageListAdapter;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.PageKeys;
import app.ui.PopupMenuHelper;
import app.ui.ResourceUtils;
import app.ui.TaskScheduler;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The personal messages with one user (the messages tab of the user's page): the history from MSGS with the
 * pushed (MSG_PUSH) and unsent messages, loaded in pages by UploadMessagesTask; sending; the chat's favourite
 * (pinned) messages with their marks; marking incoming messages read. Arguments: bundle_param_element ("2:userId"),
 * messages_start_search_string (messages holding it are highlighted), msg_to_scroll_to_on_start ("serId:numId").
 */
public class AppConfig extends BaseMarksFragment {

    private static final String TAG = "OUMF";
    /** Catalog of users. */
    private static final int USERS_CATALOG = 2;
    /** Personal messages (the low byte of a PacketJob's message type). */
    private static final int MESSAGE_TYPE = 4;
    /** SERTABLE_MSGPARAM subtype of the chats' favourite messages. */
    private static final int FAVORITES_PARAM = 123;
    /** DRAFTS type of an unsent chat text. */
    private static final int DRAFT_TYPE_MESSAGE = 1;
    /** Messages loaded per page. */
    private static final int PAGE_SIZE = 40;
    /** Mark tab of the chats' messages. */
    static final String MARKS_TAB = "msgs_with_user";

    /** The user the chat is with. */
    public int dialogId = 0;
    /** The same user as the owner of the marks made on the chat's messages. */
    public int ownerId = 0;
    public Element marksOwner;

    public MessageListAdapter adapter;
    public ListView listView;
    /** The chat's favourite messages in the user's order (primaryId:secondaryId of each). */
    public final ArrayList<AppLog.GridSpec> pinnedItems = new ArrayList<AppLog.GridSpec>();

    /** Stored, pushed and unsent messages of the loaded part of the history. */
    public ArrayList<MessageItem> pendingMessages = new ArrayList<MessageItem>();
    /** Messages older than the loaded page, kept aside by a load (merged before the others). */
    public ArrayList<MessageItem> dbMessages = new ArrayList<MessageItem>();
    /** All of them in order, as the list shows them. */
    public ArrayList<MessageItem> mergedMessages = new ArrayList<MessageItem>();
    /** Loaded messages shown to the user, of them the stored ones. */
    public int markedCount = 0;
    public int markedTotal = 0;
    public int maxLoadedId = 0;
    /** Highest OPERATION_INCREMENT_ID loaded. */
    public int maxFlag = 0;
    public boolean duplicateFound = false;

    private final ArrayList<MessageItem> shownMessages = new ArrayList<MessageItem>();
    private final AppLog.ElementId.CacheStore searchMatches = new AppLog.ElementId.CacheStore();
    private String searchString = null;
    /** The message to show once loaded (from the arguments, a quote or a favourite). */
    private AppLog.ElementId scrollTarget = null;
    private boolean loading = false;
    /** A reload was asked for while loading: done when the load ends. */
    private boolean reloadRequested = false;
    private boolean firstLoad = true;
    private int wantedCount = PAGE_SIZE;
    private int storedTotal = 0;
    /** Stored messages among the loaded ones. */
    private int loadedStored = 0;
    private int localCounter = 0;
    private AppLog.ElementId keepTopKey = null;
    private int keepTopOffset = 0;

    private LinearLayout pinnedLayout;
    private TextView emptyText;
    private ProgressBar progress;
    private EditText inputText;
    private ImageView sendButton;

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        View root = inflater.inflate(R.layout.user_messages_fragment_layout, container, false);
        pinnedLayout = (LinearLayout) root.findViewById(R.id.userMessagesPinnedLayout);
        listView = (ListView) root.findViewById(R.id.userMessagesListView);
        emptyText = (TextView) root.findViewById(R.id.userMessagesEmptyText);
        progress = (ProgressBar) root.findViewById(R.id.userMessagesProgress);
        inputText = (EditText) root.findViewById(R.id.userMessagesInputText);
        sendButton = (ImageView) root.findViewById(R.id.userMessagesSendButton);

        final BaseActivity activity = getMainActivity();
        adapter = new MessageListAdapter(activity, listView, shownMessages, searchMatches,
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMessageMenu(v);
                        return true;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageMenu(v);
                    }
                },
                new MessageListAdapter.RefreshCallback() {
                    @Override
                    public void run() {
                        relayoutList("refresh");
                    }
                },
                dialogId,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v != null ? v.getTag() : null;
                        if (tag instanceof AppLog.GridSpec) {
                            AppLog.GridSpec quoted = (AppLog.GridSpec) tag;
                            showMessage(quoted.primaryId, quoted.secondaryId);
                        }
                    }
                },
                new MarkIconListener(MarkIconListener.FAVORITE),
                new MarkIconListener(MarkIconListener.FLAG),
                new MarkIconListener(MarkIconListener.REMINDER));
        // the rows are laid out for the list's width: the screen's until the list has one
        Point screen = activity != null ? activity.getScreenSize() : null;
        adapter.availableWidth = screen != null ? screen.x : 0;
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left;
                if (width > 0 && adapter != null && width != adapter.availableWidth) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter == null) return;
                            adapter.availableWidth = width;
                            adapter.rebuildItems();
                            relayoutList("width");
                        }
                    });
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && visibleItemCount > 0 && totalItemCount > 0 && !loading && !firstLoad
                        && loadedStored < storedTotal) {
                    loadOlder();
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        String draft = SqlUtils.Drafts.getDraftText(USERS_CATALOG, dialogId, DRAFT_TYPE_MESSAGE);
        if (!StringUtils.isEmpty(draft)) {
            inputText.setText(draft);
        }
        setCachedView(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPinned();
        loadHistory(scrollTarget, "create");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstLoad) {
            reloadList("resume");
        }
    }

    @Override
    public void onPause() {
        saveDraft();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (listView != null) {
            listView.setOnScrollListener(null);
        }
        listView = null;
        adapter = null;
        pinnedLayout = null;
        emptyText = null;
        progress = null;
        inputText = null;
        sendButton = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BaseActivity activity = getMainActivity();
        if (activity != null) {
            BaseActivity.postToUi(activity, new LayoutRefreshTask(this, true));
        }
    }

    @Override
    public void onLoadingChanged(boolean on) {
        if (progress != null) {
            progress.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    /** The key this chat is registered under among the open screens. */
    @Override
    public String getScreenName() {
        return PageKeys.of(USERS_CATALOG, dialogId, PageKeys.DIALOG);
    }

    @Override
    public String getMessageKey() {
        return String.format(Locale.US, "OUMF:%d", dialogId);
    }

    @Override
    public String describe() {
        return String.format(Locale.US, "OtherUserMessagesFragment>user=%d", dialogId);
    }

    public BaseActivity getBaseActivity() {
        return getMainActivity();
    }

    private void readArguments(Bundle args) {
        if (args == null) return;
        String key = args.getString("bundle_param_element");
        AppLog.ElementId user = StringUtils.isEmpty(key) ? null : StringUtils.parseElementId(key);
        if (user != null && user.first == USERS_CATALOG && user.second > 0) {
            dialogId = user.second;
        }
        ownerId = dialogId;
        marksOwner = CatalogManager.getElement(dialogId, USERS_CATALOG);
        String search = args.getString("messages_start_search_string");
        searchString = StringUtils.isEmpty(search) ? null : search.toLowerCase(Locale.getDefault());
        String target = args.getString("msg_to_scroll_to_on_start");
        if (!StringUtils.isEmpty(target)) {
            AppLog.ElementId id = StringUtils.parseElementId(target);
            if (id != null && (id.first > 0 || id.second > 0)) {
                scrollTarget = id;
            }
        }
    }

    //-------------------------------------
    //	Messages of the bus
    //-------------------------------------

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 169:   // RM_USER_UPLOAD_TASK_COMPLETE
                if (msg.arg1 == dialogId && msg.obj instanceof UploadResult) {
                    applyUploadResult((UploadResult) msg.obj);
                    return true;
                }
                break;
            case 56:    // RM_MESSAGES_CHANGED (arg2 1: read here)
                if (!(msg.arg1 == dialogId && msg.arg2 == 1)) {
                    reloadList("messages_changed");
                }
                break;
            case 60:    // RM_NOTIFICATIONS_CHANGED: pushed messages
            case 105:   // RM_USER_MESSAGE_SEND_DONE
            case 182:   // RM_SEND_MESSAGE_TO_USER_RESULT
                reloadList("messages_changed");
                break;
            case 64:    // RM_MARKS_CHANGED
            case 65:    // RM_REMINDERS_CHANGED
            case 67:    // RM_FLAGS_CHANGED
            case 111:   // RM_ONLINE_TABLE_OBJECT_CHANGE: favourites
            case 114:   // RM_PINNED_MESSAGES_CHANGED
                loadPinned();
                relayoutList("marks_changed");
                break;
            case 142:   // RM_NEED_TO_INVALIDATE_SCROLL: a message was expanded or folded
                if (msg.arg2 == dialogId) {
                    relayoutList("expand");
                }
                break;
            case 1:     // catalogs loaded: the names
            case 3:
            case 86:    // RM_DOWNLOAD_COMPLETE: a picture of a message
                relayoutList("refresh");
                break;
            default:
                break;
        }
        return false;
    }

    //-------------------------------------
    //	Loading
    //-------------------------------------

    /** Loads the history down to message target (null: the last page) on the task thread. */
    private void loadHistory(AppLog.ElementId target, String reason) {
        if (dialogId <= 0 || loading) return;
        storedTotal = countStored();
        int limit;
        AppLog.ElementId anchor = null;
        if (target != null && SqlUtils.Msgs.existsMsg(target.first, target.second)) {
            anchor = target;
            limit = storedTotal + 1;
        } else {
            if (target != null) {
                toast(R.string.chat_message_not_found);
                scrollTarget = null;
            }
            anchor = oldestOfLast(Math.max(wantedCount, PAGE_SIZE));
            // rows of one date may come in another order: some more than the page
            limit = Math.max(wantedCount, PAGE_SIZE) + 10;
        }
        collectUnstored();
        if (anchor == null) {
            // nothing stored: the pushed and unsent messages only
            finishLoading(2);
            return;
        }
        loading = true;
        Log2.info(TAG, String.format(Locale.US, "%s load %s till %d:%d", describe(), reason, anchor.first, anchor.second));
        TaskScheduler.post(new UploadMessagesTask(this, anchor.first, anchor.second, this, limit));
    }

    /** The next page of older messages. */
    private void loadOlder() {
        if (shownMessages.size() > 0) {
            MessageItem top = shownMessages.get(0);
            keepTopKey = new AppLog.ElementId(top.chatId, top.messageId);
            View first = listView != null ? listView.getChildAt(0) : null;
            keepTopOffset = first != null ? first.getTop() : 0;
        }
        wantedCount = loadedStored + PAGE_SIZE;
        loadHistory(null, "older");
    }

    /** Loads the chat again as far back as it is loaded now. */
    public void reloadList(String reason) {
        if (loading) {
            reloadRequested = true;
            return;
        }
        wantedCount = Math.max(loadedStored, PAGE_SIZE);
        keepPosition();
        loadHistory(scrollTarget, reason);
    }

    /** Lays the rows out again (their sizes changed) keeping the list where it is. */
    public void relayoutList(String reason) {
        if (adapter == null || listView == null) return;
        keepPosition();
        adapter.notifyDataSetChanged();
        restorePosition();
    }

    /** The load ended; mode 2: it brought nothing (called from the task thread too). */
    public void finishLoading(final int mode) {
        BaseActivity activity = getMainActivity();
        Runnable done = new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (mode == 2) {
                    dbMessages.clear();
                    mergedMessages.clear();
                    mergedMessages.addAll(pendingMessages);
                    Collections.sort(mergedMessages, new MessageOrder());
                    markGroups(mergedMessages);
                    showMerged();
                }
                firstLoad = false;
                onLoadingChanged(false);
                reloadIfRequested();
            }
        };
        if (activity != null && BaseActivity.isActive(activity)) {
            BaseActivity.postToUi(activity, done);
        } else {
            loading = false;
        }
    }

    private void applyUploadResult(UploadResult result) {
        loading = false;
        dbMessages = result.dbMessages != null ? result.dbMessages : new ArrayList<MessageItem>();
        pendingMessages = result.pendingMessages != null ? result.pendingMessages : new ArrayList<MessageItem>();
        mergedMessages = result.mergedMessages != null ? result.mergedMessages : new ArrayList<MessageItem>();
        duplicateFound = result.duplicateFound;
        maxLoadedId = result.maxLoadedId;
        maxFlag = result.maxFlag;
        markedCount = result.markedCount;
        markedTotal = result.markedTotal;
        loadedStored = countStoredIn(mergedMessages);
        showMerged();
        if (scrollTarget != null && result.elementId != null && scrollTarget.equals(result.elementId)) {
            int index = indexOfShown(scrollTarget.first, scrollTarget.second);
            if (index >= 0 && listView != null) {
                listView.setSelection(index);
                MessageItem item = shownMessages.get(index);
                item.setHighlighted(true);
            }
            scrollTarget = null;
        } else if (firstLoad) {
            scrollToBottom();
        } else {
            restorePosition();
        }
        firstLoad = false;
        markRead();
        reloadIfRequested();
    }

    private void reloadIfRequested() {
        if (reloadRequested && !loading) {
            reloadRequested = false;
            reloadList("requested");
        }
    }

    /** Stored messages of the chat (not deleted). */
    private int countStored() {
        return Database.queryInt(String.format(Locale.US, "SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=%d AND MSG_SERSTATUS<%d",
                dialogId, MessageItem.STATUS_DELETED), 0);
    }

    /** The oldest of the chat's last count stored messages, null when there is none. */
    private AppLog.ElementId oldestOfLast(int count) {
        AppLog.ElementId oldest = null;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.Msgs.selectRecentIds(dialogId, count));
            if (c != null && c.moveToFirst()) {
                do {
                    oldest = new AppLog.ElementId(c.getInt(0), c.getInt(1));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        return oldest;
    }

    /** Keeps in pendingMessages the unsent messages and adds the pushed ones not stored yet. */
    private void collectUnstored() {
        ArrayList<MessageItem> kept = new ArrayList<MessageItem>();
        for (MessageItem item : pendingMessages) {
            // unsent ones: the sent ones are read from MSGS
            if (!item.isRemote() && (item.isSending() || item.isFailed())) kept.add(item);
        }
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.MsgPush.selectByUser(dialogId));
            if (c != null && c.moveToFirst()) {
                do {
                    int serId = c.getInt(0);
                    int numId = c.getInt(1);
                    if (SqlUtils.Msgs.existsMsg(serId, numId)) continue;
                    int readStatus = c.getInt(7);
                    MessageItem pushed = new MessageItem(serId, numId, dialogId, dialogId, false, false, false,
                            c.getInt(3), c.getString(5),
                            readStatus == 0 ? MessageItem.STATUS_DELIVERED : MessageItem.STATUS_READ, true);
                    kept.add(pushed);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "pushed messages " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        pendingMessages = kept;
    }

    private static int countStoredIn(ArrayList<MessageItem> items) {
        int count = 0;
        for (MessageItem item : items) {
            if (item.isRemote() && !item.isNew()) count++;
        }
        return count;
    }

    /** Sets which messages start a day and a group (same direction, within an hour). */
    private static void markGroups(ArrayList<MessageItem> items) {
        MessageItem previous = null;
        for (MessageItem item : items) {
            item.showDate = previous == null || !ChatUtils.isSameDay(item.textId, previous.textId);
            item.firstInGroup = previous == null || item.outgoing != previous.outgoing
                    || item.textId - previous.textId >= 3600;
            previous = item;
        }
    }

    /** Shows mergedMessages (without the hidden ones) with the search matches. */
    private void showMerged() {
        shownMessages.clear();
        searchMatches.clear();
        for (MessageItem item : mergedMessages) {
            if (item == null || item.isHidden()) continue;
            shownMessages.add(item);
            if (searchString != null && item.text.toLowerCase(Locale.getDefault()).contains(searchString)) {
                searchMatches.add(item.chatId, item.messageId);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyText != null) {
            emptyText.setVisibility(shownMessages.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private int indexOfShown(int chatId, int messageId) {
        for (int i = 0; i < shownMessages.size(); i++) {
            MessageItem item = shownMessages.get(i);
            if (item.chatId == chatId && item.messageId == messageId) return i;
        }
        return -1;
    }

    private void keepPosition() {
        if (listView == null || shownMessages.isEmpty()) return;
        int first = listView.getFirstVisiblePosition();
        if (first < 0 || first >= shownMessages.size()) return;
        MessageItem top = shownMessages.get(first);
        keepTopKey = new AppLog.ElementId(top.chatId, top.messageId);
        View child = listView.getChildAt(0);
        keepTopOffset = child != null ? child.getTop() : 0;
    }

    private void restorePosition() {
        if (listView == null || keepTopKey == null) return;
        int index = indexOfShown(keepTopKey.first, keepTopKey.second);
        if (index >= 0) {
            listView.setSelectionFromTop(index, keepTopOffset);
        }
        keepTopKey = null;
    }

    private void scrollToBottom() {
        if (listView == null || shownMessages.isEmpty()) return;
        final int last = shownMessages.size() - 1;
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView != null) listView.setSelection(last);
            }
        });
    }

    /** Scrolls to message chatId:messageId, loading the history down to it when needed. */
    public void showMessage(int chatId, int messageId) {
        int index = indexOfShown(chatId, messageId);
        if (index >= 0) {
            if (listView != null) listView.setSelection(index);
            return;
        }
        scrollTarget = new AppLog.ElementId(chatId, messageId);
        loadHistory(scrollTarget, "show_message");
    }

    //-------------------------------------
    //	Reading
    //-------------------------------------

    /** Marks the incoming messages shown read, in MSGS and MSG_PUSH. */
    private void markRead() {
        boolean changed = false;
        int lastDate = 0;
        for (MessageItem item : shownMessages) {
            if (item.isUnread()) {
                if (item.isNew()) {
                    SqlUtils.MsgPush.markRead(item.chatId, item.messageId);
                }
                lastDate = Math.max(lastDate, item.textId);
                changed |= item.markAsRead();
            }
        }
        if (!changed) return;
        Database.execSql(SqlUtils.Msgs.updateStatusByUser(dialogId, lastDate, MessageItem.DIRECTION_INCOMING,
                MessageItem.STATUS_READ, MessageItem.STATUS_READ, nextOperationId()));
        QueryBuilder qb = new QueryBuilder("MSG_PUSH");
        qb.values.put("MP_READ_STATUS", 1);
        qb.where.put("MP_USER_ID", dialogId);
        Database.execSql(qb.buildUpdate());
        relayoutList("read");
        MessageBus.send(56, dialogId, 1, null);
    }

    private static int nextOperationId() {
        return Database.queryInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM MSGS", 0) + 1;
    }

    //-------------------------------------
    //	Sending
    //-------------------------------------

    private void saveDraft() {
        if (inputText == null || dialogId <= 0) return;
        String text = inputText.getText().toString();
        if (text.trim().length() == 0) {
            SqlUtils.Drafts.deleteDraft(USERS_CATALOG, dialogId, DRAFT_TYPE_MESSAGE);
        } else {
            SqlUtils.Drafts.saveDraft(USERS_CATALOG, dialogId, DRAFT_TYPE_MESSAGE, Session.currentTime(), text, "");
        }
    }

    private void sendMessage() {
        if (inputText == null) return;
        String text = inputText.getText().toString().trim();
        if (text.length() == 0) return;
        if (dialogId <= 0) {
            toast(R.string.chat_no_user);
            return;
        }
        MessageItem local = new MessageItem(0, 0, dialogId, dialogId, true, false, false, Session.currentTime(), text,
                MessageItem.STATUS_SENDING, false);
        local.localId = ++localCounter;
        pendingMessages.add(local);
        inputText.setText("");
        SqlUtils.Drafts.deleteDraft(USERS_CATALOG, dialogId, DRAFT_TYPE_MESSAGE);
        showLocal();
        scrollToBottom();
        send(local);
    }

    /** Sends a local message to the server: a PacketJob of the personal message type to the user. */
    private void send(MessageItem local) {
        local.status = MessageItem.STATUS_SENDING;
        PacketJob job = new PacketJob();
        job.description = "chat.send." + dialogId;
        job.initWithEncodedText(dialogId, MESSAGE_TYPE, local.text);
        job.setCallback(new SendResult(local));
        if (!Session.isOnline() || !Session.getSendQueue().enqueue(job)) {
            Log2.warn(TAG, describe() + " send: offline");
            local.status = MessageItem.STATUS_FAILED;
            toast(R.string.chat_send_offline);
        }
        relayoutList("send");
    }

    /** Merges the unsent messages in after a change of theirs (without reading the history again). */
    private void showLocal() {
        ArrayList<MessageItem> all = new ArrayList<MessageItem>(mergedMessages);
        for (MessageItem item : pendingMessages) {
            if (!all.contains(item)) all.add(item);
        }
        Collections.sort(all, new MessageOrder());
        markGroups(all);
        mergedMessages = all;
        showMerged();
    }

    /** The end of a sending job: stores the message under the key the server gave it, or marks it failed. */
    private class SendResult implements Handler.Callback {
        private final MessageItem local;

        SendResult(MessageItem local) {
            this.local = local;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 15 || !(msg.obj instanceof PacketJob)) return false;
            final PacketJob job = (PacketJob) msg.obj;
            final boolean ok = job.errorCode == 0;
            if (ok) {
                storeSent(job);
            }
            BaseActivity activity = getMainActivity();
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        local.status = MessageItem.STATUS_DELIVERED;
                        pendingMessages.remove(local);
                        reloadList("sent");
                    } else {
                        local.status = MessageItem.STATUS_FAILED;
                        toast(R.string.chat_send_failed);
                        relayoutList("send_failed");
                    }
                }
            };
            if (activity != null && BaseActivity.isActive(activity)) {
                BaseActivity.postToUi(activity, update);
            } else {
                local.status = ok ? MessageItem.STATUS_DELIVERED : MessageItem.STATUS_FAILED;
                if (ok) {
                    pendingMessages.remove(local);
                }
            }
            if (ok) {
                MessageBus.send(105, dialogId, 0, null);
            }
            return true;
        }

        /** The sent message as a MSGS row: outgoing, delivered. */
        private void storeSent(PacketJob job) {
            Job.ReplyHeader reply = job.reply;
            int serId = reply != null ? reply.serID : 0;
            int numId = reply != null ? reply.numID : 0;
            int operation = nextOperationId();
            if (serId <= 0 && numId <= 0) {
                numId = -operation;
            }
            int date = reply != null && reply.msgTypeOrDate > 0 ? reply.msgTypeOrDate : local.textId;
            ContentValues values = new ContentValues();
            values.put("MSG_SER_ID", serId);
            values.put("MSG_NUM_ID", numId);
            values.put("MSG_USER_ID", dialogId);
            values.put("MSG_INCREMENT_ID", Database.queryInt(SqlUtils.Msgs.maxIncrementAll(), 0) + 1);
            values.put("MSG_DIRECTION", MessageItem.DIRECTION_OUTGOING);
            values.put("MSG_DATE", date);
            values.put("MSG_CONTENT", local.text);
            values.put("MSG_SERSTATUS", MessageItem.STATUS_DELIVERED);
            values.put("MSG_SERMODSTATUS", 0);
            values.put("OPERATION_INCREMENT_ID", operation);
            Database.replace("MSGS", null, values);
        }
    }

    //-------------------------------------
    //	Menus
    //-------------------------------------

    /** The menu of a message row (its menu icon holds the message as tag). */
    private void showMessageMenu(View anchor) {
        Object tag = anchor != null ? anchor.getTag() : null;
        if (!(tag instanceof MessageItem)) return;
        final MessageItem item = (MessageItem) tag;
        BaseActivity host = getBaseActivity();
        if (host == null) return;
        ArrayList<PopupMenuHelper.MenuItem2> items = new ArrayList<PopupMenuHelper.MenuItem2>();
        items.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_copy", getString(R.string.chat_copy_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = StringUtils.toPlainText(item.text);
                        if (StringUtils.copyToClipboard(getContext(), text, "message") >= 0) {
                            toast(R.string.chat_text_copied);
                        }
                    }
                }));
        if (item.isRemote()) {
            boolean favorite = InlineCalendar.hasValue(FAVORITES_PARAM, item.chatId, item.messageId);
            items.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_favorites_star_standard",
                    getString(favorite ? R.string.chat_remove_favorite : R.string.chat_add_favorite),
                    new MarkToggleListener(this, true, item)));
        }
        if (item.outgoing && item.isFailed()) {
            items.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_status_message_sending",
                    getString(R.string.chat_send_again), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(item);
                }
            }));
        }
        Point max = host.getScreenSize();
        PopupMenuHelper.showMenu(items, host, anchor, max.x, max.y, host.getTopInset(), host.getBottomInset(), false);
    }

    /** The favourite star, flag and reminder icons of a row (the message as tag): act on the message's mark. */
    private class MarkIconListener implements View.OnClickListener {
        static final int FAVORITE = 0;
        static final int FLAG = 1;
        static final int REMINDER = 2;
        private final int kind;

        MarkIconListener(int kind) {
            this.kind = kind;
        }

        @Override
        public void onClick(View v) {
            Object tag = v != null ? v.getTag() : null;
            if (!(tag instanceof MessageItem)) return;
            MessageItem item = (MessageItem) tag;
            FavoriteStore.MarkInfo info = FavoriteStore.findMark(new FavoriteStore.MessageMarkQuery(
                    new AppLog.ElementId(item.chatId, item.messageId), MARKS_TAB));
            if (kind == FAVORITE) {
                new UnfavoriteClickListener(AppConfig.this, info, item).onClick(v);
                return;
            }
            if (info == null || !info.found || info.element == null) {
                toast(R.string.chat_no_mark);
                return;
            }
            MessageMenuListener menu = new MessageMenuListener(AppConfig.this, getBaseActivity());
            if (kind == FLAG) {
                new FlagMenuListener(menu, info, v).onClick(v);
            } else {
                new ReminderMenuListener(menu, info).onClick(v);
            }
        }
    }

    //-------------------------------------
    //	Favourite (pinned) messages
    //-------------------------------------

    /** Reads the chat's favourite messages, in the saved order, and shows them above the list. */
    public void loadPinned() {
        pinnedItems.clear();
        final ArrayList<int[]> order = new ArrayList<int[]>();
        final ArrayList<String> texts = new ArrayList<String>();
        Cursor c = null;
        try {
            c = InlineCalendar.queryByReceiver(FAVORITES_PARAM, Element.makeKey(USERS_CATALOG, ownerId));
            if (c != null && c.moveToFirst()) {
                int serCol = c.getColumnIndex("SM_SERID");
                int numCol = c.getColumnIndex("SM_NUMID");
                int valueCol = c.getColumnIndex("SM_VALUE");
                int dateCol = c.getColumnIndex("SM_MSG_DATE");
                int textCol = c.getColumnIndex("SM_MSG_TEXT");
                do {
                    int value = c.getInt(valueCol);
                    if (value <= 0) continue;
                    order.add(new int[]{c.getInt(serCol), c.getInt(numCol), c.getInt(dateCol), value, texts.size()});
                    texts.add(c.getString(textCol));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "favourites " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        Collections.sort(order, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[3] != b[3] ? a[3] - b[3] : a[2] - b[2];
            }
        });
        ArrayList<String> sortedTexts = new ArrayList<String>();
        for (int[] row : order) {
            pinnedItems.add(new AppLog.GridSpec(row[0], row[1], row[2]));
            sortedTexts.add(texts.get(row[4]));
        }
        showPinned(sortedTexts);
    }

    private void showPinned(ArrayList<String> texts) {
        if (pinnedLayout == null) return;
        pinnedLayout.removeAllViews();
        BaseActivity activity = getMainActivity();
        if (activity == null || pinnedItems.isEmpty()) {
            pinnedLayout.setVisibility(View.GONE);
            return;
        }
        MessageMenuListener menuListener = new MessageMenuListener(this, activity);
        for (int i = 0; i < pinnedItems.size(); i++) {
            final AppLog.GridSpec spec = pinnedItems.get(i);
            View row = LayoutInflater.from(activity).inflate(R.layout.user_messages_pinned_item_layout, pinnedLayout, false);
            TextView text = (TextView) row.findViewById(R.id.userMessagesPinnedText);
            ImageView menu = (ImageView) row.findViewById(R.id.userMessagesPinnedMenu);
            String preview = StringUtils.toPlainText(texts.get(i));
            text.setText(TextUtils.isEmpty(preview) ? getString(R.string.chat_favorite_no_text) : preview);
            menu.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_message_menu"));
            menu.setTag(spec);
            menu.setOnClickListener(menuListener);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessage(spec.primaryId, spec.secondaryId);
                }
            });
            pinnedLayout.addView(row);
        }
        pinnedLayout.setVisibility(View.VISIBLE);
    }

    /** Position of message primaryId:secondaryId among the favourites, -1 when it is not one. */
    public int findPinnedPosition(int primaryId, int secondaryId) {
        for (int i = 0; i < pinnedItems.size(); i++) {
            AppLog.GridSpec spec = pinnedItems.get(i);
            if (spec.primaryId == primaryId && spec.secondaryId == secondaryId) return i;
        }
        return -1;
    }

    /** Moves favourite spec to position in items. */
    public void movePinned(AppLog.GridSpec spec, int position, ArrayList<AppLog.GridSpec> items) {
        if (spec == null || items == null) return;
        int from = -1;
        for (int i = 0; i < items.size(); i++) {
            AppLog.GridSpec s = items.get(i);
            if (s.primaryId == spec.primaryId && s.secondaryId == spec.secondaryId) {
                from = i;
                break;
            }
        }
        if (from < 0) return;
        AppLog.GridSpec moved = items.remove(from);
        items.add(Math.max(0, Math.min(position, items.size())), moved);
    }

    /** Saves the order of the favourites (their SM_VALUE: 1, 2, ...) and shows it. */
    public void savePinnedOrder(ArrayList<AppLog.GridSpec> items) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            AppLog.GridSpec spec = items.get(i);
            InlineCalendar.updateMsgValue(FAVORITES_PARAM, spec.primaryId, spec.secondaryId, i + 1);
        }
        loadPinned();
    }

    //-------------------------------------
    //	Helpers of the loader
    //-------------------------------------

    /** Whether message chatId:messageId (of user userId) is among the ones already loaded. */
    public static boolean containsMessage(HashSet<Integer> users, AppLog.ElementId.CacheStore keys, int userId,
                                          int chatId, int messageId) {
        if (keys == null || !keys.contains(chatId, messageId)) return false;
        return users == null || users.contains(userId);
    }

    /**
     * Removes the copies of message chatId:messageId from the merged and the loaded lists, to be replaced by the
     * row read now: all of them with {@code all}, else only pushed copies. found/matched: removed from each list.
     */
    public static CheckResult removePushMessage(ArrayList<MessageItem> merged, ArrayList<MessageItem> loaded,
                                                int userId, int chatId, int messageId, boolean all) {
        CheckResult result = new CheckResult();
        result.found = removeCopies(merged, chatId, messageId, all);
        result.matched = removeCopies(loaded, chatId, messageId, all);
        return result;
    }

    private static boolean removeCopies(ArrayList<MessageItem> items, int chatId, int messageId, boolean all) {
        if (items == null) return false;
        boolean removed = false;
        Iterator<MessageItem> it = items.iterator();
        while (it.hasNext()) {
            MessageItem item = it.next();
            if (item != null && item.chatId == chatId && item.messageId == messageId && (all || item.isNew())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void toast(int resId) {
        if (getContext() != null) {
            Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
        }
    }

    /** Messages by date; unsent ones (no key yet) by the order they were written. */
    public static class MessageOrder implements Comparator<MessageItem> {
        @Override
        public int compare(MessageItem a, MessageItem b) {
            if (a.textId != b.textId) return a.textId < b.textId ? -1 : 1;
            if (a.isRemote() != b.isRemote()) return a.isRemote() ? -1 : 1;
            if (!a.isRemote()) return a.localId - b.localId;
            if (a.chatId != b.chatId) return a.chatId < b.chatId ? -1 : 1;
            return a.messageId < b.messageId ? -1 : (a.messageId == b.messageId ? 0 : 1);
        }
    }

    /** What UploadMessagesTask loaded, for the chat to show. */
    public static class UploadResult {
        public ArrayList<MessageItem> dbMessages;
        public ArrayList<MessageItem> pendingMessages;
        public ArrayList<MessageItem> mergedMessages;
        public boolean duplicateFound;
        public int maxLoadedId;
        public int maxFlag;
        /** Index in mergedMessages of the message loaded down to. */
        public int anchorIndex = -1;
        public int markedCount;
        public int markedTotal;
        /** The message loaded down to. */
        public AppLog.ElementId elementId;
    }

    /** Outcome of removePushMessage. */
    public static class CheckResult {
        public boolean found;
        public boolean matched;
    }
}
