package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.CatalogManager;
import app.db.Database;
import app.job.Session;
import app.ui.ExtrasHelper;

/**
 * The pages of a user and of a channel as anna reaches them from the launcher: their tabs (a tap on each), their
 * options menu and what the tabs open, checked on the screen and at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementPagesJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ContactsMainMenuActivity launcher;

    @Before
    public void launchLoggedIn() {
        launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(Session::isOnline);
        waitFor(() -> "Пётр Петров".equals(CatalogManager.getElement(1002, 2).getName())
                && Database.getSetting("REALTY_URLS", "complain_url", "").startsWith(standIn.http.getBaseUrl()));
    }

    @Test
    public void userAndChannelPagesShowTheirTabsAndActOnTheStandIn() throws Exception {
        // a contact's photo opens Петров's page
        waitFor(() -> photoOf(launcher.getWindow().getDecorView(), 1002) != null);
        photoOf(launcher.getWindow().getDecorView(), 1002).performClick();
        OtherUserActivity user = open(launcher, OtherUserActivity.class);

        tab(user, ElementPageActivity.TAB_INFO);
        waitFor(() -> shows(user, "petr@portal.example"));

        // the messages tab opened by a tap writes to the user
        tab(user, ElementPageActivity.TAB_MESSAGES);
        waitFor(() -> user.findViewById(R.id.userMessagesSendButton) != null);
        ((TextView) user.findViewById(R.id.userMessagesInputText)).setText("Привет со страницы");
        user.findViewById(R.id.userMessagesSendButton).performClick();
        waitFor(() -> !standIn.data.messagesFor(1002).isEmpty());

        // the reminders tab opens the attention mark and the reminder of the user
        tab(user, ElementPageActivity.TAB_REMINDERS);
        waitFor(() -> user.findViewById(R.id.otherUserReminderLayoutCaption) != null);
        user.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        Intent attention = shadowOf(user).getNextStartedActivity();
        assertEquals(OneAttOnActivity.class.getName(), attention.getComponent().getClassName());
        assertEquals("1002", attention.getStringExtra("objectID"));
        user.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent reminder = shadowOf(user).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), reminder.getComponent().getClassName());
        Robolectric.buildActivity(OneReminderActivity.class, reminder).setup();

        // the complaint opens the stand-in's page about the user
        option(user, "Пожаловаться");
        Intent complaint = shadowOf(user).getNextStartedActivity();
        String url = ExtrasHelper.getStringOrDefault(complaint.getExtras(), "web_app_start_url_param", "");
        assertTrue(url, url.startsWith(standIn.http.getBaseUrl() + "/complain?"));
        assertTrue(get(url).contains("Жалоба на Пётр Петров"));
        app.job.PortalSessionTest.post(url, "text=Спам");
        assertEquals("2:1002", standIn.data.complaints.get(0)[1]);

        // a feeds row opens channel 5001; anna leaves it and subscribes again from the options menu
        launcher.openTab("forums_fragment_code", null, false, false, "test");
        waitFor(() -> shows(launcher, "Новости портала"));
        rowWith(launcher.getWindow().getDecorView(), "Новости портала").performClick();
        OneElementActivity channel = open(launcher, OneElementActivity.class);
        option(channel, "Отписаться от канала");
        waitFor(() -> !standIn.data.channel(5001).followers.contains(1001));
        waitFor(() -> !shows(launcher, "Новости портала")); // the feeds section follows
        option(channel, "Подписаться на канал");
        waitFor(() -> standIn.data.channel(5001).followers.contains(1001));
        waitFor(() -> shows(launcher, "Новости портала"));

        tab(channel, ElementPageActivity.TAB_MESSAGES);
        tab(channel, ElementPageActivity.TAB_INFO);
        waitFor(() -> shows(channel, "Подписчики"));

        // a marks folder of the channel
        tab(channel, ElementPageActivity.TAB_MARKS);
        option(channel, "Создать папку пометок");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) shadowOf(dialog).getView()).setText("Отчёты");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(channel, "Отчёты"));
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    /** The activity the screen started, built as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T page = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return page;
    }

    /** A tap on the page's tab of key. */
    private static void tab(ElementPageActivity page, String key) {
        TabLayout tabs = page.findViewById(R.id.oneElementTabLayout);
        int index = keyIndex(page, key);
        tabs.getTabAt(index).getCustomView().performClick();
        idle();
        assertEquals(key, page.controller.getCurrentTabName());
    }

    private static int keyIndex(ElementPageActivity page, String key) {
        String[] keys = page instanceof OtherUserActivity
                ? new String[]{"messages_tab", "feed_tab", "public_files_tab", "marks_tab", "reminders_tab", "info_tab"}
                : new String[]{"messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"};
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        throw new AssertionError(key);
    }

    /** Picks the option of that caption from the page's options menu (once the page offers it: answers come late). */
    private static void option(Activity page, String caption) throws InterruptedException {
        Menu menu = new RoboMenu(page);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            menu.clear();
            page.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (caption.equals(String.valueOf(item.getTitle()))) {
                    page.onOptionsItemSelected(item);
                    idle();
                    return;
                }
            }
            idle();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) all.append(menu.getItem(i).getTitle()).append("; ");
        throw new AssertionError("no option \"" + caption + "\" in " + all);
    }

    private static View photoOf(View v, int userId) {
        if (v.getId() == R.id.ContactsUserPhoto && Integer.valueOf(userId).equals(v.getTag())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = photoOf(((ViewGroup) v).getChildAt(i), userId);
                if (found != null) return found;
            }
        return null;
    }

    /** The row of a list that shows text (the list's child that holds it). */
    private static View rowWith(View v, String text) {
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    View row = list.getChildAt(i);
                    list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                    return row;
                }
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowWith(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
