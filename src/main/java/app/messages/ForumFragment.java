package app.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.ForumCache;
import app.forum.ForumManager;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.ForumMessageSync;
import app.job.Session;
import app.menu.ForumMessage;
import app.menu.ForumMessageAdapter;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.PageKeys;
import app.ui.PreferenceStore;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OneForumMessageActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The channel (forum) tab of a user's or element's page: the messages of the element's forum, oldest first, read
 * from the local database (MarkLoader) for a logged-in user or from the server for a guest (UnauthForumLoader); it
 * scrolls to the message it was opened at (or to the newest one), marks the forum read up to the last message seen,
 * loads earlier messages on request, and opens the editor of a new message for the channel's members.
 */
public class ForumFragment extends BaseMarksFragment implements View.OnClickListener {

    private static final String TAG = "OFF";
    private static final String PINNED_SECTION = "forum_pinned_order";
    /** How many earlier messages one request asks the server for. */
    private static final int PAGE_SIZE = 20;

    private static final ExecutorService loaders = Executors.newSingleThreadExecutor();

    //-------------------------------------
    //	Results of the loaders
    //-------------------------------------

    /** The result of a MarkLoader: the forum's messages as loaded from the database, and the state of the load. */
    public static class MarkPayload {
        public int kind;
        public int groupId;
        public int userId;
        public int subjectId;
        public int typeId;
        public int maxA;
        public int maxB;
        public int offset;
        public boolean flagEnabled;
        public ArrayList<ForumMessage> merged;
        public ArrayList<ForumMessage> loaded;
        public ArrayList<ForumMessage> pending;
        public HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore> extraMarks;
        public boolean hasDup;
        public int dupCount;
        public int countA;
        public int countB;
        public int loadedCount;
        public int targetX = -1;
        public int targetY = -1;
        public int loadMode = -1;
        public boolean forceLoad;
        public int sourceFlag;
        public String sessionKey;

        /** An empty result (nothing was loaded) of forum groupId:userId. */
        public MarkPayload(int groupId, int userId, int sourceFlag, String sessionKey) {
            this.groupId = groupId;
            this.userId = userId;
            this.sourceFlag = sourceFlag;
            this.sessionKey = sessionKey;
            this.merged = new ArrayList<>();
            this.loaded = new ArrayList<>();
            this.pending = new ArrayList<>();
            this.extraMarks = new HashMap<>();
        }

        public MarkPayload(int kind, int groupId, int userId, int subjectId, int typeId, int maxA, int maxB, int offset,
                           boolean flagEnabled, ArrayList<ForumMessage> merged, ArrayList<ForumMessage> loaded,
                           ArrayList<ForumMessage> pending,
                           HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore> extraMarks, boolean hasDup,
                           int dupCount, int countA, int countB, int loadedCount, int targetX, int targetY,
                           int loadMode, boolean forceLoad, int sourceFlag, String sessionKey) {
            this.kind = kind;
            this.groupId = groupId;
            this.userId = userId;
            this.subjectId = subjectId;
            this.typeId = typeId;
            this.maxA = maxA;
            this.maxB = maxB;
            this.offset = offset;
            this.flagEnabled = flagEnabled;
            this.merged = merged != null ? merged : new ArrayList<ForumMessage>();
            this.loaded = loaded != null ? loaded : new ArrayList<ForumMessage>();
            this.pending = pending != null ? pending : new ArrayList<ForumMessage>();
            this.extraMarks = extraMarks != null ? extraMarks : new HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore>();
            this.hasDup = hasDup;
            this.dupCount = dupCount;
            this.countA = countA;
            this.countB = countB;
            this.loadedCount = loadedCount;
            this.targetX = targetX;
            this.targetY = targetY;
            this.loadMode = loadMode;
            this.forceLoad = forceLoad;
            this.sourceFlag = sourceFlag;
            this.sessionKey = sessionKey;
        }
    }

    /** The result of an UnauthForumLoader: a page of the forum's messages from the server, or the error. */
    public static class ForumPageState {
        public final String forumKey;
        public final ArrayList<ForumMessage> messages;
        public final boolean hasMore;
        public final String errorText;

        public ForumPageState(String forumKey, ArrayList<ForumMessage> messages, boolean hasMore, String errorText) {
            this.forumKey = forumKey;
            this.messages = messages != null ? messages : new ArrayList<ForumMessage>();
            this.hasMore = hasMore;
            this.errorText = errorText;
        }
    }

    /** Orders the messages of a forum by their date, then by their ids. */
    public static class MarkComparator implements Comparator<ForumMessage> {
        @Override
        public int compare(ForumMessage a, ForumMessage b) {
            if (a == b) return 0;
            if (a == null) return 1;
            if (b == null) return -1;
            if (a.timestamp != b.timestamp) return a.timestamp < b.timestamp ? -1 : 1;
            if (a.address != b.address) return a.address < b.address ? -1 : 1;
            if (a.id != b.id) return a.id < b.id ? -1 : 1;
            return 0;
        }
    }

    /** The list of messages to show: without the missing and the hidden ones. */
    public static ArrayList<ForumMessage> filterList(ArrayList<ForumMessage> list) {
        if (list == null) return null;
        ArrayList<ForumMessage> result = new ArrayList<>(list.size());
        for (ForumMessage m : list) {
            if (m != null && !m.hidden) result.add(m);
        }
        return result;
    }

    /**
     * The message of list that is message groupA:groupB, or one more copy of the same material (materialId) already
     * there; null when there is none. authorId: the author of the message looked for (the copies of a material are
     * the author's reposts of it).
     */
    public static ForumMessage findDuplicate(ArrayList<ForumMessage> list, int authorId, int groupA, int groupB, String materialId) {
        if (list == null) return null;
        boolean byMaterial = materialId != null && materialId.length() > 0 && !"0".equals(materialId);
        for (ForumMessage m : list) {
            if (m == null) continue;
            if (m.address == groupA && m.id == groupB) return m;
            if (byMaterial && materialId.equals(m.materialId) && (authorId <= 0 || m.senderId == authorId)) return m;
        }
        return null;
    }

    /** Records that message groupA:groupB refers to (quotes, answers) message refA:refB, in the forum's reference index. */
    public static void applyGroupMarks(int groupA, int groupB, int refA, int refB,
                                       HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore> marks) {
        if (marks == null || refA <= 0 || refB <= 0) return;
        if (refA == groupA && refB == groupB) return;
        AppLog.ElementId key = new AppLog.ElementId(refA, refB);
        AppLog.ElementId.CacheStore refs = marks.get(key);
        if (refs == null) {
            refs = new AppLog.ElementId.CacheStore();
            marks.put(key, refs);
        }
        refs.add(groupA, groupB);
    }

    /** The screen key of the channel of element serId:numId. */
    public static String forumTag(int serId, int numId) {
        return PageKeys.of(serId, numId, PageKeys.FEED);
    }

    //-------------------------------------
    //	The list
    //-------------------------------------

    /** The list of the messages; it knows the offset that puts its last row at its bottom. */
    public static class ForumListView extends ListView {
        public ForumListView(Context context) {
            super(context);
        }

        public ForumListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** The top offset for the last row so that its bottom is at the list's bottom (0 when it is higher). */
        public int getYForScrollingToBottom() {
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int count = getChildCount();
            View last = count > 0 ? getChildAt(count - 1) : null;
            int rowHeight = last != null ? last.getHeight() : 0;
            return Math.max(0, height - rowHeight);
        }
    }

    //-------------------------------------
    //	State
    //-------------------------------------

    /** The element whose channel this is. */
    public Element element;
    /** Its catalog (FORUM_CAT_ID) and its id in it (FORUM_ID). */
    public int catalogId = -1;
    public int elementIndex = -1;

    // the forum (FORUM_ID, FORUM_CAT_ID), the thread (root message, -1: the whole forum) MarkLoader reads
    int forumId = -1;
    int topicId = -1;
    int subjectId = -1;
    int typeId = -1;
    int maxA;
    int maxB;
    boolean flagEnabled;
    ArrayList<ForumMessage> mergedList = new ArrayList<>();
    ArrayList<ForumMessage> loadedList = new ArrayList<>();
    ArrayList<ForumMessage> pendingList = new ArrayList<>();
    HashMap<AppLog.ElementId, AppLog.ElementId.CacheStore> extraMarks = new HashMap<>();
    int countA;
    int countB;
    boolean hasDup;
    int dupCount;

    /** The messages shown. */
    public ArrayList<ForumMessage> messages = new ArrayList<>();
    /** The pinned messages of the forum, in the order the user put them. */
    public ArrayList<AppLog.ElementId> markList = new ArrayList<>();

    public ForumListView listView;
    public ForumMessageAdapter adapter;
    /** The row the next scroll goes to (-1: the last one). */
    public int pendingScrollPosition = -1;
    /** The scroll kept over a restart: first row + 1, rows then, its top offset, the offset to restore. */
    public int storedX;
    public int storedY;
    public int storedOffset;
    public int storedPosition;

    private int msgSerId = -1;
    private int msgNumId = -1;
    private int rootSerId = -1;
    private int rootNumId = -1;
    private String searchString = "";
    private boolean scrollFromMark;

    private View contentView;
    private TextView statusText;
    private ProgressBar progress;
    private TextView loadEarlierText;
    private Button writeButton;
    private boolean viewsBound = false;
    private boolean firstLoadDone = false;
    private boolean scrolling = false;
    private boolean pendingReload = false;
    private boolean guestHasMore = false;
    private int loadSeq = 0;
    private String lastReadKey = null;

    public ForumFragment() {
    }

    //-------------------------------------
    //	Accessors (ElementTabsController keeps them over a restart)
    //-------------------------------------

    public int getElementKind() {
        return catalogId;
    }

    public int getElementOwnerType() {
        return elementIndex;
    }

    public int getMsgSerId() {
        return msgSerId;
    }

    public int getMsgNumId() {
        return msgNumId;
    }

    public int getRootMsgSerId() {
        return rootSerId;
    }

    public int getRootMsgNumId() {
        return rootNumId;
    }

    /** The view of the messages (the fragment's content). */
    public View getContentView() {
        return contentView;
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View v = inflater.inflate(R.layout.forum_fragment_layout, container, false);
            viewsBound = false;
            setCachedView(v);
            bindViews(v, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    /** Reads the arguments (the element, the message to open at) and sets up the views. */
    public void bindViews(View v, Bundle savedInstanceState) {
        if (viewsBound || v == null) return;
        contentView = v;
        Bundle args = getArgumentsOr(savedInstanceState);
        AppLog.ElementId id = Element.parseId(ExtrasHelper.getStringOrDefault(args, "bundle_param_element", ""));
        catalogId = id != null ? id.first : -1;
        elementIndex = id != null ? id.second : -1;
        element = (catalogId > 0 && elementIndex > 0) ? CatalogManager.getElement(elementIndex, catalogId) : null;
        forumId = elementIndex;
        topicId = catalogId;
        msgSerId = ExtrasHelper.getIntOrDefault(args, "forum_msg_ser_id", -1);
        msgNumId = ExtrasHelper.getIntOrDefault(args, "forum_msg_num_id", -1);
        rootSerId = ExtrasHelper.getIntOrDefault(args, "forum_msg_root_ser_id", -1);
        rootNumId = ExtrasHelper.getIntOrDefault(args, "forum_msg_root_num_id", -1);
        subjectId = rootSerId > 0 && rootNumId > 0 ? rootSerId : -1;
        typeId = rootSerId > 0 && rootNumId > 0 ? rootNumId : -1;
        searchString = ExtrasHelper.getStringOrDefault(args, "forums_start_search_string", "");
        scrollFromMark = ExtrasHelper.getBooleanOrDefault(args, "scroll_to_msg_from_corresponding_mark", false);
        storedX = ExtrasHelper.getIntOrDefault(args, "forum_scroll_first", 0);
        storedY = ExtrasHelper.getIntOrDefault(args, "forum_scroll_count", 0);
        storedOffset = ExtrasHelper.getIntOrDefault(args, "forum_scroll_offset", 0);
        storedPosition = storedOffset;
        loadPinnedOrder();

        statusText = (TextView) v.findViewById(R.id.forumStatusText);
        progress = (ProgressBar) v.findViewById(R.id.forumProgress);
        loadEarlierText = (TextView) v.findViewById(R.id.forumLoadEarlierText);
        writeButton = (Button) v.findViewById(R.id.forumWriteBtn);
        if (loadEarlierText != null) loadEarlierText.setOnClickListener(this);
        if (writeButton != null) writeButton.setOnClickListener(this);

        FrameLayout listContainer = (FrameLayout) v.findViewById(R.id.forumListContainer);
        listView = new ForumListView(v.getContext());
        listView.setDivider(null);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) markSeen();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        if (listContainer != null) {
            // under the status line and the progress
            listContainer.addView(listView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        BaseActivity activity = getMainActivity();
        if (activity != null) {
            adapter = createAdapter(activity);
            adapter.listView = listView;
            listView.setAdapter(adapter);
        }
        updateWriteButton();
        viewsBound = true;
        reloadData(true, "bindViews");
        // the server's latest messages of the forum (when the user may read it); they come as RM_FORUM_MESSAGES_CHANGED
        if (ForumCache.isForum(element) && Session.isLoggedIn()) loaders.execute(new ForumHistoryTask(this, this, element, 0, 0, 0, null));
    }

    private ForumMessageAdapter createAdapter(final BaseActivity activity) {
        View.OnClickListener openAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view != null ? view.getTag() : null;
                if (tag instanceof Element && BaseActivity.isActive(activity)) {
                    Element author = (Element) tag;
                    BaseActivity.openElement(activity, author.getId(), author.getCatalogId());
                }
            }
        };
        View.OnClickListener openQuoted = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view != null ? view.getTag() : null;
                if (tag instanceof ForumMessage) {
                    ForumMessage m = (ForumMessage) tag;
                    int position = findPosition(new AppLog.ElementId(m.refAddress, m.refId), messages);
                    if (position >= 0) scrollTo(position, 0, "quote");
                }
            }
        };
        return new ForumMessageAdapter(activity, messages, openAuthor, openAuthor, openQuoted, openQuoted, null,
                openAuthor, null, null, new AppLog.ElementId.CacheStore(), extraMarks, null,
                new MessageMenuClickListener(this), null, LinkMovementMethod.getInstance(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWriteButton();
        if (pendingReload) {
            pendingReload = false;
            reloadData(false, "onResume");
        }
    }

    @Override
    public void onPause() {
        keepScroll();
        // the bus reaches only visible fragments: what changes while hidden is loaded on the next resume
        pendingReload = true;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listView != null) listView.post(new ContentLayoutSetter(this, true));
    }

    @Override
    public void onLoadingChanged(boolean on) {
        if (progress != null) progress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenName() {
        return forumTag(catalogId, elementIndex);
    }

    @Override
    public String describe() {
        return String.format("ForumFragment>%d:%d", catalogId, elementIndex);
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) return;
        keepScroll();
        ExtrasHelper.putStringValue(outState, "bundle_param_element", Element.makeKey(catalogId, elementIndex));
        ExtrasHelper.putIntValue(outState, "forum_msg_ser_id", msgSerId);
        ExtrasHelper.putIntValue(outState, "forum_msg_num_id", msgNumId);
        ExtrasHelper.putIntValue(outState, "forum_msg_root_ser_id", rootSerId);
        ExtrasHelper.putIntValue(outState, "forum_msg_root_num_id", rootNumId);
        ExtrasHelper.putStringValue(outState, "forums_start_search_string", searchString);
        ExtrasHelper.putIntValue(outState, "forum_scroll_first", storedX);
        ExtrasHelper.putIntValue(outState, "forum_scroll_count", storedY);
        ExtrasHelper.putIntValue(outState, "forum_scroll_offset", storedOffset);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.forumLoadEarlierText) {
            loadEarlier();
        } else if (id == R.id.forumWriteBtn) {
            openEditor();
        }
    }

    //-------------------------------------
    //	Bus messages
    //-------------------------------------

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        switch (msg.what) {
            case 176:
                if (msg.obj instanceof MarkPayload) {
                    applyPayload((MarkPayload) msg.obj);
                    return true;
                }
                break;
            case 186:
                if (msg.obj instanceof ForumPageState) {
                    applyPage((ForumPageState) msg.obj);
                    return true;
                }
                break;
            case 99:
            case 97:
            case 98:
            case 106:
            case 160:
            case 161:
                // the forum's messages changed (received, sent, edited, deleted, pinned)
                if (msg.obj == null || msg.obj instanceof String || Element.matches(msg.obj, element)) {
                    reloadData(false, "bus " + MessageBus.formatArg1(msg.what, msg.arg1));
                }
                break;
            case 76:
            case 163:
                reloadFromCache("read info");
                break;
            case 170:
                if (msg.obj instanceof String) showStatus((String) msg.obj);
                break;
            case 12:
                updateWriteButton();
                reloadData(true, "authorized");
                break;
            default:
                break;
        }
        return false;
    }

    //-------------------------------------
    //	Loading
    //-------------------------------------

    /**
     * Loads the forum's messages again: from the database for a logged-in user, else a page from the server.
     * force: even when a load is running.
     */
    public void reloadData(boolean force, String reason) {
        if (element == null) {
            showStatus("Канал не найден");
            return;
        }
        if (!isAdded() && !force) {
            pendingReload = true;
            return;
        }
        logEvent("reloadData " + reason);
        int seq = ++loadSeq;
        onLoadingChanged(true);
        if (Session.isLoggedIn()) {
            // the loader reads the messages dated up to its third argument (ForumMessages.selectPage): all of them
            loaders.execute(new MarkLoader(this, this, Integer.MAX_VALUE, msgSerId, msgNumId, force, seq));
            // the loader sends nothing when it reads nothing: then, unless a later load runs, the page is empty
            final BaseActivity activity = getMainActivity();
            loaders.execute(() -> BaseActivity.postToUi(activity, () -> {
                if (seq != loadSeq || !messages.isEmpty()) return;
                onLoadingChanged(false);
                showMessages(new ArrayList<ForumMessage>());
            }));
        } else {
            loaders.execute(new UnauthForumLoader(this, Element.makeKey(catalogId, elementIndex), this, null, true));
        }
    }

    /** Shows again the messages loaded (the read marks or the layout changed). */
    public void reloadFromCache(String reason) {
        logEvent("reloadFromCache " + reason);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** A loader finished while the screen was gone: the next resume loads again. */
    public void postResult(int what) {
        pendingReload = true;
        onLoadingChanged(false);
        Log2.debug(TAG, String.format("%s result %d kept for resume", describe(), what));
    }

    public void sendResult(int what) {
        postResult(what);
    }

    private void applyPayload(MarkPayload payload) {
        if (payload.sessionKey != null && !payload.sessionKey.equals(getMessageKey())) return;
        if (payload.sourceFlag != 0 && payload.sourceFlag != loadSeq) return;
        onLoadingChanged(false);
        mergedList = payload.merged;
        loadedList = payload.loaded;
        pendingList = payload.pending;
        extraMarks.clear();
        extraMarks.putAll(payload.extraMarks);
        maxA = payload.maxA;
        maxB = payload.maxB;
        countA = payload.countA;
        countB = payload.countB;
        hasDup = payload.hasDup;
        dupCount = payload.dupCount;
        showMessages(payload.merged);
    }

    private void applyPage(ForumPageState page) {
        String key = Element.makeKey(catalogId, elementIndex);
        if (page.forumKey != null && !page.forumKey.equals(key)) return;
        onLoadingChanged(false);
        if (page.errorText != null) {
            showStatus(page.errorText);
            return;
        }
        guestHasMore = page.hasMore;
        ArrayList<ForumMessage> list = new ArrayList<>(page.messages);
        Collections.sort(list, new MarkComparator());
        loadedList = list;
        mergedList = list;
        showMessages(list);
    }

    /** Shows list (the pinned messages first, in the user's order), then scrolls as asked. */
    private void showMessages(ArrayList<ForumMessage> list) {
        int oldCount = messages.size();
        boolean atBottom = isAtBottom();
        arrange(list);
        if (adapter != null) adapter.notifyDataSetChanged();
        updateLoadEarlier();
        if (messages.isEmpty()) {
            showStatus(Session.isLoggedIn() ? "В канале пока нет сообщений" : "Нет сообщений");
        } else {
            showStatus(null);
        }
        if (messages.isEmpty()) return;

        int target = (msgSerId > 0 || msgNumId > 0) ? findPosition(new AppLog.ElementId(msgSerId, msgNumId), messages) : -1;
        if (!firstLoadDone) {
            firstLoadDone = true;
            if (target >= 0) {
                pendingScrollPosition = target;
            } else if (storedX > 0 && storedX - 1 < messages.size()) {
                pendingScrollPosition = storedX - 1;
            }
            scrollToBottom(false, scrollFromMark ? "open at mark" : "first load");
        } else if (atBottom && messages.size() > oldCount) {
            scrollToBottom(false, "new messages");
        }
    }

    /** Scrolls to pendingScrollPosition, else to the newest message. */
    public void scrollToBottom(boolean requestFocus, String reason) {
        if (scrolling) return;
        scrolling = true;
        new ScrollToBottomTask(this, requestFocus, reason).run();
    }

    /** Puts row position at y from the list's top. */
    public void scrollTo(int position, int y, String reason) {
        if (listView == null || position < 0) return;
        listView.setSelectionFromTop(position, y);
        logScrollEvent(String.format("scrollTo %d y=%d (%s)", position, y, reason));
    }

    /** A scroll is done: the kept scroll is used up, the rows seen count as read. */
    public void finishScroll(String reason) {
        scrolling = false;
        storedX = 0;
        storedY = 0;
        storedOffset = 0;
        storedPosition = 0;
        logScrollEvent("finishScroll " + reason);
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    markSeen();
                }
            });
        }
    }

    public void logScrollEvent(String event) {
        Log2.debug(TAG, String.format("%s scroll: %s", describe(), event));
    }

    public void logEvent(String event) {
        Log2.debug(TAG, String.format("%s %s", describe(), event));
    }

    /** Asks the server for the messages before the oldest one shown (a guest: the next page). */
    private void loadEarlier() {
        if (element == null) return;
        if (!Session.isLoggedIn()) {
            if (!guestHasMore) return;
            onLoadingChanged(true);
            loaders.execute(new UnauthForumLoader(this, Element.makeKey(catalogId, elementIndex), this,
                    new ArrayList<ForumMessage>(messages), false));
            return;
        }
        int oldest = messages.isEmpty() ? (int) (System.currentTimeMillis() / 1000L) : Collections.min(messages, new MarkComparator()).timestamp;
        boolean sent = new ForumMessageSync().requestMessages(elementIndex, catalogId, oldest, PAGE_SIZE, 0, null, 0);
        if (sent) {
            onLoadingChanged(true);
        } else {
            showStatus("Нет соединения с сервером");
        }
    }

    private void updateLoadEarlier() {
        if (loadEarlierText == null) return;
        boolean visible = Session.isLoggedIn() ? !messages.isEmpty() || firstLoadDone : guestHasMore;
        loadEarlierText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //-------------------------------------
    //	Reading and writing
    //-------------------------------------

    /** The forum counts as read up to the last message seen. */
    private void markSeen() {
        if (listView == null || messages.isEmpty() || !Session.isLoggedIn() || !isResumed()) return;
        int last = listView.getLastVisiblePosition();
        if (last < 0 || last >= messages.size()) return;
        ForumMessage m = messages.get(last);
        if (m == null) return;
        String key = Element.makeKey(m.address, m.id);
        if (key.equals(lastReadKey)) return;
        lastReadKey = key;
        ForumManager.updateForumPosition(m.address, m.id, elementIndex, catalogId);
    }

    /** Whether the user may write into the page's element: a channel (the only element a post reaches) he is in. */
    private boolean canWrite() {
        return ForumCache.isForum(element) && Session.isLoggedIn() && HistoryLoader.isMemberOrCached(element);
    }

    private void updateWriteButton() {
        if (writeButton != null) writeButton.setVisibility(canWrite() ? View.VISIBLE : View.GONE);
    }

    /** Opens the editor of a new message of the channel. */
    private void openEditor() {
        BaseActivity activity = getMainActivity();
        if (activity == null || element == null) return;
        Intent intent = new Intent(activity, OneForumMessageActivity.class);
        ExtrasHelper.putIntExtraValue(intent, "forum_action_type", 0);
        ExtrasHelper.putStringExtraValue(intent, "bundle_param_element", Element.makeKey(catalogId, elementIndex));
        BaseActivity.startActivityFromFragment(this, intent, "off:newMessage");
    }

    //-------------------------------------
    //	Positions and the pinned order
    //-------------------------------------

    /** The row of message id (serId:numId) in list; -1 when it is not there. */
    public int findPosition(AppLog.ElementId id, ArrayList<ForumMessage> list) {
        if (id == null || list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            ForumMessage m = list.get(i);
            if (m == null) continue;
            if (m.address == id.first && m.id == id.second) return i;
        }
        return -1;
    }

    /** The place of id in the pinned order; -1 when it is not pinned. */
    public int indexOf(AppLog.ElementId id, ArrayList<AppLog.ElementId> list) {
        if (id == null || list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            AppLog.ElementId e = list.get(i);
            if (e != null && e.first == id.first && e.second == id.second) return i;
        }
        return -1;
    }

    /** Moves pinned message id to place index of the order. */
    public void moveMark(AppLog.ElementId id, int index, ArrayList<AppLog.ElementId> list) {
        if (id == null || list == null) return;
        int from = indexOf(id, list);
        if (from < 0) return;
        AppLog.ElementId moved = list.remove(from);
        if (index < 0) index = 0;
        if (index > list.size()) index = list.size();
        list.add(index, moved);
    }

    /** Keeps the pinned order and shows the messages in it. */
    public void refreshMarks(ArrayList<AppLog.ElementId> list) {
        if (list != markList && list != null) {
            markList = new ArrayList<>(list);
        }
        savePinnedOrder();
        arrange(mergedList);
        reloadFromCache("pinned order");
    }

    /**
     * Puts the messages of list to show into messages: the pinned ones first in the order of markList (the order
     * follows the pinned messages: new ones join it at its end, unpinned ones leave it), then the others by date.
     */
    private void arrange(ArrayList<ForumMessage> list) {
        ArrayList<ForumMessage> shown = filterList(list);
        messages.clear();
        if (shown == null) return;
        ArrayList<ForumMessage> pinned = new ArrayList<>();
        ArrayList<ForumMessage> others = new ArrayList<>();
        for (ForumMessage m : shown) {
            if (m.isPinned()) pinned.add(m);
            else others.add(m);
        }
        ArrayList<AppLog.ElementId> order = new ArrayList<>();
        for (AppLog.ElementId id : markList) {
            if (findPosition(id, pinned) >= 0) order.add(id);
        }
        for (ForumMessage m : pinned) {
            AppLog.ElementId id = new AppLog.ElementId(m.address, m.id);
            if (indexOf(id, order) < 0) order.add(id);
        }
        boolean changed = !order.equals(markList);
        markList = order;
        if (changed) savePinnedOrder();
        for (AppLog.ElementId id : order) {
            int at = findPosition(id, pinned);
            if (at >= 0) messages.add(pinned.get(at));
        }
        messages.addAll(others);
    }

    private String pinnedKey() {
        return Element.makeKey(catalogId, elementIndex);
    }

    private void loadPinnedOrder() {
        markList = new ArrayList<>();
        String stored = PreferenceStore.getString(PINNED_SECTION, pinnedKey(), "", true);
        if (stored == null || stored.length() == 0) return;
        for (String part : stored.split(";")) {
            AppLog.ElementId id = Element.parseId(part);
            if (id != null && id.first > 0 && id.second > 0) markList.add(id);
        }
    }

    private void savePinnedOrder() {
        StringBuilder sb = new StringBuilder();
        for (AppLog.ElementId id : markList) {
            if (id == null) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(Element.makeKey(id.first, id.second));
        }
        PreferenceStore.putString(PINNED_SECTION, pinnedKey(), sb.toString(), true);
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    private boolean isAtBottom() {
        if (listView == null || adapter == null) return true;
        int count = adapter.getCount();
        return count == 0 || listView.getLastVisiblePosition() >= count - 1;
    }

    /** Keeps the scroll (first row seen and its offset) for a restart. */
    private void keepScroll() {
        if (listView == null || messages.isEmpty()) return;
        int first = listView.getFirstVisiblePosition();
        View row = listView.getChildAt(0);
        storedX = first + 1;
        storedY = messages.size();
        storedOffset = row != null ? Math.max(0, row.getTop()) : 0;
        storedPosition = storedOffset;
    }

    private void showStatus(String text) {
        if (statusText == null) return;
        statusText.setText(StringUtils.orDefault(text, ""));
        statusText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
