/*
 * Keeps one lazily created Firebase Remote Config instance and reads a version record from it.
 * getRemoteConfig builds the instance on first use and registers putVersionInfo's JSON as the
 * default for the version key. fetchRemoteConfigParams pulls server values, activates them and
 * posts the outcome on MessageBus. getRemoteVersionCode reads the record's versionCode, and
 * filterNewerVersion keeps only codes above 304.
 */
package app.ui;

import java.util.HashMap;

import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.db.AccessControl;
import app.io.StringUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import tasks.SuccessListener;
import tasks.Task;

public class RemoteConfigVersion {

    /**
     * Shared by all methods and null until creation succeeds, so the fetch and read paths retry
     * creation on each call and give up quietly while it stays null.
     */
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * Null input falls back to the remote versionCode, and unparseable text becomes -1. For
     * example, "305" returns "305", while "304", "12" or "abc" return null. With only the local
     * defaults active, the remote code is "304", so the result is null.
     */
    public static String filterNewerVersion(String versionCode) {
        if (versionCode == null) versionCode = getRemoteVersionCode();
        int version = StringUtils.parseIntOr(versionCode, -1);
        return (version <= 304) ? null : versionCode;
    }

    public static void putVersionInfo(HashMap<String, Object> targetMap) {
        if (targetMap == null) return;
        String key = AccessControl.getVersionKey();
        String value =
                "{"
                        + String.format("\"%s\":\"%s\"", "versionCode", String.valueOf(304))
                        + "," + String.format("\"%s\":\"%s\"", "versionName", "1.11.77.2")
                        + "," + String.format("\"%s\":\"%s\"", "versionDesc", "")
                        + "}";
        targetMap.put(key, value);
    }

    public static FirebaseRemoteConfig getRemoteConfig() {
        try {
            if (remoteConfig == null) {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings settings =
                        new FirebaseRemoteConfigSettings.Builder().build();
                remoteConfig.setConfigSettingsAsync(settings);
                HashMap<String, Object> defaults = new HashMap<>();
                putVersionInfo(defaults);
                remoteConfig.setDefaultsAsync(defaults);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.warning("FRCM", "getFirebaseRemoteConfig except=" + e.getMessage());
        }
        return remoteConfig;
    }

    public static void fetchRemoteConfigParams() {
        try {
            RemoteConfigVersion.getRemoteConfig();
            if (remoteConfig == null) return;
            // A minimum fetch interval of zero asks the server for fresh values on every call
            // rather than reusing a cached copy.
            remoteConfig
                    .fetch(0L)
                    .addOnCompleteListener(
                            new SuccessListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    boolean fetchSuccessful = task.isSuccessful();
                                    // Values are activated only on success, so a failure leaves
                                    // the current values in place; the bus message carries 1 or 0
                                    // either way.
                                    if (fetchSuccessful) remoteConfig.activate();
                                    MessageBus.send(140, 0, fetchSuccessful ? 1 : 0, null);
                                }
                            });
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.warning("FRCM", "getRemoteConfigParamsFromServer except=" + e.getMessage());
        }
    }

    public static String getRemoteVersionCode() {
        String versionCode = null;
        try {
            RemoteConfigVersion.getRemoteConfig();
            if (remoteConfig != null) {
                // Uses the key putVersionInfo writes, so before any activated fetch this reads the
                // local default JSON. A missing versionCode or malformed JSON leaves null, and the
                // parse error is logged with the raw value.
                String area = remoteConfig.getString(AccessControl.getVersionKey());
                if (area != null) {
                    try {
                        JSONObject versionInfo = new JSONObject(area);
                        versionCode = NewsParser.optString(versionInfo, "versionCode", null);
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.warning(
                                "FRCM",
                                String.format("checkNewVersion area=\"%s\" except=%s", area, e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.warning("FRCM", "checkNewVersion except=" + e.getMessage());
        }
        return versionCode;
    }

}
