package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.filemenu.ElementTabsController;
import app.forum.ForumCache;
import app.job.AppLog;
import app.job.Session;
import app.menu.ElementParams;
import app.ui.ActivityResultUtils;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.RootPaths;

/**
 * The common part of the page of a user (OtherUserActivity) and of an element (OneElementActivity): the header with
 * the element's avatar and name in the action bar, its tabs (ElementTabsController: messages, channel, public files,
 * marks, a user's reminders, info) in a pager, the info bar and the options menu of the element. The page is opened
 * on the element of extra "bundle_param_element" ("serId:numId") at the tab its start extra names, with the other
 * extras as the start parameters of that tab.
 */
public abstract class ElementPageActivity extends BaseActivity {

    private static final String TAG = "EPA";

    /** The tabs a page may have, in their order. */
    public static final String TAB_MESSAGES = "messages_tab";
    public static final String TAB_FEED = "feed_tab";
    public static final String TAB_FILES = "public_files_tab";
    public static final String TAB_MARKS = "marks_tab";
    public static final String TAB_REMINDERS = "reminders_tab";
    public static final String TAB_INFO = "info_tab";

    protected Element element;
    protected ElementTabsController controller;
    private ViewPager2 pager;
    private View header;

    /** Whether this is a user's page (catalog 2). */
    protected abstract boolean isUserPage();

    /** The extra naming the tab to start at (its caption, as ElementTabsController opens tabs by). */
    protected abstract String getStartTabExtra();

    /** The extra keeping the pages visited back to (ElementTabsController's back stack). */
    protected abstract String getHistoryExtra();

    /** The ids of the options of the page's menu (ElementTabsController's actions). */
    protected abstract int[] getOptionIds();

    /** The controller was made: a subclass keeps it under the name its callers use. */
    protected abstract void onControllerCreated(ElementTabsController controller);

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getStateBundle(savedInstanceState);
        AppLog.ElementId id = Element.parseId(ExtrasHelper.getStringOrDefault(params, "bundle_param_element", ""));
        element = (id != null && id.first > 0 && id.second > 0) ? CatalogManager.getElement(id.second, id.first) : null;
        if (element == null || (isUserPage() != ElementTabsController.isUserElement(element))) {
            Log2.warn(TAG, String.format("%s: no element \"%s\"", getClass().getSimpleName(),
                    ExtrasHelper.getStringOrDefault(params, "bundle_param_element", "")));
            Toast.makeText(this, R.string.element_page_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_one_element);
        setActionBarTitle(ElementTabsController.getElementTitle(element));
        createController(params);
        startPage(params, savedInstanceState != null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle params = intent != null ? intent.getExtras() : null;
        AppLog.ElementId id = Element.parseId(ExtrasHelper.getStringOrDefault(params, "bundle_param_element", ""));
        if (element != null && id != null && id.first == element.getCatalogId() && id.second == element.getId()) {
            // the same element: open the tab the link names
            String start = ExtrasHelper.getStringOrDefault(params, getStartTabExtra(), "");
            if (controller != null && start.length() > 0) {
                controller.launchFragment(start, toStringMap(params), false);
            }
            return;
        }
        setIntent(intent);
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) controller.onResumeRefresh();
    }

    @Override
    protected void onPause() {
        if (controller != null) controller.resetState();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (controller != null) controller.onDestroyState();
        super.onDestroy();
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (outState == null || element == null) return;
        outState.putString("bundle_param_element", Element.makeKey(element.getCatalogId(), element.getId()));
        if (controller != null) controller.saveInstanceState(outState, isUserPage());
    }

    /** A file picked for upload in the files tab goes to its folder (as on WebDavPublicFilesActivity). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RootPaths.isEnabled()) ActivityResultUtils.handleActivityResult(requestCode, resultCode, data, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (RootPaths.isEnabled() && ActivityResultUtils.handlePermissionsResult(requestCode, permissions, grantResults, this))
            return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (controller != null && controller.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean consumed = super.handleMessage(msg);
        if (controller != null && msg != null) {
            controller.handleMessage(msg);
        }
        return consumed;
    }

    //-------------------------------------
    //	The page
    //-------------------------------------

    private void createController(Bundle params) {
        boolean user = isUserPage();
        boolean hasFeed = element.hasForum();
        boolean hasFiles = RootPaths.isEnabled() && Session.isLoggedIn()
                && (user || BaseActivity.isAllowedElement(element.getId(), element.getCatalogId()));

        final ArrayList<String> tabKeys = new ArrayList<>();
        tabKeys.add(TAB_MESSAGES);
        tabKeys.add(TAB_FEED);
        tabKeys.add(TAB_FILES);
        tabKeys.add(TAB_MARKS);
        if (user) tabKeys.add(TAB_REMINDERS);
        tabKeys.add(TAB_INFO);
        final ArrayList<String> pageKeys = new ArrayList<>();
        for (String key : tabKeys) {
            if (key.equals(TAB_FEED) && !hasFeed) continue;
            if (key.equals(TAB_FILES) && !hasFiles) continue;
            pageKeys.add(key);
        }

        pager = (ViewPager2) findViewById(R.id.oneElementPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.oneElementTabLayout);
        controller = new ElementTabsController(
                this,
                null,
                element,
                user ? "_user" : "_element",
                R.id.oneElementFragmentContent,
                (LinearLayout) findViewById(R.id.oneElementTabsContainer),
                (HorizontalScrollView) findViewById(R.id.oneElementTabsScroll),
                (LinearLayout) findViewById(R.id.oneElementActionButtonLayout),
                (TextView) findViewById(R.id.oneElementActionButton),
                null,
                new ElementTabsController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager get() {
                        return getSupportFragmentManager();
                    }
                },
                null,
                new ElementTabsController.BooleanCondition() {
                    @Override
                    public boolean test() {
                        return isTabShown(TAB_FEED);
                    }
                },
                new ElementTabsController.TabEnabledChecker() {
                    @Override
                    public boolean isEnabled(int featureId) {
                        return isFeatureAvailable(featureId, pageKeys);
                    }
                },
                new ElementTabsController.BooleanCondition() {
                    @Override
                    public boolean test() {
                        return isTabShown(TAB_FEED) && ForumCache.getUnreadCount(element, true) > 0;
                    }
                },
                new ElementTabsController.BooleanCondition() {
                    @Override
                    public boolean test() {
                        return isTabShown(TAB_MESSAGES);
                    }
                },
                new ElementTabsController.BooleanCondition() {
                    @Override
                    public boolean test() {
                        return isTabShown(TAB_MARKS);
                    }
                },
                new ElementTabsController.BooleanCondition() {
                    @Override
                    public boolean test() {
                        return isTabShown(TAB_INFO);
                    }
                },
                this,
                pager,
                tabLayout,
                0,
                new HashMap<Integer, ElementParams.Args>(),
                tabKeys,
                pageKeys,
                ExtrasHelper.getStringOrDefault(params, getHistoryExtra(), ""),
                hasFiles,
                hasFeed,
                (LinearLayout) findViewById(R.id.oneElementInfoBar),
                (EditText) findViewById(R.id.oneElementInfoText),
                (LinearLayout) findViewById(R.id.oneElementInfoLayout));
        onControllerCreated(controller);
        bindHeader();
    }

    /** Sets up the tabs and opens the start tab with the start parameters (after a restart: the tab that was shown). */
    private void startPage(Bundle params, boolean restored) {
        controller.setupTabs(null, 0);
        String start = ExtrasHelper.getStringOrDefault(params, getStartTabExtra(), "");
        if (start.length() == 0) {
            start = getString(isUserPage() ? R.string.action_messages_with_user : R.string.action_element_forums);
            if (!element.hasForum() && !isUserPage()) start = getString(R.string.action_element_info);
        }
        // a restored page keeps its history: the switch to the restored tab is not recorded in it
        controller.launchFragment(start, toStringMap(params), restored);
        controller.setReady(true);
        controller.refresh();
        controller.setupActionButton();
    }

    /** The header (avatar, name, status) goes into the action bar's own container. */
    private void bindHeader() {
        if (header != null || actionBarContainer == null) return;
        header = getInflater(this).inflate(R.layout.element_page_header, actionBarContainer, false);
        actionBarContainer.removeAllViews();
        actionBarContainer.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        actionBarContainer.setVisibility(View.VISIBLE);
        if (actionBarTitleView != null) actionBarTitleView.setVisibility(View.GONE);
        setActionBarInitialized(true);
        controller.bindHeaderViews(
                (LinearLayout) actionBarContainer,
                (ImageView) header.findViewById(R.id.elementHeaderAvatarImg),
                (ImageView) header.findViewById(R.id.elementHeaderPictureImg),
                (ImageView) header.findViewById(R.id.elementHeaderSubImg),
                (ImageView) header.findViewById(R.id.elementHeaderAlarmImg),
                (ImageView) header.findViewById(R.id.elementHeaderTypingImg),
                (LinearLayout) header.findViewById(R.id.elementHeaderImageContainer),
                (LinearLayout) header.findViewById(R.id.elementHeaderSubtitleLayout),
                (LinearLayout) header.findViewById(R.id.elementHeaderBadgeLayout),
                (TextView) header.findViewById(R.id.elementHeaderTitleText),
                (TextView) header.findViewById(R.id.elementHeaderSubtitleText));
        // a tap on the header opens the information about the element
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller == null || controller.isInfoTabActive()) return;
                controller.launchFragment(getString(isUserPage() ? R.string.action_other_user_info : R.string.action_element_info), null, false);
            }
        });
    }

    /** Whether the tab of key is the one shown. */
    protected boolean isTabShown(String key) {
        return controller != null && key.equals(controller.getCurrentTabName());
    }

    /** The "go to tab" options: the tab exists on this page and is not the one shown. */
    private boolean isFeatureAvailable(int featureId, ArrayList<String> pageKeys) {
        String key;
        switch (featureId) {
            case 10014:
            case 10027:
                key = TAB_MESSAGES;
                break;
            case 10015:
            case 10028:
                key = TAB_FEED;
                break;
            case 10018:
            case 10030:
                key = TAB_MARKS;
                break;
            case 10019:
            case 10031:
                key = TAB_INFO;
                break;
            default:
                return false;
        }
        return pageKeys.contains(key) && !isTabShown(key);
    }

    /** Whether this page shows element serId:numId. */
    public boolean isPageOf(int serId, int numId) {
        return element != null && element.getCatalogId() == serId && element.getId() == numId;
    }

    /** Whether the public files tab is the one shown. */
    public boolean isFilesTabShown() {
        return isTabShown(TAB_FILES);
    }

    public Element getElement() {
        return element;
    }

    /** The string extras of a bundle (the start parameters of a tab). */
    private static HashMap<String, String> toStringMap(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        if (bundle == null) return map;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) map.put(key, (String) value);
        }
        return map;
    }

    //-------------------------------------
    //	Options menu (the element's actions)
    //-------------------------------------

    @Override
    public void addOptionIds(ArrayList<Integer> ids) {
        for (int id : getOptionIds()) ids.add(id);
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        return controller != null && controller.canHandleAction(optionId) && controller.getActionName(optionId) != null;
    }

    @Override
    public String getOptionCaption(int optionId) {
        String caption = controller != null ? controller.getActionName(optionId) : null;
        return caption != null ? caption : "";
    }

    @Override
    public boolean onCustomAction(int actionCode) {
        return controller != null && controller.handleAction(actionCode);
    }

    //-------------------------------------
    //	Names
    //-------------------------------------

    @Override
    public String getLogTag() {
        return String.format("%s>%s", getClass().getSimpleName(), element != null ? element.getKey() : "(none)");
    }

    /** The key of the section shown (a link to it is not opened again). */
    @Override
    public String getTabName() {
        return controller != null ? controller.getPageKey() : null;
    }

    @Override
    public String currentElementKey() {
        return element != null ? element.getKey() : null;
    }
}
