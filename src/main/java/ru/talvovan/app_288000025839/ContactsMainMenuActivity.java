package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import app.job.Session;
import app.contacts.Element;
import app.db.AccessControl;
import app.job.AppLog;
import app.messages.AllMarksFragment;
import app.messages.ChannelsFragment;
import app.messages.ContactListFragment;
import app.messages.MessagesHistoryFragment;
import app.messages.TalvovanHomepageFragment;
import app.ui.AppLinkResolver;
import app.ui.ExtrasHelper;
import app.filemenu.SettingsController;
import app.ui.HomepageConfig;
import app.ui.Log2;

/**
 * The main screen and launcher: shows one section fragment at a time (contacts, dialogs, channels, services, marks,
 * home page), chosen by a fragment code (extra "start_tab_activity"), with the main menu of MainMenuActivity; opens
 * the link of a notification tap (extra "own_url") and the pages of the contacts.
 */
public class ContactsMainMenuActivity extends MainMenuActivity {

    private static final String TAG = "CMMA";

    /** Extra with the fragment code of the section to show. */
    public static final String EXTRA_START_TAB = "start_tab_activity";
    /** Extra with a link to open (a notification tap). */
    public static final String EXTRA_OWN_URL = "own_url";
    /** Extra of AllMarksFragment: show the active reminders. */
    private static final String EXTRA_SHOW_ACTIVE_REMINDERS = "NEED_TO_SHOW_ACTIVE_REMINDERS";
    private static final String STATE_CURRENT_CODE = "cmma_current_fragment_code";

    public static final String CONTACTS_FRAGMENT_CODE = "contacts_fragment_code";
    public static final String MESSAGES_HISTORY_FRAGMENT_CODE = "messages_history_fragment_code";
    public static final String FORUMS_FRAGMENT_CODE = "forums_fragment_code";
    public static final String SERVICES_FRAGMENT_CODE = "services_fragment_code";
    public static final String ALL_MARKS_FRAGMENT_CODE = "all_marks_fragment_code";
    public static final String STARTPAGE_FRAGMENT_CODE = "startpage_fragment_code";

    /** Fragment codes and their global sections (AppLinkResolver.resolveSectionInfo), pairwise. */
    private static final String[] FRAGMENT_CODES = {CONTACTS_FRAGMENT_CODE, MESSAGES_HISTORY_FRAGMENT_CODE,
            FORUMS_FRAGMENT_CODE, SERVICES_FRAGMENT_CODE, ALL_MARKS_FRAGMENT_CODE, STARTPAGE_FRAGMENT_CODE};
    private static final String[] SECTIONS = {SECTION_CONTACTS, SECTION_DIALOGS, SECTION_FEEDS, SECTION_APPS,
            SECTION_MARKS, SECTION_HOME};

    /** The fragment code of the section shown (also the tag and the tab name of its fragment). */
    private String currentCode = null;

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);
        // a user who logged in before logs in again (the stores load the catalog kept in the database)
        Session.getInstance().start();
        initMainMenu((DrawerLayout) findViewById(R.id.mainMenuDrawer), (ExpandableListView) findViewById(R.id.mainMenuList));

        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back brought a previous section: its fragment's tag is its code
                Fragment shown = fm.findFragmentById(R.id.mainFragmentContainer);
                if (shown != null && isFragmentCode(shown.getTag())) {
                    currentCode = shown.getTag();
                    updateSectionTitle();
                    refreshMainMenu();
                }
            }
        });

        Fragment restored = fm.findFragmentById(R.id.mainFragmentContainer);
        if (savedInstanceState != null && restored != null) {
            currentCode = savedInstanceState.getString(STATE_CURRENT_CODE, restored.getTag());
            updateSectionTitle();
            refreshMainMenu();
        } else {
            Intent intent = getIntent();
            String code = ExtrasHelper.getStringExtraOrDefault(intent, EXTRA_START_TAB, "");
            if (!isFragmentCode(code)) code = getStartCode();
            openTab(code, getStringExtras(intent), false, false, "cmma:create");
        }
        if (savedInstanceState == null) {
            openOwnUrl(getIntent(), "cmma:create");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String code = ExtrasHelper.getStringExtraOrDefault(intent, EXTRA_START_TAB, "");
        if (isFragmentCode(code)) {
            openTab(code, getStringExtras(intent), false, false, "cmma:new_intent");
        }
        openOwnUrl(intent, "cmma:new_intent");
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (outState != null && currentCode != null) {
            outState.putString(STATE_CURRENT_CODE, currentCode);
        }
    }

    @Override
    public String getCurrentSection() {
        return sectionOfCode(currentCode);
    }

    //-------------------------------------
    //	Sections
    //-------------------------------------

    public static boolean isFragmentCode(String code) {
        return sectionOfCode(code) != null;
    }

    /** The global section of a fragment code; null for an unknown code. */
    public static String sectionOfCode(String code) {
        if (code == null) return null;
        for (int i = 0; i < FRAGMENT_CODES.length; i++) {
            if (FRAGMENT_CODES[i].equals(code)) return SECTIONS[i];
        }
        return null;
    }

    /** The fragment code of a global section; null when it is not a section of this screen. */
    public static String codeOfSection(String section) {
        if (section == null) return null;
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) return FRAGMENT_CODES[i];
        }
        return null;
    }

    /** The section shown at start: the user's or else the configured start page when it names one, else the contacts. */
    private static String getStartCode() {
        String start = SettingsController.getStartPage() != null ? SettingsController.getStartPage() : HomepageConfig.startPage;
        String code = isFragmentCode(start) ? start : codeOfSection(start);
        if (code == null || (STARTPAGE_FRAGMENT_CODE.equals(code) && !hasHomeSection())) {
            return CONTACTS_FRAGMENT_CODE;
        }
        return code;
    }

    /** The string extras of an intent (the section's parameters, as AppLinkResolver.buildSectionIntent puts them). */
    private static HashMap<String, String> getStringExtras(Intent intent) {
        HashMap<String, String> extras = new HashMap<>();
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle == null) return extras;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) extras.put(key, (String) value);
        }
        return extras;
    }

    /**
     * Shows the section of a fragment code, its fragment getting the extras as string arguments. The section shown
     * now is kept unless reload; addToBackStack lets Back return to the previous section.
     */
    public void openTab(String code, HashMap<String, String> extras, boolean addToBackStack, boolean reload, String reason) {
        Log2.info(TAG, String.format("openTab %s (current %s) reload=%s reason=%s", code, currentCode, reload, reason));
        if (!isFragmentCode(code)) {
            Log2.warn(TAG, String.format("openTab: unknown fragment code \"%s\" (%s)", code, reason));
            return;
        }
        if (!isActive(this)) return;
        closeMainMenu();
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.mainFragmentContainer);
        if (!reload && shown != null && code.equals(currentCode)) {
            updateSectionTitle();
            return;
        }
        Fragment fragment = createSectionFragment(code, extras);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mainFragmentContainer, fragment, code);
        if (addToBackStack && shown != null) {
            ft.addToBackStack(getTransitionAnim(code, false));
        }
        ft.commitAllowingStateLoss();
        currentCode = code;
        updateSectionTitle();
        refreshMainMenu();
    }

    /** A new fragment of a section; its tab name is the fragment code. */
    private Fragment createSectionFragment(String code, HashMap<String, String> extras) {
        Fragment fragment;
        switch (code) {
            case MESSAGES_HISTORY_FRAGMENT_CODE:
                fragment = MessagesHistoryFragment.newInstance();
                break;
            case FORUMS_FRAGMENT_CODE:
                fragment = ChannelsFragment.newInstance();
                break;
            case SERVICES_FRAGMENT_CODE:
                fragment = ServicesFragment.newInstance();
                break;
            case ALL_MARKS_FRAGMENT_CODE:
                boolean showReminders = extras != null && "true".equalsIgnoreCase(extras.get(EXTRA_SHOW_ACTIVE_REMINDERS));
                fragment = AllMarksFragment.newInstance(code, showReminders);
                break;
            case STARTPAGE_FRAGMENT_CODE:
                fragment = TalvovanHomepageFragment.newInstance(code);
                break;
            default:
                fragment = ContactListFragment.newInstance(code);
                break;
        }
        if (extras != null && !extras.isEmpty()) {
            Bundle args = fragment.getArguments();
            if (args == null) args = new Bundle();
            for (Map.Entry<String, String> kv : extras.entrySet()) {
                if (kv.getKey() != null && !args.containsKey(kv.getKey())) args.putString(kv.getKey(), kv.getValue());
            }
            fragment.setArguments(args);
        }
        return fragment;
    }

    /** The action bar shows the caption of the current section (the home page's own title when it has one). */
    private void updateSectionTitle() {
        String section = getCurrentSection();
        if (section == null) return;
        String title = null;
        if (SECTION_HOME.equals(section)) {
            title = HomepageConfig.getHomepageTitle();
        }
        if (title == null || title.length() == 0) {
            title = getString(getSectionCaptionRes(section));
        }
        setActionBarTitle(title);
    }

    /** A section fragment reports an event of its tab (created, started, resumed, reloaded). */
    public void notifyTabEvent(String tabName, String event) {
        Log2.info(TAG, String.format("tab \"%s\" %s (current %s)", tabName, event, currentCode));
        if (tabName == null || !tabName.equals(currentCode)) return;
        updateSectionTitle();
        if (event != null && (event.endsWith("_resume") || event.endsWith("_reload"))) {
            refreshMainMenu();
        }
    }

    //-------------------------------------
    //	Links and pages
    //-------------------------------------

    /** Opens the link of a notification tap once (the extra is removed, so a re-created screen does not repeat it). */
    private void openOwnUrl(Intent intent, String reason) {
        String url = ExtrasHelper.getStringExtraOrDefault(intent, EXTRA_OWN_URL, "");
        if (url == null || url.length() == 0) return;
        intent.removeExtra(EXTRA_OWN_URL);
        int res = AppLinkResolver.dispatchInnerLink(url, this, true, null, false, true);
        Log2.info(TAG, String.format("%s own_url \"%s\" -> %d", reason, url, res));
    }

    /** Opens the messages with a user (closeMenu: close the main menu first). */
    public void showUserMessages(int userId, boolean closeMenu) {
        if (closeMenu) closeMainMenu();
        if (userId <= 0) return;
        logAction("showUserMessages " + userId);
        openMessages(this, userId);
    }

    /** Opens the page of a user. */
    public void showUserInfo(int userId, boolean closeMenu) {
        if (closeMenu) closeMainMenu();
        if (userId <= 0) return;
        logAction("showUserInfo " + userId);
        openElement(this, userId, 2);
    }

    /** Opens the marks with a user. */
    public void showUserMarks(int userId, boolean closeMenu) {
        if (closeMenu) closeMainMenu();
        if (userId <= 0) return;
        logAction("showUserMarks " + userId);
        showElementMarks(this, userId, 2, false);
    }

    /** Opens the channel of a user or group: the element its forum key names, else the user's. */
    public void showUserForum(int userId, String forumKey, boolean closeMenu) {
        if (closeMenu) closeMainMenu();
        logAction("showUserForum " + userId + " " + forumKey);
        AppLog.ElementId id = (forumKey != null && forumKey.length() > 0) ? Element.parseId(forumKey) : null;
        if (id != null && id.first > 0 && id.second > 0) {
            openForum(this, id.second, id.first);
        } else if (userId > 0) {
            openForum(this, userId, 2);
        }
    }

    /** Opens the users catalogue to add a user to a contact group. */
    public void addUserToGroup(boolean closeMenu, Element group) {
        if (closeMenu) closeMainMenu();
        if (group == null) return;
        if (!AccessControl.isCatalogueEnabled() || AccessControl.isCatalogueLocked()) {
            Log2.warn(TAG, "addUserToGroup: the catalogue is not available");
            Toast.makeText(this, R.string.main_menu_catalogue_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        ExtrasHelper.putStringExtraValue(intent, "users_catalog_group_key", group.getKey());
        ExtrasHelper.putStringExtraValue(intent, "users_catalog_group_name", group.getDisplayName());
        startActivityLogged(this, intent, "cmma:addUserToGroup>" + group.getKey());
    }
}
