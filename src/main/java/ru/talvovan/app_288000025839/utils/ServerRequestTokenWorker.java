package ru.talvovan.app_288000025839.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.db.Database;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.PushTokenManager;
import app.ui.ServerUrls;
import app.ui.UserAgentHelper;

/**
 * Registers the device's push token with the server (input "register_token" true, "token", "last_token") or takes
 * the last registered one back (false, "last_token"). The token request of ServerUrls.getTokenUrl() is posted as
 * multipart; a failed request is retried by WorkManager a few times.
 */
public class ServerRequestTokenWorker extends Worker {

    private static final String TAG = "PushKeep";
    private static final int MAX_ATTEMPTS = 5;
    /** A registered token is registered again after this time (the period of UpdateTokenWorker). */
    private static final long REREGISTER_INTERVAL_MS = 180L * 60L * 1000L;

    public ServerRequestTokenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** The unique name of the register/unregister work (a newer request replaces a waiting one). */
    public static String getWorkName() {
        return "push_server_request_token_work";
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        boolean register = input.getBoolean("register_token", true);
        boolean onDeviceBoot = input.getBoolean("on_device_boot", false);
        String token = StringUtils.valueOrDefault(input.getString("token"), "");
        String lastToken = StringUtils.valueOrDefault(input.getString("last_token"), "");
        if (register && token.length() == 0) token = PushTokenManager.getStoredToken();
        if (register ? token.length() == 0 : lastToken.length() == 0) {
            Log2.warn(TAG, "token request without a token");
            return Result.failure();
        }
        Session.UserInfo user = new Session.UserInfo();
        user.load(false);
        if (!user.isAuthorized()) {
            Log2.warn(TAG, "token request without an authorized user");
            return Result.failure();
        }

        String error = postTokenRequest(user.userId, register, token, lastToken, onDeviceBoot);
        if (error == null) {
            if (register) {
                long now = System.currentTimeMillis();
                PushTokenManager.saveLastRegisteredToken(token);
                PushTokenManager.setLastSuccessTime(now);
                PushTokenManager.setNextAlarmTime(now + REREGISTER_INTERVAL_MS);
            } else {
                PushTokenManager.saveLastRegisteredToken("");
            }
            Log2.info("EVENT", register ? "push token registered" : "push token unregistered");
            return Result.success();
        }
        Log2.warn(TAG, String.format("token request (register=%s) failed: %s", register, error));
        return getRunAttemptCount() + 1 < MAX_ATTEMPTS ? Result.retry() : Result.failure();
    }

    /** Posts the request; null on success, else the reason of the failure. */
    private String postTokenRequest(int userId, boolean register, String token, String lastToken, boolean onDeviceBoot) {
        HttpURLConnection con = null;
        try {
            String url = AppLog.resolveUrl(String.format(Locale.US, ServerUrls.getTokenUrl(),
                    userId, Session.getSessionId(), Session.getCompanyId()));
            String boundary = "PushTokenRequest" + System.currentTimeMillis();
            con = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(con);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            MultipartWriter.writeFormField(out, boundary, "action", register ? "register" : "unregister", true);
            MultipartWriter.writeFormField(out, boundary, "token", register ? token : "", true);
            MultipartWriter.writeFormField(out, boundary, "last_token", lastToken, true);
            MultipartWriter.writeFormField(out, boundary, "platform", "android", true);
            MultipartWriter.writeFormField(out, boundary, "on_device_boot", onDeviceBoot ? "1" : "0", true);
            MultipartWriter.writeFinalBoundary(out, boundary);

            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log2.logConnectionError(con);
                return "response code " + code;
            }
            String answer = StringUtils.readStream(con.getInputStream());
            String error = parseError(answer);
            if (error == null && register) keepAuthToken(answer);
            return error;
        } catch (Exception e) {
            Log2.logException(e);
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        } finally {
            Log2.closeConnection(con);
        }
    }

    /**
     * A registration's answer carries the user's auth token for the portal's pages ("auth_token"): it is kept where
     * AppLog.getAuthToken reads it and announced as RM_TOKEN_AUTH_REGISTER_RESULT (120).
     */
    private static void keepAuthToken(String response) {
        try {
            String token = NewsParser.optString(new JSONObject(StringUtils.valueOrDefault(response, "").trim()), "auth_token", "");
            if (token.length() == 0) return;
            Database.Preferences.putString("auth_token", token);
            MessageBus.send(120, 1, 0, token);
        } catch (Exception e) {
            Log2.warn(TAG, "no auth token in the answer: " + e.getMessage());
        }
    }

    // a JSON answer may carry "error" or "status": false; any other answer is taken as done
    private static String parseError(String response) {
        String text = StringUtils.valueOrDefault(response, "").trim();
        if (!text.startsWith("{")) return null;
        try {
            JSONObject json = new JSONObject(text);
            String error = NewsParser.optString(json, "error", "");
            if (error.length() > 0) return error;
            String status = NewsParser.optString(json, "status", "");
            if (status.equalsIgnoreCase("false")) return "status false";
            return null;
        } catch (Exception e) {
            return "bad answer: " + e.getMessage();
        }
    }
}
