/*
 * Turns incoming message text into structured data and builds display labels for reposted
 * material. ParsedMessage.parse checks whether the text is a JSON object; if so, it pulls out the
 * message text, initial-author fields, the repost_info and news_info string maps and four extra
 * ids, and otherwise keeps the input as plain text. Repost and OriginalPost are filled from String
 * maps with fixed key names, convert values through parseType and parseBoolean, and look up their
 * catalog Element only when first asked. The static opt helpers read org.json values and return
 * defaults instead of throwing, and flatten turns nested JSON into path-keyed strings.
 */
package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;

/**
 * Holds only static nested types and static helpers; the outer class keeps no state of its own.
 */
public class NewsParser {

    /**
     * One instance can be reused for many messages: parse clears all per-message fields first, but
     * keeps the chat element while the catalog and object ids stay the same.
     */
    public static class ParsedMessage{
        /**
         * Null unless the JSON has a repost_info object; holds only the entries that optString
         * returns as non-null, so empty-string values are dropped.
         */
        public HashMap<String,String> repostInfo;
        public HashMap<String,String> newsInfo;
        //-- для бизона --//
        public String talvovanMaterialId;
        public String talvovanPostId;
        public String talvovanPostType;
        public String talvovanOriginalSourceMaterialId;
        private String initialAuthorAsStr = null;
        private String initialAuthorName = null;
        /**
         * -1 means the JSON had no usable initial_msg_date or the input was not JSON.
         */
        private int initialMsgDate = -1;
        private Element chat = null;
        private boolean reposted = false;
        private boolean newsLinked = false;
        private String text;
        public void parse(int catalogId, int objectId, String textIn) {
            // Clears everything first, so a message without these keys cannot keep values left
            // over from the previous parse.
            repostInfo = null; newsInfo = null;
            reposted = false; newsLinked = false;
            initialAuthorAsStr = null; initialAuthorName = null; initialMsgDate = -1;
            //-- для бизона --//
            talvovanMaterialId=null; talvovanPostId=null; talvovanPostType=null; talvovanOriginalSourceMaterialId=null;
            // Keeps the cached chat only when both ids match the new call; otherwise it is dropped
            // and looked up again below.
            if (chat==null || chat.getCatalogId()!=catalogId || chat.getId()!=objectId) { chat = null; }
            // A zero catalog or object id skips the lookup, so chat stays null and no chat name is
            // set later.
            if (chat==null && catalogId!=0 && objectId!=0) {
                chat = CatalogManager.getElement(catalogId, objectId);
            }
            JSONObject obj = null; try {
                // Input whose first character is not an opening brace is taken as plain text, and
                // the JSON fields stay in their cleared state.
                if (StringUtils.firstChar(textIn)!='{') { text = textIn; return; }
                obj = new JSONObject(textIn);
                text = optString(obj, "message", null);
                // optString returns null for a missing, JSON-null or empty message, so such JSON
                // is shown as the raw input string.
                if (text == null) { this.text = textIn; return; }
                //-- имя чата --//
                if (chat!=null) { chat.setName(optString(obj, "name", "")); }
                initialAuthorAsStr = optString(obj, "initial_author_as_str", null);
                initialAuthorName = optString(obj, "initial_author_name", "");
                // optInt returns the default on a missing key and on a value that cannot be read
                // as an int, so a bad date does not abort the parse.
                initialMsgDate = optInt(obj, "initial_msg_date", -1);
                //-- информация о репосте --//
                JSONObject m;
                if (obj.has("repost_info")) {
                    // Has its own try, so a bad repost_info only drops this map and the steps
                    // after it still run.
                    try {
                        m = optJsonObject(obj, "repost_info", null);
                        if (m!=null) {
                            // Copies every key whose value optString reads as non-empty; for
                            // example {"a":"x","b":""} gives a map with only a=x.
                            Iterator<?> iterator = m.keys();
                            String k; repostInfo = new HashMap<>();
                            while (iterator.hasNext()) {
                                k = iterator.next().toString();
                                String s = optString(m, k, null);
                                if (s != null) {
                                    repostInfo.put(k, s);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log2.logException(ex);
                        // Any partial map built before the failure is discarded.
                        repostInfo = null;
                    }
                }
                //-- информация о посте-новости --//
                if (obj.has("news_info")) {
                    // Handled the same way as repost_info, on its own, so a failure in one map
                    // does not clear the other.
                    try {
                        m = optJsonObject(obj, "news_info", null);
                        if (m!=null) {
                            Iterator<?> iterator = m.keys();
                            String k; newsInfo = new HashMap<>();
                            while (iterator.hasNext()) {
                                k = iterator.next().toString();
                                String s = optString(m, k, null);
                                if (s != null) {
                                    newsInfo.put(k, s);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log2.logException(ex);
                        newsInfo = null;
                    }
                }
                //-- для бизона --//
                talvovanMaterialId = optString(obj, "talvovan_material_id", null);
                talvovanPostId = optString(obj, "talvovan_post_id", null);
                talvovanPostType = optString(obj, "talvovan_post_type", null);
                talvovanOriginalSourceMaterialId = optString(obj, "talvovan_original_source_material_id", null);
            } catch (Exception ex) {
                Log2.error("JsonEx", "MessageFormatParser(init):", ex);
                this.text = textIn;
                return;
            }
        }
        public String getText() { return this.text; }
        public int getInitialMsgDate() { return this.initialMsgDate; }
        /**
         * Builds a new Element from the stored author string on each call and gives it the stored
         * name. It returns null when there is no author or when parsing throws.
         */
        public Element getInitialAuthorChat() {
            if (initialAuthorAsStr==null) { return null; }
            try {
                Element e = CatalogManager.parseElement(initialAuthorAsStr);
                e.setName(initialAuthorName);
                return e;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Holds one reposted item as flat fields with non-null string defaults, so equals can call
     * equals on them directly. The two Element fields are caches filled on demand.
     */
    public static class Repost {
        public String reposterId = "";
        public String reposterName = "";
        /**
         * The map constructor stores 2 only for "female" and 1 for anything else, so 0 remains
         * only when the map is null.
         */
        public byte reposterGender = 0; // 1=male, 2=female
        public String reposterAvatarUrl = "";
        public int repostDate = 0;
        /**
         * Filled through parseType, so -1 stands for any type name it does not recognise.
         */
        public int originalType = -1; // 0=news, 1=event, 2=press, 3=article
        public int originalDate = 0;
        public int originalOfficialDate = 0;
        public String originalPictureUrl = "";
        public String originalTitle = "";
        public String originalText = "";
        public String originalCreatorId = "";
        public String originalCreatorName = "";
        public String originalCreatorAvatarUrl = "";
        public boolean originalTextShortened = false;
        public String originalTalvovanUrl = "";
        public boolean commentsClosed = false;
        public String repostIdValue = "";
        public Element reposterChat = null;
        public Element originalChat = null;
        public boolean closedNews = false;
        public String originUrl = null;
        /**
         * Resolves the reposter once from reposterId: parseId puts the object id in first and the
         * catalog id in second. The lookup runs only when both are non-negative. A null result is
         * not cached, so the next call tries again.
         */
        public Element getReposterChat() {
            if (reposterChat==null) {
                AppLog.ElementId cid = Element.parseId(reposterId);
                int catalogId = cid.second, objectId = cid.first;
                if (catalogId>=0 && objectId>=0) {
                    reposterChat = CatalogManager.getElement(catalogId, objectId);
                }
                if (reposterChat!=null) {
                    // Copies the repost's own name and avatar onto the catalog element each time
                    // it is first resolved, overwriting what the element held.
                    reposterChat.setName(reposterName);
                    reposterChat.setAvatarUrl(reposterAvatarUrl);
                }
            }
            return reposterChat;
        }
        /**
         * Same lazy lookup as getReposterChat, using the original creator's id, name and avatar.
         */
        public Element getOriginalChat() {
            if (originalChat==null) {
                AppLog.ElementId cid = Element.parseId(originalCreatorId);
                int catalogId = cid.second, objectId = cid.first;
                if (catalogId>=0 && objectId>=0) {
                    originalChat = CatalogManager.getElement(catalogId, objectId);
                }
                if (originalChat!=null) {
                    originalChat.setName(originalCreatorName);
                    originalChat.setAvatarUrl(originalCreatorAvatarUrl);
                }
            }
            return originalChat;
        }
        @Override
        public boolean equals(Object obj) {
            if (this==obj) { return true; }
            if (obj==null || getClass()!=obj.getClass()) { return false; }
            Repost repost = (Repost) obj;
            if (!reposterId.equals(repost.reposterId)) { return false; }
            if (!reposterName.equals(repost.reposterName)) { return false; }
            if (reposterGender != repost.reposterGender) { return false; }
            if (!reposterAvatarUrl.equals(repost.reposterAvatarUrl)) { return false; }
            if (repostDate!=repost.repostDate) { return false; }
            if (originalType!=repost.originalType) { return false; }
            if (originalDate!=repost.originalDate) { return false; }
            if (originalOfficialDate!=repost.originalOfficialDate) { return false; }
            if (!originalPictureUrl.equals(repost.originalPictureUrl)) { return false; }
            if (!originalTitle.equals(repost.originalTitle)) { return false; }
            if (!originalText.equals(repost.originalText)) { return false; }
            if (!originalCreatorId.equals(repost.originalCreatorId)) { return false; }
            if (!originalCreatorName.equals(repost.originalCreatorName)) { return false; }
            if (!originalCreatorAvatarUrl.equals(repost.originalCreatorAvatarUrl)) { return false; }
            if (!this.originalTalvovanUrl.equals(repost.originalTalvovanUrl)) { return false; }
            if (originalTextShortened!=repost.originalTextShortened) { return false; }
            if (commentsClosed!=repost.commentsClosed) { return false; }
            if (!repostIdValue.equals(repost.repostIdValue)) { return false; }
            // (!a)==b is true exactly when the flags differ, so this returns false on a closedNews
            // mismatch.
            if (!closedNews==repost.closedNews) { return false; }
            // originUrl is the only field that may be null, hence the null-aware comparison.
            if (!StringUtils.equalsNullable(originUrl, repost.originUrl)) { return false; }
            return true;
        }
        /**
         * Prefers the resolved element's name. Since getOriginalChat already copied
         * originalCreatorName onto it, the two differ only if the element's name was changed
         * later.
         */
        public String getAuthorName() {
            Element element = getOriginalChat();
            if (element!=null) { return element.getName(); }
            return originalCreatorName;
        }
        public String getOriginalCreatorName() { return originalCreatorName; }
        public String getOriginalCreatorAvatarUrl() { return originalCreatorAvatarUrl; }
        public int getOriginalType() { return originalType; }
        /**
         * Nominative labels for the four known types; -1 or any other value gets the generic
         * "Материал".
         */
        public String getTypeName() {
            switch(originalType) {
                case Repost.ORIGINAL_TYPE_NEWS:
                    return "Новость";
                case Repost.ORIGINAL_TYPE_EVENT:
                    return "Событие";
                case Repost.ORIGINAL_TYPE_PRESS:
                    return "Пресс-релиз";
                case Repost.ORIGINAL_TYPE_ARTICLE:
                    return "Статья";
                default:
                    return "Материал";
            }
        }

        // константы для типов оригинального сообщения
        public static final int ORIGINAL_TYPE_NEWS = 0;
        public static final int ORIGINAL_TYPE_EVENT = 1;
        public static final int ORIGINAL_TYPE_PRESS = 2;
        public static final int ORIGINAL_TYPE_ARTICLE = 3;

        // Метод для получения ключа чата в формате "objectId:catalogId"
        public String getChatKey() {
            // Resolves the chat lazily if needed; for example, element id 42 in catalog 7 gives
            // "42:7", and an unresolved creator gives null.
            Element chat = getOriginalChat();
            if (chat != null) {
                return String.format("%d:%d", chat.getId(), chat.getCatalogId());
            }
            return null;
        }
        /**
         * Builds a one-line HTML snippet: an optional date, the reposter in bold, a verb form
         * chosen by gender, the material type in accusative case, then the original author in
         * bold.
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            // A date of 0 or less is omitted rather than formatted.
            if (repostDate>0) { sb.append(StringUtils.formatDate(repostDate) + " "); }
            // Calling getReposterChat first triggers the lookup, so the field read right after is
            // already filled when the lookup succeeds. "???" marks a reposter that could not be
            // resolved.
            sb.append(String.format("<b>%s</b>", (getReposterChat()!=null?reposterChat.getName():"???")));
            // Only gender 2 gets the feminine verb form; 1, 0 and any other value get the
            // masculine one.
            if (reposterGender==2) {
                sb.append(" репостила ");
            } else {
                sb.append(" репостил ");
            }
            switch(originalType) {
                case Repost.ORIGINAL_TYPE_NEWS:
                    sb.append("новость ");
                    break;
                case Repost.ORIGINAL_TYPE_EVENT:
                    sb.append("событие ");
                    break;
                case Repost.ORIGINAL_TYPE_PRESS:
                    sb.append("пресс-релиз ");
                    break;
                case Repost.ORIGINAL_TYPE_ARTICLE:
                    sb.append("статью ");
                    break;
                default:
                    sb.append("материал ");
            }
            sb.append(String.format("<b>%s</b>", (getOriginalChat()!=null?originalChat.getName():"???")));

            return sb.toString();
        }

        /**
         * A null map leaves every field at its declared default. Missing keys fall back to empty
         * strings, 0 dates, type -1 and false flags.
         */
        public Repost(Map<String,String> v) {
            if (v==null) { return; }

            this.reposterId = StringUtils.orDefault(v.get("reposter_id"), "");
            this.reposterName = StringUtils.orDefault(v.get("reposter_name"), "");
            this.reposterGender = StringUtils.orDefault(v.get("reposter_gender"), "").toLowerCase().equals("female") ? (byte)2 : (byte)1; // 1=male, 2=female
            this.reposterAvatarUrl = StringUtils.orDefault(v.get("reposter_avatar_url"), "");
            // The repost date is read from "reposter_repost_date", not "repost_date".
            this.repostDate = StringUtils.toInt(v.get("reposter_repost_date"), 0);
            this.originalType = NewsParser.parseType(StringUtils.orDefault(v.get("original_type"), ""));
            this.originalDate = StringUtils.toInt(v.get("original_date"), 0);
            this.originalOfficialDate = StringUtils.toInt(v.get("original_official_date"), 0);
            this.originalPictureUrl = StringUtils.orDefault(v.get("original_picture_url"), "");
            this.originalTitle = StringUtils.orDefault(v.get("original_title"), "");
            this.originalText = StringUtils.orDefault(v.get("original_text"), "");
            this.originalCreatorId = StringUtils.orDefault(v.get("original_creator_id"), "");
            this.originalCreatorName = StringUtils.orDefault(v.get("original_creator_name"), "");
            this.originalCreatorAvatarUrl = StringUtils.orDefault(v.get("original_creator_avatar_url"), "");
            this.originalTalvovanUrl = StringUtils.orDefault(v.get("original_talvovan_url"), "");
            // Only "true" in any case counts here, whereas parseBoolean below would also accept
            // "1".
            this.originalTextShortened = StringUtils.orDefault(v.get("original_text_shorten"), "false").toLowerCase().equals("true");
            this.commentsClosed = NewsParser.parseBoolean(StringUtils.orDefault(v.get("comments_closed"), ""), false);
            this.repostIdValue = StringUtils.orDefault(v.get("repost_id"), "");
            this.closedNews = NewsParser.parseBoolean(StringUtils.orDefault(v.get("is_closed_news"), ""), false);
            // "origin" holds a JSON string whose "url" becomes originUrl; a missing key, malformed
            // JSON or a missing or empty url leaves it null without an error.
            try{
                String o=StringUtils.orDefault(v.get("origin"), null);
                this.originUrl= o==null ? null : NewsParser.optString(new JSONObject(o),"url",null);
            }catch (Exception ignore){}
        }
    }
    /**
     * Same original-material fields as Repost but without reposter data. It is filled from the
     * same "original_*" map keys, so one map can feed both types.
     */
    public static class OriginalPost {
        public int type = -1;
        public int date = 0;
        public int officialDate = 0;
        public String pictureUrl = "";
        public String title = "";
        public String text = "";
        public String creatorId = "";
        public String creatorName = "";
        public String creatorAvatarUrl = "";
        public String talvovanUrl = "";
        public boolean textShortened = false;
        public boolean commentsClosed = false;
        public boolean closedNews = false;
        public String originUrl = null;

        public Element chat = null;

        public String getAuthorName() {
            Element element = getChat();
            if (element!=null) { return element.getName(); }
            return creatorName;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Resolves the creator element once from creatorId when both parsed ids are non-negative,
         * then copies creatorName and creatorAvatarUrl onto it. A failed lookup is retried on the
         * next call.
         */
        public Element getChat() {
            if (this.chat==null) {
                AppLog.ElementId cid = Element.parseId(creatorId);
                int catalogId = cid.second, objectId = cid.first;
                if (catalogId>=0 && objectId>=0) {
                    this.chat = CatalogManager.getElement(catalogId, objectId);
                }
                if (this.chat!=null) {
                    this.chat.setName(creatorName);
                    this.chat.setAvatarUrl(creatorAvatarUrl);
                }
            }
            return this.chat;
        }

        // константы для типов оригинального сообщения
        public static final int ORIGINAL_TYPE_NEWS = 0;
        public static final int ORIGINAL_TYPE_EVENT = 1;
        public static final int ORIGINAL_TYPE_PRESS = 2;
        public static final int ORIGINAL_TYPE_ARTICLE = 3;

        public String getCreatorName() { return creatorName; }

        public String getCreatorAvatarUrl() { return creatorAvatarUrl; }

        public String getTypeLabel() {
            switch (type) {
                case ORIGINAL_TYPE_NEWS: return "Новость";
                case ORIGINAL_TYPE_EVENT: return "Событие";
                case ORIGINAL_TYPE_PRESS: return "Пресс-релиз";
                case ORIGINAL_TYPE_ARTICLE: return "Статья";
                default: return "Материал";
            }
        }

        // Метод для получения ключа чата в формате "objectId:catalogId"
        public String getChatKey() {
            // Example: creator element id 5 in catalog 3 gives "5:3"; null when the creator cannot
            // be resolved.
            Element chat = getChat();
            if (chat != null) {
                return String.format("%d:%d", chat.getId(), chat.getCatalogId());
            }
            return null;
        }

        /**
         * A null map keeps the defaults. Boolean and origin handling match the Repost constructor
         * key by key.
         */
        public OriginalPost(Map<String,String> v) {
            if (v==null) { return; }

            this.type = NewsParser.parseType(StringUtils.orDefault(v.get("original_type"), ""));
            this.date = StringUtils.toInt(v.get("original_date"), 0);
            this.officialDate = StringUtils.toInt(v.get("original_official_date"), 0);
            this.pictureUrl = StringUtils.orDefault(v.get("original_picture_url"), "");
            this.title = StringUtils.orDefault(v.get("original_title"), "");
            this.text = StringUtils.orDefault(v.get("original_text"), "");
            this.creatorId = StringUtils.orDefault(v.get("original_creator_id"), "");
            this.creatorName = StringUtils.orDefault(v.get("original_creator_name"), "");
            this.creatorAvatarUrl = StringUtils.orDefault(v.get("original_creator_avatar_url"), "");
            this.talvovanUrl = StringUtils.orDefault(v.get("original_talvovan_url"), "");
            this.textShortened = StringUtils.orDefault(v.get("original_text_shorten"), "false").toLowerCase().equals("true");
            this.commentsClosed = NewsParser.parseBoolean(StringUtils.orDefault(v.get("comments_closed"), ""), false);
            this.closedNews = NewsParser.parseBoolean(StringUtils.orDefault(v.get("is_closed_news"), ""), false);
            try{
                String o=StringUtils.orDefault(v.get("origin"), null);
                this.originUrl= o==null ? null : NewsParser.optString(new JSONObject(o),"url",null);
            }catch (Exception ignore){}
        }

        @Override
        public boolean equals(Object obj) {
            if (this==obj) { return true; }
            if (obj==null || getClass()!=obj.getClass()) { return false; }
            OriginalPost msg = (OriginalPost) obj;
            if (this.type!=msg.type) { return false; }
            if (this.date!=msg.date) { return false; }
            if (this.officialDate!=msg.officialDate) { return false; }
            if (!this.pictureUrl.equals(msg.pictureUrl)) { return false; }
            if (!this.title.equals(msg.title)) { return false; }
            if (!this.text.equals(msg.text)) { return false; }
            if (!this.creatorId.equals(msg.creatorId)) { return false; }
            if (!this.creatorName.equals(msg.creatorName)) { return false; }
            if (!this.creatorAvatarUrl.equals(msg.creatorAvatarUrl)) { return false; }
            if (!this.talvovanUrl.equals(msg.talvovanUrl)) { return false; }
            if (this.textShortened!=msg.textShortened) { return false; }
            if (this.commentsClosed!=msg.commentsClosed) { return false; }
            if (!this.closedNews==msg.closedNews) { return false; }
            if (!StringUtils.equalsNullable(this.originUrl, msg.originUrl)) { return false; }
            return true;
        }
    }

    // Преобразование типа публикации в числовое значение
    public static int parseType(String originalType) {
        // Null becomes empty, and matching ignores case, so "Event" gives 1 while null, "" or
        // "video" give -1.
        String t = StringUtils.orDefault(originalType, "");
        if (t.toLowerCase().equals("news")) {
            return OriginalPost.ORIGINAL_TYPE_NEWS;
        } else if (t.toLowerCase().equals("event")) {
            return OriginalPost.ORIGINAL_TYPE_EVENT;
        } else if (t.toLowerCase().equals("press")) {
            return OriginalPost.ORIGINAL_TYPE_PRESS;
        } else if (t.toLowerCase().equals("article")) {
            return OriginalPost.ORIGINAL_TYPE_ARTICLE;
        }
        return -1;
    }

    /**
     * Instrumental-case forms of the type names, for use after a preposition; unknown types get
     * the generic form.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case OriginalPost.ORIGINAL_TYPE_NEWS: return "новостью";
            case OriginalPost.ORIGINAL_TYPE_EVENT: return "событием";
            case OriginalPost.ORIGINAL_TYPE_PRESS: return "пресс-релизом";
            case OriginalPost.ORIGINAL_TYPE_ARTICLE: return "статьей";
            default: return "материалом";
        }
    }

    public static String getRepostLabel(int type) {
        return buildRepostLabel(type, false);
    }

    /**
     * forUi picks the lowercase instrumental "репостом" instead of the capitalised "Репост". For
     * example, (2, false) gives "Репост пресс-релиза" and (-1, true) gives "репостом материала".
     */
    public static String buildRepostLabel(int type, boolean forUi) {
        String base = forUi ? "репостом" : "Репост";
        switch (type) {
            case OriginalPost.ORIGINAL_TYPE_NEWS: return base + " новости";
            case OriginalPost.ORIGINAL_TYPE_EVENT: return base + " события";
            case OriginalPost.ORIGINAL_TYPE_PRESS: return base + " пресс-релиза";
            case OriginalPost.ORIGINAL_TYPE_ARTICLE: return base + " статьи";
            default: return base + " материала";
        }
    }

    /**
     * Only null or empty input returns defaultVal. Any other text is true just for "true" or "1"
     * in any case, so "yes" gives false rather than the default.
     */
    public static boolean parseBoolean(String value, boolean defaultVal) {
        String s=StringUtils.orDefault(value, "");
        if (s.length()==0) { return defaultVal; }
        return s.toLowerCase().equals("true") || s.toLowerCase().equals("1");
    }

    /**
     * The map must be non-null; a missing key yields whatever StringUtils.toInt returns for the
     * default 0.
     */
    public static int getInt(Map<String,String> v, String key) {
        return getIntWithDefault(v, key, 0);
    }

    public static int getIntWithDefault(Map<String,String> v, String key, int defaultValue) {
        return StringUtils.toInt(v.get(key), defaultValue);
    }

    public static String getString(Map<String,String> v, String key, String defaultValue) {
        return StringUtils.orDefault(v.get(key), defaultValue);
    }

    /**
     * isNull covers both a missing key and an explicit JSON null. A value that cannot be
     * converted, and a null o (whose NullPointerException is caught), also return defaultVal.
     */
    public static long optLong(JSONObject o, String key, long defaultVal) {
        try {
            if (o.isNull(key)) { return defaultVal; }
            return o.getLong(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    public static int optInt(JSONObject o, String key, int defaultVal) {
        try {
            if (o.isNull(key)) { return defaultVal; }
            return o.getInt(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    public static boolean optBoolean(JSONObject o, String key, boolean defaultVal) {
        try {
            if (o.isNull(key)) { return defaultVal; }
            return o.getBoolean(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    /**
     * Unlike the numeric helpers, an empty string value is also treated as absent and returns
     * defaultVal.
     */
    public static String optString(JSONObject o, String key, String defaultVal) {
        try {
            if (o.isNull(key)) { return defaultVal; }
            String result = o.getString(key);
            if (result==null) { return defaultVal; }
            if (result.length()==0) { return defaultVal; }
            return result;
        } catch (Exception ignore) { }
        return defaultVal;
    }

    /**
     * Returns null for any unparsable or null source instead of throwing.
     */
    public static JSONArray parseJsonArray(String sourceArray) {
        try {
            return new JSONArray(sourceArray);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static JSONObject parseJsonObject(String sourceObject) {
        try {
            return new JSONObject(sourceObject);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * A null object, a null key, a missing key or a JSON null all return null and ignore
     * defaultVal. defaultVal is returned only when the value exists but is not an object.
     */
    public static JSONObject optJsonObject(JSONObject o, String key, JSONObject defaultVal) {
        if (o==null) { return null; }
        if (key==null) { return null; }
        try {
            if (o.isNull(key)) { return null; }
            return o.getJSONObject(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    /**
     * Same rules as optJsonObject: defaultVal is used only when the value is present but not an
     * array.
     */
    public static JSONArray optJsonArray(JSONObject o, String key, JSONArray defaultVal) {
        if (o==null) { return null; }
        if (key==null) { return null; }
        try {
            if (o.isNull(key)) { return null; }
            return o.getJSONArray(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    /**
     * Returns the raw value of any type. As above, defaultVal is reached only through an
     * exception, not for a missing key.
     */
    public static Object optObject(JSONObject o, String key, Object defaultVal) {
        if (o==null) { return null; }
        if (key==null) { return null; }
        try {
            if (o.isNull(key)) { return null; }
            return o.get(key);
        } catch (Exception ignore) { }
        return defaultVal;
    }

    // Рекурсивная плоская развёртка JSON-структуры по пути вида key.subkey и key[0]
    public static void flatten(StringBuilder path, Object value, Map<String, String> map) {
        // Object keys are joined with a dot and array indexes appended as [i] with no dot. For
        // example, {"a":{"b":[1,2]}} with a null path stores "a.b[0]"="1" and "a.b[1]"="2".
        try {
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    // A fresh builder for each child, so sibling paths never share or extend one
                    // another's text.
                    StringBuilder childPath = new StringBuilder();
                    if (path != null) {
                        childPath.append(path);
                    }
                    // Skips the dot for top-level keys, so a root key "x" is stored as "x" rather
                    // than ".x".
                    if (childPath.length() > 0) {
                        childPath.append('.');
                    }
                    String k = it.next();
                    childPath.append(k);
                    flatten(childPath, obj.get(k), map);
                }
            } else if (value instanceof JSONArray) {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    StringBuilder idxPath = new StringBuilder();
                    if (path != null) {
                        idxPath.append(path);
                    }
                    // A top-level array gives keys like "[0]", and nested arrays give "a[0][1]".
                    idxPath.append('[').append(i).append(']');
                    flatten(idxPath, arr.get(i), map);
                }
            } else {
                String s;
                // Only a Java null becomes an empty string. An org.json null value arrives as
                // JSONObject.NULL and is stored as the text "null".
                if (value == null) {
                    s = "";
                } else {
                    s = String.valueOf(value);
                }
                String key = path != null ? path.toString() : "";
                // Leaf values are stored with put, so a later entry with the same path replaces
                // the earlier one. Empty objects and arrays add no entry at all.
                map.put(key, s);
            }
        } catch (Throwable t) {
            // Passes any failure on unchanged and unchecked, so callers see the original exception
            // type without flatten declaring it.
            throw rethrow(t);
        }
    }

    // Пробрасывает исключение дальше без объявления в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw rethrow(t)", but the method never
        // actually returns.
        throw (T) thrown;
    }
}
