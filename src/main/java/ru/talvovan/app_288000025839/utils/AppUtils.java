package ru.talvovan.app_288000025839.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.db.AccessControl;
import app.io.StringUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.RemoteConfigVersion;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's own version and its update: the installed version, the newer one announced by the remote config
 * (RemoteConfigVersion: versionCode, versionName, versionDesc, critical, alert) and the store page to get it.
 */
public class AppUtils {

    private static final String TAG = "APPU";
    /** Login error of the server: this client version is no longer served (ProtocolUtils). */
    private static final int ERROR_UPDATE_REQUIRED = 50;

    private AppUtils() {
    }

    //-------------------------------------
    //	Installed version
    //-------------------------------------

    private static PackageInfo packageInfo() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log2.logException(e);
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static long getVersionCode() {
        PackageInfo info = packageInfo();
        if (info == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    //-------------------------------------
    //	Newer version
    //-------------------------------------

    /** The version info the remote config holds for this app, or null. */
    public static JSONObject getRemoteVersionInfo() {
        try {
            FirebaseRemoteConfig config = RemoteConfigVersion.getRemoteConfig();
            if (config == null) {
                return null;
            }
            String value = config.getString(AccessControl.getVersionKey());
            return StringUtils.isEmpty(value) ? null : NewsParser.parseJsonObject(value);
        } catch (Exception e) {
            Log2.logException(e);
            return null;
        }
    }

    /** A newer version than this one is announced. */
    public static boolean isUpdateAvailable() {
        return RemoteConfigVersion.filterNewerVersion(null) != null;
    }

    /** This version can't be used any more: the server refused it, or the newer version is marked critical. */
    public static boolean isUpdateCritical() {
        if (Session.getLastError() == ERROR_UPDATE_REQUIRED) {
            return true;
        }
        return isUpdateAvailable() && NewsParser.optBoolean(getRemoteVersionInfo(), "critical", false);
    }

    /** The newer version is recommended urgently (shown in the alert colour). */
    public static boolean isUpdateAlert() {
        return isUpdateAvailable() && NewsParser.optBoolean(getRemoteVersionInfo(), "alert", false);
    }

    /** The name of the newer version, "" when none is announced. */
    public static String getUpdateVersionName() {
        if (!isUpdateAvailable()) {
            return "";
        }
        return NewsParser.optString(getRemoteVersionInfo(), "versionName", "");
    }

    /** What the newer version brings ("versionDesc"), "" when none is announced. */
    public static String getUpdateDescription() {
        if (!isUpdateAvailable()) {
            return "";
        }
        return NewsParser.optString(getRemoteVersionInfo(), "versionDesc", "");
    }

    //-------------------------------------
    //	Store
    //-------------------------------------

    /** Opens the app's page in the Play Market (or in the browser when no market app is installed). */
    public static boolean openStorePage(Activity activity) {
        if (activity == null) {
            return false;
        }
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log2.warn(TAG, "openStorePage: no market app, opening the web page");
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log2.warn(TAG, "openStorePage: no browser");
            return false;
        }
    }
}
