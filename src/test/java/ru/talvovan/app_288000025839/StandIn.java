package ru.talvovan.app_288000025839;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import app.contacts.CatalogManager;
import app.db.Database;
import app.job.Session;
import portalstub.PortalData;
import portalstub.PortalHttp;
import portalstub.PortalStub;

/**
 * The portal's stand-in for a test: started from the seed with the app's settings pointed at it and anna's login
 * stored, then stopped with the app's static state (session, catalog, database) cleared.
 */
public class StandIn extends ExternalResource {

    public PortalData data;
    public PortalStub tcp;
    public PortalHttp http;

    @Override
    protected void before() throws Throwable {
        // what a previous class's session still wrote is gone before this start (static state outlives a test):
        // its store tasks, on the app's shared threads, end first
        Thread.sleep(1000);
        Database.clearAll();
        CatalogManager.reset();
        data = PortalData.seed();
        tcp = new PortalStub(data);
        http = new PortalHttp(data);
        tcp.setSettings(http.settingsTags());
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + tcp.getPort());
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
    }

    @Override
    protected void after() {
        Session.getInstance().stop();
        tcp.stop();
        http.stop();
        Session.getInstance().ownElement = null;
        CatalogManager.reset();
        Database.clearAll();
    }

    /** Moves the main looper's clock on (the app's delayed tasks wait on it, which only the test moves). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the condition, moving the main looper's clock meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000; // a loaded machine is slow
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
