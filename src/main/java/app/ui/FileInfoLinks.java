/*
 * Marks URLs as file-info links with a fixed suffix and, when such a link is opened, fetches the
 * file's info over HTTP in a background task and posts the result on a message bus.
 * startFileInfoRequest strips the marker, adds an auth token, resolves the URL and runs
 * FileInfoTask. The task's onPreExecute and onPostExecute bracket a TaskQueueThread task,
 * doInBackground fills either error or directUrl, and onPostExecute sends the direct URL with flag
 * 1 or the error text with flag 0.
 */
package app.ui;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.io.StringUtils;
import app.job.AppLog;

public class FileInfoLinks {
    private static final String INFO_URL_MARKER = "|infourl";

    public static String appendInfoUrlMarker(String url) {
        if (StringUtils.isEmpty(url)) return "";
        return String.format("%s%s", url, INFO_URL_MARKER);
    }

    /**
     * Only a value ending with the marker counts, but replace removes every occurrence of the
     * marker. The trimmed rest may come back null, for example when the value was only the marker.
     */
    public static String stripInfoUrlMarker(String value) {
        if (StringUtils.isEmpty(value)) return null;
        if (value.endsWith(INFO_URL_MARKER)) {
            String url = value.replace(INFO_URL_MARKER, "");
            return StringUtils.trimOrNull(url);
        }
        return null;
    }

    /** The link of a file-info URL (the marker removed), or null for other URLs. */
    public static String isFileInfoUrl(String value) {
        return stripInfoUrlMarker(value);
    }

    public static boolean startFileInfoRequest(String linkUrl) {
        String url = stripInfoUrlMarker(linkUrl);
        // false means the link is not a file-info link, and no task is started.
        if (url == null || url.length() == 0) return false;
        String authUrl = ServerUrls.withAuthToken(url);
        String tmp = AppLog.resolveUrl(authUrl);
        new FileInfoTask(tmp).execute();
        return true;
    }

    public static class FileInfoTask extends BaseTask {
        public String url;
        public String error = null;
        public String directUrl = null;

        public FileInfoTask(String url) { this.url = url; }

        /**
         * The response is expected to be a JSON object with is_deleted. A missing value reads as
         * -1 and means the file is unavailable, any non-zero value means deleted, and 0 also needs
         * direct_url. Any parse failure sets the format error.
         */
        private void parseResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                int isDeleted = NewsParser.optInt(json, "is_deleted", -1);

                if (isDeleted < 0) {
                    error = "Файл недоступен";
                    Log2.warn("UFUI", "strange response()=" + response);
                    return;
                }

                if (isDeleted != 0) {
                    error = "Файл удален";
                    return;
                }

                directUrl = NewsParser.optString(json, "direct_url", null);

                if (directUrl == null) {
                    error = "Нет ссылки на скачивание файла";
                    return;
                }
            } catch (Exception ex) {
                Log2.logException(ex);
                Log2.error("UFUI", "error parseResponse()=" + response, ex);
                error = "Неправильный формат ответа";
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                // Any status other than 200 ends the request with an error, and the body is not
                // read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = "Неправильный ответ от сервера";
                    Log2.warn("UFUI", String.format("GetUploadFileTask>responseCode not ok=%d url=%s", responseCode, url));
                    Log2.closeConnection(connection);
                    return null;
                }

                String response = StringUtils.readStream(connection.getInputStream());
                if (response == null || response.length() == 0) {
                    Log2.warn("UFUI", String.format("GetUploadFileTask>no response, url=%s", url));
                    error = "Нет ответа от сервера";
                    Log2.closeConnection(connection);
                    return null;
                }

                parseResponse(response);
                return null;
            } catch (Exception e) {
                Log2.logException(e);
                Log2.warn("UFUI", String.format("GetUploadFileTask doInBg except %s > %s", url, e.getMessage()));
                error = "Ошибка выполнения запроса файла";
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TaskQueueThread.endTask();
            // If neither field was set, a generic error is used, so exactly one of the URL or an
            // error text is sent.
            if (directUrl == null && error == null) {
                error = "Не удалось получить информацию о файле";
            }
            boolean ok = error == null;
            int response = ok ? 1 : 0;
            String retObj = ok ? directUrl : error;
            MessageBus.send(183, 0, response, retObj);
        }

        @Override
        protected void onPreExecute() {
            TaskQueueThread.beginTask("Запрос файла");
            // error is reset before the background work begins.
            error = null;
        }
    }
}
