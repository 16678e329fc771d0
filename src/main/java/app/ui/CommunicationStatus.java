/*
 * Fetches per-channel online statuses for a user and maps channel names to numeric codes and then
 * to drawable descriptor strings. StatusFetchTask builds the request URL with buildStatusUrl and
 * issues a GET. It turns the body into a name-to-"true"/"false" map with parseStatuses and posts
 * that map on the message bus under id 152 with the user id. Separately, getServiceCode turns a
 * channel name into a code, and buildIconPath turns that code into an icon string;
 * buildIconPathFor chains the two.
 */
package app.ui;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import app.io.StringUtils;
import app.job.AppLog;

public class CommunicationStatus {
    /**
     * Holds the user id and one status map: doInBackground fills the map, onPostExecute publishes
     * it, and onPreExecute empties it so leftover entries from an earlier use are not published.
     */
    public static class StatusFetchTask extends BaseTask {
        private int userId;
        /**
         * Filled only from parseStatuses output; it stays empty when the URL is missing, the
         * response is not 200, the body is empty or an exception is thrown, and an empty map means
         * nothing is posted.
         */
        private HashMap<String, String> statuses = new HashMap<String, String>();

        public StatusFetchTask(int userId) {
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Null when the user id is not positive or the template could not be resolved; no
                // request is then made and the map stays empty.
                String link = buildStatusUrl(userId);
                if (!StringUtils.isEmpty(link)) {
                    URL url = new URL(link);
                    HttpURLConnection urlConnection = null;
                    urlConnection = (HttpURLConnection) url.openConnection();
                    UserAgentHelper.applyUserAgent(urlConnection);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches(false);
                    int responseCode = urlConnection.getResponseCode();
                    // Any status other than 200 is logged and the connection closed, leaving the
                    // map empty.
                    if (responseCode != 200) {
                        Log2.warn("CVU", String.format("error getting communication status info response_code=%s url=%s", responseCode, link));
                        Log2.closeConnection(urlConnection);
                    } else {
                        InputStream is = urlConnection.getInputStream();
                        String response = StringUtils.readAll(is);
                        // An empty body is logged as a failure instead of being handed to the JSON
                        // parser.
                        if (response.length() == 0) {
                            Log2.warn("CVU", String.format("error getting communication status info empty response, url=%s", link));
                            Log2.closeConnection(urlConnection);
                        } else {
                            // Clearing before putAll makes the map hold only this response's
                            // entries; if parsing failed it includes an "error" entry, which is
                            // still published because the map is then non-empty.
                            statuses.clear();
                            statuses.putAll(parseStatuses(response));
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Posts only when at least one entry exists, so a failed fetch produces no message;
            // the map object itself is the payload.
            if (statuses.size() > 0) {
                MessageBus.post(152, userId, 0, statuses);
            }
        }

        @Override
        protected void onPreExecute() {
            statuses.clear();
        }
    }

    /**
     * Matching is case-insensitive through toLowerCase: "VK" becomes "vk" and yields 13, null or
     * "" yields -1, and any other non-empty name such as "abc" yields 42.
     */
    public static int getServiceCode(String name) {
        int code = -1;
        String title = StringUtils.stringOrDefault(name, "").toLowerCase();
        switch (title) {
            case "telegram":
                code = 10;
                break;
            case "mobile":
                code = 6;
                break;
            case "youtube":
                code = 15;
                break;
            case "twitter":
                code = 11;
                break;
            case "tamtam":
                code = 9;
                break;
            case "odnoklassniki":
                code = 17;
                break;
            case "vk":
                code = 13;
                break;
            case "fax":
                code = 3;
                break;
            case "icq":
                code = 4;
                break;
            case "zoom":
                code = 16;
                break;
            case "instagram":
                code = 5;
                break;
            case "email":
                code = 0;
                break;
            case "phone":
                code = 7;
                break;
            case "skype":
                code = 8;
                break;
            case "viber":
                code = 12;
                break;
            case "facebook":
                code = 2;
                break;
            case "facebook_messenger":
                code = 1;
                break;
            case "whatsapp":
                code = 14;
                break;

            default:
                // Only a non-empty unknown name becomes 42; an empty one keeps -1, which
                // buildIconPath maps to the bare base image.
                if (title.length() > 0)
                    code = 42;
                break;
        }
        return code;
    }

    /**
     * Concatenates a fixed base image descriptor, the code's icon name and optional suffixes. With
     * isMono the suffixes are "_color", "_new" and an online-status overlay; without it, only
     * "_new" is added. For code 13 and isMono false the result is the base followed by
     * ";vmg_info_vk_new"; with isMono true it is the base, ";vmg_info_vk_color_new" and then the
     * overlay.
     */
    public static String buildIconPath(int code, boolean isMono) {
        String path = null;
        String colorSuffix = isMono ? "_color" : null;
        String newSuffix = "_new";
        // Null suffixes become empty strings through stringOrDefault in the format call below, so
        // a null here simply drops that part.
        String statusOverlay = isMono ? ";vmg_cloud_status_online*scale=2f*ALIGN=BR" : null;
        switch (code) {
            case 0:
                path = ";vmg_info_email";
                break;
            case 1:
                path = ";vmg_info_facebook_messenger";
                break;
            case 2:
                path = ";vmg_info_facebook";
                break;
            case 3:
                path = ";vmg_info_fax";
                break;
            case 4:
                path = ";vmg_info_icq";
                break;
            case 5:
                // Code 5 with isMono uses a name that already ends in "_color_new" and clears both
                // suffixes so they are not appended again, while the overlay is still added.
                if (isMono) {
                    path = ";info_instagram_color_new";
                    colorSuffix = null;
                    newSuffix = null;
                } else
                    path = ";vmg_info_instagram";
                break;
            case 6:
                path = ";vmg_info_mobile";
                break;
            case 7:
                path = ";vmg_info_phone";
                break;
            case 8:
                path = ";vmg_info_skype";
                break;
            case 9:
                path = ";vmg_info_tamtam";
                break;
            case 10:
                path = ";vmg_info_telegram";
                break;
            case 11:
                path = ";vmg_info_twitter";
                break;
            case 12:
                path = ";vmg_info_viber";
                break;
            case 13:
                path = ";vmg_info_vk";
                break;
            case 14:
                path = ";vmg_info_whatsapp";
                break;
            case 15:
                path = ";vmg_info_youtube";
                break;
            case 16:
                path = ";vmg_info_zoom";
                break;
            case 17:
                path = ";vmg_info_odnoklassniki";
                break;
            case 42:
                path = ";vmg_info_unknown";
                break;
        }
        // Codes with no case, including -1 from getServiceCode, leave path null and return only
        // the base descriptor.
        if (path != null) {
            String icon = String.format("%s%s%s%s%s", StringUtils.stringOrDefault("$user_image;@drawable;vmg_empty_scale=2.25f", ""), StringUtils.stringOrDefault(path, ""), StringUtils.stringOrDefault(colorSuffix, ""), StringUtils.stringOrDefault(newSuffix, ""), StringUtils.stringOrDefault(statusOverlay, ""));
            return icon;
        } else
            return "$user_image;@drawable;vmg_empty_scale=2.25f";
    }

    public static String buildIconPathFor(String name, boolean isMono) {
        return buildIconPath(getServiceCode(name), isMono);
    }

    /**
     * Expects an object shaped status.fields.<name>.is_online and maps each non-empty field name
     * to "true" or "false", with false passed as the fallback for is_online. For
     * {"status":{"fields":{"phone":{"is_online":true},"email":{}}}} the result is phone=true,
     * email=false. A missing status or fields object gives an empty map.
     */
    public static HashMap<String, String> parseStatuses(String response) {
        HashMap<String, String> statuses = new HashMap<String, String>();
        try {
            JSONObject root = new JSONObject(response);
            JSONObject status = NewsParser.optJsonObject(root, "status", null);
            if (status != null) {
                // data in json object fields
                JSONObject fieldsObject = NewsParser.optJsonObject(status, "fields", null);
                if (fieldsObject != null) {
                    Iterator<String> keys = fieldsObject.keys();
                    if (keys != null) {
                        while (keys.hasNext()) {
                            // A failure on one key is logged and only that key is skipped, so one
                            // bad entry does not drop the others.
                            try {
                                String name = keys.next();
                                if (!StringUtils.isEmpty(name)) {
                                    JSONObject enumerating = NewsParser.optJsonObject(fieldsObject, name, null);
                                    // A field whose value does not come back as an object gets no
                                    // entry.
                                    if (enumerating != null) {
                                        boolean isOnline = false;
                                        try {
                                            isOnline = NewsParser.optBoolean(enumerating, "is_online", false);
                                        } catch (Exception e) {
                                            Log2.logException(e);
                                        }
                                        statuses.put(name, isOnline ? "true" : "false");
                                    }
                                }
                            } catch (Exception e) {
                                Log2.logException(e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.logException(e);
            Log2.error("CVU", "get communication statuses info parseResponse()=" + response, e);
            // Input that is not valid JSON lands here. The map gets an "error" entry with a fixed
            // message, alongside any entries already added, so callers see a non-empty result.
            statuses.put("error", "Неправильный формат ответа");
        }
        return statuses;
    }

    /**
     * Returns null for a user id of zero or below, or when resolving the template throws.
     * Otherwise it returns the ServerUrls template after AppLog.resolveUrl, with every
     * "__USER_STATUS_GUID__" replaced by the decimal id; for example, 57 becomes "57".
     */
    public static String buildStatusUrl(int userId) {
        String url = null;
        if (userId > 0) {
            String template = ServerUrls.getOnlineStatusesUrl();
            try {
                url = AppLog.resolveUrl(template).replace("__USER_STATUS_GUID__", String.valueOf(userId));
            } catch (Exception e) {
            }
        }
        return url;
    }
}
