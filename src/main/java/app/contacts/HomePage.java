/*
 * Element subtype whose content is a JSON object describing an app start page. setContent keeps
 * only the name and state in the base element and resets every parsed field. It then reads flags,
 * texts, ids and a list of caption and URL pairs from the JSON. A parse failure is logged and
 * leaves whatever was read before it.
 */
package app.contacts;

import java.util.ArrayList;

import app.io.StringUtils;
import app.ui.Log2;
import app.ui.NewsParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Страница начала приложения.
 * EL_CAT_ID = 8
 */

public class HomePage extends Element {

    private boolean published;
    private boolean deleted;
    private boolean blocked;
    private boolean availableForAndroid;
    private boolean availableForIos;
    private boolean availableForWindows;
    private String title;
    private String description;
    private String textColor;
    private String backImg;
    private String start;
    private String home;
    private String homeType;
    private String urls;
    /**
     * user_guid and app_id are -1 here and also when the JSON lacks the key.
     */
    private int userGuid = -1;
    private int appId = -1;
    /**
     * Stays null until the first entry with a non-empty caption is parsed. clearPage empties it
     * but never sets it back to null.
     */
    public ArrayList<UrlEntry> urlEntries;

    /**
     * Resets every parsed field, so new content never inherits values from earlier content.
     */
    private void clearPage() {
        published = false;
        deleted = false;
        blocked = false;
        availableForAndroid = false;
        availableForIos = false;
        availableForWindows = false;
        title = null;
        description =null;
        textColor = null;
        backImg = null;
        start = null;
        home = null;
        homeType = null;
        urls = null;
        userGuid = -1;
        appId = -1;
        if (urlEntries != null)
            urlEntries.clear();
    }

    public HomePage(int elementId, ElementRegistry cat) {
        super(elementId, cat);
    }

    @Override
    public void setContent(String name, String content, int state) {
        // The base element receives empty data, so the raw JSON is not kept there.
        super.setContent(name, "", state);
        Log2.info("ADMINHOMEPAGECONT", StringUtils.getOrDefault(content, "(empty_content)"));
        clearPage();
        try {

            JSONObject jo = new JSONObject(content);
            // Each flag is true only when its lowercased value equals "1". A missing key falls
            // back to "0", which gives false.
            availableForAndroid = NewsParser.optString(jo, "is_available_for_android", "0").toLowerCase().equals("1");
            availableForIos = NewsParser.optString(jo, "is_available_for_ios", "0").toLowerCase().equals("1");
            availableForWindows = NewsParser.optString(jo, "is_available_for_windows", "0").toLowerCase().equals("1");
            published = NewsParser.optString(jo, "is_published", "0").toLowerCase().equals("1");
            deleted = NewsParser.optString(jo, "is_deleted", "0").toLowerCase().equals("1");
            blocked = NewsParser.optString(jo, "is_blocked", "0").toLowerCase().equals("1");
            title = NewsParser.optString(jo, "title", "");
            description = NewsParser.optString(jo, "description", "");
            textColor = NewsParser.optString(jo, "text_color", "");
            backImg = NewsParser.optString(jo, "back_img", "");
            userGuid = NewsParser.optInt(jo, "user_guid", -1);
            appId = NewsParser.optInt(jo, "app_id", -1);
            start = NewsParser.optString(jo, "start", "");
            home = NewsParser.optString(jo, "home", "");
            homeType = NewsParser.optString(jo, "home_type", "");
            // urls keeps the raw array text, or "[]" when absent. The loop below builds urlEntries
            // from the same key.
            urls = NewsParser.optString(jo, "urls", "[]");
            JSONArray arr = NewsParser.optJsonArray(jo, "urls", null);
            if (arr != null && arr.length() > 0) {
                final int cnt = arr.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject uj = arr.getJSONObject(i);
                    if (uj != null) {
                        String caption = NewsParser.optString(uj, "caption", "");
                        // Entries without a caption are skipped, but an entry with an empty url is
                        // kept.
                        if (StringUtils.isEmpty(caption))
                            continue;
                        String url = NewsParser.optString(uj, "url", "");
                        UrlEntry ue = new UrlEntry();
                        ue.caption = caption;
                        ue.url = url;
                        if (urlEntries == null)
                            urlEntries = new ArrayList<UrlEntry>();
                        urlEntries.add(ue);
                    }
                }
            }
        } catch (Exception e) {
            Log2.logException(e);
            Log2.error("AHSE",
                String.format("%s setContent c=\"%s\" e_msg=%s",
                    toString(), StringUtils.getOrDefault(content, "(null)"), e.getMessage()), e);
        }
    }

    public static class UrlEntry {
        public String caption;
        public String url;
    }
}
