package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import app.contacts.Element;
import app.db.AccessControl;
import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.filemenu.FileMenuState;
import app.filemenu.FontSettings;
import app.forum.HistoryLoader;
import app.job.AppLog;
import app.job.Session;
import app.menu.ForumMessageAdapter;
import app.menu.MessageListAdapter;
import app.messages.OneElementMarksFragment;
import app.messages.OtherUserMarksFragment;
import app.ui.AppLinkResolver;
import app.ui.DisplayUtils;
import app.ui.IconAnimations;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.ResourceUtils;
import app.ui.RootPaths;
import app.ui.SendReportDialog;
import app.ui.TextSizeHelper;
import app.ui.WebDavClient;

/**
 * The base of the app's activities: the action bar (title, back button, progress, a container for a custom
 * title view), the options menu built from option ids, the message bus handler whose messages reach
 * handleMessage and the visible fragments, and static helpers for dialogs, keyboard, inflaters and starting pages.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

    private static final String TAG = "BA";

    /** Colours of badges and counters. */
    public static final int ALERT_COLOR = Color.parseColor("#E53935");
    public static final int ACCENT_COLOR = Color.parseColor("#FFC107");
    public static final int BORDER_COLOR = Color.WHITE;
    public static final int PRIMARY_TEXT_COLOR = Color.WHITE;
    public static final int SECONDARY_TEXT_COLOR = Color.parseColor("#212121");

    /** Request code of the CALL_PHONE permission asked before calling pendingCallNumber. */
    public static final int REQUEST_CALL_PHONE = 121;

    /** Preferences where app.job.Session reads the logged-in user. */
    private static final String SESSION_PREFS = "session";

    private static Handler mainHandler;

    //-------------------------------------
    //	Action bar views
    //-------------------------------------

    /** The root of the action bar's custom view (padding is set on it). */
    public LinearLayout actionBarRoot;

    /** The default title text of the action bar (subclasses hide it when they show their own title view). */
    public TextView actionBarTitleView;

    /** The container subclasses put their own title view into. */
    public LinearLayout actionBarContainer;

    /** The shadow under the header, shown while an info bar is open below it. */
    public View headerShadow;

    /** Set while a modal job runs (bus message 19). */
    public boolean isBusy = false;

    /** A "tel:" link waiting for the CALL_PHONE permission. */
    public String pendingCallNumber = null;

    private ImageButton backButton;
    private ProgressBar progressView;
    private CharSequence actionBarTitleText;
    private boolean backNavigation;
    private boolean actionBarInitialized = false;
    private boolean progressShown = false;
    private boolean keyboardShown = false;

    private Handler handler;
    private final HashMap<Integer, HashSet<Object>> animationTargets = new HashMap<>();
    private final LinkedHashSet<Fragment> visibleFragments = new LinkedHashSet<>();
    private WebDavClient webDavSession;
    private String webDavSessionKey;

    /** One item of the options menu; the menu is built from getOptionItem(id) for each option id. */
    public static class MenuItemModel {
        public final int id;
        public boolean visible = true;
        public boolean enabled = true;
        public boolean active = false;
        public boolean checkable = false;
        public boolean checked = false;
        public boolean showAsAction = false;
        public String caption;
        public String iconName;

        public MenuItemModel(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return String.format("option %d \"%s\" visible=%s enabled=%s checked=%s", id, caption, visible, enabled, checked);
        }
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper(), this);
        MessageBus.registerHandler(handler, this);
        actionBarTitleText = getTitle();
        backNavigation = !isTaskRoot();
        createActionBarViews();
        Log2.info(TAG, "onCreate " + getClass().getSimpleName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        installActionBar();
        attachHeaderShadow();
        prepareActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            MessageBus.registerHandler(handler, this);
        }
        Log2.info(TAG, "onResume " + getScreenKey());
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            MessageBus.unregisterHandler(handler);
            handler.removeCallbacksAndMessages(null);
        }
        clearTargets(animationTargets, "ba.onDestroy " + getClass().getSimpleName());
        visibleFragments.clear();
        Log2.info(TAG, "onDestroy " + getName());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the subclasses write their state under these names (restoreState's bodies write it too)
        saveState(outState);
        saveInstanceParams(outState);
        saveInstanceState(outState);
        restoreState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyActionBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALL_PHONE) {
            String number = pendingCallNumber;
            pendingCallNumber = null;
            boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted && number != null) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                startActivityLogged(this, intent, "ba:call " + number);
            }
        }
    }

    //-------------------------------------
    //	Messages
    //-------------------------------------

    /** The handler registered with MessageBus; its messages come to handleMessage. */
    public Handler getHandler() {
        return handler;
    }

    /**
     * A bus message: the base follows the job states (19 modal job, 21 activity indicator) and passes the
     * message to the visible fragments; true when one of them consumed it. Subclasses call it first.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) return false;
        switch (msg.what) {
            case 19:
                isBusy = msg.arg1 > 0;
                showProgress(isBusy);
                break;
            case 21:
                if (msg.arg2 == 0) {
                    setPreloaderVisible(true);
                } else if (msg.obj == null) {
                    setPreloaderVisible(false);
                }
                break;
            default:
                break;
        }
        if (visibleFragments.isEmpty()) return false;
        ArrayList<Fragment> fragments = new ArrayList<>(visibleFragments);
        for (Fragment fragment : fragments) {
            if (fragment instanceof Handler.Callback && fragment.isAdded()) {
                if (((Handler.Callback) fragment).handleMessage(msg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Posts to this activity's handler; false when the activity has none (not created or destroyed). */
    public boolean postRunnable(Runnable runnable) {
        if (runnable == null || handler == null) return false;
        return handler.post(runnable);
    }

    /** A fragment shows or hides itself; the visible ones receive the bus messages. */
    public void setFragmentVisible(Fragment fragment, boolean visible) {
        if (fragment == null) return;
        if (visible) {
            visibleFragments.add(fragment);
        } else {
            visibleFragments.remove(fragment);
        }
    }

    /** Asks the name of a new folder of the marks shown (ElementTabsController's "Создать папку пометок"). */
    public void refreshFragment() {
        if (!isActive(this)) return;
        for (Fragment fragment : new ArrayList<>(visibleFragments)) {
            if (fragment instanceof OtherUserMarksFragment) ((OtherUserMarksFragment) fragment).showCreateFolderDialog();
            else if (fragment instanceof OneElementMarksFragment) ((OneElementMarksFragment) fragment).showCreateFolderDialog();
        }
    }

    //-------------------------------------
    //	Names of the screen (hooks; the first one a subclass gives names the screen)
    //-------------------------------------

    /** The description of this screen for logs and reports. */
    public String getName() {
        String[] names = {getLogDescription(), getLogTag(), getDebugInfo(), describe(), getStateDescription(),
                getStateInfo(), getScreenName(), getActivityName()};
        for (String name : names) {
            if (name != null && name.length() > 0) return name;
        }
        return getClass().getSimpleName();
    }

    /** The key of the page this screen shows. */
    public String getScreenKey() {
        String[] keys = {getTabName(), getPageTitle(), getScreenUrl(), currentElementKey()};
        for (String key : keys) {
            if (key != null && key.length() > 0) return key;
        }
        return getClass().getSimpleName();
    }

    public String getLogDescription() {
        return null;
    }

    public String getLogTag() {
        return null;
    }

    public String getDebugInfo() {
        return null;
    }

    public String describe() {
        return null;
    }

    public String getStateDescription() {
        return null;
    }

    public String getStateInfo() {
        return null;
    }

    public String getScreenName() {
        return null;
    }

    public String getActivityName() {
        return null;
    }

    public String getTabName() {
        return null;
    }

    public String getPageTitle() {
        return null;
    }

    public String getScreenUrl() {
        return null;
    }

    public String currentElementKey() {
        return null;
    }

    /** The kind of page a list screen shows (0: none). */
    public int getPageType() {
        return 0;
    }

    /** Set by a web screen started to register a new user (its extra web_app_register_user_param). */
    public boolean registerUserFlag = false;

    /** A screen that registers a new user (the web registration screen). */
    public boolean isRegisterMode() {
        return registerUserFlag;
    }

    /** Whether the log report may be sent from this screen now. */
    public boolean canSendLog() {
        return true;
    }

    /** Logs an action of this screen. */
    public void logAction(String action) {
        Log2.info(TAG, String.format("%s>%s", getName(), action));
    }

    /** Logs an event; the inner "send log" link's event offers to send the log report. */
    public void logEvent(String event) {
        String origin = String.format("%s>%s", getName(), event);
        Log2.info(TAG, origin);
        if (canSendLog() && isActive(this)) {
            SendReportDialog.showReportDialog(this, origin, false);
        }
    }

    //-------------------------------------
    //	State
    //-------------------------------------

    /** Subclasses write their state into the bundle (called from onSaveInstanceState). */
    public void saveState(Bundle outState) {
    }

    public void saveInstanceParams(Bundle outState) {
    }

    public void saveInstanceState(Bundle outState) {
    }

    public void restoreState(Bundle outState) {
    }

    /** The saved state when there is one, else the extras the activity was started with. */
    public Bundle getStateBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) return savedInstanceState;
        Intent intent = getIntent();
        return intent != null ? intent.getExtras() : null;
    }

    //-------------------------------------
    //	Action bar
    //-------------------------------------

    private void createActionBarViews() {
        int pad = TextSizeHelper.dpToPx(5, this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, 0, pad, 0);

        backButton = new ImageButton(this);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackIconClick();
            }
        });
        root.addView(backButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.WHITE);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        TextSizeHelper.applyTextSize(title, FontSettings.getTitleTextSize());
        title.setPadding(pad, 0, pad, 0);
        root.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setVisibility(View.GONE);
        root.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionBarRoot = root;
        actionBarTitleView = title;
        actionBarContainer = container;
        actionBarInitialized = false;
    }

    private void installActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || actionBarRoot == null) return;
        if (actionBarRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) actionBarRoot.getParent()).removeView(actionBarRoot);
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarRoot, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void attachHeaderShadow() {
        View content = findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout) || headerShadow != null) return;
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.argb(64, 0, 0, 0), Color.TRANSPARENT});
        headerShadow = new View(this);
        headerShadow.setBackground(shade);
        headerShadow.setVisibility(View.GONE);
        ((FrameLayout) content).addView(headerShadow,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TextSizeHelper.dpToPx(4, this), Gravity.TOP));
    }

    /** Lets the subclasses set up their action bar (each overrides one of these hooks), then shows it. */
    private void prepareActionBar() {
        onPrepareUi();
        setupToolbar();
        setupScreen();
        applyTitle();
        setTitleCaption();
        invalidateActionBar();
        updateActionBar();
    }

    public void onPrepareUi() {
    }

    public void setupToolbar() {
    }

    public void setupScreen() {
    }

    public void applyTitle() {
    }

    public void setTitleCaption() {
    }

    public void invalidateActionBar() {
    }

    /** Shows the title, back button and progress; subclasses add their own title views after it. */
    public void updateActionBar() {
        applyActionBar();
    }

    /** Puts the current title, back button and progress state into the action bar's views. */
    public void applyActionBar() {
        if (actionBarTitleView != null) {
            actionBarTitleView.setText(actionBarTitleText != null ? actionBarTitleText : "");
        }
        if (backButton != null) {
            if (backNavigation) {
                String iconName = getBackIconName();
                Drawable icon = iconName != null ? ResourceUtils.loadDrawable(iconName) : null;
                if (icon == null) {
                    icon = ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                }
                backButton.setImageDrawable(icon);
            }
            backButton.setVisibility(backNavigation ? View.VISIBLE : View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        }
        if (actionBarRoot != null) {
            actionBarRoot.requestLayout();
            actionBarRoot.invalidate();
        }
    }

    /** The title shown in the action bar. */
    public void setActionBarTitle(CharSequence title) {
        actionBarTitleText = title;
        if (actionBarTitleView != null) {
            actionBarTitleView.setText(title != null ? title : "");
        }
    }

    /** Shows the back button of the action bar. */
    public void setupNavigation() {
        backNavigation = true;
        applyActionBar();
    }

    /** The drawable spec of the back button. */
    public String getBackIconName() {
        return "@drawable;vmg_ic_arrow_back";
    }

    /** The back button of the action bar was pressed: closes the screen. */
    public void onBackIconClick() {
        close();
    }

    /** Closes the screen. */
    public void close() {
        closeActivity();
    }

    public void closeActivity() {
        finish();
    }

    /** Whether a subclass has put its own title view into the action bar (it then is not built again). */
    public boolean isActionBarInitialized() {
        return actionBarInitialized;
    }

    public void setActionBarInitialized(boolean initialized) {
        actionBarInitialized = initialized;
    }

    /** Shows or hides the progress in the action bar and tells the subclass (its preloader, its progress). */
    public void showProgress(boolean show) {
        progressShown = show;
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        setProgressVisible(show);
        setPreloaderVisible(show);
    }

    public void setProgressVisible(boolean visible) {
    }

    public void setPreloaderVisible(boolean visible) {
    }

    /** The search of a list screen was switched on or off. */
    public void onSearchModeChanged(boolean active) {
    }

    /** Redraws the current page of a pager screen. */
    public void refreshPager() {
    }

    /** Goes back to the previous page of a pager screen. */
    public void showPreviousPage() {
    }

    /** Height of a tab bar row (material tab height). */
    public int getTabBarHeight() {
        return TextSizeHelper.dpToPx(48, this);
    }

    //-------------------------------------
    //	Options menu
    //-------------------------------------

    /** Subclasses add the ids of their options. */
    public void addOptionIds(ArrayList<Integer> ids) {
    }

    public void fillOptionIds(ArrayList<Integer> ids) {
    }

    /** The menu item of an option, or null when it is not shown. */
    public MenuItemModel getOptionItem(int optionId) {
        if (!isOptionVisible(optionId)) return null;
        return createOptionItem(optionId, true, true, false, getOptionCaption(optionId), null, false, false, false, true);
    }

    public boolean isOptionVisible(int optionId) {
        return false;
    }

    public String getOptionCaption(int optionId) {
        return "";
    }

    public MenuItemModel createOptionItem(int optionId, boolean visible, boolean enabled, boolean active, String caption,
                                          String iconName, boolean checkable, boolean checked, boolean showAsAction,
                                          boolean allowed) {
        MenuItemModel model = new MenuItemModel(optionId);
        model.visible = visible && allowed;
        model.enabled = enabled;
        model.active = active;
        model.caption = caption != null ? caption : getOptionCaption(optionId);
        model.iconName = iconName;
        model.checkable = checkable;
        model.checked = checked;
        model.showAsAction = showAsAction;
        return model;
    }

    public MenuItemModel buildOptionItem(int optionId, boolean enabled, boolean checkable, boolean checked, String iconName) {
        return createOptionItem(optionId, isOptionVisible(optionId), enabled, false, getOptionCaption(optionId), iconName,
                checkable, checked, false, true);
    }

    /** An option was chosen; true when it was handled. */
    public boolean onOptionClick(int optionId) {
        return processOptionClick(optionId);
    }

    public boolean processOptionClick(int optionId) {
        return onCustomAction(optionId);
    }

    public boolean onCustomAction(int actionCode) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        ArrayList<Integer> ids = new ArrayList<>();
        addOptionIds(ids);
        fillOptionIds(ids);
        int order = 0;
        for (Integer id : ids) {
            if (id == null) continue;
            MenuItemModel model = getOptionItem(id);
            if (model == null || !model.visible) continue;
            MenuItem item = menu.add(Menu.NONE, model.id, order++, model.caption != null ? model.caption : "");
            item.setEnabled(model.enabled);
            item.setCheckable(model.checkable);
            if (model.checkable) item.setChecked(model.checked);
            if (model.iconName != null) {
                String spec = model.iconName.startsWith("@") ? model.iconName : "@drawable;" + model.iconName;
                Drawable icon = ResourceUtils.loadDrawable(spec);
                if (icon != null) item.setIcon(icon);
            }
            item.setShowAsAction(model.showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }
        super.onPrepareOptionsMenu(menu);
        return menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackIconClick();
            return true;
        }
        if (onOptionClick(id)) {
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------
    //	Sizes
    //-------------------------------------

    /** Size of the activity's window. */
    public Point getScreenSize() {
        return DisplayUtils.getActivitySize(this);
    }

    /** The space above popup menus: status bar and action bar (PopupMenuHelper.showMenu's vertical offset). */
    public int getTopInset() {
        int statusBar = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) statusBar = getResources().getDimensionPixelSize(resId);
        return statusBar + getActionBarHeight();
    }

    /** The navigation bar's height (PopupMenuHelper.showMenu's horizontal offset). */
    public int getBottomInset() {
        try {
            return DisplayUtils.getSystemBarOffsets(this)[1];
        } catch (Exception e) {
            return 0;
        }
    }

    private int getActionBarHeight() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getHeight() > 0) return actionBar.getHeight();
        TypedArray a = obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.actionBarSize});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Height of a list's items with the dividers and paddings. */
    public int getListContentHeight(ListView listView) {
        if (listView == null) return 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return listView.getPaddingTop() + listView.getPaddingBottom();
        int width = listView.getWidth() > 0 ? listView.getWidth() : getScreenSize().x;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int total = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            if (item == null) continue;
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, heightSpec);
            total += item.getMeasuredHeight();
        }
        if (count > 1) total += listView.getDividerHeight() * (count - 1);
        return total + listView.getPaddingTop() + listView.getPaddingBottom();
    }

    //-------------------------------------
    //	Keyboard and dialogs
    //-------------------------------------

    /** The soft keyboard is about to be shown (flag: the InputMethodManager flag). */
    public void beforeKeyboardShow(int flag) {
        keyboardShown = true;
    }

    public void beforeKeyboardHide(int flag) {
        keyboardShown = false;
    }

    /** A dialog of this activity was dismissed: the keyboard it opened goes too. */
    public void onDialogDismissed() {
        View focus = getCurrentFocus();
        if (keyboardShown && focus != null) {
            beforeKeyboardHide(0);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) return;
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).beforeKeyboardShow(InputMethodManager.SHOW_IMPLICIT);
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) return;
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).beforeKeyboardHide(0);
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** Dismisses a dialog if it is shown (its window may already be gone). */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            Log2.warn(TAG, "dismissDialog " + e.getMessage());
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup == null) return;
        try {
            if (popup.isShowing()) popup.dismiss();
        } catch (Exception e) {
            Log2.warn(TAG, "dismissPopup " + e.getMessage());
        }
    }

    /** A short notice of a count: 1 unread messages, 2 items waiting to be sent. */
    public static void showUnreadNotice(Context context, int count, int kind) {
        if (context == null || count <= 0) return;
        String text;
        switch (kind) {
            case 1: text = String.format("Непрочитанных сообщений: %d", count); break;
            case 2: text = String.format("Ожидают отправки: %d", count); break;
            default: text = String.valueOf(count); break;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    //-------------------------------------
    //	Inflaters
    //-------------------------------------

    public static LayoutInflater getInflater(Context context) {
        if (context == null) return null;
        return LayoutInflater.from(context);
    }

    //-------------------------------------
    //	Activity state and running on the UI thread
    //-------------------------------------

    /** The activity exists and is neither finishing nor destroyed. */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Runs the task on the UI thread of a live activity (at once when already on it). */
    public static void runOnUi(Activity activity, Runnable task) {
        if (task == null || !isActive(activity)) return;
        activity.runOnUiThread(task);
    }

    /** Runs the task on the main thread for its owner: an activity must still be alive. */
    public static void runOnMainThread(Object owner, Runnable task) {
        if (task == null) return;
        if (owner instanceof Activity) {
            runOnUi((Activity) owner, task);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    /** Posts the task to the main thread; it runs only if the activity is still alive then. */
    public static void postToUi(final Activity activity, final Runnable task) {
        if (task == null || !isActive(activity)) return;
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActive(activity)) task.run();
            }
        });
    }

    /** Runs the task on the UI thread while the fragment is added to a live activity. */
    public static void runForFragment(final Fragment fragment, final Runnable task) {
        if (fragment == null || task == null) return;
        Activity activity = fragment.getActivity();
        if (!isActive(activity)) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) task.run();
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    //-------------------------------------
    //	Starting activities
    //-------------------------------------

    /** Starts an activity, logging where from; a missing target is logged and told to the user. */
    public static void startActivityLogged(Activity activity, Intent intent, String tag) {
        if (activity == null || intent == null) {
            Log2.warn(TAG, "startActivity: no activity or intent " + tag);
            return;
        }
        Log2.info(TAG, String.format("startActivity %s -> %s", tag, intent));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log2.warn(TAG, String.format("startActivity %s failed: %s", tag, e.getMessage()));
            Toast.makeText(activity, "Не удалось открыть", Toast.LENGTH_SHORT).show();
        }
    }

    public static void startActivityForResultLogged(Activity activity, Intent intent, int requestCode, String tag) {
        if (activity == null || intent == null) {
            Log2.warn(TAG, "startActivityForResult: no activity or intent " + tag);
            return;
        }
        Log2.info(TAG, String.format("startActivityForResult %s (%d) -> %s", tag, requestCode, intent));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log2.warn(TAG, String.format("startActivityForResult %s failed: %s", tag, e.getMessage()));
            Toast.makeText(activity, "Не удалось открыть", Toast.LENGTH_SHORT).show();
        }
    }

    /** Starts the intent through the system chooser; false when nothing can handle it. */
    public static boolean startChooserIntent(Activity activity, Intent intent, String tag) {
        if (activity == null || intent == null) return false;
        Log2.info(TAG, "startChooser " + tag);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log2.warn(TAG, String.format("startChooser %s failed: %s", tag, e.getMessage()));
            return false;
        }
    }

    /** Starts an activity from a fragment that is added to its activity. */
    public static void startActivityFromFragment(Fragment fragment, Intent intent, String tag) {
        if (fragment == null || intent == null || !fragment.isAdded()) {
            Log2.warn(TAG, "startActivityFromFragment: no fragment or intent " + tag);
            return;
        }
        Log2.info(TAG, String.format("startActivityFromFragment %s -> %s", tag, intent));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log2.warn(TAG, String.format("startActivityFromFragment %s failed: %s", tag, e.getMessage()));
        }
    }

    //-------------------------------------
    //	Pages of elements (AppLinkResolver builds the intent for the element's kind)
    //-------------------------------------

    /**
     * The intent that opens element serId:numId on a section of AppLinkResolver ("dialog", "feed", "info", "app"),
     * started on startFragment instead when given; null (and a notice) when it cannot be opened.
     */
    private static Intent buildPageIntent(Context context, String section, int numId, int serId, int forumSerId,
                                          int forumNumId, boolean fromPush, String url, String startFragment,
                                          HashMap<String, String> extra) {
        if (context == null) return null;
        AppLinkResolver.IntentElementInfo info = AppLinkResolver.buildElementInfo(url != null ? url : "", section, numId,
                serId, context, forumSerId, forumNumId, fromPush);
        if (info == null) return null;
        if (info.error != null) {
            Log2.warn(TAG, String.format("page %s %d:%d: %s", section, serId, numId, info.error));
            Toast.makeText(context, info.error, Toast.LENGTH_LONG).show();
            return null;
        }
        if (startFragment != null) {
            info.params.put(serId == 2 ? "user_activity" : "one_element_start_fragment", startFragment);
        }
        if (extra != null) {
            info.params.putAll(extra);
        }
        return AppLinkResolver.buildElementIntent(info, context);
    }

    private static void openPage(BaseActivity activity, String section, int numId, int serId, boolean fromPush,
                                 String startFragment, HashMap<String, String> extra, String tag) {
        if (!isActive(activity)) return;
        Intent intent = buildPageIntent(activity, section, numId, serId, 0, 0, fromPush, null, startFragment, extra);
        if (intent != null) {
            startActivityLogged(activity, intent, String.format("%s %s %d:%d", tag, section, serId, numId));
        }
    }

    /** Opens the page of element serId:numId. */
    public static void openElement(BaseActivity activity, int numId, int serId) {
        openPage(activity, "info", numId, serId, false, null, null, "ba:openElement");
    }

    /** An element of a list was clicked (target: the part clicked): opens its page. */
    public void openElement(Element element, int target) {
        if (element == null) return;
        Log2.info(TAG, String.format("%s>element click %d:%d target=%d", getName(), element.getCatalogId(), element.getId(), target));
        openElement(this, element.getId(), element.getCatalogId());
    }

    /** Opens the page of an element. */
    public static void showUserInfo(BaseActivity activity, Element element) {
        if (element == null) return;
        openElement(activity, element.getId(), element.getCatalogId());
    }

    /** Opens the channel (forum) of an element. */
    public static void openForum(BaseActivity activity, int numId, int serId) {
        openPage(activity, "feed", numId, serId, false, null, null, "ba:openForum");
    }

    public static void openForum(BaseActivity activity, Element element) {
        if (element == null) return;
        openForum(activity, element.getId(), element.getCatalogId());
    }

    /** Opens the messages with a user. */
    public static void openMessages(BaseActivity activity, int userId) {
        openPage(activity, "dialog", userId, 2, false, null, null, "ba:openMessages");
    }

    /** Opens the service (web app) of an element. */
    public static void openApplication(Element element, BaseActivity activity) {
        if (element == null) return;
        openPage(activity, "app", element.getId(), element.getCatalogId(), false, null, null, "ba:openApplication");
    }

    /** Opens the marks page of element serId:numId. */
    public static void showElementMarks(BaseActivity activity, int numId, int serId, boolean fromPush) {
        if (!isActive(activity)) return;
        String marks = activity.getString(serId == 2 ? R.string.action_marks_with_user : R.string.action_element_marks);
        openPage(activity, "info", numId, serId, fromPush, marks, null, "ba:openMarks");
    }

    public static void openMarks(BaseActivity activity, Element element, boolean fromPush) {
        if (element == null) return;
        showElementMarks(activity, element.getId(), element.getCatalogId(), fromPush);
    }

    /** Opens the public files of an element in a folders mode, optionally at a start and a current URL. */
    public static void showUserFiles(BaseActivity activity, Element element, int foldersMode, String startUrl, String currentUrl) {
        if (element == null || !isActive(activity)) return;
        int serId = element.getCatalogId();
        String files = activity.getString(serId == 2 ? R.string.action_public_files_with_user : R.string.action_element_public_files);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(foldersMode));
        if (startUrl != null) extra.put("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        if (currentUrl != null) extra.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
        openPage(activity, "info", element.getId(), serId, false, files, extra, "ba:openFiles");
    }

    /** The intent that opens the messages of element serId:numId. */
    public static Intent buildChatIntent(Context context, int numId, int serId, boolean fromPush, String url) {
        return buildPageIntent(context, "dialog", numId, serId, 0, 0, fromPush, url, null, null);
    }

    /** The intent that opens the channel of element serId:numId at message forumSerId:forumNumId. */
    public static Intent buildRepostIntent(Context context, int numId, int serId, boolean fromPush, String url,
                                           int forumSerId, int forumNumId) {
        return buildPageIntent(context, "feed", numId, serId, forumSerId, forumNumId, fromPush, url, null, null);
    }

    /** Opens an app link ("TalvovanAppUrlPrefix:" and the URL) inside the app. */
    public static void openAppUrl(String url, BaseActivity activity) {
        if (url == null || !isActive(activity)) return;
        String target = url;
        if (target.startsWith("TalvovanAppUrlPrefix")) {
            target = target.substring("TalvovanAppUrlPrefix".length());
            if (target.startsWith(":")) target = target.substring(1);
        }
        int res = AppLinkResolver.dispatchInnerLink(target, activity, true, null, true, false);
        Log2.info(TAG, String.format("openAppUrl \"%s\" -> %d", target, res));
    }

    /** The server URL of a not yet sent attachment's link (localbuf://); null for other links or before upload. */
    public static String resolveLocalUrl(String url) {
        if (url == null || !url.startsWith("localbuf://")) return null;
        String resolved = Database.resolveAppUrl(url);
        return (resolved == null || resolved.equals(url)) ? null : resolved;
    }

    /** Whether the user may open the common files of element catId:elId. */
    public static boolean hasAccess(int catId, int elId) {
        if (!Session.isLoggedIn()) return false;
        return AccessControl.isAdmin() || HistoryLoader.isMemberById(elId, catId);
    }

    /** Whether an element (ownerType: its number, kind: its catalog) has files of its own: a group, not a user. */
    public static boolean isAllowedElement(int ownerType, int kind) {
        return ownerType > 0 && kind > 0 && kind != 2;
    }

    //-------------------------------------
    //	Element data shown by this screen
    //-------------------------------------

    /** Data of an element (a message's image links) a subclass knows. */
    public String getInfoForElement(AppLog.ElementId id) {
        return null;
    }

    /**
     * A mark edited on this screen was saved (deleted != 0: removed) with its flag colour, reminder and change time:
     * the screens showing marks and reminders are told (RM_MARKS_CHANGED, RM_REMINDERS_CHANGED).
     */
    public void notifyMarkChanged(int deleted, int flag, int reminder, long dateModify) {
        Log2.info(TAG, String.format("%s>mark changed del=%d flag=%d reminder=%d", getName(), deleted, flag, reminder));
        MessageBus.send(64, deleted, flag, Long.valueOf(dateModify));
        MessageBus.send(65, deleted, reminder, null);
    }

    /** Data of an element shown here: the subclass's, else the message lists' of the window. */
    public String findElementData(AppLog.ElementId id) {
        if (id == null) return null;
        String data = getInfoForElement(id);
        if (data == null && getWindow() != null) {
            data = findAdapterData(getWindow().getDecorView(), id);
        }
        return data;
    }

    private static String findAdapterData(View view, AppLog.ElementId id) {
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            while (adapter instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            String data = null;
            if (adapter instanceof MessageListAdapter) {
                data = ((MessageListAdapter) adapter).getImageUrls(id);
            } else if (adapter instanceof ForumMessageAdapter) {
                data = ((ForumMessageAdapter) adapter).getItemText(id);
            }
            if (data != null) return data;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String data = findAdapterData(group.getChildAt(i), id);
                if (data != null) return data;
            }
        }
        return null;
    }

    //-------------------------------------
    //	Counters of the badges
    //-------------------------------------

    private static int count(String sql) {
        try {
            return Database.queryInt(sql, 0);
        } catch (Exception e) {
            Log2.warn(TAG, "count " + e.getMessage());
            return 0;
        }
    }

    /** New notifications of high priority. */
    public static int getImportantNotificationsCount() {
        try {
            return SqlUtils.UcbMsg.countNew();
        } catch (Exception e) {
            Log2.warn(TAG, "important notifications " + e.getMessage());
            return 0;
        }
    }

    /** The user's contacts. */
    public static int getContactsCount() {
        return count(new QueryBuilder("CONTACTS").buildSelect("COUNT(*)"));
    }

    /** Notifications not yet read. */
    public int getNotificationsCount() {
        try {
            return SqlUtils.UcbMsg.countPending();
        } catch (Exception e) {
            Log2.warn(TAG, "notifications " + e.getMessage());
            return 0;
        }
    }

    /** Messages pushed to the device and not yet seen. */
    public int getNewMessagesCount() {
        try {
            return SqlUtils.MsgPush.countUnread();
        } catch (Exception e) {
            Log2.warn(TAG, "new messages " + e.getMessage());
            return 0;
        }
    }

    /** Incoming messages not yet read. */
    public int getUnreadMessagesCount() {
        QueryBuilder qb = new QueryBuilder("MSGS");
        qb.where.put("MSG_DIRECTION", 1);
        qb.where.put("MSG_SERSTATUS", 1);
        return count(qb.buildSelect("COUNT(*)"));
    }

    /** Channel messages pushed to the device and not yet read. */
    public int getNewForumMessagesCount() {
        QueryBuilder qb = new QueryBuilder("FORUM_MSG_PUSH");
        qb.where.put("FMP_READ_STATUS", 0);
        return count(qb.buildSelect("COUNT(*)"));
    }

    /** Channels with messages not yet read. */
    public int getUnreadForumCount() {
        return count("SELECT COUNT(*) FROM (" + SqlUtils.ForumMsgPush.selectUnreadCounts() + ")");
    }

    //-------------------------------------
    //	Animations and badges
    //-------------------------------------

    /** IconAnimations registered (add) or removed a target of this activity; they are removed on destroy. */
    public void registerAnimationTarget(int animationId, Object target, boolean add) {
        if (target == null) return;
        synchronized (animationTargets) {
            HashSet<Object> targets = animationTargets.get(animationId);
            if (add) {
                if (targets == null) {
                    targets = new HashSet<>();
                    animationTargets.put(animationId, targets);
                }
                targets.add(target);
            } else if (targets != null) {
                targets.remove(target);
            }
        }
    }

    /** Adds (or removes) a view to an IconAnimations animation and records it in registry. */
    public static void startAnimation(int animationId, ImageView view, boolean add, HashMap<Integer, HashSet<Object>> registry) {
        if (view == null) return;
        IconAnimations.registerTarget(animationId, view, add, "startAnimation", null);
        if (registry == null) return;
        synchronized (registry) {
            HashSet<Object> targets = registry.get(animationId);
            if (add) {
                if (targets == null) {
                    targets = new HashSet<>();
                    registry.put(animationId, targets);
                }
                targets.add(view);
            } else if (targets != null) {
                targets.remove(view);
            }
        }
    }

    /** Removes every target recorded in registry from its IconAnimations animation. */
    public static void clearTargets(HashMap<Integer, HashSet<Object>> registry, String tag) {
        if (registry == null) return;
        synchronized (registry) {
            for (Map.Entry<Integer, HashSet<Object>> entry : registry.entrySet()) {
                Collection<Object> targets = entry.getValue();
                if (entry.getKey() != null && targets != null && targets.size() > 0) {
                    IconAnimations.removeTargets(entry.getKey(), new ArrayList<>(targets), tag);
                }
            }
            registry.clear();
        }
    }

    /** Makes an alarm icon shake (IconAnimations 111) for as long as its activity lives. */
    public static void startAlarmAnimation(ImageView view) {
        if (view == null) return;
        resetAnimation(view);
        IconAnimations.registerTarget(111, view, true, "alarmIcon", view.getContext());
    }

    /** Puts a view an animation moved back to rest. */
    public static void resetAnimation(ImageView view) {
        if (view == null) return;
        view.setRotation(0f);
        view.setTranslationX(0f);
        view.setAlpha(1f);
    }

    /** Shows the preloader image turning (IconAnimations 444). */
    public static void initLoadingImage(ImageView view) {
        if (view == null) return;
        Drawable preloader = ResourceUtils.loadDrawable("@drawable;vmg_preloader");
        if (preloader != null && preloader.getConstantState() != null) {
            view.setImageDrawable(preloader.getConstantState().newDrawable().mutate());
        }
        resetAnimation(view);
        IconAnimations.registerTarget(444, view, true, "loadingImage", view.getContext());
    }

    /** Sizes a counter badge around its text: round for one digit, a pill for more. */
    public static void layoutBadge(View badge, TextView countView, boolean compact) {
        if (badge == null || countView == null) return;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        countView.measure(unspecified, unspecified);
        layoutAnimatedBadge(badge, countView.getMeasuredHeight(), countView.getMeasuredWidth(), compact);
    }

    /** Sizes a badge for a text of height x width (compact: less padding). */
    public static void layoutAnimatedBadge(View badge, int height, int width, boolean compact) {
        if (badge == null) return;
        int pad = TextSizeHelper.dpToPx(compact ? 2 : 4, badge.getContext());
        int h = height + pad;
        int w = Math.max(h, width + 2 * pad);
        ViewGroup.LayoutParams lp = badge.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(w, h);
        } else {
            lp.width = w;
            lp.height = h;
        }
        badge.setLayoutParams(lp);
        badge.requestLayout();
    }

    /** The look of a counter badge: centred white bold text with a little padding. */
    public static void styleBadge(RelativeLayout badge, TextView text) {
        if (text != null) {
            text.setTextColor(PRIMARY_TEXT_COLOR);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setGravity(Gravity.CENTER);
            text.setIncludeFontPadding(false);
            int pad = TextSizeHelper.dpToPx(3, text.getContext());
            text.setPadding(pad, 0, pad, 0);
        }
        if (badge != null) {
            badge.setGravity(Gravity.CENTER);
            badge.setMinimumWidth(TextSizeHelper.dpToPx(18, badge.getContext()));
            badge.setMinimumHeight(TextSizeHelper.dpToPx(18, badge.getContext()));
        }
    }

    /** The back stack name of a fragment shown by tag. */
    public static String getTransitionAnim(String fragmentTag, boolean notify) {
        return fragmentTag;
    }

    /** The transition style of a tab change: none for the first tab shown. */
    public static int getTransitionAnimation(String tab, boolean isInitial) {
        return isInitial ? 0 : android.R.style.Animation_Activity;
    }

    //-------------------------------------
    //	The user
    //-------------------------------------

    private static SharedPreferences sessionPrefs() {
        Context context = ApplicationCustom.getAppContext();
        return context != null ? context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE) : null;
    }

    /**
     * Keeps the user's credentials where app.job.Session reads them; the password only when it is to be
     * remembered.
     */
    public static void storeCredentials(boolean rememberPassword, String login, String password, int userId,
                                        String minitel, String innerHostPrefix) {
        SharedPreferences prefs = sessionPrefs();
        if (prefs == null) {
            Log2.warn(TAG, "storeCredentials: no context");
            return;
        }
        prefs.edit()
                .putString("login", login != null ? login : "")
                .putString("password", rememberPassword && password != null ? password : "")
                .putBoolean("remember_password", rememberPassword)
                .putInt("user_id", userId)
                .putString("minitel", minitel != null ? minitel : "")
                .putString("inner_host_prefix", innerHostPrefix != null ? innerHostPrefix : "")
                .apply();
        Log2.info(TAG, String.format("storeCredentials login=%s user=%d", login, userId));
    }

    /** Whether a user is logged in. */
    public static boolean isUserAuthorized(Context context) {
        return Session.isLoggedIn();
    }

    public String getLogin() {
        return Session.getLogin();
    }

    /** The id of the session with the server. */
    public String getSessionKey() {
        return Session.sessionId;
    }

    /** The password remembered at login ("" when it was not to be remembered). */
    public static String getStoredPassword() {
        SharedPreferences prefs = sessionPrefs();
        return prefs != null ? prefs.getString("password", "") : "";
    }

    /** A WebDAV client of the files storage with the file screens' credentials; null when no storage is configured. */
    public WebDavClient getWebDavSession() {
        String root = RootPaths.getRootPath();
        if (root == null || root.length() == 0) return null;
        String login = FileMenuState.getLogin();
        String password = FileMenuState.getPassword();
        String key = root + "|" + login + "|" + password;
        if (webDavSession == null || !key.equals(webDavSessionKey)) {
            webDavSession = new WebDavClient(root, login, password);
            webDavSessionKey = key;
        }
        return webDavSession;
    }
}
