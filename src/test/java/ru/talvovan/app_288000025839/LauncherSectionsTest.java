package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.contacts.CatalogManager;
import app.db.Database;
import app.forum.FavoriteStore;
import app.job.Session;
import app.menu.MenuItem2;
import app.messages.AllMarksFragment;
import app.messages.ChannelsFragment;
import app.messages.ContactListFragment;
import app.messages.MessagesHistoryFragment;
import app.messages.TalvovanHomepageFragment;
import app.ui.PushMessages;

/**
 * The launcher's sections as a user reaches them: each item of the side drawer's menu is clicked on its row of the
 * menu list, and the section's fragment, title and empty state or rows are read off the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSectionsTest {

    private ActivityController<ContactsMainMenuActivity> controller;
    private ContactsMainMenuActivity launcher;

    @Before
    public void launchOnAnEmptyDatabase() {
        // the database and the catalog are static and outlive a test: start from nothing
        Database.clearAll();
        CatalogManager.reset();
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        launcher = controller.get();
        idle();
        ShadowLog.clear();
    }

    @After
    public void closeAll() {
        controller.pause().stop().destroy();
        Session.getInstance().stop();
        Database.clearAll();
        CatalogManager.reset();
    }

    //-------------------------------------
    //	1. Each section from the menu, empty database
    //-------------------------------------

    @Test
    public void eachSectionOpensFromTheMenuWithItsEmptyState() {
        // the launcher starts on the contacts
        assertSection(ContactListFragment.class, ContactsMainMenuActivity.CONTACTS_FRAGMENT_CODE, R.string.main_menu_section_contacts);
        assertTrue(shows(container(), string(R.string.contacts_empty)));

        clickMenuItem(R.string.main_menu_section_dialogs);
        assertSection(MessagesHistoryFragment.class, ContactsMainMenuActivity.MESSAGES_HISTORY_FRAGMENT_CODE, R.string.main_menu_section_dialogs);
        assertTrue(shows(container(), string(R.string.messages_history_empty)));

        clickMenuItem(R.string.main_menu_section_feeds);
        assertSection(ChannelsFragment.class, ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, R.string.main_menu_section_feeds);
        assertTrue(shows(container(), string(R.string.channels_empty)));

        clickMenuItem(R.string.main_menu_section_apps);
        assertSection(ServicesFragment.class, ContactsMainMenuActivity.SERVICES_FRAGMENT_CODE, R.string.main_menu_section_apps);
        assertTrue(shows(container(), string(R.string.services_empty)));

        clickMenuItem(R.string.main_menu_section_marks);
        assertSection(AllMarksFragment.class, ContactsMainMenuActivity.ALL_MARKS_FRAGMENT_CODE, R.string.main_menu_section_marks);
        assertTrue(shows(container(), string(R.string.all_marks_empty)));

        // without a login the home page is the web account's page (no account info yet: nothing but its title)
        clickMenuItem(R.string.main_menu_section_home);
        assertSection(TalvovanHomepageFragment.class, ContactsMainMenuActivity.STARTPAGE_FRAGMENT_CODE, R.string.main_menu_section_home);

        clickMenuItem(R.string.main_menu_section_contacts);
        assertSection(ContactListFragment.class, ContactsMainMenuActivity.CONTACTS_FRAGMENT_CODE, R.string.main_menu_section_contacts);
        assertTrue(shows(container(), string(R.string.contacts_empty)));

        assertNoErrorLogged();
    }

    @Test
    public void theMenuTicksTheSectionShown() {
        assertTrue(ticked(menuRow(R.string.main_menu_section_contacts)));

        clickMenuItem(R.string.main_menu_section_marks);
        launcher.openMainMenu();
        idle();
        assertTrue(ticked(menuRow(R.string.main_menu_section_marks)));
        assertFalse(ticked(menuRow(R.string.main_menu_section_contacts)));
    }

    //-------------------------------------
    //	2. Settings and search
    //-------------------------------------

    @Test
    public void settingsAndSearchEntriesStartTheirScreens() {
        clickMenuItem(R.string.main_menu_settings);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("settings not started", settings);
        assertEquals(ApplicationSettingsActivity.class.getName(), settings.getComponent().getClassName());

        clickMenuItem(R.string.main_menu_search);
        Intent search = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("search not started", search);
        assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());

        // neither is a section: the launcher still shows the contacts
        assertSection(ContactListFragment.class, ContactsMainMenuActivity.CONTACTS_FRAGMENT_CODE, R.string.main_menu_section_contacts);
        assertNoErrorLogged();
    }

    //-------------------------------------
    //	3. Sections with data
    //-------------------------------------

    @Test
    public void marksSectionListsAMarkStoredByFavoriteStore() {
        clickMenuItem(R.string.main_menu_section_marks);
        assertTrue(shows(container(), string(R.string.all_marks_empty)));

        CatalogManager.getOrCreateElement(1002, 2, "Пётр Петров");
        assertTrue(FavoriteStore.insertMark(FavoriteStore.newMarkIncrementId(), 2, 1002, "Позвонить Петру", 1, 0, 0, null));

        // the section hears RM_MARKS_CHANGED and lists the mark under its user
        waitFor(() -> shows(container(), "Пётр Петров"));
        assertTrue(shows(container(), "Позвонить"));
        assertFalse(shows(container(), string(R.string.all_marks_empty)));
        assertNoErrorLogged();
    }

    /** Fails: SearchResultItem.trimWhitespace keeps only the first word of the text (see the report). */
    @Test
    public void aMarkRowShowsTheWholeTextOfTheMark() {
        CatalogManager.getOrCreateElement(1002, 2, "Пётр Петров");
        assertTrue(FavoriteStore.insertMark(FavoriteStore.newMarkIncrementId(), 2, 1002, "Позвонить Петру", 1, 0, 0, null));

        clickMenuItem(R.string.main_menu_section_marks);
        waitFor(() -> shows(container(), "Пётр Петров"));
        assertTrue("the row shows " + texts(container()), shows(container(), "Позвонить Петру"));
    }

    @Test
    public void dialogsSectionListsTheConversationOfAPushedMessage() {
        clickMenuItem(R.string.main_menu_section_dialogs);
        assertTrue(shows(container(), string(R.string.messages_history_empty)));

        // a push about a new personal message from user 1003 (kept in MSG_PUSH until the message is loaded)
        HashMap<String, String> data = new HashMap<>();
        data.put("senderid", "1003");
        PushMessages.processMessagePush(null, 7, 501, 4, "new_message", null, "Ольга Сидорова", "Привет, как дела?",
                data, launcher);

        waitFor(() -> shows(container(), "Ольга Сидорова"));
        View row = ((ViewGroup) launcher.findViewById(R.id.messagesHistoryListView)).getChildAt(0);
        assertEquals("Ольга Сидорова", text(row, R.id.messagesHistoryItemName));
        assertEquals("Привет, как дела?", text(row, R.id.messagesHistoryItemText));
        assertEquals("1", text(row, R.id.messagesHistoryItemUnread)); // not read yet
        assertFalse(shows(container(), string(R.string.messages_history_empty)));
        assertNoErrorLogged();
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    /** Opens the drawer and clicks the menu row with that caption, as a tap on it does. */
    private void clickMenuItem(int captionRes) {
        launcher.openMainMenu();
        idle();
        ExpandableListView list = launcher.findViewById(R.id.mainMenuList);
        int position = menuPosition(captionRes);
        View row = menuRow(captionRes);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        idle();
    }

    /** The row of the menu list with that caption, scrolled into view. */
    private View menuRow(int captionRes) {
        ExpandableListView list = launcher.findViewById(R.id.mainMenuList);
        int position = menuPosition(captionRes);
        list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row for " + string(captionRes), row);
        assertTrue("row " + position + " is not " + string(captionRes), shows(row, string(captionRes)));
        return row;
    }

    private int menuPosition(int captionRes) {
        ExpandableListView list = launcher.findViewById(R.id.mainMenuList);
        String caption = string(captionRes);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            MenuItem2 item = (MenuItem2) list.getExpandableListAdapter().getGroup(i);
            if (item != null && caption.equals(item.getTitle()))
                return list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
        }
        throw new AssertionError("no menu item " + caption);
    }

    private static boolean ticked(View row) {
        View tick = row.findViewById(R.id.mainMenuItemCheckImg);
        return tick != null && tick.getVisibility() == View.VISIBLE;
    }

    private void assertSection(Class<? extends Fragment> fragmentClass, String code, int titleRes) {
        Fragment shown = launcher.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        assertNotNull("no section shown", shown);
        assertEquals(fragmentClass, shown.getClass());
        assertEquals(code, shown.getTag());
        assertTrue(shown.isResumed());
        assertEquals(ContactsMainMenuActivity.sectionOfCode(code), launcher.getCurrentSection());
        assertEquals(string(titleRes), launcher.actionBarTitleView.getText().toString());
    }

    /** No error was logged (the app logs the exceptions it catches with Log.e). */
    private static void assertNoErrorLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) {
                throw new AssertionError("logged " + item.tag + ": " + item.msg
                        + (item.throwable != null ? "\n" + Log.getStackTraceString(item.throwable) : ""));
            }
        }
    }

    private View container() {
        return launcher.findViewById(R.id.mainFragmentContainer);
    }

    private String string(int res) {
        return launcher.getString(res);
    }

    private static String text(View parent, int id) {
        TextView v = parent.findViewById(id);
        return v != null ? v.getText().toString() : null;
    }

    /** Whether a shown (visible) text view under v contains text. */
    static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return "\"" + ((TextView) v).getText() + "\" ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
