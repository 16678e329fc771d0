package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.db.Database;
import app.io.StringUtils;
import app.job.AppLog;
import ru.talvovan.app_288000025839.R;

/**
 * The start-page card shown without a logged-in session: the app's default content (state, image, status text,
 * app URL), fetched from the server for the app's own minitel, kept in the preferences and announced with
 * RM_UNAUTH_RESULT_RECEIVED (185).
 *
 * The server answers get-default-content with JSON:
 * {@code {"status":true, "state":0|1, "image_url":"...", "status_text":"...", "app_url":"...", "error_text":""}};
 * state 0 shows the links page, state 1 the app URL.
 */
public class TalvovanAccount {

    private static final String TAG = "TalvovanAccount";

    /** Preference key of the last answer. */
    private static final String PREF_INFO_JSON = "TALVOVAN_ACCOUNT_INFO_JSON";

    /** Without force, the server is asked at most this often. */
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000L;

    private static final int TIMEOUT_MS = 15000;

    private static final int STATE_UNKNOWN = -1;

    private static final Object lock = new Object();
    private static AccountInfo accountInfo = null;
    private static boolean loaded = false;
    private static boolean requestRunning = false;
    private static long lastRequestTime = 0L;

    /** One answer of the server. */
    public static class AccountInfo {
        private final int state;
        private final String imageUrl;
        private final String status;
        private final String appUrl;

        public AccountInfo(int state, String imageUrl, String status, String appUrl) {
            this.state = state;
            this.imageUrl = StringUtils.isEmpty(imageUrl) ? null : imageUrl;
            this.status = StringUtils.orDefault(status, "");
            this.appUrl = StringUtils.orDefault(appUrl, "");
        }

        public int getState() {
            return state;
        }

        /** The card's image, or null. */
        public String getImageUrl() {
            return imageUrl;
        }

        /** The status text ("" when none). */
        public String getStatus() {
            return status;
        }

        /** The app's page ("" when none). */
        public String getAppUrl() {
            return appUrl;
        }

        /** Reads an answer; null when it is not a successful one. */
        public static AccountInfo fromJson(String json) {
            if (StringUtils.isBlank(json)) {
                return null;
            }
            JSONObject object = NewsParser.parseJsonObject(json);
            if (object == null) {
                return null;
            }
            if (!NewsParser.optBoolean(object, "status", true)) {
                return null;
            }
            if (NewsParser.optString(object, "error_text", "").length() > 0) {
                return null;
            }
            String appUrl = NewsParser.optString(object, "app_url", "");
            if (appUrl.length() > 0) {
                appUrl = StringUtils.normalizeUrl(appUrl);
            }
            return new AccountInfo(
                    NewsParser.optInt(object, "state", STATE_UNKNOWN),
                    NewsParser.optString(object, "image_url", null),
                    NewsParser.optString(object, "status_text", ""),
                    appUrl);
        }
    }

    /** The last known card (kept from an earlier run when nothing was fetched yet), or null. */
    public static AccountInfo getAccountInfo() {
        synchronized (lock) {
            if (!loaded) {
                loaded = true;
                try {
                    accountInfo = AccountInfo.fromJson(Database.Preferences.getString(PREF_INFO_JSON, ""));
                } catch (Exception e) {
                    Log2.warn(TAG, "stored info unreadable: " + e.getMessage());
                }
            }
            return accountInfo;
        }
    }

    /**
     * Asks the server for the card in the background unless a request runs; without force only when the last
     * request is older than the refresh interval. Listeners get 185 when the card changed.
     */
    public static void refresh(boolean force) {
        final String url = buildUrl();
        if (url == null) {
            return;
        }
        synchronized (lock) {
            if (requestRunning) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (!force && lastRequestTime != 0L && now - lastRequestTime < REFRESH_INTERVAL_MS) {
                return;
            }
            requestRunning = true;
            lastRequestTime = now;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = fetch(url);
                    if (body != null) {
                        onAnswer(body);
                    }
                } finally {
                    synchronized (lock) {
                        requestRunning = false;
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    // the app's own minitel: the digits of the "app_<id>" package
    private static String contentMinitel() {
        String name = R.class.getName();
        int dot = name.lastIndexOf('.');
        String pkg = dot > 0 ? name.substring(0, dot) : name;
        int idx = pkg.lastIndexOf("app_");
        if (idx < 0) {
            return null;
        }
        String id = pkg.substring(idx + 4);
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return null;
            }
        }
        return id.length() > 0 ? id : null;
    }

    private static String buildUrl() {
        String minitel = contentMinitel();
        if (minitel == null) {
            return null;
        }
        try {
            String url = ServerUrls.getUnauthorizedContentUrl();
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            return AppLog.resolveUrl(url.replace("__CONTENT_MINITEL__", minitel));
        } catch (Exception e) {
            Log2.warn(TAG, "no url: " + e.getMessage());
            return null;
        }
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset", "utf-8");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != 200) {
                Log2.warn(TAG, String.format("response %d for %s", code, StringUtils.displayUrl(url)));
                return null;
            }
            return StringUtils.readStream(connection.getInputStream());
        } catch (Exception e) {
            Log2.warn(TAG, String.format("request failed %s > %s", StringUtils.displayUrl(url), e.getMessage()));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void onAnswer(String body) {
        AccountInfo info = AccountInfo.fromJson(body);
        if (info == null) {
            Log2.warn(TAG, "bad answer: " + StringUtils.orDefault(body, "(empty)"));
            return;
        }
        boolean changed;
        synchronized (lock) {
            changed = accountInfo == null || accountInfo.getState() != info.getState()
                    || StringUtils.isDifferent(accountInfo.getImageUrl(), info.getImageUrl())
                    || StringUtils.isDifferent(accountInfo.getStatus(), info.getStatus())
                    || StringUtils.isDifferent(accountInfo.getAppUrl(), info.getAppUrl());
            accountInfo = info;
            loaded = true;
        }
        Database.Preferences.putString(PREF_INFO_JSON, body);
        if (changed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MessageBus.send(185);
                }
            });
        }
    }
}
