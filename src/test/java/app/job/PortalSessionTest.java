package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.CatalogManager;
import app.db.Database;
import app.ui.ElementInfoCache;
import portalstub.PortalData;
import portalstub.PortalHttp;
import portalstub.PortalStub;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.WebRegisterUserActivity;

/** The session against the portal stand-in: registration, login, contacts, errors and resending. */
@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {

    private PortalData data;
    private PortalStub tcp;
    private PortalHttp http;

    @Before
    public void startStandIn() throws Exception {
        // what a previous class's session still wrote is gone before this start (static state outlives a test):
        // its store tasks, on the app's shared threads, end first
        Thread.sleep(1000);
        Database.clearAll();
        CatalogManager.reset();
        data = PortalData.seed();
        tcp = new PortalStub(data);
        http = new PortalHttp(data);
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + tcp.getPort());
    }

    @After
    public void stopAll() {
        Session.getInstance().stop();
        tcp.stop();
        http.stop();
        // the app's static state outlives a test's application: forget this test's user and catalog
        Session.getInstance().ownElement = null;
        CatalogManager.reset();
        Database.clearAll();
    }

    @Test
    public void registrationThenLoginFillsTheContactsSection() throws Exception {
        // what the registration page's script receives from the portal and hands to the app
        String answer = post(http.getBaseUrl() + "/register", "email=new%40mail.example&password=secret&first=Нина&last=Новикова");
        WebRegisterUserActivity page = Robolectric.buildActivity(WebRegisterUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebRegisterUserActivity.class)).setup().get();
        assertTrue(page.createAuthListener().onResponse(answer));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        assertTrue(Session.getInstance().start());
        waitFor(Session::isOnline);
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM ELEMENTS WHERE EL_CAT_ID=2", 0) >= 4
                && Database.queryInt("SELECT COUNT(*) FROM CONTACTS", 0) >= 3);
        // and the catalog in memory has read them (the section is built from it)
        waitFor(() -> "Пётр Петров".equals(CatalogManager.getElement(1002, 2).getName()));

        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> shows(launcher.getWindow().getDecorView(), "Петров"));
        assertTrue(shows(launcher.getWindow().getDecorView(), "Иванова"));

        // a restart: the launcher logs the stored user in again, with no page in between
        Session.getInstance().stop();
        assertFalse(Session.isOnline());
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        waitFor(Session::isOnline);
    }

    @Test
    public void wrongPasswordStopsTheSessionWithTheLoginError() {
        BaseActivity.storeCredentials(true, "anna@portal.example", "wrong", 0, "", "");
        assertTrue(Session.getInstance().start());
        waitFor(() -> !Session.isActive());
        assertFalse(Session.isOnline());
        assertEquals(11, Session.getLastError());
        assertEquals(ProtocolUtils.errorMessage(11), Session.getLastErrorText());
    }

    @Test
    public void aJobSentOfflineIsResentOnceOnline() {
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        PacketJob job = new PacketJob();
        job.initWithText(1002, 4, "Привет, Пётр");
        assertEquals(0, SendJobs.sendJob(job)); // stored, not sent: no session yet
        assertTrue(data.messagesFor(1002).isEmpty());

        assertTrue(Session.getInstance().start());
        waitFor(Session::isOnline);
        waitFor(() -> !data.messagesFor(1002).isEmpty());
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM SEND_BUFF", -1) == 0);
    }

    @Test
    public void theFeedsSectionListsTheChannelsTheServerLinksToTheUser() {
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> !app.forum.HistoryLoader.loadGroups().isEmpty()); // the server's link is in the catalog
        launcher.openTab("forums_fragment_code", null, false, false, "test");
        waitFor(() -> shows(launcher.getWindow().getDecorView(), "Новости портала"));
    }

    @Test
    public void aMessageWrittenInTheChatReachesTheServerForItsRecipient() {
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(Session::isOnline);
        BaseActivity.openMessages(launcher, 1002);
        Intent chatIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ru.talvovan.app_288000025839.OtherUserActivity.class.getName(), chatIntent.getComponent().getClassName());
        ActivityController<ru.talvovan.app_288000025839.OtherUserActivity> page =
                Robolectric.buildActivity(ru.talvovan.app_288000025839.OtherUserActivity.class, chatIntent).setup();
        Activity chat = page.get(); // the user's page, opened on its messages tab
        waitFor(() -> chat.findViewById(ru.talvovan.app_288000025839.R.id.userMessagesSendButton) != null);
        ((TextView) chat.findViewById(ru.talvovan.app_288000025839.R.id.userMessagesInputText)).setText("Привет, Пётр");
        chat.findViewById(ru.talvovan.app_288000025839.R.id.userMessagesSendButton).performClick();
        waitFor(() -> !data.messagesFor(1002).isEmpty());
        page.pause().stop().destroy(); // else its chat goes on showing the messages of the tests after it
    }

    @Test
    public void anHttpJobReadsItsAnswerFromTheStandIn() {
        ContentValues settings = new ContentValues(); // the REALTY_URLS element, as the server's catalog sends it
        settings.put("EL_ID", 1);
        settings.put("EL_CAT_ID", 7);
        settings.put("EL_NAME", "REALTY_URLS");
        settings.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>" + http.settingsTags());
        settings.put("EL_STATE", 0);
        settings.put("OPERATION_INCREMENT_ID", 0);
        Database.insert("ELEMENTS", null, settings);
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        assertTrue(Session.getInstance().start());
        waitFor(Session::isOnline);

        ElementInfoCache.fetchFromServer(new ArrayList<>(Collections.singletonList("2:1002")));
        waitFor(() -> String.valueOf(ElementInfoCache.formatElementContent("2:1002")).contains("Петров"));
    }

    public static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
