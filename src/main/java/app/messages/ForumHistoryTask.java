/*
 * Background job that checks the server for view rights on a forum channel and, if they are
 * granted, starts a message history sync for it. run builds a rights URL from the channel key and
 * sends a GET request, and parseResponse turns the JSON can_view flag into the error field. When
 * error stays null, a ForumMessageSync request is issued, with defaults filled in for the start
 * point, page size and skip. The result, code 170 with any error text, then goes to the target
 * fragment on the UI thread through ForumHistoryDispatcher, or to owner.postResult when that
 * fragment's activity is not active.
 */
package app.messages;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.forum.ForumCache;
import app.job.AppLog;
import app.job.ForumMessageSync;
import ru.talvovan.app_288000025839.BaseActivity;
import app.ui.UserAgentHelper;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.MessageBus;
import app.ui.ServerUrls;
import app.io.StringUtils;

import org.json.JSONObject;

class ForumHistoryTask implements Runnable {
    /**
     * Set from target at the start of run, and read by ForumHistoryDispatcher to deliver the
     * result.
     */
    ForumFragment fragment;
    private Element channel;
    /**
     * Null on success; any non-null text stops the sync and is sent along with the result message.
     */
    private String error;
    final ForumFragment owner;
    final ForumFragment target;
    final Element targetChannel;
    final int fromId;
    final int count;
    final int offset;
    final AppLog.ElementId anchorKey;

    ForumHistoryTask(ForumFragment owner, ForumFragment target, Element targetChannel, int fromId, int count,
            int offset, AppLog.ElementId anchorKey) {
        this.owner = owner;
        this.target = target;
        this.targetChannel = targetChannel;
        this.fromId = fromId;
        this.count = count;
        this.offset = offset;
        this.anchorKey = anchorKey;
    }

    /**
     * Only an explicit true for can_view leaves error unset, because a missing key falls back to
     * false; a null parse result or any exception sets the generic error string shared with the
     * other failure paths.
     */
    private void parseResponse(String response) {
        try {
            new HashSet<>();
            JSONObject object = NewsParser.parseJsonObject(response);
            if (object != null) {
                if (!NewsParser.optBoolean(object, "can_view", false)) {
                    error = "\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
                    Log2.info("OFF", String.format("RequestForumHistoryAsyncTask parseResponse can_view=false %s", response));
                }
            } else {
                error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
            }
        } catch (Exception e) {
            Log2.warn("OFF", String.format("RequestForumHistoryAsyncTask parseResponse except %s > %s", response, e.getMessage()));
            error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
        }
    }

    @Override
    public void run() {
        fragment = target;
        Element requested = targetChannel;
        channel = requested;
        error = null;
        // With no channel there is nothing to check, so the method returns before posting, and
        // neither the fragment nor owner is notified.
        if (requested == null) {
            return;
        }
        String url = "";
        error = null;
        try {
            // Channels that ForumCache does not count as forums get an error that includes their
            // id and catalog id, and no request is made.
            if (!ForumCache.isForum(requested)) {
                error = String.format("\u0421\u0442\u0430\u0440\u044b\u0435 \u0444\u043e\u0440\u0443\u043c\u044b \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u044e\u0442\u0441\u044f, %d:%d",
                        Integer.valueOf(channel.getId()), Integer.valueOf(channel.getCatalogId()));
            } else {
                url = ServerUrls.getCheckViewRightsUrl();
                // The placeholder is replaced by the key built from the catalog id and channel id,
                // before AppLog.resolveUrl processes the whole URL.
                url = url.replace("__CHANNEL_MINITEL__", Element.makeKey(channel.getCatalogId(), channel.getId()));
                url = app.job.AppLog.resolveUrl(url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // Any status other than 200 counts as a failure, and the connection's error
                // details are logged.
                if (responseCode != 200) {
                    Log2.warn("OFF",
                            String.format("RequestForumHistoryAsyncTask>responseCode not ok=%d url=%s",
                            Integer.valueOf(responseCode), url));
                    Log2.logConnectionError(connection);
                    error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
                } else {
                    String response = StringUtils.readStream(connection.getInputStream());
                    // A null or empty body is treated as a failure, the same as a bad status.
                    if (response != null && response.length() != 0) {
                        parseResponse(response);
                    } else {
                        Log2.warn("OFF", String.format("RequestForumHistoryAsyncTask>no response, url=%s", url));
                        Log2.logConnectionError(connection);
                        error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from building the URL, the I/O or parsing lands here and sets the
            // generic error, so the result is still posted below.
            Log2.logException(e);
            Log2.warn("OFF", String.format("RequestForumHistoryAsyncTask doInBg except %s > %s", url, e.getMessage()));
            error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
        }
        // The sync runs only when every check above left error null.
        String currentError = error;
        if (currentError == null) {
            ForumMessageSync request = new ForumMessageSync();
            // A non-positive fromId means starting from the stored maximum date for this channel,
            // with 0 passed as the query default; for example, fromId 0 with a stored maximum of
            // 1500 gives from 1500.
            int from = fromId <= 0 ? Database.queryInt(SqlUtils.ForumMessages.maxDateBegByCat(channel.getId(), channel.getCatalogId()), 0) : fromId;
            // A non-positive count falls back to a page of 40, and a non-positive offset becomes
            // 0; for example, count -1 and offset -5 give limit 40 and skip 0.
            int limit = count <= 0 ? 40 : count;
            int skip = offset <= 0 ? 0 : offset;
            request.requestMessages(channel.getId(), channel.getCatalogId(), from, limit, 0, anchorKey, skip);
        } else {
            Log2.info("OFF", String.format("RequestForumHistoryAsyncTask doInBg no request error=\"%s\" url=%s", currentError, url));
        }
        // The result goes to the fragment on the UI thread only when its main activity is active;
        // otherwise owner.postResult receives just the code 170, with no error text.
        BaseMarksFragment host = fragment;
        if (host != null && BaseActivity.isActive(host.getMainActivity())) {
            Message message = new Message();
            // Packs code 170 and the error text, which is null on success, into the message.
            MessageBus.fillMessage(message, 170, 0, 0, error);
            BaseActivity.postToUi(fragment.getMainActivity(), new ForumHistoryDispatcher(this, message));
        } else {
            owner.postResult(170);
        }
    }
}
