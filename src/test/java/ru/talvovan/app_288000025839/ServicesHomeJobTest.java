package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.CatalogManager;
import app.db.Database;
import app.job.PortalSessionTest;
import app.job.Session;
import portalstub.PortalData;
import portalstub.PortalHttp;
import portalstub.PortalStub;

/** The apps section, the home section and the web screens, from the launcher, logged in as anna. */
@RunWith(RobolectricTestRunner.class)
public class ServicesHomeJobTest {

    private PortalData data;
    private PortalStub tcp;
    private PortalHttp http;
    private ContactsMainMenuActivity launcher;

    @Before
    public void launchLoggedIn() throws Exception {
        // what a previous class's session still wrote is gone before this start (static state outlives a test):
        // its store tasks, on the app's shared threads, end first
        Thread.sleep(1000);
        Database.clearAll();
        CatalogManager.reset();
        data = PortalData.seed();
        tcp = new PortalStub(data);
        http = new PortalHttp(data);
        tcp.setSettings(http.settingsTags());
        tcp.addTalvovanSettings(http.homepageTags());
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + tcp.getPort());
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> Session.isOnline() && CatalogManager.findElement(6001, 4) != null
                && CatalogManager.findElement(6001, 4).loaded);
    }

    @After
    public void stopAll() {
        Session.getInstance().stop();
        tcp.stop();
        http.stop();
        Session.getInstance().ownElement = null;
        CatalogManager.reset();
        Database.clearAll();
    }

    @Test
    public void theAppsSectionListsAnnasServiceOpensItAndAddsAnother() {
        launcher.openTab("services_fragment_code", null, false, false, "test");
        waitFor(() -> shows(launcher, "Календарь"));

        // "Добавить": the services anna has not added, a tap asks, "Да" adds it at the portal
        launcher.findViewById(R.id.servicesAddButton).performClick();
        Intent add = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AddApplicationActivity.class.getName(), add.getComponent().getClassName());
        AddApplicationActivity adding = Robolectric.buildActivity(AddApplicationActivity.class, add).setup().get();
        waitFor(() -> shows(adding, "Задачи") && shows(adding, "Опросы"));
        assertFalse(shows(adding, "Календарь"));
        View row = viewWithText(adding.findViewById(R.id.addApplicationAvailableAppsListView), "Задачи");
        while (!(row.getTag() instanceof app.menu.ApplicationItem)) row = (View) row.getParent();
        row.performClick();
        clickDialogButton("Да");
        waitFor(() -> data.service(6002).users.contains(1001));
        waitFor(() -> !shows(adding, "Задачи"));

        // the portal's new link brings it into the apps section
        waitFor(() -> shows(launcher, "Задачи"));

        // a tap on a service opens its page in the app
        View service = viewWithText(launcher.findViewById(R.id.servicesListView), "Календарь");
        while (!(service.getTag() instanceof app.forum.ForumCache.AttentionEvent)) service = (View) service.getParent();
        service.performClick();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(data.appUrl(data.service(6001)), page.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void theHomeSectionShowsThePortalsHomePageAndItsLinksOpen() {
        launcher.openTab("startpage_fragment_code", null, false, false, "test");
        waitFor(() -> viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Календарь") != null);
        assertNotNull(viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Сервисы"));

        // a link opened in the app: the service's page on the portal
        View link = viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Календарь");
        while (!(link.getTag() instanceof app.home.HomeLink)) link = (View) link.getParent();
        link.performClick();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("web_app_start_url_param").startsWith(data.appUrl(data.service(6001))));
    }

    private static boolean shows(android.app.Activity a, String text) {
        return PortalSessionTest.shows(a.getWindow().getDecorView(), text);
    }

    private static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the button with that caption in the app's dialog on screen. */
    private static void clickDialogButton(String caption) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View button = viewWithText(dialog.getWindow().getDecorView(), caption);
        assertNotNull("no button " + caption, button);
        button.performClick();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000; // a loaded machine is slow
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
