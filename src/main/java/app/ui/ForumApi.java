package app.ui;

import android.net.Uri;

import org.json.JSONObject;

import app.contacts.Element;
import app.forum.ForumCache;
import app.job.AppLog;
import app.menu.ForumMessage;

/**
 * The forums' posts as the app reads them: the latest post of a forum named by its portal id, and the pages of
 * the feed that is open without login (ServerUrls.getFeedMessagesUrl).
 */
public final class ForumApi {

    private ForumApi() {
    }

    public static ForumCache.PostPreview getPostPreview(String minitel) {
        AppLog.ElementId id = Element.parseId(minitel);
        return ForumCache.getPostPreview(id.first, id.second);
    }

    /**
     * The address of a page of the open feed of forum forumKey ("catalog:id"): count messages older than
     * lastTimestamp (unix seconds), skipping the first skip of those sent exactly at lastTimestamp.
     */
    public static String buildUrl(String forumKey, int count, int skip, long lastTimestamp) {
        String url = ServerUrls.getFeedMessagesUrl().replace("__FEED_MINITEL__", Uri.encode(forumKey != null ? forumKey : ""));
        url = ServerUrls.appendQueryParam(url, "count", "count=" + count);
        url = ServerUrls.appendQueryParam(url, "before", "before=" + lastTimestamp);
        url = ServerUrls.appendQueryParam(url, "skip", "skip=" + skip);
        return AppLog.resolveUrl(url);
    }

    /**
     * One item of a feed page as a message of forum forumKey, null when it has no message number. An item holds
     * "server_id", "msg_no", "date" (unix seconds), "sender_id", "subject", "is_important", "replies_count",
     * "parent_server_id", "parent_msg_no", "name" (the sender's name), and the text fields of a stored forum message ("message",
     * "repost_info", "news_info", "talvovan_material_id", "talvovan_post_id", "talvovan_post_type").
     */
    public static ForumMessage parseMessage(JSONObject item, String forumKey) {
        if (item == null) return null;
        int numId = NewsParser.optInt(item, "msg_no", NewsParser.optInt(item, "msgno", -1));
        if (numId < 0) return null;
        int serId = NewsParser.optInt(item, "server_id", NewsParser.optInt(item, "serverid", 0));
        int date = NewsParser.optInt(item, "date", NewsParser.optInt(item, "timerecv", 0));
        int senderId = NewsParser.optInt(item, "sender_id", 0);
        AppLog.ElementId forum = Element.parseId(forumKey);

        NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
        parsed.parse(senderId, 2, item.toString());
        NewsParser.Repost repost = parsed.repostInfo != null ? new NewsParser.Repost(parsed.repostInfo) : null;
        NewsParser.OriginalPost original = parsed.newsInfo != null ? new NewsParser.OriginalPost(parsed.newsInfo) : null;
        String text = parsed.getText();
        if (text == null || text.startsWith("{")) text = NewsParser.optString(item, "text", "");

        return new ForumMessage(-1, -1, serId, numId, forum.second,
                NewsParser.optInt(item, "parent_server_id", 0), NewsParser.optInt(item, "parent_msg_no", 0),
                serId, numId, senderId, date, date, 0,
                NewsParser.optBoolean(item, "is_important", false) ? 1 : 0, 2,
                NewsParser.optString(item, "subject", ""), text, false, forum.first, false,
                NewsParser.optInt(item, "replies_count", 0), repost, original,
                parsed.talvovanMaterialId, parsed.talvovanPostId, parsed.talvovanPostType);
    }
}
