package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.nio.charset.StandardCharsets.UTF_8;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.CatalogManager;
import app.db.Database;
import app.forum.FavoriteStore;
import app.job.PortalSessionTest;
import app.job.Session;
import portalstub.PortalData;

/** Marks reach the portal: added, changed and deleted in the app, they are sent, and a login gives them back. */
@RunWith(RobolectricTestRunner.class)
public class MarksJobTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aMarkAddedOnAUsersPageReachesThePortalAndComesBackOnAnotherDevice() {
        addMarkOnPetrsPage(launch(), "Вернуть книгу");
        waitFor(() -> hasMark("Вернуть книгу", false));
        PortalData.Mark sent = standIn.data.marksOf(1001, 0).get(0);
        assertEquals(1, standIn.data.marksOf(1001, 0).size());
        // the server's acknowledgement leaves the mark sent (status 0)
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0", 0) == 1);

        // another device (nothing stored): the login brings the mark back, and the marks section lists it
        restartOnAnEmptyDevice();
        ContactsMainMenuActivity again = launch();
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0", 0) == 1);
        assertEquals(sent.serId + ":" + sent.numId, Database.queryString(
                "SELECT MRK_SERID || ':' || MRK_NUMID FROM MARKS WHERE MRK_EL_ID=1002 AND MRK_CAT_ID=2", ""));
        again.openTab("all_marks_fragment_code", null, false, false, "test");
        waitFor(() -> PortalSessionTest.shows(again.getWindow().getDecorView(), "Вернуть книгу"));
    }

    @Test
    public void changesMadeOfflineAreSentAtTheNextLoginAndADeletionStaysDeleted() {
        CatalogManager.getOrCreateElement(1002, 2, "Пётр Петров");
        assertTrue(FavoriteStore.insertMark(FavoriteStore.newMarkIncrementId(), 2, 1002, "Позвонить", 1, 0, 0, null));
        assertTrue(FavoriteStore.insertMark(FavoriteStore.newMarkIncrementId(), 2, 1002, "Отдать ключи", 1, 0, 0, null));
        int first = Database.queryInt("SELECT MRK_INCREMENT_ID FROM MARKS WHERE MRK_TEXT='Позвонить'", -1);
        assertTrue(FavoriteStore.saveMark(first, "Позвонить в среду", 4, 0));
        assertTrue(standIn.data.marksOf(1001, 0).isEmpty()); // no session yet: nothing sent

        launch();
        waitFor(() -> hasMark("Позвонить в среду", false) && hasMark("Отдать ключи", false));
        assertEquals(2, standIn.data.marksOf(1001, 0).size());
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0", 0) == 2);

        assertTrue(FavoriteStore.deleteMark(first));
        waitFor(() -> hasMark("Позвонить в среду", true));
        waitFor(() -> Database.queryInt("SELECT MRK_SEND_STATUS FROM MARKS WHERE MRK_INCREMENT_ID=" + first, 0) == -1);

        // another device gets the mark that is left, and not the deleted one
        restartOnAnEmptyDevice();
        ContactsMainMenuActivity again = launch();
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM MARKS", 0) > 0);
        assertEquals("Отдать ключи", Database.queryString("SELECT group_concat(MRK_TEXT) FROM MARKS", ""));

        // a mark added there gets a key of its own: both marks stay, at the portal and in the marks section
        addMarkOnPetrsPage(again, "Купить хлеб");
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0", 0) == 2);
        assertTrue(hasMark("Купить хлеб", false) && hasMark("Отдать ключи", false));
        again.openTab("all_marks_fragment_code", null, false, false, "test");
        waitFor(() -> PortalSessionTest.shows(again.getWindow().getDecorView(), "Отдать ключи")
                && PortalSessionTest.shows(again.getWindow().getDecorView(), "Купить хлеб"));
    }

    @Test
    public void aFlagSetOnAFavouriteChatMessageReachesItsOneMarkAndShowsOnItsRowOnAnotherDevice() {
        standIn.data.store(1002, 1001, 4, (int) (System.currentTimeMillis() / 1000), "\uFEFFВерни книгу".getBytes(UTF_8));
        Activity user = openPetrsChat(launch());
        ListView chat = user.findViewById(R.id.userMessagesListView);
        // "Добавить в избранное" from the row's menu, offline; the favourite's flag menu is opened before the server's
        // acknowledgement gives the new mark its key, and the colour is picked after it
        Session.getInstance().stop();
        chat.getChildAt(0).findViewById(R.id.msgContextMenuImg).performClick();
        idle();
        assertTrue(ForumsJobTest.clickRow(popup(), "Добавить в избранное"));
        shadowOf(Looper.getMainLooper()).idle();
        user.findViewById(R.id.userMessagesPinnedMenu).performClick();
        idle();
        assertTrue(ForumsJobTest.clickRow(popup(), "Установить флажок"));
        idle();
        View flags = popup();
        assertEquals(0, Database.queryInt("SELECT MAX(MRK_SERID) FROM MARKS", -1));
        assertTrue(Session.getInstance().start());
        waitFor(() -> Database.queryInt("SELECT MAX(MRK_SERID) FROM MARKS", 0) > 0);
        assertTrue(ForumsJobTest.clickRow(flags, "Зелёный флажок"));
        waitFor(() -> standIn.data.marksOf(1001, 0).get(0).flag == 5);
        assertEquals(1, standIn.data.marksOf(1001, 0).size());
        waitFor(() -> chat.getChildAt(0).findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility() == View.VISIBLE);

        // another device: the mark read back flags the message's row
        restartOnAnEmptyDevice();
        ListView again = openPetrsChat(launch()).findViewById(R.id.userMessagesListView);
        waitFor(() -> again.getChildAt(0).findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility() == View.VISIBLE);
    }

    /** Пётр Петров's chat, opened from the dialogs section once it shows his message. */
    private static Activity openPetrsChat(ContactsMainMenuActivity launcher) {
        launcher.openTab("messages_history_fragment_code", null, false, false, "test");
        idle();
        ListView dialogs = launcher.findViewById(R.id.messagesHistoryListView);
        waitFor(() -> PortalSessionTest.shows(dialogs, "Верни книгу"));
        dialogs.performItemClick(dialogs.getChildAt(0), 0, dialogs.getItemIdAtPosition(0));
        Activity user = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor(() -> user.findViewById(R.id.userMessagesListView) != null
                && PortalSessionTest.shows(user.findViewById(R.id.userMessagesListView), "Верни книгу"));
        return user;
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Adds a mark on Пётр Петров's page, opened by the contact menu's "marks". */
    private void addMarkOnPetrsPage(ContactsMainMenuActivity launcher, String text) {
        launcher.showUserMarks(1002, false);
        Intent page = shadowOf(launcher).getNextStartedActivity();
        Activity user = Robolectric.buildActivity(OtherUserActivity.class, page).setup().get();
        waitFor(() -> user.findViewById(R.id.otherUserMarksBtnSend) != null);
        ((TextView) user.findViewById(R.id.otherUserMarksMarkText)).setText(text);
        user.findViewById(R.id.otherUserMarksBtnSend).performClick();
    }

    private ContactsMainMenuActivity launch() {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(Session::isOnline);
        waitFor(() -> CatalogManager.getElement(1002, 2) != null
                && "Пётр Петров".equals(CatalogManager.getElement(1002, 2).getName()));
        return launcher;
    }

    private void restartOnAnEmptyDevice() {
        Session.getInstance().stop();
        Session.getInstance().ownElement = null;
        CatalogManager.reset();
        Database.clearAll();
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + standIn.tcp.getPort());
    }

    private boolean hasMark(String text, boolean deleted) {
        for (PortalData.Mark m : standIn.data.marksOf(1001, 0))
            if (m.text.equals(text) && m.deleted == deleted) return true;
        return false;
    }
}
