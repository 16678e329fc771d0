package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import app.filemenu.SettingsController;
import app.job.AppLog;
import app.menu.MainMenuAdapter;
import app.menu.MenuItem2;
import app.ui.AppLinkResolver;
import app.ui.HomepageConfig;
import app.ui.Log2;
import app.ui.UrlRouter;

/**
 * The base of the screens with the app's main menu: a side drawer (MainMenuAdapter) that switches the sections
 * (home page, contacts, dialogs, channels, services, marks) and opens the notifications, search and settings;
 * the drawer, search and settings are also reachable from the action bar's options.
 */
public abstract class MainMenuActivity extends BaseActivity {

    private static final String TAG = "MMA";

    /** The clicks on the items of the main menu. */
    public interface MenuClickListener {
        void onMenuItemClick(MenuItem2 item);
    }

    /** Global sections (AppLinkResolver.resolveSectionInfo) in the menu's order. */
    public static final String SECTION_HOME = "home";
    public static final String SECTION_CONTACTS = "contacts";
    public static final String SECTION_DIALOGS = "dialogs";
    public static final String SECTION_FEEDS = "feeds";
    public static final String SECTION_APPS = "apps";
    public static final String SECTION_MARKS = "marks";
    public static final String SECTION_SEARCH = "search";
    public static final String SECTION_SETTINGS = "settings";

    /** Menu keys MainMenuAdapter decorates: the reminders' alarm on the marks, the counter on the notifications. */
    private static final String ITEM_MARKS = "attention_on";
    private static final String ITEM_NOTIFICATIONS = "talvovan_notifications";

    private static final String[] MAIN_SECTIONS = {SECTION_HOME, SECTION_CONTACTS, SECTION_DIALOGS, SECTION_FEEDS,
            SECTION_APPS, SECTION_MARKS};

    private DrawerLayout menuDrawer;
    private ExpandableListView menuList;
    private MainMenuAdapter menuAdapter;
    private final ArrayList<MenuItem2> menuItems = new ArrayList<>();

    private final MenuClickListener menuClickListener = new MenuClickListener() {
        @Override
        public void onMenuItemClick(MenuItem2 item) {
            onMainMenuItemClick(item);
        }
    };

    /** The global section shown now (one of MAIN_SECTIONS), marked in the menu; null when none. */
    public abstract String getCurrentSection();

    //-------------------------------------
    //	The menu
    //-------------------------------------

    /** Binds the menu to the drawer and its list (the subclass's layout holds them). */
    protected void initMainMenu(DrawerLayout drawer, ExpandableListView list) {
        menuDrawer = drawer;
        menuList = list;
        if (menuList == null) {
            Log2.warn(TAG, "initMainMenu: no menu list");
            return;
        }
        menuItems.clear();
        menuItems.addAll(buildMenuItems());
        menuAdapter = new MainMenuAdapter(this, menuItems, null, null, menuClickListener, null);
        menuList.setAdapter(menuAdapter);
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MenuItem2 item = (MenuItem2) menuAdapter.getGroup(groupPosition);
                if (item == null) return false;
                if (item.children != null && item.children.size() > 0) return false; // expands
                menuClickListener.onMenuItemClick(item);
                return true;
            }
        });
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MenuItem2 item = (MenuItem2) menuAdapter.getChild(groupPosition, childPosition);
                if (item == null) return false;
                menuClickListener.onMenuItemClick(item);
                return true;
            }
        });
    }

    /** The items: the sections (the current one ticked), then notifications, search and settings. */
    private ArrayList<MenuItem2> buildMenuItems() {
        ArrayList<MenuItem2> items = new ArrayList<>();
        String current = getCurrentSection();
        long id = 1;
        for (String section : MAIN_SECTIONS) {
            if (SECTION_HOME.equals(section) && !hasHomeSection()) continue;
            MenuItem2 item = createItem(getString(getSectionCaptionRes(section)), itemKeyOf(section), false, id++);
            item.marked = section.equals(current);
            items.add(item);
        }
        // MenuItem2.visible draws the divider above the item (LayoutHelper.applyRowFull)
        items.add(createItem(getString(R.string.main_menu_notifications), ITEM_NOTIFICATIONS, true, id++));
        items.add(createItem(getString(R.string.main_menu_search), SECTION_SEARCH, false, id++));
        items.add(createItem(getString(R.string.main_menu_settings), SECTION_SETTINGS, false, id++));
        return items;
    }

    private static MenuItem2 createItem(String title, String key, boolean dividerAbove, long id) {
        MenuItem2 item = new MenuItem2(title, null, key, dividerAbove, false, false, id);
        item.enabled = true;
        return item;
    }

    /** Rebuilds the items (current section, counters, home page) when the menu exists. */
    public void refreshMainMenu() {
        if (menuAdapter == null || !isActive(this)) return;
        menuItems.clear();
        menuItems.addAll(buildMenuItems());
        menuAdapter.notifyDataSetChanged();
    }

    public boolean isMainMenuOpen() {
        return menuDrawer != null && menuList != null && menuDrawer.isDrawerOpen(menuList);
    }

    public void openMainMenu() {
        if (menuDrawer == null || menuList == null) {
            Log2.warn(TAG, "openMainMenu: no drawer");
            return;
        }
        refreshMainMenu();
        menuDrawer.openDrawer(menuList);
    }

    public void closeMainMenu() {
        if (isMainMenuOpen()) {
            menuDrawer.closeDrawer(GravityCompat.START);
        }
    }

    public void toggleMainMenu() {
        if (isMainMenuOpen()) {
            closeMainMenu();
        } else {
            openMainMenu();
        }
    }

    /** An item of the menu was clicked: opens its section or screen. */
    protected void onMainMenuItemClick(MenuItem2 item) {
        if (item == null || item.key == null) return;
        closeMainMenu();
        logAction("menu>" + item.key);
        if (ITEM_NOTIFICATIONS.equals(item.key)) {
            startActivityLogged(this, new Intent(this, TalvovanNotificationsActivity.class), "mma:menu>notifications");
            return;
        }
        openGlobalSection(sectionOfItemKey(item.key));
    }

    /**
     * Opens a global section the way its links do: a section of the main screen is switched there when this is the
     * main screen, else started; settings and search start their screens.
     */
    public void openGlobalSection(String section) {
        if (section == null) return;
        AppLinkResolver.launchGlobalSection(section, this, UrlRouter.buildSectionUrl(section), false);
    }

    /** Whether the home page section exists: a configured home page the user wants, or the web account's page. */
    public static boolean hasHomeSection() {
        try {
            return (HomepageConfig.hasHomepage() && SettingsController.isHomepageEnabled()) || AppLog.isAccountMode();
        } catch (Exception e) {
            Log2.warn(TAG, "hasHomeSection " + e.getMessage());
            return false;
        }
    }

    /** The caption of a global section. */
    public static int getSectionCaptionRes(String section) {
        if (SECTION_HOME.equals(section)) return R.string.main_menu_section_home;
        if (SECTION_DIALOGS.equals(section)) return R.string.main_menu_section_dialogs;
        if (SECTION_FEEDS.equals(section)) return R.string.main_menu_section_feeds;
        if (SECTION_APPS.equals(section)) return R.string.main_menu_section_apps;
        if (SECTION_MARKS.equals(section)) return R.string.main_menu_section_marks;
        if (SECTION_SEARCH.equals(section)) return R.string.main_menu_search;
        if (SECTION_SETTINGS.equals(section)) return R.string.main_menu_settings;
        return R.string.main_menu_section_contacts;
    }

    private static String itemKeyOf(String section) {
        return SECTION_MARKS.equals(section) ? ITEM_MARKS : section;
    }

    private static String sectionOfItemKey(String key) {
        return ITEM_MARKS.equals(key) ? SECTION_MARKS : key;
    }

    //-------------------------------------
    //	Options of the action bar: the menu, search, settings
    //-------------------------------------

    @Override
    public void addOptionIds(ArrayList<Integer> ids) {
        super.addOptionIds(ids);
        ids.add(R.id.mainMenuOptionMenu);
        ids.add(R.id.mainMenuOptionSearch);
        ids.add(R.id.mainMenuOptionSettings);
    }

    @Override
    public MenuItemModel getOptionItem(int optionId) {
        if (optionId == R.id.mainMenuOptionMenu) {
            return createOptionItem(optionId, menuDrawer != null, true, false, getString(R.string.main_menu_option_menu),
                    null, false, false, true, true);
        }
        if (optionId == R.id.mainMenuOptionSearch) {
            return createOptionItem(optionId, true, true, false, getString(R.string.main_menu_search),
                    null, false, false, false, true);
        }
        if (optionId == R.id.mainMenuOptionSettings) {
            return createOptionItem(optionId, true, true, false, getString(R.string.main_menu_settings),
                    null, false, false, false, true);
        }
        return super.getOptionItem(optionId);
    }

    @Override
    public boolean onCustomAction(int actionCode) {
        if (actionCode == R.id.mainMenuOptionMenu) {
            toggleMainMenu();
            return true;
        }
        if (actionCode == R.id.mainMenuOptionSearch) {
            openGlobalSection(SECTION_SEARCH);
            return true;
        }
        if (actionCode == R.id.mainMenuOptionSettings) {
            openGlobalSection(SECTION_SETTINGS);
            return true;
        }
        return super.onCustomAction(actionCode);
    }

    //-------------------------------------
    //	Lifecycle and messages
    //-------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        refreshMainMenu();
    }

    @Override
    protected void onDestroy() {
        if (menuAdapter != null) {
            // the badges and alarms of the rows were registered with IconAnimations
            clearTargets(menuAdapter.selectedItems, "mma.onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isMainMenuOpen()) {
            closeMainMenu();
            return;
        }
        super.onBackPressed();
    }

    /** Counters shown in the menu changed: notifications (60, 78, 80), marks (64) and reminders (65). */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = super.handleMessage(msg);
        if (msg != null) {
            switch (msg.what) {
                case 60:
                case 64:
                case 65:
                case 78:
                case 80:
                    refreshMainMenu();
                    break;
                default:
                    break;
            }
        }
        return handled;
    }
}
