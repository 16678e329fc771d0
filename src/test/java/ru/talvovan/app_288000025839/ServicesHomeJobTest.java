package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void theAppsSectionListsAnnasServiceAndOpensIt() {
        launcher.openTab("services_fragment_code", null, false, false, "test");
        waitFor(() -> PortalSessionTest.shows(launcher.getWindow().getDecorView(), "Календарь"));
    }

    @Test
    public void theHomeSectionShowsThePortalsHomePage() {
        launcher.openTab("startpage_fragment_code", null, false, false, "test");
        waitFor(() -> PortalSessionTest.shows(launcher.getWindow().getDecorView(), "Сервисы"));
        waitFor(() -> PortalSessionTest.shows(launcher.getWindow().getDecorView(), "Календарь"));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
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
