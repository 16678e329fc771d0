/*
 * Background job that fetches the next page of forum messages for a forum key and delivers the
 * result to the forum screen. run collects the ids and the oldest timestamp of the already known
 * messages, then sends an HTTP GET with that timestamp and a count. parseMessages turns the JSON
 * reply into ForumMessage objects, skipping ids that are already known. The new messages are
 * merged with the known ones, sorted and wrapped in a ForumPageState, then posted to the UI thread
 * as message 186, or reported through fragment.sendResult when the host activity is not active.
 * hasMore, errorText, messages and sortedMessages are fields shared by run, parseMessages and
 * sortMessages.
 */
package app.messages;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;
import app.ui.ForumApi;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NewsParser;
import app.ui.UserAgentHelper;
import app.menu.ForumMessage;

import ru.talvovan.app_288000025839.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class UnauthForumLoader implements Runnable {

    /**
     * Set from hostFragment at the start of run and read when the result is delivered.
     */
    ForumFragment host;
    final ForumFragment fragment;
    final String initialKey;
    final ForumFragment hostFragment;
    final ArrayList initialMessages;
    final boolean fullLoad;
    private String forumKey;
    private ArrayList<ForumMessage> messages;
    /**
     * Starts with the known messages in run; sortMessages appends the fetched ones and sorts the
     * whole list, which becomes the page state's message list.
     */
    private ArrayList<ForumMessage> sortedMessages;
    private boolean hasMore;
    private String errorText;
    private boolean fullPage;

    UnauthForumLoader(ForumFragment forumFragment, String key, ForumFragment host, ArrayList forumMessages, boolean full) {
        fragment = forumFragment;
        initialKey = key;
        hostFragment = host;
        initialMessages = forumMessages;
        fullLoad = full;
        forumKey = null;
        messages = new ArrayList();
        sortedMessages = new ArrayList();
        hasMore = false;
        errorText = null;
        fullPage = false;
    }

    private void sortMessages() {
        ItemComparator comparator = new ItemComparator(this);
        sortedMessages.addAll(messages);
        Collections.sort(sortedMessages, comparator);
    }

    /**
     * Fills target from a JSON reply and records any problem in errorText instead of throwing;
     * updateMore decides whether the reply's is_end flag updates hasMore.
     */
    private void parseMessages(String body, ArrayList<ForumMessage> target, HashSet<Integer> existingIds, boolean updateMore) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            if (!NewsParser.optBoolean(jsonObject, "status", false)) {
                errorText = "Ошибка запроса на сервер";
                Log2.error("OFF", "GetUnauthForumMessagesAsyncTask error parsing json > " + NewsParser.optString(jsonObject, "error_text", "(empty_value)"));
            } else {
                if (updateMore) {
                    hasMore = !NewsParser.optBoolean(jsonObject, "is_end", false);
                }

                JSONArray jsonItemsArray = NewsParser.optJsonArray(jsonObject, "items", null);
                if (jsonItemsArray == null) {
                    errorText = "Сервер не вернул ни одного сообщения";
                } else {
                    int index = 0;

                    while (index < jsonItemsArray.length()) {
                        Object item = jsonItemsArray.get(index);
                        if (item == null) {
                            ++index;
                        } else {
                            // A non-object item stops parsing with an error; messages already
                            // added to target stay there, but run then skips sortMessages, so they
                            // are not delivered.
                            if (!(item instanceof JSONObject)) {
                                errorText = "Неправильный формат данных";
                                break;
                            }

                            ForumMessage message = ForumApi.parseMessage((JSONObject) item, initialKey);
                            if (message != null) {
                                boolean skipExisting = false;
                                if (existingIds != null) {
                                    int messageId = message.id;
                                    // Only non-negative ids are checked for duplicates; messages
                                    // with negative ids are always kept.
                                    if (messageId >= 0) {
                                        skipExisting = existingIds.contains(messageId);
                                    }
                                }

                                if (!skipExisting) {
                                    target.add(message);
                                }
                            }

                            ++index;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.error("OFF", "GetUnauthForumMessagesAsyncTask exception parsing json > " + StringUtils.orDefault(body, "(empty)"));
            errorText = "Неправильный формат данных";
        }
    }

    @Override
    public void run() {
        host = hostFragment;
        forumKey = initialKey;
        HashSet<Integer> existingIds = new HashSet<>();
        int lastId = 0;
        long lastTimestamp = 0L;
        // Known messages seed both the duplicate filter and the paging position.
        if (initialMessages != null) {
            sortedMessages.addAll(initialMessages);
            Iterator iterator = initialMessages.iterator();

            // Find the oldest timestamp among known messages and how many other messages share it
            while (iterator.hasNext()) {
                // Example: timestamps 100, 90, 90, 95 give 100 → lastTimestamp 100, lastId 0; 90 →
                // 90, 0; 90 again → lastId 1; 95 is newer and skipped, ending at 90 and 1.
                ForumMessage message = (ForumMessage) iterator.next();
                if (message != null) {
                    int id = message.id;
                    if (id >= 0) {
                        existingIds.add(id);
                        int timestamp = message.timestamp;
                        if (timestamp > 0) {
                            if (lastTimestamp != 0L && timestamp > lastTimestamp) {
                                continue;
                            }

                            if (timestamp == lastTimestamp) {
                                ++lastId;
                            } else {
                                lastTimestamp = timestamp;
                                lastId = 0;
                            }
                        }
                    }
                }
            }
        }
        // With no usable known timestamp, paging starts from the current time in epoch seconds.
        if (lastTimestamp == 0L) {
            lastTimestamp = System.currentTimeMillis() / 1000L;
        }

        fullPage = fullLoad;
        messages.clear();
        hasMore = false;
        errorText = null;

        try {
            // Page size is 20 for a full load and 10 otherwise, sent with the paging position
            // found above.
            String url = ForumApi.buildUrl(forumKey, fullPage ? 20 : 10, lastId, lastTimestamp);
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            int responseCode = connection.getResponseCode();
            // A non-200 status or an empty body leaves messages empty and sets errorText, so no
            // merge happens.
            if (responseCode != 200) {
                Log2.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s", responseCode, url));
                errorText = "Ошибка выполнения запроса на сервер";
                Log2.closeConnection(connection);
            } else {
                String body = StringUtils.readStream(connection.getInputStream());
                if (body == null || body.length() == 0) {
                    Log2.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", url));
                    errorText = "Ошибка выполнения запроса на сервер";
                    Log2.closeConnection(connection);
                } else {
                    parseMessages(body, messages, existingIds, true);
                }
            }
        } catch (Exception e) {
            // Exceptions from building the URL, connecting or reading reset messages and hasMore,
            // so no partial results are reported.
            messages.clear();
            hasMore = false;
            Log2.warn("OFF", String.format("GetUnauthForumMessagesAsyncTask except %s > %s", StringUtils.orDefault(forumKey, "(empty)"), e.getMessage()));
            errorText = "Ошибка выполнения запроса на сервер";
        }

        // sortMessages runs only when there is no error, so on failure sortedMessages keeps just
        // the known messages in their given order.
        if (errorText == null) {
            sortMessages();
        }
        // The state is built even on error, carrying errorText together with the known messages.
        ForumFragment.ForumPageState state = new ForumFragment.ForumPageState(forumKey, sortedMessages, hasMore, errorText);
        AppLog.ElementId id = Element.parseId(forumKey);
        BaseMarksFragment base = host;
        // Delivery to the UI needs a host with a live activity; otherwise only the result code is
        // sent to fragment.
        if (base != null && BaseActivity.isActive(base.getMainActivity())) {
            Message message = new Message();
            MessageBus.fillMessage(message, 186, id.first, id.second, state);
            BaseActivity.postToUi(host.getMainActivity(), new MessageDelivery(this, message));
        } else {
            fragment.sendResult(186);
        }
    }
}
