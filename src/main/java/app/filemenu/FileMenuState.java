package app.filemenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.io.StringUtils;
import app.job.Session;
import app.menu.WebdavResource;
import app.ui.PreferenceStore;
import ru.talvovan.app_288000025839.BaseActivity;

/**
 * What the WebDAV file screens share: the folder listings already loaded (shown at once while a folder reloads),
 * a change counter, the WebDAV credentials the user typed, the sort mode and the screen that gets a picked file.
 */
public class FileMenuState {

    static final String SETTINGS_SECTION = "WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION";
    private static final String KEY_LOGIN = "WEBDAV_LOGIN";
    private static final String KEY_PASSWORD = "WEBDAV_PASSWORD";
    private static final String KEY_SORT_MODE = "SORT_MODE";

    // folder URL (with a trailing "/") -> its items as last loaded
    private static final HashMap<String, ArrayList<WebdavResource>> listings = new HashMap<>();
    private static int version = 0;
    private static WeakReference<FileMenu> uploadTarget = null;

    /** Forgets the loaded listings (the files database was made anew); open screens reload. */
    public static synchronized void reset() {
        listings.clear();
        version++;
    }

    /** The items of folderUrl as last loaded, or null. */
    public static synchronized ArrayList<WebdavResource> getListing(String folderUrl) {
        ArrayList<WebdavResource> items = listings.get(key(folderUrl));
        return items != null ? new ArrayList<>(items) : null;
    }

    public static synchronized void putListing(String folderUrl, ArrayList<WebdavResource> items) {
        if (folderUrl == null || items == null) {
            return;
        }
        listings.put(key(folderUrl), new ArrayList<>(items));
    }

    /** Something in folderUrl changed (null: anything): its listing is dropped and the counter moves on. */
    public static synchronized void markChanged(String folderUrl) {
        if (folderUrl == null) {
            listings.clear();
        } else {
            listings.remove(key(folderUrl));
        }
        version++;
    }

    /** Grows with every change; a screen that saw an older value reloads. */
    public static synchronized int getVersion() {
        return version;
    }

    // listings are keyed by the folder URL in lower case, always with a trailing "/"
    private static String key(String folderUrl) {
        String url = StringUtils.orDefault(folderUrl, "");
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url.toLowerCase();
    }

    //-------------------------------------
    //	Credentials
    //-------------------------------------

    /** Whether the user typed WebDAV credentials of their own (they replace the app's login and password). */
    public static boolean hasCustomCredentials() {
        return !StringUtils.isEmpty(PreferenceStore.getString(SETTINGS_SECTION, KEY_LOGIN, "", true));
    }

    /** The login WebDAV requests use: the one typed for WebDAV, else the app's. */
    public static String getLogin() {
        String login = PreferenceStore.getString(SETTINGS_SECTION, KEY_LOGIN, "", true);
        return !StringUtils.isEmpty(login) ? login : Session.getLogin();
    }

    /** The password WebDAV requests use: the one typed for WebDAV, else the app's remembered password. */
    public static String getPassword() {
        if (hasCustomCredentials()) {
            return PreferenceStore.getString(SETTINGS_SECTION, KEY_PASSWORD, "", true);
        }
        return BaseActivity.getStoredPassword();
    }

    /** Keeps the WebDAV credentials typed by the user; an empty login goes back to the app's. */
    public static void setCredentials(String login, String password) {
        PreferenceStore.putString(SETTINGS_SECTION, KEY_LOGIN, StringUtils.orDefault(login, ""), true);
        PreferenceStore.putString(SETTINGS_SECTION, KEY_PASSWORD, StringUtils.orDefault(password, ""), true);
        markChanged(null);
    }

    //-------------------------------------
    //	Settings and the visible screen
    //-------------------------------------

    /** The sort mode of the file lists (0..5, see FileMenu.setSortMode). */
    public static int getSortMode() {
        String value = PreferenceStore.getString(SETTINGS_SECTION, KEY_SORT_MODE, "0", true);
        int mode = StringUtils.parseIntOrDefault(value, 0);
        return mode >= 0 && mode <= 5 ? mode : 0;
    }

    public static void setSortMode(int mode) {
        PreferenceStore.putString(SETTINGS_SECTION, KEY_SORT_MODE, String.valueOf(mode), true);
    }

    /** The file screen shown last: it gets the files picked for upload. */
    public static synchronized FileMenu getUploadTarget() {
        return uploadTarget != null ? uploadTarget.get() : null;
    }

    static synchronized void setUploadTarget(FileMenu fileMenu) {
        uploadTarget = fileMenu != null ? new WeakReference<>(fileMenu) : null;
    }
}
