package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.CatalogManager;
import app.contacts.ContactManager;
import app.contacts.Element;
import app.db.AccessControl;
import app.db.Database;
import app.job.AppLog;
import app.ui.NotificationHelper;
import app.ui.ServerUrls;

/** The app's start: the application, its database and channels, its settings, element ids and access modes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String CHANNEL_KEY = "talvovan_url_for_create_new_channel";
    private static final String TAIL = "?auth_token=__AUTH_TOKEN__&hide_left_side=1&app_name=__APP_NAME__";

    // The database and the app's caches are static and outlive a test (and a test class): start and end with
    // no settings elements, nobody logged in and the modes read again.
    @Before
    public void noSettingsBefore() {
        dropSettings();
    }

    @After
    public void noSettingsAfter() {
        dropSettings();
    }

    private static void dropSettings() {
        Database.delete("ELEMENTS", "EL_CAT_ID=7", null);
        session().edit().clear().commit();
        ContactManager.reset();
        AccessControl.refresh(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appStartsWithItsTablesAndNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationCustom);
        assertSame(app, ApplicationCustom.getAppContext());

        for (String table : Arrays.asList("ELEMENTS", "LINKS", "RBUFF", "SEND_BUFF", "INFOMSG", "SEROBJ", "CONTACTS",
                "MSGS", "MARKS", "FORUM_MESSAGES", "UCBMSG", "NOTES", "PREFERENCES"))
            assertTrue(table, Database.tableExists(table));
        assertFalse(Database.tableExists("NO_SUCH_TABLE"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel push = nm.getNotificationChannel(NotificationHelper.getChannelId(-400, false));
        assertNotNull(push);
        assertEquals("Новые уведомления", push.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, push.getImportance());
        NotificationChannel webdav = nm.getNotificationChannel(NotificationHelper.getChannelId(2000, true));
        assertNotNull(webdav);
        assertEquals(app.getPackageName() + ".WebdavLoadsNotificationController.wd_silent2000", webdav.getId());
        assertEquals(null, webdav.getSound());
        assertEquals(14, nm.getNotificationChannels().size());
    }

    @Test
    public void settingsFallBackToDefaultsAndTheAccountsOwnElementWins() {
        assertEquals("dflt", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
        assertEquals("https://m.portal.example/feeds/create" + TAIL, ServerUrls.getCreateChannelUrl());

        putSettings(1, "REALTY_URLS", "<" + CHANNEL_KEY + ">https://all.example/new</" + CHANNEL_KEY + ">");
        assertEquals("https://all.example/new", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
        assertEquals("dflt", Database.getSetting("REALTY_URLS", "no_such_key", "dflt"));
        assertEquals("https://all.example/new" + TAIL, ServerUrls.getCreateChannelUrl());

        putSettings(2, "REALTY_URLS_42", "<" + CHANNEL_KEY + ">https://own.example/new</" + CHANNEL_KEY + ">");
        assertEquals("https://all.example/new", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
        session().edit().putInt("user_id", 42).commit();
        assertEquals("https://own.example/new", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
        assertEquals("https://own.example/new" + TAIL, ServerUrls.getCreateChannelUrl());
        session().edit().putInt("user_id", 43).commit();
        assertEquals("https://all.example/new", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));

        // a deleted settings element (EL_STATE 1) no longer counts
        ContentValues deleted = new ContentValues();
        deleted.put("EL_STATE", 1);
        Database.update("ELEMENTS", deleted, "EL_CAT_ID=7 AND EL_ID=1", null);
        assertEquals("dflt", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
    }

    @Test
    public void elementIdsParseAndRoundTrip() {
        AppLog.ElementId id = Element.parseId("2:15");
        assertEquals(2, id.first);
        assertEquals(15, id.second);
        for (String bad : new String[] {null, "", "abc", "2:", ":15", "2:x", "15"}) {
            AppLog.ElementId none = Element.parseId(bad);
            assertEquals(bad, -1, none.first);
            assertEquals(bad, -1, none.second);
        }

        Element contact = CatalogManager.parseElement("2:15");
        assertEquals(2, contact.getCatalogId());
        assertEquals(15, contact.getId());
        assertSame(contact, CatalogManager.getElement(15, 2));
        Element group = CatalogManager.parseElement("1:7");
        String keys = CatalogManager.toKeyList(Arrays.asList(contact, null, group));
        assertEquals("2:15;1:7", keys);
        List<Element> back = new ArrayList<>();
        assertEquals(2, CatalogManager.addElements(back, keys));
        assertEquals(Arrays.asList(contact, group), back);
    }

    @Test
    public void serverSettingsSwitchTheModeAndTheUrls() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AccessControl.isOnlineMode());
        assertFalse(AccessControl.isOrgMode());
        assertTrue(AccessControl.isApiAllowed());
        assertFalse(AccessControl.useLoginKey());
        assertEquals("https://adm.backoffice.example/registry/?module=solrsearch&auth_token=__AUTH_TOKEN__&app_name=__APP_NAME__",
                ServerUrls.getSolrSearchUrl());
        assertFalse(ServerUrls.getSubscribeCommunityUrl().contains("&org=__INNER_ORG_ID__"));
        assertFalse(AccessControl.isCommunity()); // nobody logged in

        putSettings(3, "TALVOVAN_SETTINGS", "<talvovan_app_mode>org</talvovan_app_mode>"
                + "<talvovan_api_login>0</talvovan_api_login><talvovan_settings_by_login>1</talvovan_settings_by_login>");
        AccessControl.refresh(app);
        assertTrue(AccessControl.isOrgMode());
        assertFalse(AccessControl.isOnlineMode());
        assertTrue(AccessControl.hasStaffAccess());
        assertFalse(AccessControl.isApiAllowed());
        assertTrue(AccessControl.useLoginKey());
        assertEquals("https://adm.backoffice.example/registry/?module=solrsearchone_org&org=__INNER_ORG_ID__"
                + "&auth_token=__AUTH_TOKEN__&app_name=__APP_NAME__", ServerUrls.getSolrSearchUrl());
        assertTrue(ServerUrls.getSubscribeCommunityUrl().contains("&org=__INNER_ORG_ID__"));
        assertEquals("https://__INNER_MINITEL__.m.portal.example/feeds/create" + TAIL, ServerUrls.getCreateChannelUrl());

        // settings by login: the account's own element is named by its login, not its id
        putSettings(4, "REALTY_URLS_anna@portal.example", "<" + CHANNEL_KEY + ">https://anna.example/new</" + CHANNEL_KEY + ">");
        session().edit().putInt("user_id", 42).putString("login", "anna@portal.example").putString("minitel", "2:42").commit();
        ContactManager.reset(); // the app does not drop its cached current user when the account changes
        assertTrue(AccessControl.useLoginKey()); // read again for the new account
        assertEquals("https://anna.example/new", Database.getSetting("REALTY_URLS", CHANNEL_KEY, "dflt"));
        assertTrue(AccessControl.isCommunity()); // the account's element is a user's (catalog 2), not a company's
        session().edit().putString("minitel", "1:5").commit();
        ContactManager.reset();
        assertFalse(AccessControl.isCommunity()); // a group (catalog 1) is a company

        Database.delete("ELEMENTS", "EL_CAT_ID=7 AND EL_ID=3", null);
        AccessControl.refresh(app);
        assertTrue(AccessControl.isOnlineMode());
        assertEquals("https://m.portal.example/feeds/create" + TAIL, ServerUrls.getCreateChannelUrl());
    }

    /** A settings element of catalog 7 stored the way CatalogStore stores the server's catalog records. */
    private static void putSettings(int id, String type, String tags) {
        ContentValues values = new ContentValues();
        values.put("EL_ID", id);
        values.put("EL_CAT_ID", 7);
        values.put("EL_NAME", type);
        values.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>" + type + "</RVS_SETTINGS_TYPE>" + tags);
        values.put("EL_DATE", 0);
        values.put("EL_STATE", 0);
        values.put("OPERATION_INCREMENT_ID", id);
        assertTrue(Database.insert("ELEMENTS", null, values) != -1);
    }

    private static android.content.SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
