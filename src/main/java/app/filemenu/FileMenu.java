package app.filemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.Element;
import app.io.StringUtils;
import app.menu.MenuAdapter;
import app.menu.WebdavResource;
import app.menu.WebdavResourceAdapter;
import app.messages.OtherUserPublicFilesFragment;
import app.ui.ActivityResultUtils;
import app.ui.Log2;
import app.ui.PathUtils;
import app.ui.PreferenceStore;
import app.ui.RootPaths;
import app.ui.TextSizeHelper;
import app.ui.WebDavCredentialsDialog;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The WebDAV folder view of the public files screen and of an element's files tab: loads and shows a folder, walks
 * into folders and back, downloads and opens files, pastes copied or cut items, and feeds the file menu (upload,
 * new folder, downloads, date and size, sorting, the element's other folders) and the item menu listeners.
 */
public class FileMenu {

    static final String TAG = "WDPFC";

    /** A copy (isCopy) or a move waiting to be pasted: the item's URL and its name. */
    public static class CopyMoveRequest {
        public final String sourcePath;
        public final String name;
        public final boolean isFolder;
        public final boolean isCopy;

        public CopyMoveRequest(String sourcePath, String name, boolean isFolder, boolean isCopy) {
            this.sourcePath = sourcePath;
            this.name = name;
            this.isFolder = isFolder;
            this.isCopy = isCopy;
        }
    }

    // file menu items (MenuAdapter.Item.depth): what MenuItemClickListener switches on
    static final int ITEM_UPLOAD = 0;
    static final int ITEM_NEW_FOLDER = 1;
    static final int ITEM_DOWNLOADS = 2;
    static final int ITEM_FIRST_FOLDER = 3;
    static final int ITEM_LAST_FOLDER = 8;
    static final int ITEM_DATE_AND_SIZE = 9;
    static final int ITEM_FIRST_SORT = 10;
    static final int ITEM_SORT = 16;

    private static final String[] SORT_NAMES = {
            "По имени (А-Я)", "По имени (Я-А)", "Сначала новые", "Сначала старые", "Сначала большие", "Сначала маленькие"};
    private static final String MENU_ICON = "@drawable;vmg_empty";

    public final BaseActivity activity;
    /** The caption of the folder tree (the element's files, or the storage). */
    public String title;
    public String startUrl;
    public String currentUrl;
    /** The top folder the user may walk up to (null: the storage root). */
    public String topParentUrl;
    public Stack<String> pagesHistory;
    /** The folders from the storage root down to the start folder (an element's files tab). */
    public ArrayList<String> elementsPath;
    public int elementId;
    public int elementType;
    /** Which folders of the element are shown (modes of the files tab: 2 shared, 3 user's, 4..6 groups, 7 own). */
    public int userFoldersMode;
    /** Whether the folder is in a known storage, and its index in RootPaths. */
    public boolean hasWebDavSetting = false;
    public int webDavSettingIndex = -1;
    /** WebDAV root URL of the storage shown. */
    public String serverAddress;

    /** The folder shown (URL with a trailing "/"), and the folder a paste goes to. */
    String currentDir;
    String targetFolder;
    CopyMoveRequest pendingRequest;
    final ArrayList<WebdavResource> items = new ArrayList<>();
    WebdavResource parentItem;
    WebdavResourceAdapter listAdapter;

    // the file menu popup
    PopupWindow popup;
    View anchorView;
    int measuredHeight;
    int currentHeight;
    int contentWidth;
    /** 0/1 name up/down, 2/3 newest/oldest first, 4/5 biggest/smallest first. */
    int sortMode;
    /** 1: the files screen, 2: an element's files tab. */
    int viewMode;
    /** The user whose files tab this is (0 for other elements). */
    int userRole;

    private Element folderElement;
    private boolean loading = false;
    private String loadingUrl;
    private boolean resumed = false;
    private boolean credentialsAsked = false;
    private int seenVersion = -1;

    // views
    private LinearLayout listViewLayout;
    private LinearLayout upFolderLayout;
    private LinearLayout copyMoveLayout;
    private ListView listView;
    private LinearLayout noItemsLayout;
    private TextView noItemsText;
    private TextView captionText;
    private LinearLayout noFilesLayout;
    private TextView noFilesText;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    public FileMenu(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> pagesHistory,
                    String topParentUrl, ArrayList<String> elementsPath, int elementId, int elementType, int userFoldersMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = ActivityResultUtils.canonicalUrl(startUrl);
        this.currentUrl = ActivityResultUtils.canonicalUrl(currentUrl != null && currentUrl.length() > 0 ? currentUrl : startUrl);
        this.topParentUrl = ActivityResultUtils.canonicalUrl(topParentUrl);
        this.pagesHistory = pagesHistory != null ? pagesHistory : new Stack<String>();
        this.elementsPath = elementsPath;
        this.elementId = elementId;
        this.elementType = elementType;
        this.userFoldersMode = userFoldersMode;
        this.viewMode = elementType > 0 && elementId > 0 ? 2 : 1;
        this.userRole = elementType == 2 ? Math.max(elementId, 0) : 0;
        this.sortMode = FileMenuState.getSortMode();
        if (elementId > 0 && elementType > 0) {
            folderElement = CatalogManager.getElement(elementId, elementType);
        }
        findStorage();
        setCurrent(this.currentUrl);
    }

    // the storage holding the start folder: its index and WebDAV root
    private void findStorage() {
        serverAddress = RootPaths.getRootPath();
        hasWebDavSetting = false;
        webDavSettingIndex = -1;
        if (startUrl == null) {
            return;
        }
        RootPaths.PathMatch match = RootPaths.matchPath(startUrl);
        if (match.matched && match.storageIndex >= 0) {
            hasWebDavSetting = true;
            webDavSettingIndex = match.storageIndex;
            serverAddress = RootPaths.getStoragePath(match.storageIndex);
        }
    }

    private void setCurrent(String url) {
        currentUrl = url;
        currentDir = ActivityResultUtils.folderUrl(url);
        targetFolder = currentDir;
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    /** Takes the views of the files layout and shows the current folder. */
    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout,
                          LinearLayout copyMoveLayout, ListView listView, LinearLayout noItemsLayout,
                          LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText, TextView captionText,
                          ImageView menuBtn, LinearLayout noFilesLayout, LinearLayout noFilesCaptionLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadImgLayout, ImageView uploadImg,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.listViewLayout = listViewLayout;
        this.upFolderLayout = upFolderLayout;
        this.copyMoveLayout = copyMoveLayout;
        this.listView = listView;
        this.noItemsLayout = noItemsLayout;
        this.noItemsText = noItemsCaptionText;
        this.captionText = captionText;
        this.noFilesLayout = noFilesLayout;
        this.noFilesText = noFilesCaptionText;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        boolean showDateAndSize = PreferenceStore.getBoolean(FileMenuState.SETTINGS_SECTION, "SHOW_DATE_AND_SIZE_TAG", false, true);
        listAdapter = new WebdavResourceAdapter(activity, items, new WebdavResourceAdapter.OnResourceClickListener() {
            @Override
            public void onResourceClick(WebdavResource resource) {
                openItem(resource);
            }
        }, new ContextMenuClickListener(this, activity), showDateAndSize);
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }
        anchorView = menuBtn;
        if (menuBtn != null) {
            if (menuBtn.getDrawable() == null) {
                menuBtn.setImageResource(android.R.drawable.ic_menu_more);
            }
            menuBtn.setOnClickListener(new MenuOpenListener(this, activity));
        }
        if (uploadImg != null && uploadImg.getDrawable() == null) {
            uploadImg.setImageResource(android.R.drawable.ic_menu_upload);
        }
        if (preloaderImage != null && preloaderImage.getDrawable() == null) {
            preloaderImage.setImageResource(android.R.drawable.ic_popup_sync);
        }
        View.OnClickListener upload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileMenuState.setUploadTarget(FileMenu.this);
                ActivityResultUtils.startUpload(activity);
            }
        };
        if (uploadImgLayout != null) {
            uploadImgLayout.setOnClickListener(upload);
        }
        if (uploadImg != null) {
            uploadImg.setOnClickListener(upload);
        }
        if (noFilesText != null) {
            noFilesText.setText("В папке нет файлов");
        }
        if (totalLayout != null) {
            totalLayout.setVisibility(View.VISIBLE);
        }
        FileMenuState.setUploadTarget(this);
        showRequestBar();
        loadFolder(false);
    }

    private void updateCaption() {
        if (captionText == null) {
            return;
        }
        String caption = StringUtils.orDefault(title, "");
        String relative = relativeDisplayPath(currentDir);
        if (caption.length() == 0) {
            caption = relative.length() > 0 ? relative : displayName(currentDir);
        } else if (relative.length() > 0) {
            caption = String.format("%s / %s", caption, relative);
        }
        captionText.setText(caption);
    }

    // the folders below the start folder, for people: "a / b"
    private String relativeDisplayPath(String url) {
        if (url == null || startUrl == null) {
            return "";
        }
        PathUtils.FilePath from = new PathUtils.FilePath();
        from.init(startUrl);
        PathUtils.FilePath path = new PathUtils.FilePath();
        path.init(url);
        ArrayList<String> rest = path.remainingSegments(from);
        if (rest == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rest.size(); i++) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(StringUtils.toDisplayName(rest.get(i)));
        }
        return sb.toString();
    }

    private static String displayName(String url) {
        if (url == null) {
            return "";
        }
        PathUtils.FilePath path = new PathUtils.FilePath();
        path.init(url);
        return StringUtils.toDisplayName(path.getName());
    }

    private void showPreloader(boolean show) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (preloaderImage != null) {
            if (show) {
                RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setInterpolator(new LinearInterpolator());
                preloaderImage.startAnimation(rotate);
            } else {
                preloaderImage.clearAnimation();
            }
        }
    }

    // one of: the list, the empty folder panel, the message panel
    private void showState(boolean hasItems, String message) {
        if (listViewLayout != null) {
            listViewLayout.setVisibility(message == null ? View.VISIBLE : View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
        if (noFilesLayout != null) {
            noFilesLayout.setVisibility(message == null && !hasItems ? View.VISIBLE : View.GONE);
        }
        if (noItemsLayout != null) {
            noItemsLayout.setVisibility(message != null ? View.VISIBLE : View.GONE);
        }
        if (noItemsText != null && message != null) {
            noItemsText.setText(message);
        }
        showParentRow();
    }

    // the row leading to the parent folder, fixed above the list
    private void showParentRow() {
        if (upFolderLayout == null) {
            return;
        }
        upFolderLayout.removeAllViews();
        if (parentItem == null) {
            upFolderLayout.setVisibility(View.GONE);
            return;
        }
        View row = BaseActivity.getInflater(activity).inflate(R.layout.one_webdav_res_row_layout, upFolderLayout, false);
        WebdavResourceAdapter.ViewHolder holder = WebdavResourceAdapter.createHolder(row);
        ArrayList<WebdavResource> single = new ArrayList<>();
        single.add(parentItem);
        WebdavResourceAdapter.bindView(activity, parentItem, holder, 0, 1, single, new WebdavResourceAdapter.OnResourceClickListener() {
            @Override
            public void onResourceClick(WebdavResource resource) {
                goUp();
            }
        }, null, false);
        upFolderLayout.addView(row);
        upFolderLayout.setVisibility(View.VISIBLE);
    }

    // the bar of a pending copy or move: what is pasted, "paste here" and "cancel"
    private void showRequestBar() {
        if (copyMoveLayout == null) {
            return;
        }
        copyMoveLayout.removeAllViews();
        if (pendingRequest == null) {
            copyMoveLayout.setVisibility(View.GONE);
            return;
        }
        Context context = activity;
        int pad = TextSizeHelper.dpToPx(8f, context);
        copyMoveLayout.setOrientation(LinearLayout.HORIZONTAL);
        copyMoveLayout.setGravity(Gravity.CENTER_VERTICAL);
        copyMoveLayout.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setSingleLine(true);
        text.setText(String.format("%s: \"%s\"", pendingRequest.isCopy ? "Копирование" : "Перемещение",
                StringUtils.toDisplayName(pendingRequest.name)));
        copyMoveLayout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button paste = new Button(context);
        paste.setText("Вставить");
        paste.setOnClickListener(new PasteClickListener(this, pendingRequest));
        copyMoveLayout.addView(paste);

        Button cancel = new Button(context);
        cancel.setText("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRequest();
            }
        });
        copyMoveLayout.addView(cancel);
        copyMoveLayout.setVisibility(View.VISIBLE);
    }

    //-------------------------------------
    //	Folders
    //-------------------------------------

    /** Shows the folder's last loaded items at once and asks the server for the current ones. */
    void loadFolder(boolean force) {
        updateCaption();
        if (!RootPaths.isEnabled() || currentDir == null) {
            items.clear();
            parentItem = null;
            refreshList();
            showState(false, "Хранилище файлов недоступно");
            return;
        }
        ArrayList<WebdavResource> cached = force ? null : FileMenuState.getListing(currentDir);
        if (cached != null) {
            applyItems(cached, parentItem != null && isBelowTop(currentDir) ? parentItem : null);
        }
        loading = true;
        loadingUrl = currentDir;
        seenVersion = FileMenuState.getVersion();
        showPreloader(cached == null);
        new ActivityResultUtils.ListTask(currentDir, serverAddress, getLogin(), getAuthToken()).execute();
    }

    private void applyItems(ArrayList<WebdavResource> list, WebdavResource parent) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        parentItem = parent;
        sortItems();
        refreshList();
        showState(items.size() > 0, null);
    }

    private void refreshList() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    // whether url lies below the top folder the user may reach
    private boolean isBelowTop(String url) {
        if (topParentUrl == null) {
            return true;
        }
        return PathUtils.isSubPath(topParentUrl, url) && !sameFolder(topParentUrl, url);
    }

    static boolean sameFolder(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return ActivityResultUtils.folderUrl(a).equalsIgnoreCase(ActivityResultUtils.folderUrl(b));
    }

    /** Opens a folder, goes up for the parent entry, or downloads and opens a file. */
    void openItem(WebdavResource item) {
        if (item == null) {
            return;
        }
        if (item.isParent()) {
            goUp();
        } else if (item.isFolder) {
            navigate(item.name);
        } else {
            new ActivityResultUtils.DownloadTask(activity, item.name, item.path, item.sizeText, serverAddress,
                    getLogin(), getAuthToken(), true).execute();
        }
    }

    private void navigate(String url) {
        if (url == null) {
            return;
        }
        if (currentUrl != null) {
            pagesHistory.push(currentUrl);
        }
        setCurrent(ActivityResultUtils.canonicalUrl(url));
        parentItem = null;
        showRequestBar();
        loadFolder(false);
    }

    private void goUp() {
        if (parentItem == null) {
            return;
        }
        String parent = parentItem.name;
        if (!pagesHistory.isEmpty() && sameFolder(pagesHistory.peek(), parent)) {
            // back to where the user came from
            pagesHistory.pop();
            setCurrent(parent);
            parentItem = null;
            loadFolder(false);
        } else {
            navigate(parent);
        }
    }

    /** Back: closes the menu, drops a pending paste, or returns to the previous folder; false when there is none. */
    public boolean onBackPressed() {
        if (popup != null && popup.isShowing()) {
            BaseActivity.dismissPopup(popup);
            popup = null;
            return true;
        }
        if (pendingRequest != null) {
            cancelRequest();
            return true;
        }
        if (!pagesHistory.isEmpty()) {
            setCurrent(pagesHistory.pop());
            parentItem = null;
            loadFolder(false);
            return true;
        }
        return false;
    }

    /**
     * Shows other folders of the element: mode is the folders mode of the files tab, element the owner of the
     * folders (null: unchanged); start/current/top URLs are worked out from them when null.
     */
    public void performAction(int mode, String startUrl, String currentUrl, String topParent, Element element) {
        if (mode >= 0) {
            userFoldersMode = mode;
        }
        if (element != null) {
            folderElement = element;
        }
        int id = folderElement != null ? folderElement.getId() : elementId;
        int type = folderElement != null ? folderElement.getCatalogId() : elementType;
        if (startUrl == null) {
            elementsPath = OtherUserPublicFilesFragment.buildPathList(id, type, userFoldersMode);
            if (elementsPath != null && elementsPath.size() > 0) {
                startUrl = elementsPath.get(elementsPath.size() - 1);
            }
        }
        if (startUrl == null) {
            Toast.makeText(activity, "Папка недоступна", Toast.LENGTH_SHORT).show();
            return;
        }
        this.title = OtherUserPublicFilesFragment.buildTitle(id, type, userFoldersMode);
        this.startUrl = ActivityResultUtils.canonicalUrl(startUrl);
        this.topParentUrl = ActivityResultUtils.canonicalUrl(topParent != null ? topParent : startUrl);
        pagesHistory.clear();
        findStorage();
        setCurrent(ActivityResultUtils.canonicalUrl(currentUrl != null ? currentUrl : startUrl));
        parentItem = null;
        showRequestBar();
        loadFolder(false);
    }

    /** The folder shown, for people. */
    public String getCurrentDirectory() {
        String path = RootPaths.resolvePath(currentDir);
        return StringUtils.toDisplayName(StringUtils.orDefault(path, currentDir));
    }

    /** The names of the items of the folder shown. */
    public ArrayList<String> getSiblingNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.get(i).path);
        }
        return names;
    }

    //-------------------------------------
    //	Operations
    //-------------------------------------

    /** The WebDAV password of the requests (see FileMenuState.getPassword). */
    public String getAuthToken() {
        return FileMenuState.getPassword();
    }

    String getLogin() {
        return FileMenuState.getLogin();
    }

    /** Uploads a picked file into the folder shown. */
    public void uploadFile(Uri uri) {
        if (uri == null || currentDir == null) {
            return;
        }
        new ActivityResultUtils.UploadTask(activity, uri, currentDir, serverAddress, getLogin(), getAuthToken()).execute();
    }

    /** Starts a copy or move: the bar to paste it into the folder shown appears. */
    void startRequest(CopyMoveRequest request) {
        pendingRequest = request;
        targetFolder = currentDir;
        showRequestBar();
    }

    void cancelRequest() {
        pendingRequest = null;
        showRequestBar();
    }

    /** Whether sourcePath may be pasted into targetFolder: a folder never into itself or below it. */
    boolean isPasteAllowed(String sourcePath, String targetFolder) {
        if (sourcePath == null || targetFolder == null) {
            return false;
        }
        return !PathUtils.isSubPath(sourcePath, targetFolder);
    }

    /** Copies or moves sourcePath into targetFolder, under newName when given (else its own name). */
    void pasteItem(String sourcePath, String targetFolder, String newName, boolean isCopy) {
        if (sourcePath == null || targetFolder == null) {
            return;
        }
        boolean folder = sourcePath.endsWith("/");
        PathUtils.FilePath source = new PathUtils.FilePath();
        source.init(sourcePath);
        String name = newName != null ? StringUtils.encodeSegment(newName) : source.getName();
        String dest = ActivityResultUtils.folderUrl(targetFolder) + name + (folder ? "/" : "");
        if (!isCopy && sameFolder(ActivityResultUtils.parentUrl(sourcePath), targetFolder) && newName == null) {
            // moved onto itself: nothing to do
            cancelRequest();
            return;
        }
        new ActivityResultUtils.CopyMoveTask(sourcePath, dest, isCopy, serverAddress, getLogin(), getAuthToken()).execute();
        cancelRequest();
    }

    // the user is asked for WebDAV credentials once per failed attempt; OK stores them and reloads
    private void askCredentials() {
        if (credentialsAsked || !BaseActivity.isActive(activity)) {
            return;
        }
        credentialsAsked = true;
        WebDavCredentialsDialog.showDialog(activity, new WebDavCredentialsDialog.CredentialsCallback() {
            @Override
            public void onResult(int result, String login, String password) {
                if (result == 0) {
                    FileMenuState.setCredentials(login, password);
                    credentialsAsked = false;
                    loadFolder(true);
                }
            }
        });
    }

    //-------------------------------------
    //	Messages and life cycle
    //-------------------------------------

    /** Takes the results of the WebDAV tasks; true when the message was this view's. */
    public boolean handleMessage(Message msg) {
        if (msg == null || msg.what != ActivityResultUtils.RM_WEBDAV_OPERATION_COMPLETED
                || !(msg.obj instanceof ActivityResultUtils.OperationResult)) {
            return false;
        }
        ActivityResultUtils.OperationResult result = (ActivityResultUtils.OperationResult) msg.obj;
        if (result.operation == ActivityResultUtils.OP_LIST) {
            if (!loading || !sameFolder(result.url, loadingUrl)) {
                return false;
            }
            loading = false;
            showPreloader(false);
            if (result.success) {
                FileMenuState.putListing(result.folderUrl, result.items);
                applyItems(result.items, result.parent != null && isBelowTop(currentDir) ? result.parent : null);
            } else {
                if (result.unauthorized) {
                    askCredentials();
                }
                items.clear();
                refreshList();
                showState(false, StringUtils.orDefault(result.error, "Не удалось загрузить папку"));
            }
            return true;
        }
        if (result.operation == ActivityResultUtils.OP_DOWNLOAD || result.operation == ActivityResultUtils.OP_OPEN_LINK) {
            return false;
        }
        boolean here = sameFolder(result.folderUrl, currentDir)
                || (result.targetUrl != null && sameFolder(ActivityResultUtils.parentUrl(result.targetUrl), currentDir));
        if (resumed) {
            if (result.success) {
                Toast.makeText(activity, successText(result), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, StringUtils.orDefault(result.error, "Ошибка"), Toast.LENGTH_LONG).show();
                if (result.unauthorized) {
                    askCredentials();
                }
            }
        }
        if (here && result.success) {
            loadFolder(true);
        }
        return here;
    }

    private static String successText(ActivityResultUtils.OperationResult result) {
        switch (result.operation) {
            case ActivityResultUtils.OP_CREATE_FOLDER:
                return "Папка создана";
            case ActivityResultUtils.OP_DELETE:
                return result.isFolder ? "Папка удалена" : "Файл удален";
            case ActivityResultUtils.OP_RENAME:
                return "Переименовано";
            case ActivityResultUtils.OP_COPY:
                return "Скопировано";
            case ActivityResultUtils.OP_MOVE:
                return "Перемещено";
            case ActivityResultUtils.OP_UPLOAD:
                return String.format("Файл \"%s\" загружен", StringUtils.orDefault(result.name, ""));
            default:
                return "Готово";
        }
    }

    public void onStart() {
        if (!loading && seenVersion != FileMenuState.getVersion() && listAdapter != null) {
            loadFolder(false);
        }
    }

    public void onResume() {
        resumed = true;
        FileMenuState.setUploadTarget(this);
        if (!loading && seenVersion != FileMenuState.getVersion() && listAdapter != null) {
            loadFolder(false);
        }
    }

    public void onPause() {
        resumed = false;
        BaseActivity.dismissPopup(popup);
        popup = null;
    }

    public void onConfigurationChanged() {
        BaseActivity.dismissPopup(popup);
        popup = null;
        refreshList();
    }

    //-------------------------------------
    //	Sorting
    //-------------------------------------

    /** Sorts the list by mode (see sortMode); save keeps the mode for all file lists. */
    void setSortMode(int mode, boolean save) {
        if (mode < 0 || mode >= SORT_NAMES.length) {
            return;
        }
        sortMode = mode;
        if (save) {
            FileMenuState.setSortMode(mode);
        }
        sortItems();
        refreshList();
    }

    private void sortItems() {
        final HashMap<String, Long> dates = new HashMap<>();
        Collections.sort(items, new Comparator<WebdavResource>() {
            @Override
            public int compare(WebdavResource a, WebdavResource b) {
                if (a.isFolder != b.isFolder) {
                    return a.isFolder ? -1 : 1;
                }
                int byName = StringUtils.orDefault(a.path, "").compareToIgnoreCase(StringUtils.orDefault(b.path, ""));
                switch (sortMode) {
                    case 1:
                        return -byName;
                    case 2:
                    case 3: {
                        int byDate = Long.compare(dateOf(a, dates), dateOf(b, dates));
                        if (byDate == 0) {
                            return byName;
                        }
                        return sortMode == 2 ? -byDate : byDate;
                    }
                    case 4:
                    case 5: {
                        int bySize = Long.compare(a.sizeBytes, b.sizeBytes);
                        if (bySize == 0) {
                            return byName;
                        }
                        return sortMode == 4 ? -bySize : bySize;
                    }
                    default:
                        return byName;
                }
            }
        });
    }

    // the last-modified time of an item (HTTP date), 0 when unknown
    private static long dateOf(WebdavResource item, HashMap<String, Long> cache) {
        String text = item.sizeText;
        if (text == null || text.length() == 0) {
            return 0;
        }
        Long known = cache.get(text);
        if (known != null) {
            return known;
        }
        long time = 0;
        try {
            time = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            Log2.debug(TAG, "no date in " + text);
        }
        cache.put(text, time);
        return time;
    }

    //-------------------------------------
    //	The file menu
    //-------------------------------------

    /** The file menu item for an action (ITEM_* ids), or null when it does not apply here. */
    MenuAdapter.Item getItem(int id) {
        switch (id) {
            case ITEM_UPLOAD:
                return new MenuAdapter.Item("Загрузить файл", id, false, MENU_ICON);
            case ITEM_NEW_FOLDER:
                return new MenuAdapter.Item("Создать папку", id, false, MENU_ICON);
            case ITEM_DOWNLOADS:
                return new MenuAdapter.Item("Загруженные файлы", id, false, MENU_ICON);
            case ITEM_DATE_AND_SIZE:
                return new MenuAdapter.Item("Показывать дату и размер файла", id, true, MENU_ICON);
            case ITEM_SORT:
                return new MenuAdapter.Item("Сортировка", id, false, MENU_ICON);
            default:
                break;
        }
        if (id >= ITEM_FIRST_SORT && id < ITEM_FIRST_SORT + SORT_NAMES.length) {
            return new MenuAdapter.Item(SORT_NAMES[id - ITEM_FIRST_SORT], id, true, MENU_ICON);
        }
        if (id >= ITEM_FIRST_FOLDER && id <= ITEM_LAST_FOLDER) {
            // the element's other folders, as in its files tab
            Element owner = userRole > 0 ? CatalogManager.getElement(userRole, 2) : null;
            if (!(owner instanceof CategoryRef)) {
                return null;
            }
            MenuAdapter.Item item = ElementTabsController.buildFilesMenuItem(id - ITEM_FIRST_FOLDER, (CategoryRef) owner);
            if (item != null) {
                item.depth = id;
            }
            return item;
        }
        return null;
    }

    /** Adds the row of item (with its submenu) to the menu layout; the width of the row. */
    int addItem(Context context, LinearLayout layout, MenuAdapter.Item item, View.OnClickListener clickListener,
                MenuAdapter.OnToggleListener toggleListener, int padding) {
        View view = MenuAdapter.createView(context, item, clickListener, toggleListener, padding * 2);
        if (view == null) {
            return 0;
        }
        layout.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = view.getMeasuredWidth();
        if (item.hasChildren()) {
            // the submenu may be wider than its item
            for (int i = 0; i < item.children.size(); i++) {
                View child = MenuAdapter.createSimpleView(context, item.children.get(i), null);
                if (child != null) {
                    child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    width = Math.max(width, child.getMeasuredWidth() + padding * 2);
                }
            }
        }
        return width;
    }

    /** Fits the popup to its content after a submenu opened or closed, within the screen below the button. */
    void updatePopupSize() {
        if (popup == null || anchorView == null) {
            return;
        }
        Point size = activity.getScreenSize();
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);
        int height = Math.min(currentHeight, size.y - rect.bottom);
        popup.update(popup.getWidth(), Math.max(height, 0));
    }
}
