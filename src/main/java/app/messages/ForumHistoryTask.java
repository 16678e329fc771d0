package app.messages;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import channels.Channel;
import core.ChatState;
import data.HistoryRequest;
import data.Protocol;
import ru.talvovan.app_288000025839.App;
import tools.HttpSetup;
import tools.Logger;
import tools.Markup;
import tools.MessageUtils;
import tools.Urls;
import utils.Strings;

import org.json.JSONObject;

class ForumHistoryTask implements Runnable {
    ChatFragment fragment;
    private Channel channel;
    private String error;
    final ChatFragment owner;
    final ChatFragment target;
    final Channel targetChannel;
    final int fromId;
    final int count;
    final int offset;
    final Protocol.MessageKey anchorKey;

    ForumHistoryTask(ChatFragment owner, ChatFragment target, Channel targetChannel, int fromId, int count,
            int offset, Protocol.MessageKey anchorKey) {
        this.owner = owner;
        this.target = target;
        this.targetChannel = targetChannel;
        this.fromId = fromId;
        this.count = count;
        this.offset = offset;
        this.anchorKey = anchorKey;
    }

    private void parseResponse(String response) {
        try {
            new HashSet<>();
            JSONObject object = Markup.parseJson(response);
            if (object != null) {
                if (!Markup.optBoolean(object, "can_view", false)) {
                    error = "\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
                    Logger.info("OFF", String.format("RequestForumHistoryAsyncTask parseResponse can_view=false %s", response));
                }
            } else {
                error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
            }
        } catch (Exception e) {
            Logger.warn("OFF", String.format("RequestForumHistoryAsyncTask parseResponse except %s > %s", response, e.getMessage()));
            error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
        }
    }

    @Override
    public void run() {
        fragment = target;
        Channel requested = targetChannel;
        channel = requested;
        error = null;
        if (requested == null) {
            return;
        }
        String url = "";
        error = null;
        try {
            if (ChatFragment.isLegacyForum(requested)) {
                error = String.format("\u0421\u0442\u0430\u0440\u044b\u0435 \u0444\u043e\u0440\u0443\u043c\u044b \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u044e\u0442\u0441\u044f, %d:%d",
                        Integer.valueOf(channel.getForumId()), Integer.valueOf(channel.getServerId()));
            } else {
                url = Urls.getForumHistoryTemplate();
                url = url.replace("__CHANNEL_MINITEL__", channel.getMinitel());
                url = Protocol.signUrl(url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                HttpSetup.configure(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    Logger.warn("OFF",
                            String.format("RequestForumHistoryAsyncTask>responseCode not ok=%d url=%s",
                            Integer.valueOf(responseCode), url));
                    Logger.logErrorStream(connection);
                    error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
                } else {
                    String response = Strings.readStream(connection.getInputStream());
                    if (response != null && response.length() != 0) {
                        parseResponse(response);
                    } else {
                        Logger.warn("OFF", String.format("RequestForumHistoryAsyncTask>no response, url=%s", url));
                        Logger.logErrorStream(connection);
                        error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
                    }
                }
            }
        } catch (Exception e) {
            Logger.report(e);
            Logger.warn("OFF", String.format("RequestForumHistoryAsyncTask doInBg except %s > %s", url, e.getMessage()));
            error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
        }
        String currentError = error;
        if (currentError == null) {
            HistoryRequest request = new HistoryRequest();
            int from = fromId <= 0 ? ChatState.getHistoryStart(channel) : fromId;
            int limit = count <= 0 ? 40 : count;
            int skip = offset <= 0 ? 0 : offset;
            request.load(channel.getServerId(), channel.getForumId(), from, limit, 0, anchorKey, skip);
        } else {
            Logger.info("OFF", String.format("RequestForumHistoryAsyncTask doInBg no request error=\"%s\" url=%s", currentError, url));
        }
        BaseFragment host = fragment;
        if (host != null && App.isAlive(host.getHostActivity())) {
            Message message = new Message();
            MessageUtils.fill(message, 170, 0, 0, new ChatFragment.ForumHistoryResult(channel, error));
            App.runOnUiThread(fragment.getHostActivity(), new ForumHistoryDispatcher(this, message));
        } else {
            owner.postEmpty(170);
        }
    }
}
