package app.job;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.db.Database;
import app.db.SqlUtils;
import app.forum.ProtocolProxy;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.ServerUrls;
import app.ui.UserAgentHelper;

import org.json.JSONObject;

import ru.talvovan.app_288000025839.ApplicationCustom;

public class AttachJob extends PacketJob {
    private final String logTag = "SEND_ATTACH";
    private String attachText = null;
    /** http-код от сервера */
    public int httpCode = 0;
    /** текст ошибки передачи между клиентом и сервером */
    public String httpMessage = "";
    /** текст ошибки */
    public String errorText = "";

    public AttachJob() {
        super();
    }

    public AttachJob(int mType, int objID) {
        super(mType, objID);
    }

    public static boolean isLocalBuffer(int type, String text) {
        if (text == null) return false;
        if ((type == 4 || type == ProtocolProxy.getSendVtype()) &&
                text.contains("localbuf://"))
            return true;
        return false;
    }

    private int replaceLocalBuffers() {
        int replaced = 0;
        if (attachText == null) return 0;
        HashMap<String, String> replacements = new HashMap<>();
        // The upload URL is resolved once per scan and shared by every attachment in the text.
        String urlimg = AppLog.resolveUrl(ServerUrls.getSendFilesUrl());
        StringUtils.Tokenizer tk = new StringUtils.Tokenizer(attachText);
        while (!tk.isAtEnd()) {
            tk.readUntil("localbuf://");
            // No further marker was found, so the scan ends.
            if (tk.isAtEnd()) break;
            // now we have a client-key
            String prefix = tk.readUntil("/");
            if (prefix == null) continue;
            if (prefix.isEmpty()) continue;
            prefix = "localbuf://" + prefix + "/";
            ++replaced;
            // get file from db and send it to server
            String url = resolveAttachment(prefix, urlimg);
            if (StringUtils.isEmpty(url)) {
                errorCode = -19;
                return 0;
            }
            replacements.put(prefix, url);
        }
        // Replacement runs only after the scan, so the tokenizer always reads the unchanged text;
        // for each key it also executes the SQL statement built from that key.
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            attachText = attachText.replace(e.getKey(), e.getValue());
            String ssql = SqlUtils.SendAttachments.selectByKeyUrl(e.getKey());
            Log2.warn("SENDATTACH", ssql);
            Database.execSql(ssql);
        }
        return replaced;
    }

    /**
     * Where the text sits depends on the message type. For type 4, the int at offset 1 counts a
     * 24-byte header plus the text, so the header is skipped and size minus 24 bytes are read. For
     * the send type, a string starts at offset 63. Any other type leaves attachText null, and
     * replaceLocalBuffers then returns 0.
     */
    private void loadAttachText() {
        if (getMType() == 4) {
            sendBuffer.setPosition(1);
            int size = sendBuffer.readInt();
            sendBuffer.skip(24);
            attachText = sendBuffer.readSizedString(size - 24);
        } else if (getMType() == ProtocolProxy.getSendVtype()) {
            sendBuffer.setPosition(63);
            attachText = sendBuffer.readString();
        }
    }

    /**
     * Mirrors loadAttachText. For type 4, the length is marked at offset 1, the header is skipped,
     * the new UTF-8 text is written and the length is patched to its new size. For the send type,
     * the block at offset 63 is rewritten and the size is patched.
     */
    private void saveAttachText() {
        if (getMType() == 4) {
            sendBuffer.setPosition(1);
            sendBuffer.markLength();
            sendBuffer.skip(24);
            sendBuffer.writeUtf8String(attachText);
            sendBuffer.patchLength();
        } else if (getMType() == ProtocolProxy.getSendVtype()) {
            sendBuffer.writeBlockAt(63, attachText);
            sendBuffer.patchSize();
        }
    }

    /**
     * Cursor column 1 holds a previously stored response URL, column 2 the image bytes and column
     * 3 the MIME type. A missing row returns null with errorText set. Otherwise the URL, HTTP code
     * and error are saved for the key, and the URL or null is returned.
     */
    private String resolveAttachment(String keyurl, String urlimg) {
        httpCode = 0;
        httpMessage = "";
        errorText = "";
        // найдем картинку в базе по key из ссылки
        String ssql = SqlUtils.SendAttachments.selectRawByKeyUrl(keyurl);
        Cursor cursor = null;
        String imgurl = null;
        try {
            cursor = Database.query(ssql);
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                errorText = "изображение отсутствует в базе";
                Log2.warn(logTag, errorText + " " + keyurl);
                return null;
            }
            // проверим, может ответ который хранился в таблице
            // а значит ее незачем было передавать заново
            imgurl = cursor.getString(1);
            if (!StringUtils.isEmpty(imgurl)) return imgurl;
            byte[] data = cursor.getBlob(2);
            // отправим ее на сервер
            imgurl = postImage(urlimg, cursor.getString(3), data);
            // After a 200 response httpMessage stays empty, because postImage sets it only for
            // other codes. A failed upload falls back to errorText and then to a generic message.
            String error = httpMessage;
            if (StringUtils.isEmpty(imgurl)) {
                if (StringUtils.isEmpty(error)) error = errorText;
                if (StringUtils.isEmpty(error)) error = "Неизвестная ошибка";
            }
            // сохраним в базе
            SqlUtils.SendAttachments.updateResponse(keyurl, imgurl, httpCode, error);
            return imgurl;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Posts one image as form field "file0" and returns the value at "files[0].full" when the JSON
     * status is 0. Otherwise it returns null and leaves httpCode, httpMessage or errorText
     * describing the failure. Redirects are not followed, so a redirect response counts as a
     * non-200 failure.
     */
    private String postImage(String urlimg, String type, byte[] data) {
        httpCode = 0;
        httpMessage = "";
        errorText = "";
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlimg);
            httpConn = (HttpURLConnection) url.openConnection();
            UserAgentHelper.applyUserAgent(httpConn);
            // the request has a body
            httpConn.setDoOutput(true);
            // redirects are not followed
            httpConn.setInstanceFollowRedirects(false);
            // sends an HTTP POST request
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);
            // формируем запрос
            String boundary = String.format("----bimv%safdtre%d",
                    "1.11.77.2", System.currentTimeMillis());
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            DataOutputStream request = new DataOutputStream(httpConn.getOutputStream());
            MultipartWriter.writeBoundary(request, boundary);
            ApplicationCustom.getAppContext().getContentResolver();
            // The file name comes from the MIME subtype: "image/png" gives "photo_0.png", while
            // null or plain "image/" gives "photo_0.jpg".
            String extension = (type == null) ? ""
                    : type.replace("image/", "");
            extension = String.format("photo_0.%s",
                    extension.length() == 0 ? "jpg" : extension);
            MultipartWriter.writeFilePart(request, boundary,
                    String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"",
                            extension),
                    type,
                    data,
                    false);
            MultipartWriter.writeFinalBoundary(request, boundary);
            httpCode = httpConn.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
                httpMessage = httpConn.getResponseMessage();
                errorText = String.format("неправильный код ответа = %d", httpCode);
                Log2.warn(logTag, String.format("sending images error url=%s error=%s response=%s",
                        urlimg, httpMessage, httpCode));
                Log2.closeConnection(httpConn);
                return null;
            }
            String responseText = StringUtils.readStream(httpConn.getInputStream());
            // смотрим что вернул сервер
            HashMap<String, String> map = new HashMap<>();
            // The JSON is flattened into path keys, which lets the nested URL be read as
            // "files[0].full".
            NewsParser.flatten(null, new JSONObject(responseText), map);
            int status = NewsParser.getInt(map, "status");
            String okurl = NewsParser.getString(map, "files[0].full", null);
            if (status == 0 && !StringUtils.isEmpty(okurl)) {

                return okurl;
            }
            // The error text joins the values of every flattened key containing "error", separated
            // by commas; if none exist, the log shows a generic message.
            StringBuilder sbError = new StringBuilder();
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (!e.getKey().contains("error")) continue;
                if (sbError.length() > 0) sbError.append(", ");
                sbError.append(e.getValue());
            }
            String error = sbError.toString();
            Log2.warn(logTag, String.format("sending images error = %s url=%s",
                    StringUtils.isEmpty(error) ? "Неизвестная ошибка" : error, urlimg));
            Log2.warn(logTag, String.format("sending images response with error = %s",
                    responseText));
            return null;
        } catch (IOException e) {
            Log2.logException(e);
            Log2.error(logTag, String.format("sending images ioexception post urlimg=%s", urlimg), e);
        } catch (Exception e) {
            Log2.logException(e);
            Log2.error(logTag, String.format("exception sending post urlimg=%s", urlimg), e);
        }
        // Reached only after an exception, because every other path has already returned.
        errorText = "ошибка при отправке изображений на сервер";
        return null;
    }

    public String getAttachText() {
        return attachText;
    }

    /**
     * The length is patched before the text is read so the type-4 size is current. The position is
     * rewound so the parent writes the packet from its first byte.
     */
    @Override
    public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
        sendBuffer.patchLength();

        // найти в тексте local-buffer и заменить его на обычную ссылку
        loadAttachText();
        if (replaceLocalBuffers() > 0) {
            saveAttachText();
        }
        if (errorCode == 0) {
            sendBuffer.setPosition(0);
            super.execute(session);
        }
    }

    @Override
    public void saveToMap(HashMap<String, String> map) {
        // Adds job_mode=attachments to the fields the parent classes save.
        super.saveToMap(map);
        map.put("job_mode", "attachments");
    }
}
