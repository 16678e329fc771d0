package app.filemenu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.SqlUtils;
import app.forum.FavoriteStore;
import app.job.AppLog;
import app.listeners.ElementClickListener;
import app.menu.SearchResultItem;
import app.messages.BaseMarksFragment;
import app.messages.OtherUserMarksFragment;
import app.ui.AlarmPanelUtils;
import app.ui.FlagMenu;
import app.ui.ImageLoader;
import app.ui.Log2;
import app.ui.PickedImages;
import app.ui.ResourceUtils;
import app.ui.ShareLinkHelper;

import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The controller of the marks of one user or element (OtherUserMarksFragment, OneElementMarksFragment): the marks list
 * of MarksPresenter narrowed to the element, with its mark folders, the panel that adds a mark (text, flag, reminder,
 * pictures) and the mark to start on; also the flag icons and titles and the opening of a mark used across the app.
 */
public class ElementMarksController extends MarksPresenter {

    private static final String TAG = "ElementMarksController";

    /** Request code of the picture picker of the add-mark panel. */
    public static final int REQUEST_PICK_IMAGES = 4102;

    /** Catalog of mark folders. */
    private static final int FOLDERS_CATALOG = 13;
    private static final int MAX_IMAGES = 10;
    private static final long SEARCH_NOTIFY_DELAY_MS = 800;

    /** Items this controller adds to a row's menu. */
    private static final int MENU_OPEN_FOLDER = 10;
    private static final int MENU_MOVE = 11;

    /** Asks the host for the permission to read the pictures to attach (the result comes to onPermissionsResult). */
    public interface PermissionRequester {
        void requestPermission();
    }

    /** Told when the user has searched the marks; getSearchText() is the text searched for. */
    public abstract static class RetryListener {
        private String searchText = "";

        public String getSearchText() {
            return searchText;
        }

        public abstract void retry();
    }

    /** RetryListener under the name OneElementMarksFragment uses. */
    public abstract static class SearchAction extends RetryListener {
        public abstract void perform();

        @Override
        public void retry() {
            perform();
        }
    }

    /** The size of the host's screen, for the pictures of the add-mark panel. */
    public interface ScreenSizeProvider {
        Point provideScreenSize();
    }

    /** The element of a row (catalog serId, id numId) was tapped. */
    public interface ElementOpenListener {
        void onElementOpen(int serId, int numId);
    }

    /** The element whose marks are shown (catalog serId, id numId) and the open folder (<= 0: none). */
    public int serId;
    public int numId;
    public int folderId;

    private final int permissionRequestCode;
    private final ElementClickListener elementRequester;
    private final PermissionRequester permissionRequester;
    private final RetryListener retryListener;
    private final ScreenSizeProvider screenSizeProvider;
    private final ElementOpenListener elementOpenListener;

    private AppLog.ElementId startMark;
    private int startIncrementId;
    private boolean tryOpenReminder;
    private String searchString;

    private boolean viewsBound = false;
    private boolean resumedHere = false;
    private boolean listFiltered = false;
    private SearchResultItem movingMark = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable searchNotifier = new Runnable() {
        @Override
        public void run() {
            notifySearch();
        }
    };

    // the new mark
    private int newMarkFlag = 0;
    private int newMarkReminder = 0;
    private final LinkedHashMap<Uri, String> newMarkImages = new LinkedHashMap<>();

    // views of other_user_marks_fragment_layout this class handles itself
    private LinearLayout baseLayout;
    private EditText searchText;
    private LinearLayout noMarksAddMarkLayout;
    private TextView noMarksAddMarkAddText;
    private LinearLayout upFolderLayout;
    private TextView upFolderText;
    private LinearLayout moveLayout;
    private LinearLayout sendMarkPanel;
    private Spinner dummySpinner;
    private ImageButton flagButton;
    private ImageButton reminderButton;
    private EditText newMarkText;
    private ImageView menuImg;
    private LinearLayout sendButtonLayout;
    private ImageView sendButton;
    private TextView reminderText;
    private ScrollView attachmentsScrollView;
    private ViewGroup attachmentsPanel;
    private ImageView addMarkImg;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;

    public ElementMarksController(BaseActivity activity, BaseMarksFragment fragment, int numId, int serId, int folderId,
                                  AppLog.ElementId startMark, int startIncrementId, boolean tryOpenReminder,
                                  String searchString, int permissionRequestCode, ElementClickListener elementRequester,
                                  PermissionRequester permissionRequester, RetryListener retryListener,
                                  ScreenSizeProvider screenSizeProvider, ElementOpenListener elementOpenListener) {
        super(activity, fragment, 0,
                tryOpenReminder ? FavoriteStore.REMINDER_FILTER_DUE : FavoriteStore.REMINDER_FILTER_ANY);
        this.numId = numId;
        this.serId = serId;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        this.searchString = searchString != null ? searchString : "";
        this.permissionRequestCode = permissionRequestCode;
        this.elementRequester = elementRequester;
        this.permissionRequester = permissionRequester;
        this.retryListener = retryListener;
        this.screenSizeProvider = screenSizeProvider;
        this.elementOpenListener = elementOpenListener;
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    /** The views of other_user_marks_fragment_layout; attachButton may be null (the panel's menu attaches pictures). */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout baseLayout, LinearLayout filterLayout,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                          LinearLayout searchBtnLayout, ImageView searchBtnFromFilters, LinearLayout searchLayout,
                          ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLayout, ImageView searchClose,
                          ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout,
                          LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                          LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText,
                          LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible,
                          LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout,
                          LinearLayout listViewCopyCutLayout, ListView listView,
                          LinearLayout sendMarkPanel, Spinner dummySpinner, ImageButton flagButton,
                          ImageButton reminderButton, LinearLayout sendNewMarkTextLayout, EditText sendNewMarkText,
                          ImageView menuImg, LinearLayout sendButtonLayout, ImageView sendButton,
                          TextView sendMarkPanelReminderText, ScrollView sendAttachmentsScrollView,
                          ViewGroup sendAttachmentsPanel, View attachButton, ImageView addMarkImg,
                          LinearLayout preloaderLayout, ImageView preloaderImage,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.baseLayout = baseLayout;
        this.searchText = searchText;
        this.noMarksAddMarkLayout = noMarksAddMarkLayout;
        this.noMarksAddMarkAddText = noMarksAddMarkAddText;
        this.upFolderLayout = listViewUpFolderLayout;
        this.moveLayout = listViewCopyCutLayout;
        this.sendMarkPanel = sendMarkPanel;
        this.dummySpinner = dummySpinner;
        this.flagButton = flagButton;
        this.reminderButton = reminderButton;
        this.newMarkText = sendNewMarkText;
        this.menuImg = menuImg;
        this.sendButtonLayout = sendButtonLayout;
        this.sendButton = sendButton;
        this.reminderText = sendMarkPanelReminderText;
        this.attachmentsScrollView = sendAttachmentsScrollView;
        this.attachmentsPanel = sendAttachmentsPanel;
        this.addMarkImg = addMarkImg;
        this.loadingLayout = preloaderLayout;
        this.loadingImage = preloaderImage;

        // the element's data is requested while the page is shown
        Element owner = getOwner();
        if (owner != null && elementRequester != null) {
            elementRequester.onElementClick(owner, 0);
        }
        findStartMark();

        this.noMarksScrollView = noMarksScrollView;
        this.noMarksCaptionInvisible = noMarksCaptionTextInvisible;
        setVisible(baseLayout, true);
        setVisible(noMarksCaptionTopLayout, true);
        setVisible(noMarksDummyBottomLayout, true);
        setVisible(dummySpinner, false);
        setupFolderViews();
        setupAddMarkPanel(sendNewMarkTextLayout, attachButton);
        // the common part (filters, search, list, empty state, reminders panel, favourites) loads the list
        super.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText,
                searchLayout, searchBtn, searchEditLayout, searchText, searchBtnDefaultLayout, searchBtnDefault,
                searchProgress, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn,
                searchNavigationPrevBtn, searchCloseLayout, searchClose, dropFiltersImgLayout, dropFiltersImg,
                filterLayout, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter,
                reminderFilterImage, searchBtnLayout, searchBtnFromFilters, listViewLayout, listView, null, null,
                noMarksTotalLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, preloaderLayout, preloaderImage, favoriteLayout, favoriteImg);
        viewsBound = true;

        if (searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    handler.removeCallbacks(searchNotifier);
                    if (isSearchMode() && s != null && s.toString().trim().length() > 0) {
                        handler.postDelayed(searchNotifier, SEARCH_NOTIFY_DELAY_MS);
                    }
                }
            });
        }
        applySearchString();
        if (tryOpenReminder) {
            postOpenDueReminders();
        }
    }

    //-------------------------------------
    //	Lifecycle, messages, host requests
    //-------------------------------------

    @Override
    public void resume() {
        resumedHere = true;
        super.resume();
    }

    @Override
    public void pause() {
        resumedHere = false;
        handler.removeCallbacks(searchNotifier);
        if (newMarkText != null) BaseActivity.hideKeyboard(getContext(), newMarkText);
        super.pause();
    }

    public void onStart() {
        start();
    }

    public void onStop() {
        stop();
    }

    /** Bus messages: besides those of the marks list, a changed catalog (names and folders) reads the list again. */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = super.handleMessage(msg);
        if (msg == null) return handled;
        switch (msg.what) {
            case 1:  // the catalogs were loaded
            case 3:  // elements changed: folders, names
                if (resumedHere && viewsBound) reload();
                break;
            default:
                break;
        }
        return handled;
    }

    /** Reads the marks again. */
    public void refresh() {
        reload();
    }

    /** The host's back key: leaves moving a mark, the search, then the folder; false when there is nothing to leave. */
    public boolean handleBack() {
        if (movingMark != null) {
            movingMark = null;
            updateMovePanel();
            return true;
        }
        if (isSearchMode()) {
            applySearchMode(false);
            return true;
        }
        if (folderId > 0 && !listFiltered) {
            openFolder(parentFolderId());
            return true;
        }
        return false;
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    /** The host's loading state (a request for the element is running): the preloader is shown meanwhile. */
    public void setLoading(boolean loading) {
        setVisible(loadingLayout, loading);
        if (loading && loadingImage != null) {
            BaseActivity.initLoadingImage(loadingImage);
        }
    }

    public void onLoadingChanged(boolean loading) {
        setLoading(loading);
    }

    public int getFolderId() {
        return folderId;
    }

    /** Shows the due reminders of the element (a reminder notification opened the page). */
    public void setTryOpenReminder(boolean tryOpenReminder) {
        this.tryOpenReminder = tryOpenReminder;
        if (tryOpenReminder && viewsBound) {
            showDueReminders();
            postOpenDueReminders();
        }
    }

    /** Starts the page on a search of the marks. */
    public void setSearchString(String search) {
        searchString = search != null ? search : "";
        if (viewsBound) applySearchString();
    }

    /** Makes mark incrementId visible: the filters are dropped, its folder opened and the list scrolled to it. */
    public void changeFilters(int markIncrementId) {
        int markFolder = FavoriteStore.getMarkFolder(markIncrementId);
        if (markFolder < 0) {
            Log2.warn(TAG, "changeFilters: no mark " + markIncrementId);
            return;
        }
        folderId = markFolder;
        dropFilters();
        scrollToIncrementId = markIncrementId;
        reload();
    }

    public void setFilterVisible(int markIncrementId) {
        changeFilters(markIncrementId);
    }

    /** Results of the picture picker; the others (the mark editor) go to the marks list. */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGES) {
            handleActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) return;
        Context context = getContext();
        if (context == null) return;
        Map<Object, String> picked = new LinkedHashMap<>();
        int result = PickedImages.collectImages(context, picked, data, false, requestCode);
        if (result != 0) {
            Toast.makeText(context, PickedImages.errorMessage(result), Toast.LENGTH_LONG).show();
            return;
        }
        for (Map.Entry<Object, String> e : picked.entrySet()) {
            if (newMarkImages.size() >= MAX_IMAGES) break;
            if (e.getKey() instanceof Uri) newMarkImages.put((Uri) e.getKey(), e.getValue());
        }
        showAddMarkPanel(false);
        updateAddMarkPanel();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResult(requestCode, resultCode, data);
    }

    /** The answer to PermissionRequester: the pictures may be picked once reading them is allowed. */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionRequestCode) return;
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            openImagePicker();
        } else if (getContext() != null) {
            Toast.makeText(getContext(), R.string.element_marks_no_permission, Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onPermissionsResult(requestCode, permissions, grantResults);
    }

    //-------------------------------------
    //	The marks of the element (MarksPresenter hooks)
    //-------------------------------------

    /**
     * The open folder's sub-folders (and the row one level up) followed by its marks; with a filter the marks of
     * every folder of the element.
     */
    @Override
    protected ArrayList<SearchResultItem> queryMarks(int colorFilter, int reminderFilter, boolean onlyFavorites,
                                                     int limit) {
        listFiltered = colorFilter != 0 || reminderFilter != 0 || onlyFavorites;
        ArrayList<SearchResultItem> rows = new ArrayList<>();
        if (!listFiltered) {
            rows.addAll(folderRows());
        }
        int markLimit = limit > 0 ? Math.max(1, limit - rows.size()) : 0;
        rows.addAll(FavoriteStore.loadElementMarks(serId, numId, folderId, listFiltered, colorFilter, reminderFilter,
                onlyFavorites, markLimit));
        updateFolderHeader();
        updateEmptyState(rows.isEmpty());
        return rows;
    }

    /** A folder row opens the folder; a mark opens in the mark editor. */
    @Override
    protected void openMark(SearchResultItem item) {
        if (item == null) return;
        if (item.isGroup) {
            openFolder(item.isPrivate ? item.depth : item.typeId);
            return;
        }
        super.openMark(item);
    }

    /** The marked element of a row goes to the host (its own page shows the element's info). */
    @Override
    protected void openElement(SearchResultItem item) {
        if (item == null) return;
        if (item.isGroup) {
            openMark(item);
            return;
        }
        if (item.element == null) return;
        if (elementOpenListener != null) {
            elementOpenListener.onElementOpen(item.element.getCatalogId(), item.element.getId());
        } else {
            super.openElement(item);
        }
    }

    @Override
    protected void onPrepareMarkMenu(Menu menu, SearchResultItem item) {
        // the marks of this element are those shown here
        menu.removeItem(MENU_ELEMENT_MARKS);
        if (item.isGroup) {
            menu.clear();
            menu.add(Menu.NONE, MENU_OPEN_FOLDER, 0, R.string.element_marks_open_folder);
            return;
        }
        menu.add(Menu.NONE, MENU_MOVE, 3, R.string.element_marks_move);
    }

    @Override
    protected boolean onMarkMenuItem(int itemId, SearchResultItem item) {
        switch (itemId) {
            case MENU_OPEN_FOLDER:
                openMark(item);
                return true;
            case MENU_MOVE:
                movingMark = item;
                updateMovePanel();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected Element getAlarmsElement() {
        return getOwner();
    }

    /** The due reminders of the element are listed; the only one opens in the mark editor. */
    @Override
    protected void onAlarmsPanelClick() {
        showDueReminders();
        openDueReminders();
    }

    //-------------------------------------
    //	Folders
    //-------------------------------------

    /** The element whose marks are shown. */
    public Element getOwner() {
        return serId > 0 && numId > 0 ? CatalogManager.getElement(numId, serId) : null;
    }

    private Element getFolder(int id) {
        return id > 0 ? CatalogManager.getElement(id, FOLDERS_CATALOG) : null;
    }

    /** The folder above the open one (0: the element's top level). */
    private int parentFolderId() {
        Element folder = getFolder(folderId);
        Element parent = folder != null ? folder.getParent() : null;
        return parent != null && parent.getCatalogId() == FOLDERS_CATALOG ? parent.getId() : 0;
    }

    private void openFolder(int id) {
        folderId = Math.max(id, 0);
        onFiltersChanged();
    }

    /** The row one level up (in a folder) and the sub-folders of the open folder, by name. */
    private ArrayList<SearchResultItem> folderRows() {
        ArrayList<SearchResultItem> rows = new ArrayList<>();
        Element parent = folderId > 0 ? getFolder(folderId) : getOwner();
        if (folderId > 0) {
            Context context = getContext();
            String up = context != null ? context.getString(R.string.element_marks_folder_up) : "..";
            rows.add(new SearchResultItem(parent, -1, up, 0, 0, 0, 0, 0, 0, parentFolderId(), true, true, 0, 0));
        }
        if (parent == null) return rows;
        ArrayList<Element> folders = new ArrayList<>();
        for (Element child : parent.getLinks().toHashSet()) {
            if (child != null && child.getCatalogId() == FOLDERS_CATALOG && !child.isDeleted()) folders.add(child);
        }
        Collections.sort(folders, new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return String.CASE_INSENSITIVE_ORDER.compare(titleOf(a), titleOf(b));
            }
        });
        for (Element folder : folders) {
            Integer flag = Element.statusCodes.get(folder);
            rows.add(new SearchResultItem(folder, -1, titleOf(folder), flag != null ? flag : 0, 0, 0, 0,
                    FavoriteStore.getCounterFor(folder), folder.getId(), Math.max(folderId, 0), true, false, 0, 0));
        }
        return rows;
    }

    private static String titleOf(Element e) {
        String title = e != null ? e.getTitle() : null;
        return title != null ? title : "";
    }

    /** The header above the list names the open folder; tapping it goes one level up. */
    private void setupFolderViews() {
        Context context = getContext();
        if (context == null) return;
        if (upFolderLayout != null) {
            upFolderLayout.removeAllViews();
            upFolderText = new TextView(context);
            upFolderText.setPadding(dp(12), dp(8), dp(12), dp(8));
            upFolderText.setSingleLine(true);
            upFolderLayout.addView(upFolderText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            upFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolder(parentFolderId());
                }
            });
        }
        if (moveLayout != null) {
            moveLayout.removeAllViews();
            moveLayout.setOrientation(LinearLayout.HORIZONTAL);
            moveLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView caption = new TextView(context);
            caption.setText(R.string.element_marks_move_caption);
            caption.setPadding(dp(12), dp(8), dp(8), dp(8));
            moveLayout.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView paste = actionText(context, R.string.element_marks_paste);
            paste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pasteMovingMark();
                }
            });
            moveLayout.addView(paste);
            TextView cancel = actionText(context, R.string.element_marks_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    movingMark = null;
                    updateMovePanel();
                }
            });
            moveLayout.addView(cancel);
        }
        updateMovePanel();
    }

    private TextView actionText(Context context, int textRes) {
        TextView view = new TextView(context);
        view.setText(textRes);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setTextColor(BaseActivity.ALERT_COLOR);
        return view;
    }

    private void updateFolderHeader() {
        boolean inFolder = folderId > 0 && !listFiltered;
        setVisible(upFolderLayout, inFolder);
        Context context = getContext();
        if (inFolder && upFolderText != null && context != null) {
            upFolderText.setText(context.getString(R.string.element_marks_folder_caption, folderPath()));
        }
    }

    /** "Folder / Sub-folder" down to the open folder. */
    private String folderPath() {
        StringBuilder path = new StringBuilder();
        Element folder = getFolder(folderId);
        int guard = 0;
        while (folder != null && folder.getCatalogId() == FOLDERS_CATALOG && guard++ < 32) {
            if (path.length() > 0) path.insert(0, " / ");
            path.insert(0, titleOf(folder));
            folder = folder.getParent();
        }
        return path.toString();
    }

    private void updateMovePanel() {
        setVisible(moveLayout, movingMark != null);
    }

    /** The cut mark goes to the open folder. */
    private void pasteMovingMark() {
        SearchResultItem mark = movingMark;
        movingMark = null;
        updateMovePanel();
        if (mark == null || mark.isGroup) return;
        if (mark.depth == Math.max(folderId, 0)) return;
        if (FavoriteStore.moveMarkToFolder(mark.chatId, folderId)) {
            scrollToIncrementId = mark.chatId;
            reload();
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.element_marks_moved, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Asks the name of a new marks folder inside the open one. */
    public void showCreateFolder() {
        final Context context = getContext();
        if (context == null) return;
        final EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setHint(R.string.element_marks_folder_name);
        new AlertDialog.Builder(context)
                .setTitle(R.string.element_marks_create_folder)
                .setView(name)
                .setPositiveButton(R.string.element_marks_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = name.getText() != null ? name.getText().toString().trim() : "";
                        if (title.length() == 0) {
                            Toast.makeText(context, R.string.element_marks_folder_empty_name, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // the folder (catalog 13) is made by the server; the list shows it once the catalog changes
                        FavoriteStore.createFolder(getOwner(), Math.max(folderId, 0), title);
                    }
                })
                .setNegativeButton(R.string.element_marks_cancel, null)
                .show();
    }

    public void showCreateFolderDialog() {
        showCreateFolder();
    }

    //-------------------------------------
    //	Start: mark, search, due reminders
    //-------------------------------------

    /** The mark to start on: its folder is opened and the list scrolled to it. */
    private void findStartMark() {
        int incrementId = startIncrementId;
        if (incrementId <= 0 && AppLog.ElementId.isValid(startMark)) {
            incrementId = SqlUtils.Marks.getIncrementId(startMark.first, startMark.second);
        }
        startMark = null;
        startIncrementId = -1;
        if (incrementId <= 0) return;
        int markFolder = FavoriteStore.getMarkFolder(incrementId);
        if (markFolder < 0) return;
        folderId = markFolder;
        scrollToIncrementId = incrementId;
    }

    private void applySearchString() {
        if (searchString.length() == 0 || searchText == null) return;
        String search = searchString;
        searchString = "";
        applySearchMode(true);
        searchText.setText(search);
        searchText.setSelection(search.length());
    }

    private void notifySearch() {
        if (retryListener == null || searchText == null || searchText.getText() == null) return;
        retryListener.searchText = searchText.getText().toString().trim();
        retryListener.retry();
    }

    private void postOpenDueReminders() {
        tryOpenReminder = false;
        View anchor = baseLayout != null ? baseLayout : newMarkText;
        if (anchor == null) {
            openDueReminders();
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                openDueReminders();
            }
        });
    }

    /** Opens the only due reminder of the element in the mark editor; with several the due list stays shown. */
    private void openDueReminders() {
        if (fragment instanceof OtherUserMarksFragment) {
            AlarmPanelUtils.openAlarmMarkEditor((OtherUserMarksFragment) fragment);
            return;
        }
        ArrayList<SearchResultItem> due = FavoriteStore.loadElementMarks(serId, numId, 0, true, 0,
                FavoriteStore.REMINDER_FILTER_DUE, false, 2);
        if (due.size() == 1) {
            super.openMark(due.get(0));
        }
    }

    //-------------------------------------
    //	Adding a mark
    //-------------------------------------

    private void setupAddMarkPanel(LinearLayout textLayout, View attachButton) {
        View.OnClickListener showPanel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMarkPanel(true);
            }
        };
        setClick(addMarkImg, showPanel);
        setClick(noMarksAddMarkLayout, showPanel);
        setClick(noMarksAddMarkAddText, showPanel);
        setClick(textLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newMarkText != null) BaseActivity.showKeyboard(getContext(), newMarkText);
            }
        });
        if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setText(R.string.element_marks_add);
        setClick(flagButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null) return;
                FlagMenu.showFlagMenu(activity, v, new View.OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        Object tag = item.getTag();
                        newMarkFlag = tag instanceof Integer ? (Integer) tag : 0;
                        updateAddMarkPanel();
                    }
                });
            }
        });
        setClick(reminderButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderMenu(v);
            }
        });
        setClick(menuImg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelMenu(v);
            }
        });
        setClick(attachButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImages();
            }
        });
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewMark();
            }
        };
        setClick(sendButtonLayout, send);
        setClick(sendButton, send);
        if (newMarkText != null) {
            newMarkText.setHint(R.string.element_marks_new_hint);
            newMarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSendButton();
                }
            });
        }
        updateAddMarkPanel();
    }

    private void showAddMarkPanel(boolean focus) {
        setVisible(sendMarkPanel, true);
        if (focus && newMarkText != null) {
            BaseActivity.showKeyboard(getContext(), newMarkText);
        }
    }

    /** The panel's flag, reminder, pictures and send button as the new mark is. */
    private void updateAddMarkPanel() {
        if (flagButton != null) {
            flagButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + getIconName(newMarkFlag, false)));
        }
        if (reminderButton != null) {
            reminderButton.setImageDrawable(ResourceUtils.loadDrawable(
                    newMarkReminder > 0 ? "@drawable;vmg_alarm" : "@drawable;vmg_alarm_inactive"));
        }
        Context context = getContext();
        if (reminderText != null) {
            if (newMarkReminder > 0 && context != null) {
                reminderText.setText(context.getString(R.string.element_marks_reminder_text,
                        SearchResultItem.formatTimestamp(newMarkReminder, true)));
                reminderText.setVisibility(View.VISIBLE);
            } else {
                reminderText.setVisibility(View.GONE);
            }
        }
        showAttachments();
        updateSendButton();
    }

    private void updateSendButton() {
        boolean hasText = newMarkText != null && newMarkText.getText() != null
                && newMarkText.getText().toString().trim().length() > 0;
        boolean enabled = hasText || !newMarkImages.isEmpty();
        if (sendButton != null) sendButton.setAlpha(enabled ? 1.0f : 0.4f);
        if (sendButtonLayout != null) sendButtonLayout.setEnabled(enabled);
    }

    /** Thumbnails of the pictures to attach; tapping one takes it off. */
    private void showAttachments() {
        setVisible(attachmentsScrollView, !newMarkImages.isEmpty());
        if (attachmentsPanel == null) return;
        attachmentsPanel.removeAllViews();
        Context context = getContext();
        if (context == null || newMarkImages.isEmpty()) return;
        int width = 0;
        if (screenSizeProvider != null) {
            Point size = screenSizeProvider.provideScreenSize();
            if (size != null) width = size.x;
        }
        int side = width > 0 ? width / 5 : dp(64);
        for (final Uri uri : new ArrayList<>(newMarkImages.keySet())) {
            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(side, side);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            thumb.setLayoutParams(params);
            try {
                thumb.setImageURI(uri);
            } catch (Exception e) {
                Log2.warn(TAG, "thumbnail " + e.getMessage());
            }
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newMarkImages.remove(uri);
                    updateAddMarkPanel();
                }
            });
            attachmentsPanel.addView(thumb);
        }
    }

    private void showPanelMenu(View anchor) {
        Context context = getContext();
        if (context == null) return;
        PopupMenu popup = new PopupMenu(context, anchor);
        final int attach = 1;
        final int clearImages = 2;
        final int clearReminder = 3;
        popup.getMenu().add(Menu.NONE, attach, 0, R.string.element_marks_attach);
        if (!newMarkImages.isEmpty()) {
            popup.getMenu().add(Menu.NONE, clearImages, 1, R.string.element_marks_clear_images);
        }
        if (newMarkReminder > 0) {
            popup.getMenu().add(Menu.NONE, clearReminder, 2, R.string.element_marks_reminder_none);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                switch (item.getItemId()) {
                    case attach:
                        requestImages();
                        return true;
                    case clearImages:
                        newMarkImages.clear();
                        updateAddMarkPanel();
                        return true;
                    case clearReminder:
                        newMarkReminder = 0;
                        updateAddMarkPanel();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /** Reminder presets of the new mark, or a date and time to pick. */
    private void showReminderMenu(View anchor) {
        final Context context = getContext();
        if (context == null) return;
        PopupMenu popup = new PopupMenu(context, anchor);
        final int none = 1;
        final int hour = 2;
        final int tomorrow = 3;
        final int week = 4;
        final int pick = 5;
        popup.getMenu().add(Menu.NONE, none, 0, R.string.element_marks_reminder_none);
        popup.getMenu().add(Menu.NONE, hour, 1, R.string.element_marks_reminder_hour);
        popup.getMenu().add(Menu.NONE, tomorrow, 2, context.getString(R.string.element_marks_reminder_tomorrow, SettingsController.getWorkdayStartHour()));
        popup.getMenu().add(Menu.NONE, week, 3, R.string.element_marks_reminder_week);
        popup.getMenu().add(Menu.NONE, pick, 4, R.string.element_marks_reminder_pick);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                Calendar when = Calendar.getInstance();
                switch (item.getItemId()) {
                    case none:
                        setNewMarkReminder(0);
                        return true;
                    case hour:
                        when.add(Calendar.HOUR_OF_DAY, 1);
                        setNewMarkReminder(when);
                        return true;
                    case tomorrow:
                        when.add(Calendar.DAY_OF_MONTH, 1);
                        when.set(Calendar.HOUR_OF_DAY, SettingsController.getWorkdayStartHour());
                        when.set(Calendar.MINUTE, 0);
                        setNewMarkReminder(when);
                        return true;
                    case week:
                        when.add(Calendar.DAY_OF_MONTH, 7);
                        setNewMarkReminder(when);
                        return true;
                    case pick:
                        pickReminder(context);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void pickReminder(final Context context) {
        final Calendar when = Calendar.getInstance();
        if (newMarkReminder > 0) when.setTimeInMillis(newMarkReminder * 1000L);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                when.set(Calendar.YEAR, year);
                when.set(Calendar.MONTH, month);
                when.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        when.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        when.set(Calendar.MINUTE, minute);
                        setNewMarkReminder(when);
                    }
                }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
            }
        }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setNewMarkReminder(Calendar when) {
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        setNewMarkReminder((int) (when.getTimeInMillis() / 1000L));
    }

    private void setNewMarkReminder(int reminder) {
        newMarkReminder = Math.max(reminder, 0);
        showAddMarkPanel(false);
        updateAddMarkPanel();
    }

    /** Pictures need the permission to read them (asked through the host) before the picker opens. */
    private void requestImages() {
        Context context = getContext();
        if (context == null) return;
        boolean granted = Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted && permissionRequester != null) {
            permissionRequester.requestPermission();
            return;
        }
        openImagePicker();
    }

    private void openImagePicker() {
        Context context = getContext();
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.element_marks_pick_images));
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(chooser, REQUEST_PICK_IMAGES);
            } else if (activity != null) {
                activity.startActivityForResult(chooser, REQUEST_PICK_IMAGES);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "openImagePicker " + e.getMessage());
        }
    }

    /**
     * Stores the new mark of the element in the open folder: its pictures go to the attachments to send
     * ([attachments] block of local links before the text), then the mark itself; the list scrolls to it.
     */
    private void sendNewMark() {
        Context context = getContext();
        if (context == null) return;
        String text = newMarkText != null && newMarkText.getText() != null
                ? newMarkText.getText().toString().trim() : "";
        if (text.length() == 0 && newMarkImages.isEmpty()) {
            Toast.makeText(context, R.string.element_marks_empty_text, Toast.LENGTH_LONG).show();
            return;
        }
        int incrementId = FavoriteStore.newMarkIncrementId();
        StringBuilder body = new StringBuilder();
        if (!newMarkImages.isEmpty()) {
            StringBuilder links = new StringBuilder();
            int index = 0;
            for (Map.Entry<Uri, String> image : newMarkImages.entrySet()) {
                byte[] data = readBytes(context, image.getKey(), TAG);
                if (data == null) continue;
                String url = ImageLoader.storeWithRandomId("MARKS", serId, numId, incrementId, index++,
                        image.getValue(), data);
                if (links.length() > 0) links.append('\n');
                links.append(url);
            }
            if (links.length() > 0) {
                body.append("[attachments]").append(links).append("[/attachments]");
            }
        }
        body.append(text);
        Element owner = getOwner();
        String json = ShareLinkHelper.buildJson(owner != null ? owner.getDisplayName() : "", "", "element", null,
                false, new AppLog.ElementId(serId, numId), null, null, 0, 0);
        if (!FavoriteStore.insertMark(incrementId, serId, numId, body.toString(), newMarkFlag, newMarkReminder,
                folderId, json)) {
            Toast.makeText(context, R.string.element_marks_add_failed, Toast.LENGTH_LONG).show();
            return;
        }
        if (newMarkText != null) {
            newMarkText.setText("");
            BaseActivity.hideKeyboard(context, newMarkText);
        }
        newMarkFlag = 0;
        newMarkReminder = 0;
        newMarkImages.clear();
        updateAddMarkPanel();
        Toast.makeText(context, R.string.element_marks_added, Toast.LENGTH_SHORT).show();
        changeFilters(incrementId);
    }

    /** The bytes behind uri, null when it can't be read (a warning under tag). */
    static byte[] readBytes(Context context, Uri uri, String tag) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log2.warn(tag, "readBytes " + uri + " " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** The empty state offers to add the first mark (not while a filter hides the marks). */
    private void updateEmptyState(boolean empty) {
        setVisible(noMarksAddMarkLayout, empty && !listFiltered);
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    private Context getContext() {
        if (activity != null) return activity;
        return fragment != null ? fragment.getActivity() : null;
    }

    private int dp(int value) {
        Context context = getContext();
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        return (int) (value * density + 0.5f);
    }

    //-------------------------------------
    //	Flags and marks across the app
    //-------------------------------------

    /**
     * The drawable name of a flag colour: 1 blue, 2 black, 3 yellow, 4 red, 5 green; no flag is an outline,
     * white (on coloured backgrounds, menus) or grey.
     */
    public static String getIconName(int flag, boolean white) {
        switch (flag) {
            case 1: return "vmg_atton_blue";
            case 2: return "vmg_atton_black";
            case 3: return "vmg_atton_yellow";
            case 4: return "vmg_atton_red";
            case 5: return "vmg_atton_green";
            default: return white ? "vmg_flag_outline_white" : "vmg_atton_gray";
        }
    }

    public static String getFlagIcon(int flag, boolean white) {
        return getIconName(flag, white);
    }

    public static String getMarkIcon(int flag, boolean white) {
        return getIconName(flag, white);
    }

    public static String flagIconName(int flag, boolean white) {
        return getIconName(flag, white);
    }

    /** The name of a flag colour (0: no flag), as the flag menus show it. */
    public static String getFlagTitle(int flag) {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) return "";
        String[] titles = context.getResources().getStringArray(R.array.element_marks_flag_titles);
        return titles[flag >= 0 && flag < titles.length ? flag : 0];
    }

    /**
     * Opens a mark in the mark editor: local incrementId, markSerId:markNumId, flag, reminder, change time, text and
     * folder of the mark, elId:catId the marked element; tag names the caller in the log, searchText is highlighted.
     */
    public static void openMark(BaseActivity activity, int incrementId, int markSerId, int markNumId, int flag,
                                int reminder, int dateModify, String text, int folderId, int elId, int catId,
                                String tag, String searchText) {
        if (!BaseActivity.isActive(activity)) return;
        Intent intent = buildMarkEditIntent(activity, catId, elId, incrementId, markSerId, markNumId, flag, reminder,
                dateModify, text, folderId, searchText);
        BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_EDIT_MARK, tag);
    }
}
