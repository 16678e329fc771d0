package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.db.Database;
import app.job.Session;
import app.job.PortalSessionTest;
import app.ui.ServerUrls;
import portalstub.PortalData;
import portalstub.PortalHttp;
import portalstub.PortalStub;
import portalstub.WebDavServer;

/**
 * Starts the app as Android would, under Robolectric (the README's start command), with the portal's stand-in on
 * 127.0.0.1: creates ApplicationCustom, points the app's settings at the stand-in, optionally registers
 * (-Dregister=email:password, through WebRegisterUserActivity and the stand-in's registration page) or logs in
 * (-Dlogin=email:password), opens the manifest's LAUNCHER activity and prints what the app logged and shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private PortalStub tcp;
    private PortalHttp http;
    private WebDavServer webdav;

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("STARTED " + ctx.getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if ("ACOnCr".equals(item.tag)) System.out.println("  " + item.msg);

        PortalData data = PortalData.seed();
        tcp = new PortalStub(data);
        http = new PortalHttp(data);
        tcp.setSettings(http.settingsTags());
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(http.getTls().getSocketFactory()); // trusts the stand-in
        tcp.addTalvovanSettings(http.homepageTags());
        webdav = new WebDavServer(data);
        tcp.addTalvovanSettings(webdav.settingsTags());
        pointAppAt(tcp.getPort(), http.settingsTags());
        System.out.println("PORTAL STAND-IN tcp 127.0.0.1:" + tcp.getPort() + " http " + http.getBaseUrl()
                + " webdav " + webdav.getBaseUrl() + " (files in " + webdav.getRoot() + ")");

        String register = System.getProperty("register", "");
        String login = System.getProperty("login", "");
        if (register.contains(":")) register(register.substring(0, register.indexOf(':')), register.substring(register.indexOf(':') + 1));
        if (login.contains(":")) {
            BaseActivity.storeCredentials(true, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1), 0, "", "");
        }

        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        if (!Session.getLogin().isEmpty()) {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && Session.isActive()
                    && !(Session.isOnline() && PortalSessionTest.shows(activity.getWindow().getDecorView(), "Петров"))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("SESSION " + Session.getStateInfo() + " login=" + Session.getLogin()
                    + (Session.getLastErrorText().isEmpty() ? "" : " error=\"" + Session.getLastErrorText() + "\""));
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LAUNCHED " + cls.getName());
        dump(activity.getWindow().getDecorView(), "  ");
    }

    @After
    public void stopStandIn() {
        Session.getInstance().stop();
        if (tcp != null) tcp.stop();
        if (http != null) http.stop();
        if (webdav != null) webdav.stop();
    }

    /** The app's own settings: the server list, and the REALTY_URLS settings element as the catalog stores it. */
    private static void pointAppAt(int tcpPort, String settingsTags) {
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + tcpPort);
        ContentValues values = new ContentValues();
        values.put("EL_ID", 1);
        values.put("EL_CAT_ID", 7);
        values.put("EL_NAME", "REALTY_URLS");
        values.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>" + settingsTags);
        values.put("EL_DATE", 0);
        values.put("EL_STATE", 0);
        values.put("OPERATION_INCREMENT_ID", 0);
        Database.insert("ELEMENTS", null, values);
    }

    /** The registration page's form answered by the stand-in, handed to WebRegisterUserActivity as its script does. */
    private void register(String email, String password) throws Exception {
        String page = ServerUrls.getWebRegistrationUrl();
        String answer = PortalSessionTest.post(page.substring(0, page.indexOf("/registration")) + "/register",
                "email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&password=" + java.net.URLEncoder.encode(password, "UTF-8"));
        System.out.println("REGISTRATION " + page + " -> " + answer);
        WebRegisterUserActivity reg = Robolectric.buildActivity(WebRegisterUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebRegisterUserActivity.class)).setup().get();
        boolean stored = reg.createAuthListener().onResponse(answer);
        System.out.println("REGISTERED " + stored + " result=" + shadowOf(reg).getResultCode());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
