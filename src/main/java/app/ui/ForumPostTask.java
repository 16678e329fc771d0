/*
 * Sends a forum message or reply to the server as a multipart/form-data POST and reports how it
 * went. The constructor captures the topic (its title becomes the subject), the text, the reply
 * routing ids and the images. onPreExecute starts a progress task and clears the results.
 * doInBackground builds and sends the request and parses the JSON reply. onPostExecute records the
 * posted message on the topic and broadcasts a PostResult. errorText is the shared status: a
 * failing step sets it, and postedMessage is used only while it stays null.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import app.contacts.Element;
import app.forum.ForumManager;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPostTask extends BaseTask {
    /**
     * Null on success. It is set by a non-200 status, an IOException, an error_text or missing
     * posted_message object in the reply, or an empty posted_message.
     */
    public String errorText;
    /**
     * May be null or hold null entries; each non-null entry is compressed in its own format and
     * sent as an image_file[] part.
     */
    public ArrayList<Attachment> images;
    public boolean isAction;
    public boolean isImportant;
    public boolean isReply;
    public String message;
    public int messageNo;
    public String postUrl;
    public int parentId;
    private String postedMessage = null;
    public int serverId;
    public String subject;
    public Element forumTopic;
    private LinkedHashMap<Uri, String> attachmentUris = null;
    private JSONArray pendingJson = new JSONArray();
    private ArrayList<String> pendingTags = new ArrayList();
    private int counter = 0;

    public static class PostResult {
        public String error;
        public Element topic;

        public PostResult(Element t, String e) {
            this.topic = t;
            this.error = e;
        }
    }

    public static class Attachment {
        public Bitmap bitmap;
        public Bitmap.CompressFormat format;

        public Attachment(Bitmap bitmap, Bitmap.CompressFormat format) {
            this.bitmap = bitmap;
            this.format = format;
        }
    }

    /**
     * The subject is read from the topic's title here, so forumTopic must not be null.
     */
    public ForumPostTask(Element forumTopic, String message, boolean isReply, boolean isImportant, boolean isAction, int parentId, int serverId, int messageNo, ArrayList<Attachment> images, LinkedHashMap<Uri, String> attachmentUris) {
        this.forumTopic = forumTopic;
        this.message = message;
        this.subject = forumTopic.getTitle();
        this.isReply = isReply;
        this.isImportant = isImportant;
        this.isAction = isAction;
        this.parentId = parentId;
        this.serverId = serverId;
        this.messageNo = messageNo;
        this.images = images;
        this.attachmentUris = attachmentUris;
    }

    // Multipart boundary: fixed prefix followed by the current UTC time
    private String buildBoundary() {
        DateFormat dateFormat = new SimpleDateFormat("mmddyyyyhhmmssSSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The millisecond timestamp makes each request's boundary differ from earlier ones.
        return String.format("%s%s", new Object[]{"RVSCenterForumsPostMessageTask", dateFormat.format(new Date())});
    }

    @Override
    protected Void doInBackground(Void... voids) {
        IOException e;
        try {
            String boundary = buildBoundary();
            this.postUrl = this.isReply ? ServerUrls.getForumCommentPostUrl() : ServerUrls.getForumMessagePostUrl();
            this.postUrl = AppLog.resolveUrl(this.postUrl);
            HttpURLConnection con = (HttpURLConnection) new URL(this.postUrl).openConnection();
            UserAgentHelper.applyUserAgent(con);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
            MultipartWriter.writeBoundary(dataOutputStream, boundary);
            MultipartWriter.writeFormField(dataOutputStream, boundary, "subject", this.subject, false);
            // A null message is sent as an empty string; the text goes through
            // StringUtils.encodeText and is written as a binary part, unlike the plain subject
            // field.
            MultipartWriter.writeBinaryField(dataOutputStream, boundary, "message", StringUtils.encodeText(String.format("%s", new Object[]{StringUtils.nonNull(this.message, "")})), true);
            MultipartWriter.writeFormField(dataOutputStream, boundary, "is_important", this.isImportant ? "1" : "0", true);
            // A positive parentId is sent as action_id when isAction is set, otherwise as
            // parent_id. Failing that, server_id and msg_no are sent only when both are zero or
            // more. For example, parentId 0, serverId 3, messageNo 12 sends server_id=3 and
            // msg_no=12, while serverId -1 sends no routing field.
            if (this.isReply) {
                if (this.parentId > 0) {
                    MultipartWriter.writeFormField(dataOutputStream, boundary, this.isAction ? "action_id" : "parent_id", String.valueOf(this.parentId), true);
                } else if (this.serverId >= 0 && this.messageNo >= 0) {
                    MultipartWriter.writeFormField(dataOutputStream, boundary, "server_id", String.valueOf(this.serverId), true);
                    MultipartWriter.writeFormField(dataOutputStream, boundary, "msg_no", String.valueOf(this.messageNo), true);
                }
            }
            if (this.images != null && this.images.size() > 0) {
                // File names use the list index, so skipped entries leave gaps: a JPEG at 0, null
                // at 1 and a PNG at 2 upload as image_for_upload_0.jpg and image_for_upload_2.png.
                for (int i = 0; i < this.images.size(); i++) {
                    Attachment attachment = (Attachment) this.images.get(i);
                    if (attachment != null) {
                        // An exception while encoding or writing one image ends only that image;
                        // the loop goes on to the next.
                        try {
                            InputStream is = DisplayUtils.bitmapToStream(attachment.bitmap, attachment.format);
                            if (is != null) {
                                String extension = null;
                                String mimeType = null;
                                // Only JPEG and PNG get a MIME type and extension; any other
                                // format leaves both null and the image is not written.
                                switch (attachment.format) {
                                    case JPEG:
                                        mimeType = "image/jpeg";
                                        extension = ".jpg";
                                        break;
                                    case PNG:
                                        mimeType = "image/png";
                                        extension = ".png";
                                        break;
                                }
                                if (!(mimeType == null || extension == null)) {
                                    MultipartWriter.writeStreamPart(dataOutputStream, boundary, String.format("Content-Disposition: form-data; name=\"image_file[]\"; filename=\"%s\"", new Object[]{String.format("image_for_upload_%d%s", new Object[]{Integer.valueOf(i), extension})}), mimeType, is, true);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // The closing boundary has to follow the last part before the response code is read,
            // because reading it completes the request.
            MultipartWriter.writeFinalBoundary(dataOutputStream, boundary);
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                this.errorText = "Неправильный ответ от сервера";
                Log2.warn("FMPAT", String.format("response_code=%d url=%s error=%s", new Object[]{Integer.valueOf(responseCode), this.postUrl, this.errorText}));
                Log2.logConnectionError(con);
                return null;
            }
            HashMap<String, String> result = parseResponse(StringUtils.readStream(con.getInputStream()));
            // parseResponse may already have set errorText from the reply. Only when it did not is
            // posted_message taken, and an empty value also counts as failure.
            if (this.errorText == null) {
                this.postedMessage = (String) result.get("posted_message");
                if (StringUtils.isEmpty(this.postedMessage)) {
                    this.errorText = "Нет данных о сообщении";
                }
            }
            return null;
        } catch (IOException e2) {
            e = e2;
        }
        Log2.logException(e);
        Log2.error("FMPAT", String.format("Error sending forum message - post url=%s", new Object[]{this.postUrl}), e);
        this.errorText = Session.buildErrorText(" - не удалось сделать запрос на сервер");
        return null;
    }

    @Override
    protected void onPreExecute() {
        TaskQueueThread.beginTask("Отправка сообщения...");
        // Clears the outcome of any earlier run so onPostExecute sees only this one.
        this.errorText = null;
        this.postedMessage = null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The message is added to the topic only on success, but the PostResult is broadcast
            // either way under code 160, carrying the error text or null.
            if (this.errorText == null) {
                ForumManager.addMaterialMessageForForum(this.forumTopic, this.postedMessage);
            }
            MessageBus.send(160, 0, 0, new PostResult(this.forumTopic, this.errorText));
        } finally {
            TaskQueueThread.endTask();
        }
    }

    /**
     * Sets errorText from a non-empty error_text. It overwrites that with a format error when the
     * posted_message object is missing or the JSON cannot be parsed. The map gets posted_message
     * only when that object exists.
     */
    public HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> re = new HashMap();
        try {
            JSONObject json = new JSONObject(response);
            String errorText = NewsParser.optString(json, "error_text", "");
            if (errorText.length() > 0) {
                this.errorText = errorText;
            }
            if (NewsParser.optJsonObject(json, "posted_message", null) == null) {
                this.errorText = "Неправильный формат ответа";
            } else {
                re.put("posted_message", NewsParser.optString(json, "posted_message", ""));
            }
        } catch (Exception e) {
            Log2.logException(e);
            Log2.error("CBCNA", "error parseResponse()=" + response, e);
            this.errorText = "Неправильный формат ответа";
        }
        return re;
    }
}
