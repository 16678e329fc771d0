package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.utils.AppUtils;

/**
 * What the device and the app know right now: the active network (ConnectivityManager type, -1 without a
 * connection) and the app news, i.e. the "what's new" of a newer version (-1 none, 0 read, 1 not read yet).
 */
public class ConnectivityState {

    private static final String NEWS_SECTION = "app_news";
    private static final String NEWS_SEEN_KEY = "seen_version_code";

    private ConnectivityState() {
    }

    /** The type of the active network (ConnectivityManager.TYPE_MOBILE, TYPE_WIFI, ...), -1 when not connected. */
    public static int getState() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return -1;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected()) {
                return -1;
            }
            return info.getType();
        } catch (Exception e) {
            Log2.logException(e);
            return -1;
        }
    }

    public static boolean isConnected() {
        return getState() >= 0;
    }

    /**
     * The app news: -1 when there is none (no newer version with a description), 0 when the user has read it
     * (the About screen was shown since), 1 when it is still unread.
     */
    public static int getNewsCount() {
        String code = RemoteConfigVersion.filterNewerVersion(null);
        if (code == null || StringUtils.isEmpty(AppUtils.getUpdateDescription())) {
            return -1;
        }
        String seen = PreferenceStore.getString(NEWS_SECTION, NEWS_SEEN_KEY, "", false);
        return code.equals(seen) ? 0 : 1;
    }

    /** Marks the news of the newer version as read (the About screen has shown it). */
    public static void markNewsRead() {
        String code = RemoteConfigVersion.filterNewerVersion(null);
        if (code != null) {
            PreferenceStore.putString(NEWS_SECTION, NEWS_SEEN_KEY, code, false);
            MessageBus.send(103);
        }
    }
}
