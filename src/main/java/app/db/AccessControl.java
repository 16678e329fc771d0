package app.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import app.contacts.ContactManager;
import app.contacts.Element;
import app.job.Session;
import app.ui.Log2;
import app.ui.PreferenceStore;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * What the app is and may do: the build (branded, debug, test), the deployment mode and rights from the server's
 * TALVOVAN_SETTINGS (public network, inner organisation or client app), the logged-in account and the theme.
 * Settings are cached in the preferences and read again when the database opens or the account changes.
 */
public class AccessControl {

    private static final String TAG = "ACCESS";

    /** Deployment modes (setting "talvovan_app_mode"). */
    public static final String MODE_ONLINE = "online";
    public static final String MODE_ORG = "org";
    public static final String MODE_CLIENT = "client";

    // where the server's settings are read, and where they are cached
    private static final String SETTINGS_GROUP = "TALVOVAN_SETTINGS";
    private static final String CACHE_SECTION = "access_control";
    private static final String EVENTS_SECTION = "app_events";
    private static final String THEME_SECTION = "app_settings";

    private static Context appContext;

    // the build
    private static String packageName = "";
    private static String brandId = "";
    private static boolean devBuild;
    private static boolean testBuild;

    // the settings
    private static String mode = MODE_ONLINE;
    private static boolean apiLogin = true;
    private static boolean loginKey;
    private static String catalogue = "on";
    private static boolean admin;

    private static int loadedUserId = Integer.MIN_VALUE;
    private static boolean loading;

    private AccessControl() {
    }

    //-------------------------------------
    //	Loading
    //-------------------------------------

    /** Reads the build's facts and the settings cached by the last run. */
    public static synchronized void init(Context context) {
        if (context == null) context = ApplicationCustom.getAppContext();
        if (context == null) return;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        packageName = appContext.getPackageName();
        brandId = parseBrandId(packageName);
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        devBuild = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String versionName = "";
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) versionName = info.versionName.toLowerCase();
        } catch (Exception e) {
            Log2.warn(TAG, "init: no package info " + e.getMessage());
        }
        testBuild = versionName.contains("test") || versionName.contains("beta")
                || packageName.endsWith(".test");

        mode = normalizeMode(PreferenceStore.getString(CACHE_SECTION, "mode", MODE_ONLINE, false));
        apiLogin = PreferenceStore.getBoolean(CACHE_SECTION, "api_login", true, false);
        loginKey = PreferenceStore.getBoolean(CACHE_SECTION, "login_key", false, false);
        catalogue = PreferenceStore.getString(CACHE_SECTION, "catalogue", "on", false);
        admin = PreferenceStore.getBoolean(CACHE_SECTION, "admin", false, true);
    }

    /** Reads the settings again from the database (if it is open) and caches them. */
    public static void refresh(Context context) {
        synchronized (AccessControl.class) {
            if (appContext == null || packageName.length() == 0) init(context);
            if (loading) return;
            loading = true;
        }
        try {
            if (!Database.isOpen()) return;
            int userId = currentUserId();
            String newMode = normalizeMode(Database.getSetting(SETTINGS_GROUP, "talvovan_app_mode", MODE_ONLINE));
            boolean newApiLogin = isTrue(Database.getSetting(SETTINGS_GROUP, "talvovan_api_login", "1"));
            boolean newLoginKey = isTrue(Database.getSetting(SETTINGS_GROUP, "talvovan_settings_by_login", "0"));
            String newCatalogue = Database.getSetting(SETTINGS_GROUP, "talvovan_catalogue", "on");
            boolean newAdmin = isTrue(Database.getSetting(SETTINGS_GROUP, "talvovan_user_is_admin", "0"));
            synchronized (AccessControl.class) {
                mode = newMode;
                apiLogin = newApiLogin;
                loginKey = newLoginKey;
                catalogue = newCatalogue != null ? newCatalogue.trim().toLowerCase() : "on";
                admin = newAdmin;
                loadedUserId = userId;
            }
            PreferenceStore.putString(CACHE_SECTION, "mode", mode, false);
            PreferenceStore.putBoolean(CACHE_SECTION, "api_login", apiLogin, false);
            PreferenceStore.putBoolean(CACHE_SECTION, "login_key", loginKey, false);
            PreferenceStore.putString(CACHE_SECTION, "catalogue", catalogue, false);
            PreferenceStore.putBoolean(CACHE_SECTION, "admin", admin, true);
            Log2.info(TAG, String.format("refresh: user=%d mode=%s api=%s loginKey=%s catalogue=%s admin=%s",
                    userId, mode, apiLogin, loginKey, catalogue, admin));
        } catch (Exception e) {
            Log2.warn(TAG, "refresh failed: " + e.getMessage());
        } finally {
            synchronized (AccessControl.class) {
                loading = false;
            }
        }
    }

    /** Records an app event: its count and first/last time in the preferences, and a log line. */
    public static void track(Context context, String event) {
        if (event == null || event.length() == 0) return;
        if (appContext == null && context != null) init(context);
        long now = System.currentTimeMillis();
        int count;
        synchronized (AccessControl.class) {
            count = parseInt(PreferenceStore.getString(EVENTS_SECTION, event + "_count", "0", false)) + 1;
            PreferenceStore.putString(EVENTS_SECTION, event + "_count", String.valueOf(count), false);
            if (PreferenceStore.getString(EVENTS_SECTION, event + "_first", null, false) == null) {
                PreferenceStore.putString(EVENTS_SECTION, event + "_first", String.valueOf(now), false);
            }
            PreferenceStore.putString(EVENTS_SECTION, event + "_last", String.valueOf(now), false);
        }
        Log2.info(TAG, String.format("event %s #%d", event, count));
    }

    // settings are read again once the account changed (or the database was not open yet)
    private static void ensureLoaded() {
        synchronized (AccessControl.class) {
            if (loading || currentUserId() == loadedUserId) return;
        }
        refresh(null);
    }

    //-------------------------------------
    //	The build
    //-------------------------------------

    /** A branded build: the package names the client's app ("...app_<id>"). */
    public static boolean isBranded() {
        ensureBuild();
        return brandId.length() > 0;
    }

    public static boolean hasAccess() {
        return isBranded();
    }

    public static boolean isAllowed() {
        return isBranded();
    }

    public static boolean isDevBuild() {
        ensureBuild();
        return devBuild;
    }

    public static boolean isTestBuild() {
        ensureBuild();
        return testBuild;
    }

    /** Prefix of the app's ids (notification channels): the package name. */
    public static String getIdPrefix() {
        ensureBuild();
        return packageName;
    }

    /** The remote config key of this app's version info. */
    public static String getVersionKey() {
        ensureBuild();
        return brandId.length() > 0 ? "android_version_info_" + brandId : "android_version_info";
    }

    //-------------------------------------
    //	Deployment mode
    //-------------------------------------

    /** The app runs inside an inner organisation (its own subdomain, "&org=" in the API). */
    public static boolean isOrgMode() {
        ensureLoaded();
        return MODE_ORG.equals(mode);
    }

    public static boolean isInnerOrgMode() {
        return isOrgMode();
    }

    public static boolean isOrganization() {
        return isOrgMode();
    }

    public static boolean hasOrgAccess() {
        return isOrgMode();
    }

    public static boolean isOrgAccess() {
        return isOrgMode();
    }

    /** The public network's app. */
    public static boolean isOnlineMode() {
        ensureLoaded();
        return MODE_ONLINE.equals(mode);
    }

    /** A client app of one organisation. */
    public static boolean isClientMode() {
        ensureLoaded();
        return MODE_CLIENT.equals(mode);
    }

    /** Staff catalogue (employees, departments, branches) instead of the network's users and organisations. */
    public static boolean hasStaffAccess() {
        return isOrgMode() || isClientMode();
    }

    /** Links go to the organisation's own host: org mode and the session knows the host. */
    public static boolean isInnerDomainEnabled() {
        if (!isOrgMode()) return false;
        try {
            String prefix = Session.getInnerHostPrefix();
            return prefix != null && prefix.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** URL templates carry the owner's minitel (the org mode's host). */
    public static boolean useOwnerInUrl() {
        return isOrgMode();
    }

    /** Login through the portal's API (else through the registry). */
    public static boolean isApiAllowed() {
        ensureLoaded();
        return apiLogin;
    }

    /** Per-account settings are keyed by the login instead of the account id. */
    public static boolean useLoginKey() {
        ensureLoaded();
        return loginKey;
    }

    public static boolean isLoginBased() {
        return useLoginKey();
    }

    /** The users catalogue is offered ("off" hides it). */
    public static boolean isCatalogueEnabled() {
        ensureLoaded();
        return !"off".equals(catalogue);
    }

    /** The users catalogue may not be opened now ("locked", or no real user). */
    public static boolean isCatalogueLocked() {
        ensureLoaded();
        return "locked".equals(catalogue) || !isRealUser();
    }

    //-------------------------------------
    //	The account
    //-------------------------------------

    public static boolean isLoggedIn() {
        try {
            return Session.isLoggedIn();
        } catch (Exception e) {
            return false;
        }
    }

    /** Logged in with an own element (not a guest of an organisation). */
    public static boolean isRealUser() {
        if (!isLoggedIn()) return false;
        String minitel = Session.getUserMinitel();
        return minitel != null && minitel.length() > 0;
    }

    /** The account's administrator has full access to the catalogue. */
    public static boolean isAdmin() {
        ensureLoaded();
        return admin && isLoggedIn();
    }

    /** The user belongs to an inner organisation. */
    public static boolean isInnerOrgUser() {
        if (!isLoggedIn()) return false;
        String prefix = Session.getInnerHostPrefix();
        return Session.getCompanyId() > 0 && prefix != null && prefix.length() > 0;
    }

    /** The account's element (its minitel): organisation or community. */
    public static Element getCurrentElement() {
        return isLoggedIn() ? ContactManager.getCurrentUser() : null;
    }

    public static Element getCurrentUser() {
        return getCurrentElement();
    }

    /** The group searches are limited to: the organisation in org mode, else none. */
    public static Element getRootGroup() {
        return isOrgMode() ? getCurrentElement() : null;
    }

    /** The account's element is a community (not a company). */
    public static boolean isCommunity() {
        return getCurrentElement() != null && !ContactManager.isCurrentUserCompany();
    }

    public static boolean hasSocialAccess() {
        return isCommunity();
    }

    public static boolean isCommunityAccess() {
        return isCommunity();
    }

    //-------------------------------------
    //	Theme
    //-------------------------------------

    public static boolean isDarkTheme() {
        String theme = getTheme();
        if (theme.length() > 0) return theme.equals("dark");
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) return true;
        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) return false;
        Context context = context();
        if (context == null) return false;
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isAmoledTheme() {
        return getTheme().equals("amoled");
    }

    // "light", "dark", "amoled", or "" to follow the system
    private static String getTheme() {
        String theme = PreferenceStore.getString(THEME_SECTION, "app_theme", "", false);
        return theme != null ? theme.trim().toLowerCase() : "";
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    private static Context context() {
        return appContext != null ? appContext : ApplicationCustom.getAppContext();
    }

    private static void ensureBuild() {
        if (packageName.length() == 0) init(context());
    }

    private static int currentUserId() {
        try {
            return Session.getUserId();
        } catch (Exception e) {
            return 0;
        }
    }

    // "ru.talvovan.app_288000025839" -> "288000025839"
    private static String parseBrandId(String pkg) {
        if (pkg == null) return "";
        int i = pkg.lastIndexOf("app_");
        if (i < 0) return "";
        String id = pkg.substring(i + 4);
        for (int k = 0; k < id.length(); k++) {
            if (!Character.isDigit(id.charAt(k))) return "";
        }
        return id;
    }

    private static String normalizeMode(String value) {
        if (value == null) return MODE_ONLINE;
        value = value.trim().toLowerCase();
        if (value.equals(MODE_ORG) || value.equals(MODE_CLIENT)) return value;
        return MODE_ONLINE;
    }

    private static boolean isTrue(String value) {
        if (value == null) return false;
        value = value.trim();
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
