package app.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import app.contacts.Element;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;

/**
 * Changes the user's membership on the server: adds or removes a service, subscribes to or unsubscribes from a
 * channel, joins or leaves one. A GET on a background thread; on success the screens are told with
 * RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED (155) and the catalog brings the changed link.
 */
public class SubscribeHelper {

    private static final String TAG = "SUBSCRIBE";

    /** Message sent on success: arg1 is 1 when the user is a member now, arg2 1 when subscribed, obj the element. */
    public static final int MSG_ACTION_COMPLETED = 155;

    //-------------------------------------
    //	Requests
    //-------------------------------------

    /**
     * Adds the service to the user's services (add) or removes it (talvovan_add_app, follow=1|0). completion runs
     * on the main thread when the request is over; quiet leaves out the message on success (errors are always shown).
     */
    public static void changeServiceMembership(Element service, Activity activity, boolean add, Runnable completion,
            boolean quiet) {
        if (service == null) return;
        String url = AppLog.resolveUrl(ServerUrls.getAddAppUrl())
                .replace("__SUBJECT_ID__", String.valueOf(service.getId()))
                .replace("__FOLLOW_VALUE__", add ? "1" : "0");
        MembershipTask task = new MembershipTask(service, url, add, add, activity, "Сервисы", null, completion, quiet);
        task.successText = add ? "Сервис добавлен" : "Сервис удалён";
        task.execute();
    }

    /**
     * Subscribes the user to the channel (subscribe) or unsubscribes (talvovan_subscribe_community, follow=1|0).
     * title heads the messages shown; handler, when given, also gets the result message; completion runs on the
     * main thread when the request is over; quiet leaves out the message on success.
     */
    public static void changeSubscription(Element channel, Activity activity, Handler handler, boolean subscribe,
            String title, Runnable completion, boolean quiet) {
        if (channel == null) return;
        String url = AppLog.resolveUrl(ServerUrls.getSubscribeCommunityUrl())
                .replace("__SUBJECT_ID__", String.valueOf(channel.getId()))
                .replace("__TYPE__", String.valueOf(channel.getCatalogId()))
                .replace("__FOLLOW_VALUE__", subscribe ? "1" : "0");
        MembershipTask task = new MembershipTask(channel, url, subscribe, subscribe, activity, title, handler,
                completion, quiet);
        task.successText = subscribe ? "Вы подписались на канал" : "Подписка на канал отменена";
        task.execute();
    }

    /** The join_talvovan_entity_url request: join (or leave) the channel, keeping (or dropping) the subscription. */
    public static String getJoinUrl(Element channel, boolean join, boolean subscribe) {
        return AppLog.resolveUrl(ServerUrls.getJoinEntityUrl())
                .replace("__MINITEL__", Uri.encode(channel.getKey()))
                .replace("__JOIN_VALUE__", join ? "1" : "0")
                .replace("__SUBSCRIBE_VALUE__", subscribe ? "1" : "0");
    }

    /** Runs a GET of url; null on success, else the error text. The answer is {"status": true} or an error_text. */
    static String request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            UserAgentHelper.applyUserAgent(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log2.warn(TAG, String.format("%s: response %d", url, code));
                return "Неправильный код ответа = " + code;
            }
            return parseResponse(StringUtils.readStream(connection.getInputStream()));
        } catch (Exception e) {
            Log2.warn(TAG, String.format("%s: %s", url, e.getMessage()));
            return "Не удалось сделать запрос на сервер";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // {"status": true} or {"status": false, "error_text": "..."}
    private static String parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String error = json.optString("error_text", json.optString("error", ""));
            if (error.length() > 0) return error;
            if (json.has("status") && !json.optBoolean("status", true)) return "Ошибка сервера";
            return null;
        } catch (Exception e) {
            return "Неправильный ответ сервера";
        }
    }

    //-------------------------------------
    //	Task
    //-------------------------------------

    /**
     * One membership request for an element. On success it records the new state in HistoryLoader (until the
     * catalog shows it) and sends MSG_ACTION_COMPLETED; an error is shown as a toast while the activity lives.
     */
    public static class MembershipTask extends AsyncTask<Void, Void, String> {
        protected final Element element;
        private final String url;
        private final boolean member;
        private final boolean subscribed;
        private final WeakReference<Activity> activity;
        private final String title;
        private final Handler handler;
        private final Runnable completion;
        private final boolean quiet;
        /** Shown on success unless quiet; null for none. */
        public String successText;

        /** member: the user is a member when it succeeds; subscribed: and subscribed to the element's forum. */
        public MembershipTask(Element element, String url, boolean member, boolean subscribed, Activity activity,
                String title, Handler handler, Runnable completion, boolean quiet) {
            this.element = element;
            this.url = url;
            this.member = member;
            this.subscribed = subscribed;
            this.activity = new WeakReference<Activity>(activity);
            this.title = title;
            this.handler = handler;
            this.completion = completion;
            this.quiet = quiet;
        }

        /** The error text, null on success. */
        @Override
        protected String doInBackground(Void... unused) {
            if (element == null) return "Элемент не найден";
            return request(url);
        }

        @Override
        protected void onPostExecute(String error) {
            String key = element != null ? element.getKey() : "-";
            if (error != null) {
                Log2.warn(TAG, String.format("%s member=%b subscribed=%b: %s", key, member, subscribed, error));
                showText(error);
            } else {
                Log2.info(TAG, String.format("%s member=%b subscribed=%b: done", key, member, subscribed));
                HistoryLoader.onMembershipChanged(element, member);
                MessageBus.send(MSG_ACTION_COMPLETED, member ? 1 : 0, subscribed ? 1 : 0, element);
                if (handler != null) {
                    handler.obtainMessage(MSG_ACTION_COMPLETED, member ? 1 : 0, subscribed ? 1 : 0, element).sendToTarget();
                }
                if (!quiet && successText != null) showText(successText);
            }
            if (completion != null) completion.run();
            onFinished(error);
        }

        /** Called on the main thread when the request is over; error is null on success. */
        protected void onFinished(String error) {
        }

        private void showText(String text) {
            Activity a = activity.get();
            if (a == null || a.isFinishing()) return;
            String shown = StringUtils.isEmpty(title) ? text : title + ": " + text;
            Toast.makeText(a, shown, Toast.LENGTH_LONG).show();
        }
    }
}
