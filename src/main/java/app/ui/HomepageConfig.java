/*
 * Holds the app's homepage settings in static fields, which come from two sources. The first is a
 * HOMEPAGE_JSON value read from a settings row in the database. The second is a locally stored
 * info JSON kept in preferences. refresh reads the database row and hands the JSON to applyJson,
 * which fills the public fields. parseInfoJson turns the preference JSON into homepageMode,
 * minitelPage and urlLinks. hasHomepage picks a source and records it in resolvedMode, and the
 * other getters call it first and then branch on that value, so resolvedMode is only meaningful
 * right after hasHomepage runs.
 */
package app.ui;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.AccessControl;
import app.db.Database;
import app.db.SqlUtils;
import app.home.HomeLink;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.Session;

public class HomepageConfig
{
    public static boolean enabled;
    public static boolean useHomepage;
    public static String startPage;
    public static String homepageType;
    public static String homepageAppKey;
    public static String homepageAppId;
    public static String homepageUrl;
    public static LinkedHashMap<String, HomeLink> homepageLinks;
    public static String backgroundImage;
    public static String homepageTitle;
    public static String applicationName;
    /**
     * OPERATION_INCREMENT_ID of the settings row that refresh last read, or -1 when no row was
     * read; refresh compares it with the previous value to decide whether to look for changes.
     */
    private static int cacheId;
    /**
     * Raw preference JSON; null means it has not been loaded yet, while an empty string means it
     * was loaded and is empty.
     */
    public static String infoJson;
    /**
     * Integer homepage_type from the info JSON: 0, 1 or 2 when valid, -1 when absent or unparsed,
     * or whatever out-of-range number the JSON held.
     */
    private static int homepageMode;
    private static Element minitelPage;
    private static ArrayList<HomeLink> urlLinks;
    /**
     * 0 when hasHomepage settled on the database settings, 1 when it settled on the preference
     * info, and -1 when neither applies.
     */
    private static int resolvedMode;
    
    static {
        HomepageConfig.homepageLinks = new LinkedHashMap<String, HomeLink>();
        HomepageConfig.backgroundImage = null;
        HomepageConfig.homepageTitle = null;
        HomepageConfig.applicationName = null;
        HomepageConfig.cacheId = -1;
        HomepageConfig.infoJson = null;
        HomepageConfig.homepageMode = -1;
        HomepageConfig.minitelPage = null;
        HomepageConfig.urlLinks = new ArrayList<HomeLink>();
        HomepageConfig.resolvedMode = -1;
    }
    
    private static String absoluteUrl(final String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        final String s = value.toLowerCase();
        if (!s.startsWith("http:") && !s.startsWith("https:")) {
            return String.format("https://portal.example/%s", value);
        }
        return value;
    }
    
    /**
     * Clears only the fields that applyJson fills. cacheId, infoJson and the preference-derived
     * fields are kept. The links map is cleared in place so that refresh and applyJson keep
     * locking the same instance.
     */
    public static void reset() {
        HomepageConfig.enabled = false;
        HomepageConfig.startPage = null;
        HomepageConfig.useHomepage = false;
        HomepageConfig.homepageType = null;
        HomepageConfig.homepageAppKey = null;
        HomepageConfig.homepageAppId = null;
        HomepageConfig.homepageUrl = null;
        HomepageConfig.homepageLinks.clear();
        HomepageConfig.backgroundImage = null;
        HomepageConfig.homepageTitle = null;
        HomepageConfig.applicationName = null;
    }
    
    public static String getApplicationName() {
        refresh();
        return HomepageConfig.applicationName;
    }
    
    /**
     * Does not refresh, so it returns whatever the last applyJson call left.
     */
    public static String getBackgroundImage() {
        return HomepageConfig.backgroundImage;
    }
    
    /**
     * Maps the two known setting keys to fixed labels; any other value, including null, gives an
     * empty string.
     */
    public static String localizeValue(final String s) {
        if (s != null) {
            if (s.equals("INI_HOMEPAGE_FROM_ADMIN_VALUE")) {
                return "Стандартная";
            }
            if (s.equals("INI_HOMEPAGE_APPLICATION_VALUE")) {
                return "Приложение";
            }
        }
        return "";
    }
    
    /**
     * An explicit title wins. Otherwise, in mode 0 the label comes from the type, and for "app" it
     * is the element's display name when the id resolves. In mode 1, or when nothing matches, it
     * falls back to the generic label. homepageType cannot be null here in mode 0, because
     * hasHomepage returns true for mode 0 only when hasValidSource has accepted a non-null type.
     */
    public static String getHomepageTitle() {
        if (!hasHomepage()) {
            return "";
        }
        if (!StringUtils.isEmpty(HomepageConfig.homepageTitle)) {
            return HomepageConfig.homepageTitle;
        }
        if (HomepageConfig.resolvedMode == 0) {
            if (HomepageConfig.homepageType.equals("url")) {
                return "Внешняя ссылка";
            }
            if (HomepageConfig.homepageType.equals("app")) {
                final Element app = Element.fromId(HomepageConfig.homepageAppId);
                if (Element.isValid(app)) {
                    return Element.getDisplayName(app);
                }
            }
        }
        return "Домашняя страница";
    }
    
    /**
     * In mode 0 an element is returned only for the "app" type. In mode 1 minitelPage is returned
     * whatever homepageMode is, so with homepageMode 2 it may be null.
     */
    public static Element getHomepageApp() {
        if (!hasHomepage()) {
            return null;
        }
        switch (HomepageConfig.resolvedMode) {
            case 0: {
                if (HomepageConfig.homepageType.equals("app")) {
                    return Element.fromId(HomepageConfig.homepageAppId);
                }
                break;
            }
            case 1: {
                return HomepageConfig.minitelPage;
            }
        }
        return null;
    }
    
    /**
     * Mode 0 yields a new list in insertion order, skipping null values. An empty links map gives
     * null, not an empty list. Mode 1 returns the urlLinks instance itself, which the next
     * parseInfoJson call clears and refills, and which stays empty unless homepageMode is 2.
     */
    public static ArrayList<HomeLink> getHomepageLinks() {
        if (!hasHomepage()) {
            return null;
        }
        switch (HomepageConfig.resolvedMode) {
            case 0: {
                if (HomepageConfig.homepageType.equals("links") && HomepageConfig.homepageLinks.size() > 0) {
                    final ArrayList<HomeLink> list = new ArrayList<HomeLink>();
                    for (final Map.Entry<String, HomeLink> entry : HomepageConfig.homepageLinks.entrySet()) {
                        if (entry != null) {
                            final HomeLink homeLink = entry.getValue();
                            if (homeLink == null) {
                                continue;
                            }
                            list.add(homeLink);
                        }
                    }
                    return list;
                }
                break;
            }
            case 1: {
                return HomepageConfig.urlLinks;
            }
        }
        return null;
    }
    
    /**
     * Both modes are cleared first, so a stale mode from an earlier call cannot leak through. When
     * refresh finds database JSON, homepageMode stays -1 and the preference info is ignored.
     * Otherwise the preference JSON is loaded once or reparsed. For example,
     * {"homepage_type":2,"urls":[{"caption":"A","url":"x"}]} gives homepageMode 2 and one urlLink,
     * so resolvedMode becomes 1 and the result is true.
     */
    public static boolean hasHomepage() {
        HomepageConfig.resolvedMode = -1;
        HomepageConfig.homepageMode = -1;
        if (refresh()) {
            HomepageConfig.resolvedMode = 0;
            return HomepageConfig.useHomepage && hasValidSource();
        }
        if (HomepageConfig.infoJson == null) {
            ensureLoaded();
        }
        else {
            parseInfoJson();
        }
        switch (HomepageConfig.homepageMode) {
            // An out-of-range mode that parseInfoJson left behind, or -1, lands here.
            default: {
                return false;
            }
            case 1: {
                final boolean hasPage = HomepageConfig.minitelPage != null;
                if (hasPage) {
                    HomepageConfig.resolvedMode = 1;
                }
                return hasPage;
            }
            case 2: {
                final boolean hasLinks = HomepageConfig.urlLinks.size() > 0;
                if (hasLinks) {
                    HomepageConfig.resolvedMode = 1;
                }
                return hasLinks;
            }
            // Mode 0 counts only when the resolved element has a non-empty app_url property;
            // resolvedMode is set to 1 even when that property is empty.
            case 0: {
                boolean hasUrl = false;
                if (HomepageConfig.minitelPage != null) {
                    HomepageConfig.resolvedMode = 1;
                    hasUrl = (HomepageConfig.minitelPage.getProperty("app_url", "").length() > 0);
                }
                return hasUrl;
            }
        }
    }
    
    /**
     * Judges only the database-derived fields; the preference info plays no part.
     */
    public static boolean isReadyRefreshing(final boolean refreshFirst) {
        if (refreshFirst) {
            refresh();
        }
        return HomepageConfig.useHomepage && hasValidSource();
    }
    
    /**
     * Does not touch the database, so it reflects whatever the last applyJson call set.
     */
    public static boolean isReady() {
        return isReadyRefreshing(false);
    }
    
    /**
     * True exactly when no database JSON was found, the preference homepage_type is 1 and its
     * minitel element resolved.
     */
    public static boolean isMinitelHomepage() {
        return hasHomepage() && HomepageConfig.resolvedMode == 1 && HomepageConfig.homepageMode == 1 && HomepageConfig.minitelPage != null;
    }
    
    public static boolean isLinksHomepage() {
        if (!hasHomepage()) {
            return false;
        }
        switch (HomepageConfig.resolvedMode) {
            case 0: {
                return HomepageConfig.homepageType.equals("links");
            }
            case 1: {
                return HomepageConfig.homepageMode == 2;
            }
            default: {
                return false;
            }
        }
    }
    
    public static boolean isValidMode(final int n) {
        return n >= 0 && (n == 0 || n == 1 || n == 2);
    }
    
    /**
     * Mode 0 needs a non-blank homepageUrl. Mode 1 needs preference mode 0 with a non-empty
     * app_url on the element.
     */
    public static boolean isExternalUrl() {
        if (!hasHomepage()) {
            return false;
        }
        switch (HomepageConfig.resolvedMode) {
            case 0: {
                return HomepageConfig.homepageType.equals("url") && !StringUtils.isBlank(HomepageConfig.homepageUrl);
            }
            case 1: {
                return HomepageConfig.homepageMode == 0 && HomepageConfig.minitelPage != null && !StringUtils.isEmpty(HomepageConfig.minitelPage.getProperty("app_url", ""));
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * An "app" id counts only when Element.parseId gives two positive parts. "links" is accepted
     * even with no links, in which case getHomepageLinks returns null.
     */
    public static boolean hasValidSource() {
        if (HomepageConfig.homepageType == null) {
            return false;
        }
        if (HomepageConfig.homepageType.equals("app")) {
            final AppLog.ElementId elementId = Element.parseId(HomepageConfig.homepageAppId);
            return elementId != null && elementId.first > 0 && elementId.second > 0;
        }
        if (HomepageConfig.homepageType.equals("url")) {
            return !StringUtils.isBlank(HomepageConfig.homepageUrl);
        }
        if (HomepageConfig.homepageType.equals("links")) {
            return true;
        }
        return false;
    }
    
    /**
     * reset runs first, so blank or unparsable input leaves every field cleared.
     */
    public static void applyJson(final String s) {
        reset();
        if (StringUtils.isBlank(s)) {
            return;
        }
        final JSONObject jsonObject = NewsParser.parseJsonObject(s);
        if (jsonObject == null) {
            return;
        }
        HomepageConfig.enabled = NewsParser.optBoolean(jsonObject, "enabled", false);
        HomepageConfig.startPage = NewsParser.optString(jsonObject, "start_page", null);
        HomepageConfig.useHomepage = NewsParser.optBoolean(jsonObject, "use_homepage", false);
        HomepageConfig.homepageType = NewsParser.optString(jsonObject, "homepage_type", null);
        HomepageConfig.homepageAppKey = NewsParser.optString(jsonObject, "homepage_app", null);
        // The id used for lookups is derived from the raw key; the raw key is kept as well,
        // because refresh compares it.
        HomepageConfig.homepageAppId = Element.normalizeId(HomepageConfig.homepageAppKey, 4);
        HomepageConfig.homepageUrl = NewsParser.optString(jsonObject, "homepage_url", null);
        HomepageConfig.backgroundImage = absoluteUrl(NewsParser.optString(jsonObject, "bg_image", null));
        HomepageConfig.homepageTitle = NewsParser.optString(jsonObject, "homepage_title", null);
        HomepageConfig.applicationName = NewsParser.optString(jsonObject, "application_name", null);
        final LinkedHashMap<String, HomeLink> linkedHashMap = new LinkedHashMap<String, HomeLink>();
        final JSONArray jsonArray = NewsParser.optJsonArray(jsonObject, "homepage_links", null);
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject linkObject = null;
                try {
                    linkObject = jsonArray.getJSONObject(i);
                }
                catch (Exception ex) {}
                // Array items that are not objects make getJSONObject throw, leave linkObject null
                // and are skipped.
                if (linkObject != null) {
                    final String href = NewsParser.optString(linkObject, "href", null);
                    final String name = NewsParser.optString(linkObject, "name", null);
                    final boolean openInApp = NewsParser.optInt(linkObject, "open_in_app", -1) == 1;
                    final int visibility = HomeLink.parseVisibility(NewsParser.optString(linkObject, "show", ""));
                    // Links are keyed by href. A repeated href replaces the earlier value but
                    // keeps its first position. For example, hrefs a, b, a give the order a, b,
                    // where a carries the name and id "2" of the third item.
                    if (href == null || name == null) {
                        continue;
                    }
                    linkedHashMap.put(href, new HomeLink(String.valueOf(i), href, name, openInApp, visibility));
                }
            }
        }
        // The new map is built off to the side and swapped in under the lock, so the snapshot
        // refresh copies never sees a half-filled map.
        if (HomepageConfig.homepageLinks != null) {
            synchronized (HomepageConfig.homepageLinks) {
                HomepageConfig.homepageLinks.clear();
                HomepageConfig.homepageLinks.putAll(linkedHashMap);
            }
        }
    }
    
    /**
     * Clears previous results first, so on empty input homepageMode is -1 and there are no links.
     * An invalid mode returns with that out-of-range value still stored. Any exception ends
     * parsing and keeps what was set up to that point, such as a partly filled urlLinks.
     */
    public static void parseInfoJson() {
        HomepageConfig.homepageMode = -1;
        HomepageConfig.minitelPage = null;
        HomepageConfig.urlLinks.clear();
        if (HomepageConfig.infoJson == null || HomepageConfig.infoJson.length() == 0) {
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(HomepageConfig.infoJson);
            HomepageConfig.homepageMode = NewsParser.optInt(jsonObject, "homepage_type", -1);
            if (!isValidMode(HomepageConfig.homepageMode)) {
                return;
            }
            // minitel is read for every valid mode. The cached element lookup is tried first, and
            // getElement is the fallback. Both id parts must be positive.
            final String minitel = NewsParser.optString(jsonObject, "minitel", null);
            if (minitel != null) {
                final AppLog.ElementId elementId = Element.parseId(minitel);
                final int id = elementId.first;
                if (id > 0) {
                    final int ownerId = elementId.second;
                    if (ownerId > 0 && (HomepageConfig.minitelPage = CatalogManager.findElement(ownerId, id)) == null) {
                        HomepageConfig.minitelPage = CatalogManager.getElement(ownerId, id);
                    }
                }
            }
            // Only mode 2 carries a url list.
            if (HomepageConfig.homepageMode != 2) {
                return;
            }
            final JSONArray jsonArray = NewsParser.optJsonArray(jsonObject, "urls", null);
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject linkObject = jsonArray.getJSONObject(i);
                if (linkObject != null) {
                    final String caption = NewsParser.optString(linkObject, "caption", null);
                    final String url = NewsParser.optString(linkObject, "url", null);
                    final boolean openInApp = NewsParser.optInt(linkObject, "open_in_app", -1) == 1;
                    // Visibility here is a number that defaults to 3, while applyJson derives it
                    // from a "show" string.
                    final int visibility = NewsParser.optInt(linkObject, "link_visibility", 3);
                    // Skipped items keep their index as the id, so if item 1 lacks a caption the
                    // ids are "0" and "2".
                    if (caption == null || caption.length() <= 0) {
                        continue;
                    }
                    if (url == null || url.length() <= 0) {
                        continue;
                    }
                    HomepageConfig.urlLinks.add(new HomeLink(String.valueOf(i), url, caption, openInApp, visibility));
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Null or empty input gives null. Entries with an empty key or a null or empty value are
     * dropped, so a map holding only such entries gives "{}". Every value is stored as a JSON
     * string.
     */
    public static String toJson(final HashMap<String, String> hashMap) {
        if (hashMap == null || hashMap.size() == 0) {
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject("{}");
            for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key != null && key.length() > 0) {
                    if (value == null) {
                        continue;
                    }
                    if (value.length() <= 0) {
                        continue;
                    }
                    jsonObject.put(key, value);
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
        return jsonObject.toString();
    }
    
    /**
     * Snapshots the current public fields, including a copy of the links taken under the lock, so
     * that after reloading it can tell whether anything visible changed. The return value is true
     * only when a non-empty HOMEPAGE_JSON was found. When the database is closed, json stays "",
     * and applyJson clears the fields.
     */
    public static boolean refresh() {
        final int cacheId = HomepageConfig.cacheId;
        final boolean enabled = HomepageConfig.enabled;
        final String startPage = HomepageConfig.startPage;
        final boolean useHomepage = HomepageConfig.useHomepage;
        final String homepageType = HomepageConfig.homepageType;
        final String homepageAppKey = HomepageConfig.homepageAppKey;
        final String homepageUrl = HomepageConfig.homepageUrl;
        final LinkedHashMap<String, HomeLink> linkedHashMap = new LinkedHashMap<String, HomeLink>();
        if (HomepageConfig.homepageLinks != null) {
            synchronized (HomepageConfig.homepageLinks) {
                linkedHashMap.putAll(HomepageConfig.homepageLinks);
            }
        }
        final String backgroundImage = HomepageConfig.backgroundImage;
        final String homepageTitle = HomepageConfig.homepageTitle;
        final String applicationName = HomepageConfig.applicationName;
        isReady();
        boolean found = false;
        try {
            // Stays -1 unless a settings row is read, so an absent row followed by another absent
            // row compares as unchanged.
            HomepageConfig.cacheId = -1;
            String json = "";
            if (Database.isOpen()) {
                // Settings are looked up for the current user, then for the session key, then globally.
                String content = "";
                final Element user = AccessControl.getCurrentUser();
                if (user != null) {
                    Cursor cursor = null;
                    try {
                        // The per-user key joins catalog id and user id, for example catalog 3 and
                        // id 42 give TALVOVAN_SETTINGS_3_42.
                        cursor = Database.query(SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE", String.format("%s_%d_%d", "TALVOVAN_SETTINGS", user.getCatalogId(), user.getId())).selectColumns("EL_CONTENT", "OPERATION_INCREMENT_ID"));
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            content = cursor.getString(0);
                            HomepageConfig.cacheId = cursor.getInt(1);
                            found = true;
                        }
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (!found) {
                    // Uses the numeric user id, such as TALVOVAN_SETTINGS_17, or the login when
                    // access is login based; an empty login skips this lookup.
                    String key = String.valueOf(Session.getUserId());
                    if (AccessControl.isLoginBased()) {
                        key = Session.getLogin();
                    }
                    if (key.length() > 0) {
                        Cursor cursor = null;
                        try {
                            cursor = Database.query(SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE", String.format("%s_%s", "TALVOVAN_SETTINGS", key)).selectColumns("EL_CONTENT", "OPERATION_INCREMENT_ID"));
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                content = cursor.getString(0);
                                HomepageConfig.cacheId = cursor.getInt(1);
                                found = true;
                            }
                        }
                        finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                if (!found) {
                    Cursor cursor = null;
                    try {
                        // The global row is the last resort, and finding it does not set found,
                        // because found is recomputed from the extracted JSON below.
                        cursor = Database.query(SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE", "TALVOVAN_SETTINGS").selectColumns("EL_CONTENT", "OPERATION_INCREMENT_ID"));
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                content = cursor.getString(0);
                                HomepageConfig.cacheId = cursor.getInt(1);
                            }
                        }
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (content != null && content.length() > 0) {
                    // The row content is a tagged text whose HOMEPAGE_JSON tag holds the JSON that
                    // applyJson reads.
                    json = StringUtils.valueOrDefault((String) TagParser.parseTagValues(content).get("HOMEPAGE_JSON"), null);
                }
            }
            // found is reset here from the final JSON, so a row that existed but had no
            // HOMEPAGE_JSON still yields false.
            found = !StringUtils.isEmpty(json);
            applyJson(json);
        }
        finally {
            // An unchanged cache id ends here without comparing or notifying.
            if (HomepageConfig.cacheId == cacheId) {
                // Returning from this finally block also drops any exception thrown in the try, so
                // callers always get a boolean.
                return found;
            }
            // Fields are compared in a fixed order, and the first difference stops the checks. The
            // app key, the URL and the links are compared only when the new type makes them
            // relevant.
            boolean changed = enabled != HomepageConfig.enabled;
            if (!changed) {
                changed = StringUtils.isDifferent(startPage, HomepageConfig.startPage);
            }
            if (!changed) {
                changed = (useHomepage != HomepageConfig.useHomepage);
            }
            if (!changed) {
                changed = StringUtils.isDifferent(homepageType, HomepageConfig.homepageType);
            }
            if (!changed) {
                changed = StringUtils.isDifferent(backgroundImage, HomepageConfig.backgroundImage);
            }
            if (!changed) {
                changed = StringUtils.isDifferent(homepageTitle, HomepageConfig.homepageTitle);
            }
            if (!changed) {
                changed = StringUtils.isDifferent(applicationName, HomepageConfig.applicationName);
            }
            if (!changed && HomepageConfig.homepageType != null && HomepageConfig.homepageType.equals("app")) {
                changed = StringUtils.isDifferent(homepageAppKey, HomepageConfig.homepageAppKey);
            }
            if (!changed && HomepageConfig.homepageType != null && HomepageConfig.homepageType.equals("url")) {
                changed = StringUtils.isDifferent(homepageUrl, HomepageConfig.homepageUrl);
            }
            if (!changed && HomepageConfig.homepageType != null && HomepageConfig.homepageType.equals("links")) {
                // Links count as changed when the sizes differ, or when an old key maps to a
                // missing or unequal HomeLink under HomeLink.equals.
                changed = (linkedHashMap.size() != HomepageConfig.homepageLinks.size());
                if (!changed) {
                    for (final Map.Entry<String, HomeLink> entry : linkedHashMap.entrySet()) {
                        if (entry != null) {
                            final String key = entry.getKey();
                            final HomeLink oldLink = entry.getValue();
                            final HomeLink homeLink = HomepageConfig.homepageLinks.get(key);
                            if (oldLink == null && homeLink == null) {
                                continue;
                            }
                            if ((oldLink != null && homeLink == null) || (oldLink == null && homeLink != null)) {
                                changed = true;
                            }
                            else {
                                changed = !oldLink.equals(homeLink);
                            }
                            if (changed) {
                                break;
                            }
                        }
                    }
                }
            }
            // The notification is sent only when the cache id changed and at least one compared
            // field differs.
            if (changed) {
                MessageBus.send(190);
            }
        }
        return found;
    }
    
    /**
     * A null argument is stored in preferences as "", but the field keeps null, so a later
     * hasHomepage call runs ensureLoaded and reads back "".
     */
    public static void saveInfo(final String infoJson) {
        Database.Preferences.putString("APP_HOMEPAGE_INFO_JSON", StringUtils.valueOrDefault(infoJson, ""));
        HomepageConfig.infoJson = infoJson;
        parseInfoJson();
    }
    
    /**
     * An empty or null map makes toJson return null, which clears the stored info.
     */
    public static void save(final HashMap<String, String> hashMap) {
        saveInfo(toJson(hashMap));
    }
    
    /**
     * Loads only once. After a load infoJson is never null, even when the stored value is "", so
     * later calls do nothing and hasHomepage reparses it instead.
     */
    public static void ensureLoaded() {
        if (HomepageConfig.infoJson == null) {
            HomepageConfig.infoJson = Database.Preferences.getString("APP_HOMEPAGE_INFO_JSON", "");
            parseInfoJson();
        }
    }
}
