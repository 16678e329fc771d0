/*
 * Keeps per-element and per-category info item lists in two static in-memory maps, backed by JSON
 * text stored in a local database table. The getters check the map first; on a miss they read the
 * stored JSON, parse it into an InfoGroup or InfoSet and keep the result in the map. The setters
 * put the value in the map and write it back as JSON. A background task downloads element contents
 * for a list of ids, stores them in a second table and then posts a message. Every public path
 * that touches the database first calls ensureTables, which creates both tables once per process.
 */
package app.ui;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.CategoryRef;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.menu.ExpandableInfoItem;
import app.menu.ListItemData;

public class ElementInfoCache {

    /**
     * Holds InfoSet values keyed by category; filled lazily by getListInfo and directly by
     * setListInfo, and guarded by synchronizing on the map itself.
     */
    private static HashMap<CategoryRef, InfoSet> groupCache = new HashMap<>();
    /**
     * Holds InfoGroup values keyed by element; it is locked in the same way as the category map,
     * so a lookup and the fill that follows a miss happen as one step.
     */
    private static HashMap<Element, InfoGroup> listCache = new HashMap<>();
    /**
     * Set only after both CREATE statements have run, so a failure during creation makes the next
     * call check the tables again.
     */
    private static boolean tablesEnsured = false;

    /**
     * List items of a category, plus the edit settings URL that is serialized beside them.
     */
    public static class InfoSet {
        public ArrayList<ListItemData> items;
        public String editSettingsUrl;
        public InfoSet(ArrayList<ListItemData> items, String editSettingsUrl) {
            this.items = items;
            this.editSettingsUrl = editSettingsUrl;
        }
    }

    /**
     * Expandable items of an element, plus an edit settings URL and a parent group string; all
     * three round-trip through serializeInfo and parseInfoSets.
     */
    public static class InfoGroup {
        public ArrayList<ExpandableInfoItem> items;
        public String editSettingsUrl;
        public String parentGroupAsStr;
        public InfoGroup(ArrayList<ExpandableInfoItem> items, String editSettingsUrl, String parentGroupAsStr) {
            this.items = items;
            this.editSettingsUrl = editSettingsUrl;
            this.parentGroupAsStr = parentGroupAsStr;
        }
    }

    public static InfoGroup getGroupInfo(Element element) {
        ElementInfoCache.ensureTables();
        if (element == null) {
            return null;
        }
        InfoGroup info = null;
        if (ElementInfoCache.listCache != null) {
            synchronized (ElementInfoCache.listCache) {
                info = ElementInfoCache.listCache.get(element);
                if (info == null) {
                    // On a miss the stored JSON is parsed in group mode, and the database read
                    // happens while the lock is held. A null or empty result is not cached, so the
                    // next call reads the database again.
                    Object parsed = ElementInfoCache.parseInfoSets(ElementInfoCache.buildCacheKey(element), false);
                    if (parsed != null && parsed instanceof InfoGroup) {
                        info = ((InfoGroup) parsed);
                        ElementInfoCache.listCache.put(element, info);
                    }
                }
            }
        }
        return info;
    }

    public static void setGroupInfo(Element element, InfoGroup info) {
        ElementInfoCache.ensureTables();
        if (element == null) {
            return;
        } else if (ElementInfoCache.listCache == null) {
            return;
        } else {
            synchronized (ElementInfoCache.listCache) {
                // A null info clears only the in-memory entry and leaves the stored row, so a
                // later getGroupInfo reloads the last saved value from the database.
                if (info == null) {
                    ElementInfoCache.listCache.remove(element);
                } else {
                    ElementInfoCache.listCache.put(element, info);
                    ElementInfoCache.saveInfo(element, info);
                }
            }
            return;
        }
    }

    public static InfoSet getListInfo(CategoryRef category) {
        ElementInfoCache.ensureTables();
        if (category == null) {
            return null;
        }
        InfoSet info = null;
        if (ElementInfoCache.groupCache != null) {
            synchronized (ElementInfoCache.groupCache) {
                info = ElementInfoCache.groupCache.get(category);
                if (info == null) {
                    // Category counterpart of getGroupInfo: the stored JSON is parsed in list
                    // mode, and only a non-null InfoSet is cached.
                    Object parsed = ElementInfoCache.parseInfoSets(ElementInfoCache.buildCacheKey(category), true);
                    if (parsed != null && parsed instanceof InfoSet) {
                        info = ((InfoSet) parsed);
                        ElementInfoCache.groupCache.put(category, info);
                    }
                }
            }
        }
        return info;
    }

    public static void setListInfo(CategoryRef category, InfoSet info) {
        ElementInfoCache.ensureTables();
        if (category == null) {
            return;
        } else if (ElementInfoCache.groupCache == null) {
            return;
        } else {
            synchronized (ElementInfoCache.groupCache) {
                if (info == null) {
                    ElementInfoCache.groupCache.remove(category);
                } else {
                    ElementInfoCache.groupCache.put(category, info);
                    ElementInfoCache.saveInfo(category, info);
                }
            }
            return;
        }
    }

    /**
     * Called at the start of most public methods, so callers never need to create the schema
     * themselves; the IF NOT EXISTS clause also keeps a repeated creation harmless.
     */
    public static void ensureTables() {
        if (ElementInfoCache.tablesEnsured) {
            return;
        }
        // Cached info is keyed by the pair of catalog id and element id, so each element has at
        // most one JSON row per catalog.
        if (!Database.tableExists("ELEMENT_INFO_CACHES")) {
            StringBuilder cachesSql = new StringBuilder();
            cachesSql.append("CREATE TABLE IF NOT EXISTS [ELEMENT_INFO_CACHES]\n");
            cachesSql.append("(\n");
            cachesSql.append("  [EIC_CAT_ID] integer NOT NULL,\n");
            cachesSql.append("  [EIC_EL_ID] integer NOT NULL,\n");
            cachesSql.append("  [EIC_INFO_JSON] TEXT NULL,\n");
            cachesSql.append("    CONSTRAINT ELEMENT_INFO_CACHES_KEY PRIMARY KEY (EIC_CAT_ID, EIC_EL_ID)\n");
            cachesSql.append(")");
            Database.execSql(cachesSql.toString());
        }
        // Downloaded element contents are keyed by the element id string, with the content and a
        // date string stored beside it.
        if (!Database.tableExists("DEMO_ELEMENT_INFOS")) {
            StringBuilder demoSql = new StringBuilder();
            demoSql.append("CREATE TABLE IF NOT EXISTS [DEMO_ELEMENT_INFOS]\n");
            demoSql.append("(\n");
            demoSql.append("  [DEI_MINITEL] VARCHAR(255),\n");
            demoSql.append("  [DEI_CONTENT] TEXT,\n");
            demoSql.append("  [DEI_LAST_DATE] VARCHAR(255),\n");
            demoSql.append("    CONSTRAINT DEMO_ELEMENT_INFOS_KEY PRIMARY KEY (DEI_MINITEL)\n");
            demoSql.append(")");
            Database.execSql(demoSql.toString());
        }
        ElementInfoCache.tablesEnsured = true;
    }

    /**
     * Returns the stored info JSON text for the element, looked up by catalog id and element id;
     * that text is what the getters hand to parseInfoSets.
     */
    public static String buildCacheKey(Element element) {
        ElementInfoCache.ensureTables();
        if (element == null) {
            return null;
        }
        return SqlUtils.ElementInfoCaches.getInfoJson(element.getCatalogId(), element.getId());
    }

    /**
     * Writes nothing when serializeInfo yields null, which happens when none of the items holds a
     * usable key and value.
     */
    public static void saveInfo(Element element, Object info) {
        ElementInfoCache.ensureTables();
        if (element != null && info != null) {
            String json = ElementInfoCache.serializeInfo(info);
            SqlUtils.ElementInfoCaches.saveInfo(element.getCatalogId(), element.getId(), json);
        }
    }

    /**
     * In list mode (asListItems true) only ListItemData is collected and an InfoSet is returned;
     * otherwise only ExpandableInfoItem is collected and an InfoGroup is returned. Malformed JSON,
     * a missing or empty infoItems array, or an array in which no item parses all give null.
     */
    public static Object parseInfoSets(String json, boolean asListItems) {
        ElementInfoCache.ensureTables();
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        JSONObject root = null;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
        }
        if (root == null) {
            return null;
        }
        JSONArray itemsJson = NewsParser.optJsonArray(root, "infoItems", null);
        if ((itemsJson == null) || (itemsJson.length() == 0)) {
            return null;
        } else {
            ArrayList<ListItemData> listItems = null;
            ArrayList<ExpandableInfoItem> groupItems = null;
            // Acts as a flag: it becomes 1 once any item parses, and a single bad entry is skipped
            // without stopping the loop.
            int found = 0;
            int index = 0;
            while (index < itemsJson.length()) {
                try {
                    Object item = ElementInfoCache.parseInfoItem(itemsJson.getJSONObject(index), asListItems);
                    if (item != null) {
                        if (!asListItems) {
                            if (groupItems == null) {
                                groupItems = new ArrayList<>();
                            }
                            groupItems.add(((ExpandableInfoItem) item));
                        } else {
                            if (listItems == null) {
                                listItems = new ArrayList<>();
                            }
                            listItems.add(((ListItemData) item));
                        }
                        found = 1;
                    }
                } catch (Exception e) {
                }
                index += 1;
            }
            if (found == 0) {
                return null;
            } else {
                String editSettingsUrl = NewsParser.optString(root, "editSettingsUrl", null);
                // In group mode, or when no list items exist, the group branch is taken; it still
                // returns null if no group items were built.
                if ((!asListItems) || ((listItems == null) || (listItems.size() <= 0))) {
                    if ((groupItems != null) && (groupItems.size() > 0)) {
                        String parentGroup = NewsParser.optString(root, "parentGroupAsStr", null);
                        return new InfoGroup(groupItems, editSettingsUrl, parentGroup);
                    }
                    return null;
                } else {
                    return new InfoSet(listItems, editSettingsUrl);
                }
            }
        }
    }

    /**
     * Builds one item from its infoValues object and drops empty keys and values. For example
     * {"infoValues":{"title":"A","x":""},"customId":3} in list mode gives a ListItemData with data
     * {title=A} and order 3.
     */
    public static Object parseInfoItem(JSONObject itemJson, boolean asListItem) {
        if (itemJson == null) {
            return null;
        }
        JSONObject values = NewsParser.optJsonObject(itemJson, "infoValues", null);
        if (values == null || values.length() == 0) {
            return null;
        }
        HashMap<String, String> data = new HashMap<>();
        Iterator<String> keys = values.keys();
        if (keys != null) {
            while (keys.hasNext()) {
                String key = keys.next();
                if (!StringUtils.isNullOrEmpty(key)) {
                    String value = NewsParser.optString(values, key, null);
                    if (!StringUtils.isNullOrEmpty(value)) {
                        data.put(key, value);
                    }
                }
            }
        }
        if (data.size() == 0) {
            return null;
        } else {
            // A missing customId gives order -1, which matches itemToJson omitting customId for
            // negative orders.
            int order = NewsParser.optInt(itemJson, "customId", -1);
            Object item;
            if (!asListItem) {
                ExpandableInfoItem expandable = new ExpandableInfoItem(data);
                expandable.order = order;
                // Read only for expandable items and defaulting to false, because itemToJson
                // writes the field only when it is true.
                expandable.moreBtnExpanded = NewsParser.optBoolean(itemJson, "moreBtnExpanded", false);
                item = expandable;
            } else {
                ListItemData listItem = new ListItemData(data);
                listItem.order = order;
                item = listItem;
            }
            return item;
        }
    }

    /**
     * Inverse of parseInfoSets: yields
     * {"infoItems":[...],"editSettingsUrl":...,"parentGroupAsStr":...}. Returns null for any other
     * type, or when no item converts, even if editSettingsUrl is set.
     */
    public static String serializeInfo(Object info) {
        if (info == null) {
            return null;
        }
        String editSettingsUrl = null;
        String parentGroup = null;
        JSONObject root = null;
        JSONArray itemsJson = null;
        if ((info instanceof InfoGroup)) {
            editSettingsUrl = ((InfoGroup) info).editSettingsUrl;
            parentGroup = ((InfoGroup) info).parentGroupAsStr;
            ArrayList<ExpandableInfoItem> groupItems = ((InfoGroup) info).items;
            if (groupItems != null) {
                int index = 0;
                while (index < groupItems.size()) {
                    JSONObject itemJson = ElementInfoCache.itemToJson(groupItems.get(index));
                    if (itemJson != null) {
                        // The root object is created lazily on the first converted item, which is
                        // how an info without usable items serializes to null.
                        if (root == null) {
                            root = new JSONObject();
                        }
                        if (itemsJson == null) {
                            itemsJson = new JSONArray();
                        }
                        itemsJson.put(itemJson);
                    }
                    index += 1;
                }
            }
        } else if (!(info instanceof InfoSet)) {
            return null;
        } else {
            editSettingsUrl = ((InfoSet) info).editSettingsUrl;
            ArrayList<ListItemData> listItems = ((InfoSet) info).items;
            if (listItems != null) {
                int index = 0;
                while (index < listItems.size()) {
                    JSONObject itemJson = ElementInfoCache.itemToJson(listItems.get(index));
                    if (itemJson != null) {
                        if (root == null) {
                            root = new JSONObject();
                        }
                        if (itemsJson == null) {
                            itemsJson = new JSONArray();
                        }
                        itemsJson.put(itemJson);
                    }
                    index += 1;
                }
            }
        }
        // The URL and parent group are attached only when a root exists; a null parentGroup, as
        // for every InfoSet, leaves the key out.
        if ((root != null) && ((itemsJson != null) && (itemsJson.length() > 0))) {
            try {
                root.put("infoItems", itemsJson);
            } catch (Exception e) {
            }
        }
        if ((root != null) && (editSettingsUrl != null)) {
            try {
                root.put("editSettingsUrl", editSettingsUrl);
            } catch (Exception e) {
            }
        }
        if ((root != null) && (parentGroup != null)) {
            try {
                root.put("parentGroupAsStr", parentGroup);
            } catch (Exception e) {
            }
        }
        if (root == null) {
            return null;
        } else {
            return root.toString();
        }
    }

    /**
     * Converts one item into {"infoValues":{...}} with optional customId and moreBtnExpanded. An
     * item of another type, or one whose data has no non-empty key and value pair, gives null.
     */
    public static JSONObject itemToJson(Object item) {
        JSONObject result;
        if (item == null) {
            return null;
        }
        HashMap<String, String> data = null;
        int order = -1;
        boolean expanded = false;
        if ((item instanceof ExpandableInfoItem)) {
            expanded = ((ExpandableInfoItem) item).moreBtnExpanded;
            order = ((ExpandableInfoItem) item).order;
            data = ((ExpandableInfoItem) item).getData();
        } else if ((item instanceof ListItemData)) {
            order = ((ListItemData) item).order;
            data = ((ListItemData) item).getData();
        }
        if ((data == null) || (data.size() == 0)) {
            return null;
        } else {
            JSONObject values = null;
            Iterator<Map.Entry<String, String>> entries = data.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils.isNullOrEmpty(key)) {
                    continue;
                }
                if (StringUtils.isNullOrEmpty(value)) {
                    continue;
                }
                if (values == null) {
                    values = new JSONObject();
                }
                try {
                    values.put(key, value);
                } catch (Exception e) {
                }
            }
            JSONObject itemJson = null;
            if (values != null) {
                try {
                    itemJson = new JSONObject();
                    itemJson.put("infoValues", values);
                } catch (Exception e) {
                }
            }
            // A negative order, as with the -1 default, is not written, so parsing it back yields
            // -1 again.
            if ((itemJson != null) && (order >= 0)) {
                try {
                    itemJson.put("customId", order);
                } catch (Exception e) {
                }
            }
            // Only a true flag is written, which keeps the JSON short; false is restored as the
            // default when the JSON is parsed.
            if ((itemJson == null) || (!expanded)) {
                result = itemJson;
            } else {
                try {
                    itemJson.put("moreBtnExpanded", expanded);
                    result = itemJson;
                } catch (Exception e) {
                    result = itemJson;
                }
            }
            return result;
        }
    }

    /**
     * Returns the stored date string for the id from the downloaded element table, or null for a
     * null id.
     */
    public static String readStoredContent(String id) {
        ElementInfoCache.ensureTables();
        if (id == null) {
            return null;
        }
        return SqlUtils.DemoElementInfos.getLastDate(id);
    }

    /**
     * Null or empty lists start no task; otherwise the ids are handed to a FetchInfoTask, which
     * copies them.
     */
    public static void fetchFromServer(ArrayList<String> ids) {
        if (ids == null) {
            return;
        }
        if (ids.size() == 0) {
            return;
        }
        new ElementInfoCache.FetchInfoTask(ids).execute(new Void[0]);
    }

    /**
     * Rebuilds display text from the stored content. JSON holding names becomes el_content
     * followed by tagged names, for example {"el_content":"Hi","name0":"N"} becomes
     * Hi<name0>N</name0>.
     */
    public static String formatElementContent(String id) {
        ElementInfoCache.ensureTables();
        if (id == null) {
            return null;
        }
        String content = SqlUtils.DemoElementInfos.getContent(id);
        if (content != null) {
            try {
                StringBuilder builder = new StringBuilder();
                // Content that was stored as plain text fails to parse here and is returned
                // unchanged, as is JSON that has none of the four keys.
                JSONObject stored = new JSONObject(content);
                if (stored.has("el_content")) {
                    builder.append(stored.getString("el_content"));
                }
                if (stored.has("name0")) {
                    builder.append("<name0>");
                    builder.append(stored.get("name0"));
                    builder.append("</name0>");
                }
                if (stored.has("name1")) {
                    builder.append("<name1>");
                    builder.append(stored.get("name1"));
                    builder.append("</name1>");
                }
                if (stored.has("name2")) {
                    builder.append("<name2>");
                    builder.append(stored.get("name2"));
                    builder.append("</name2>");
                }
                if (builder.length() > 0) {
                    content = builder.toString();
                }
            } catch (Exception e) {
            }
        }
        return content;
    }

    /**
     * Downloads contents for the ids it was built with, stores each one through parseAndStore, and
     * afterwards sends the pending id list on the message bus.
     */
    public static class FetchInfoTask extends BaseTask {

        public FetchInfoTask(ArrayList<String> ids) {
            super();
            this.pendingIds = new ArrayList<>();
            if (ids != null) {
                this.pendingIds.addAll(ids);
            }
        }

        /**
         * Accepts a response whose result is ok or the deleted-or-hidden text, compared ignoring
         * case. Then stores each entry under infos, keyed by its id; any parse error ends the loop
         * without error.
         */
        private void parseAndStore(String response) {
            if ((response == null) || (response.length() == 0)) {
                return;
            }
            try {
                JSONObject root = new JSONObject(response);
                String result = NewsParser.optString(root, "result", null);
                if (result == null) {
                    return;
                } else if (!result.toLowerCase().equals("ok")
                        && !result.toLowerCase().equals("deleted or hidden item found")) {
                    return;
                }
                JSONObject infos = NewsParser.optJsonObject(root, "infos", null);
                if (infos == null) {
                    return;
                }
                Iterator<String> keys = infos.keys();
                if (keys == null) {
                    return;
                }
                while (keys.hasNext()) {
                    String id = keys.next();
                    if (id != null) {
                        JSONObject info = NewsParser.optJsonObject(infos, id, null);
                        if (info == null) {
                            continue;
                        }
                        String content = NewsParser.optString(info, "el_content", "");
                        String name0 = NewsParser.optString(info, "name_0", null);
                        String name1 = NewsParser.optString(info, "name_1", null);
                        String name2 = NewsParser.optString(info, "name_2", null);
                        // names are stored together with the content as one JSON object
                        if ((name0 != null) || (((name1 != null) || (name2 != null)))) {
                            // With at least one name present, the stored text becomes JSON, for
                            // example el_content "Hi" and name_0 "N" give
                            // {"el_content":"Hi","name0":"N"}, which formatElementContent reads
                            // back; without names the raw el_content is stored.
                            JSONObject combined = new JSONObject();
                            combined.put("el_content", content);
                            if (name0 != null) {
                                combined.put("name0", name0);
                            }
                            if (name1 != null) {
                                combined.put("name1", name1);
                            }
                            if (name2 != null) {
                                combined.put("name2", name2);
                            }
                            content = combined.toString();
                        }
                        // A missing date is stored as an empty string rather than null.
                        String dateAdded = NewsParser.optString(info, "el_dateadd", "");
                        ElementInfoCache.ensureTables();
                        SqlUtils.DemoElementInfos.saveElementInfo(id, content, dateAdded);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Copy of the ids given to the constructor; it is read both to build the request and to
         * report which ids were requested.
         */
        private ArrayList<String> pendingIds;

        @Override
        protected Void doInBackground(Void... params) {
            // Joins the non-empty ids, each URL-encoded, with commas, for example ["12","","34"]
            // gives 12,34; if none remain, no request is made.
            StringBuilder ids = new StringBuilder("");
            if (this.pendingIds.size() > 0) {
                int index = 0;
                while (index < this.pendingIds.size()) {
                    String id = this.pendingIds.get(index);
                    if (!StringUtils.isNullOrEmpty(id)) {
                        if (ids.length() > 0) {
                            ids.append(",");
                        }
                        ids.append(StringUtils.urlEncode(id));
                    }
                    index += 1;
                }
            }
            if (ids.length() > 0) {
                // the URL template carries a placeholder for the comma separated id list
                String url = ServerUrls.getElementInfoUrl().replace("__MINITELS__", ids.toString());
                if (url.length() > 0) {
                    try {
                        HttpURLConnection connection = ((HttpURLConnection) new URL(url).openConnection());
                        UserAgentHelper.applyUserAgent(connection);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("charset", "utf-8");
                        connection.setUseCaches(false);
                        // Only a 200 response with a non-empty body is parsed; any other status or
                        // an exception ends the method with nothing stored.
                        if (connection.getResponseCode() == 200) {
                            String body = StringUtils.readStream(connection.getInputStream());
                            if ((body != null) && (body.length() != 0)) {
                                this.parseAndStore(body);
                                return null;
                            }
                        }
                        Log2.closeConnection(connection);
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the download succeeded, and passes the full requested id list
            // with message code 192.
            MessageBus.send(192, 0, 0, this.pendingIds);
        }
    }
}
