package app.contacts;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.db.Database;
import app.db.QueryBuilder;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.Session;
import app.ui.AvatarCache;
import app.ui.ItemSet;
import app.ui.Log2;
import app.ui.NameFormatter;
import app.ui.ResourceUtils;

/**
 * One element of the portal's catalog: a user, a group, a channel, a service; named by its catalog id and its
 * element id, which the protocol calls the serial and the number. It holds its row of the ELEMENTS table (name,
 * XML-like content, state) and its links to other elements (the LINKS table).
 */
public class Element {

    /** EL_STATE values: 0 is a live element, 1 a deleted one; the others are kept only in memory. */
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_DELETED = 1;
    public static final int STATE_LOCAL = 11;
    public static final int STATE_UNKNOWN = 12;
    public static final int STATE_NAMED = 14;

    /** Counter kinds of {@link #getCounter(int)}. */
    public static final int COUNTER_UNREAD = 1;
    public static final int COUNTER_ALARMS = 3;

    private static final String TAG = "ELEMENT";

    // Shared state about elements, filled by the stores that load it; cleared by reset().
    /** Keys ({@link #getStatusKey()}) of the elements marked as favourite. */
    public static final Set<String> activeStatuses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Presence code of mark folders (catalog 13). */
    public static final Map<Element, Integer> counters = new ConcurrentHashMap<>();
    /** Flag colour of the marked element, by the mark's element id. */
    public static final Map<AppLog.ElementId, Integer> rankByElement = new ConcurrentHashMap<>();
    /** Reminder time (unix seconds) of the marked element, by the mark's element id. */
    public static final Map<AppLog.ElementId, Integer> expireByElement = new ConcurrentHashMap<>();
    /** Favourite mark folders (catalog 13). */
    public static final Set<Element> favorites = Collections.newSetFromMap(new ConcurrentHashMap<Element, Boolean>());
    /** Status code (flag colour) of mark folders (catalog 13). */
    public static final Map<Element, Integer> statusCodes = new ConcurrentHashMap<>();
    /** Limit of the number of items per element, set by OnlineStore. */
    public static Map<Element, Integer> maxCounts = new HashMap<>();
    /** Children of every element that has any, kept in step with {@link #addLink}. */
    public static final Map<Element, HashSet<Element>> childrenMap = new ConcurrentHashMap<>();

    /** Catalog (serial) id. */
    protected final int catId;
    /** Element (number) id. */
    protected final int elId;
    /** The element id, as callers read it. */
    public final int id;
    /** The catalog id, as callers read it. */
    public final int serID;

    protected final ElementRegistry registry;

    protected String name = "";
    protected String content = "";
    private int elementState = STATE_UNKNOWN;
    private HashMap<String, String> properties;
    protected String avatarUrl;

    /** Whether the element's row has been read (its state is no longer "unknown"). */
    public boolean loaded;
    /** Position among its siblings (notes, root, contact groups): the higher first. */
    public int order;
    /** Manual sort rank (forums); 0 when not ordered by hand. */
    public int sortOrder;

    /** Elements this one links to (its children). */
    protected final ItemSet links = new ItemSet();
    /** Elements that link to this one (its parents). */
    protected final ItemSet inLinks = new ItemSet();

    public Element(int id, ElementRegistry registry) {
        this(registry != null ? registry.getType() : 0, id, registry);
    }

    /** A key-only element outside any catalog (sentinels such as {@link BoardNote#DESKTOP}). */
    protected Element(int catId, int id) {
        this(catId, id, null);
    }

    private Element(int catId, int id, ElementRegistry registry) {
        this.catId = catId;
        this.elId = id;
        this.id = id;
        this.serID = catId;
        this.registry = registry;
    }

    //-------------------------------------
    //	Identity
    //-------------------------------------

    public int getCatalogId() {
        return catId;
    }

    public int getId() {
        return elId;
    }

    /** The element's key text "catalog:id". */
    public String getKey() {
        return makeKey(catId, id);
    }

    /** Key of the element's forum: forums are kept by the (catalog, id) of the element that owns them. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Element)) return false;
        Element other = (Element) o;
        return catId == other.catId && id == other.id;
    }

    @Override
    public int hashCode() {
        return 31 * catId + id;
    }

    @Override
    public String toString() {
        return String.format("%s{%d:%d \"%s\" st=%d}", getClass().getSimpleName(), catId, id, name, elementState);
    }

    //-------------------------------------
    //	Keys: "catalog:id" texts
    //-------------------------------------

    /** The key text of an element: its catalog id and its id, joined by ':'. */
    public static String makeKey(int catId, int id) {
        return catId + ":" + id;
    }

    public static String encode(Element e) {
        return e == null ? "" : e.getKey();
    }

    /**
     * Splits a key "first:second" (also accepted: '-', '_', ';', '/' between the numbers) into its two numbers;
     * null when the text holds no such pair.
     */
    private static int[] splitKey(String text) {
        if (text == null) return null;
        String s = text.trim();
        int sep = -1;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':' || c == '-' || c == '_' || c == ';' || c == '/') {
                sep = i;
                break;
            }
        }
        if (sep < 0) return null;
        String a = s.substring(0, sep);
        String b = s.substring(sep + 1);
        if (!StringUtils.isNumericId(a, true) || !StringUtils.isNumericId(b, true)) return null;
        return new int[] {StringUtils.parseInt(a, -1), StringUtils.parseInt(b, -1)};
    }

    /** Parses "catalog:id"; an unparsable text gives the pair (-1, -1), never null. */
    public static AppLog.ElementId parseId(String text) {
        int[] pair = splitKey(text);
        if (pair == null) return new AppLog.ElementId(-1, -1);
        return new AppLog.ElementId(pair[0], pair[1]);
    }

    /** Parses "serial:number" into the protocol's pair. */
    public static AppLog.IdPair parseIdPair(String text) {
        AppLog.ElementId id = parseId(text);
        return new AppLog.IdPair(id.first, id.second);
    }

    /** Parses "serial:number" of a message. */
    public static MessageId parseRange(String text) {
        AppLog.ElementId id = parseId(text);
        return new MessageId(id.first, id.second);
    }

    /** Parses "catalog:id" into a CountRange, which holds its pair the way CatalogManager.getElement takes it. */
    public static CountRange parseKey(String text) {
        int[] pair = splitKey(text);
        if (pair == null) return null;
        return new CountRange(pair[1], pair[0]);
    }

    public static boolean isValidKey(CountRange range) {
        return range != null && range.first > 0 && range.second != 0;
    }

    /** A key "catalog:id", or a bare id taken in catalog defCatId; null when neither. */
    public static String normalizeId(String key, int defCatId) {
        if (StringUtils.isEmpty(key)) return null;
        int[] pair = splitKey(key);
        if (pair != null) return makeKey(pair[0], pair[1]);
        String s = key.trim();
        if (StringUtils.isNumericId(s, false)) return makeKey(defCatId, StringUtils.parseInt(s, 0));
        return null;
    }

    /** The element named by a key "catalog:id" (loaded from the database when needed); null for a bad key. */
    public static Element fromId(String key) {
        int[] pair = splitKey(key);
        if (pair == null || !CatalogManager.isValidKey(pair[0], pair[1])) return null;
        return CatalogManager.getElement(pair[1], pair[0]);
    }

    /** An element already in memory by its key; the empty key names the root of the contacts tree. */
    public static Element findByKey(String key) {
        if (StringUtils.isEmpty(key)) return CatalogManager.findElement(-1000, -1);
        return CatalogManager.findElementByKey(key);
    }

    /** Whether a bus message's object (an element, a collection of them, or an id) is or holds this element. */
    public static boolean matches(Object obj, Element element) {
        if (obj == null || element == null) return false;
        if (obj instanceof Element) return obj.equals(element);
        if (obj instanceof AppLog.ElementId) {
            AppLog.ElementId id = (AppLog.ElementId) obj;
            return id.first == element.catId && id.second == element.id;
        }
        if (obj instanceof Collection) return ((Collection<?>) obj).contains(element);
        return false;
    }

    public static boolean isValid(Element e) {
        return CatalogManager.isValid(e) && !e.isDeleted();
    }

    //-------------------------------------
    //	Row of the ELEMENTS table
    //-------------------------------------

    /** Sets the element's row: name, content and state; subclasses read their fields from the content. */
    public void setContent(String name, String content, int state) {
        this.name = name != null ? name : "";
        this.content = content != null ? content : "";
        this.elementState = state;
        this.loaded = state != STATE_UNKNOWN;
        this.properties = null;
        onContentChanged();
    }

    /** Reads the fields that subclasses keep from the content; called whenever the content changes. */
    protected void onContentChanged() {
    }

    /** Reads the content again into the derived fields. */
    public void refresh() {
        properties = null;
        onContentChanged();
    }

    /** Reloads the element's row from the database. */
    public void update() {
        QueryBuilder qb = new QueryBuilder("ELEMENTS");
        qb.where.put("EL_CAT_ID", catId);
        qb.where.put("EL_ID", id);
        Cursor cur = null;
        try {
            cur = Database.query(qb.buildSelect("*"));
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst())
                setContent(cur.getString(2), cur.getString(4), cur.getInt(5));
        } catch (Exception e) {
            Log2.error(TAG, "update " + getKey(), e);
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /** Drops the element from its catalog and from the elements it is linked with. */
    public void remove() {
        if (registry != null && registry.getMap() != null)
            registry.getMap().remove(id);
        for (Element child : links.toHashSet())
            removeLink(child);
        for (Element parent : inLinks.toHashSet())
            parent.removeLink(this);
        childrenMap.remove(this);
    }

    public int getState() {
        return elementState;
    }

    public boolean isDeleted() {
        return elementState == STATE_DELETED;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public String getContent() {
        return content;
    }

    /** The element's name, or when it has none its "title" property or its key. */
    public String getTitle() {
        if (!StringUtils.isEmpty(name)) return name;
        String title = getProperty("title", "");
        return title.length() > 0 ? title : getKey();
    }

    /** The element's name as the app shows it. */
    public String getDisplayName() {
        String s = NameFormatter.getShortName(this);
        return StringUtils.isEmpty(s) ? getTitle() : s;
    }

    public static String getDisplayName(Element e) {
        return e == null ? "" : e.getDisplayName();
    }

    /** Whether no name of the element is known yet (only its id). */
    public boolean isAnonymous() {
        return elementState == STATE_UNKNOWN || StringUtils.isEmpty(name) || name.equals(String.valueOf(id));
    }

    private HashMap<String, String> getProperties() {
        HashMap<String, String> map = properties;
        if (map == null) {
            map = TagParser.parseTagValues(content);
            // the sections visible to the user's access level are kept inside <private> tags
            String priv = map.get("private");
            if (priv != null && priv.indexOf('<') >= 0)
                map.putAll(TagParser.parseTagValues(priv));
            properties = map;
        }
        return map;
    }

    /** A value of the element's content, <key>value</key>. */
    public String getProperty(String key, String defValue) {
        if (key == null) return defValue;
        String value = getProperties().get(key);
        return value != null ? value : defValue;
    }

    private boolean isTrue(String key) {
        String v = getProperty(key, "").trim().toLowerCase();
        return v.equals("1") || v.equals("true");
    }

    public String getEmail() {
        String email = getProperty("email", "");
        if (email.length() == 0)
            email = getProperty("unique_name", "");
        return email.length() > 0 ? email : null;
    }

    /** An organization: its catalog (1), or a user element flagged as a company. */
    public boolean isOrganization() {
        return catId == 1 || isTrue("is_company");
    }

    public boolean isHidden() {
        return isTrue("hidden") || isTrue("is_hidden");
    }

    /** System entries (the root -1000 and other negative ids) that lists leave out. */
    public boolean isExcluded() {
        return id < 0;
    }

    /** Whether the element can be shown to viewer: not deleted, and when hidden only to its members. */
    public boolean isVisibleTo(Element viewer, boolean strict) {
        if (isDeleted()) return false;
        if (!isHidden() && !strict) return true;
        if (viewer == null) return false;
        return viewer.equals(this) || isChildOf(viewer, this) || (!strict && isChildOf(this, viewer));
    }

    /** The chat with oneself, whose marks are kept in the user's cloud. */
    public boolean isCloud() {
        return catId == 2 && id == Session.getUserId();
    }

    /**
     * A channel, an element linked with one, or an organisation or community whose feed is on ("feed_enabled", 1
     * when not given, as AppLinkResolver reads it for all but users).
     */
    public boolean hasForum() {
        return catId == 9 || hasLinkIn(9) || ((catId == 1 || catId == 4) && getProperty("feed_enabled", "1").equals("1"));
    }

    /** A service (an application): an element with an application url. */
    public static boolean isService(Element e) {
        return e != null && !StringUtils.isEmpty(e.getProperty("app_url", ""));
    }

    /** An element among the user's contacts or friends. */
    public static boolean isTrusted(Element e) {
        return e != null && (ContactManager.contacts.contains(e) || ContactManager.friends.contains(e));
    }

    //-------------------------------------
    //	Links
    //-------------------------------------

    /** Links this element to target (target becomes its child); a mutual link also links target back. */
    public void addLink(Element target, boolean mutual) {
        if (target == null || target == this) return;
        linkTo(target);
        if (mutual)
            target.linkTo(this);
        onLinksChanged();
        target.onLinksChanged();
    }

    private void linkTo(Element target) {
        links.add(target);
        target.inLinks.add(this);
        HashSet<Element> children = childrenMap.get(this);
        if (children == null) {
            children = new HashSet<>();
            childrenMap.put(this, children);
        }
        synchronized (children) {
            children.add(target);
        }
    }

    private void unlinkFrom(Element target) {
        links.remove(target);
        target.inLinks.remove(this);
        HashSet<Element> children = childrenMap.get(this);
        if (children != null) {
            synchronized (children) {
                children.remove(target);
                if (children.isEmpty())
                    childrenMap.remove(this);
            }
        }
    }

    /** Removes the link between this element and target, both ways. */
    public void removeLink(Element target) {
        if (target == null) return;
        unlinkFrom(target);
        target.unlinkFrom(this);
        onLinksChanged();
        target.onLinksChanged();
    }

    /** Called when a link from or to this element was added or removed. */
    protected void onLinksChanged() {
    }

    public ItemSet getLinks() {
        return links;
    }

    public int getLinkCount() {
        return links.size();
    }

    public ItemSet getInLinks() {
        return inLinks;
    }

    public int getInLinkCount() {
        return inLinks.size();
    }

    public boolean contains(Element child) {
        return links.contains(child);
    }

    public static boolean isChildOf(Element child, Element parent) {
        return child != null && parent != null && (parent.contains(child) || child.inLinks.contains(parent));
    }

    private boolean hasLinkIn(int catalog) {
        for (Element e : links.toHashSet())
            if (e.catId == catalog) return true;
        for (Element e : inLinks.toHashSet())
            if (e.catId == catalog) return true;
        return false;
    }

    /** Number of users (catalog 2) among the children. */
    public int getUserCount() {
        int n = 0;
        for (Element e : links.toHashSet())
            if (e.catId == 2) n++;
        return n;
    }

    /** Makes category the only child of this element (the root of the contacts tree). */
    public void setCategory(CategoryRef category) {
        for (Element child : links.toHashSet())
            removeLink(child);
        if (category != null)
            addLink(category, false);
    }

    /** The parent in the same catalog (folder trees): the "parent" property, else a parent link. */
    public Element getParent() {
        int pid = StringUtils.parseInt(getProperty("parent", ""), 0);
        if (pid != 0 && pid != id && registry != null)
            return registry.getElement(pid);
        for (Element e : inLinks.toHashSet())
            if (e.catId == catId && !e.equals(this)) return e;
        return null;
    }

    /** The organization or community this element belongs to. */
    public Element getParentGroup() {
        Element found = null;
        for (Element e : inLinks.toHashSet()) {
            if (e.equals(this)) continue;
            if (e.catId == 4) return e;
            if (e.catId == 1 && found == null) found = e;
        }
        return found;
    }

    //-------------------------------------
    //	Sorting
    //-------------------------------------

    public static String getSortName(Element e) {
        return e == null ? "" : e.getTitle().toLowerCase();
    }

    private static final Comparator<Element> BY_NAME = new Comparator<Element>() {
        @Override
        public int compare(Element a, Element b) {
            int r = a == null || b == null ? 0 : Integer.compare(b.order, a.order); // the root, then groups in the server's order
            if (r == 0) r = getSortName(a).compareTo(getSortName(b));
            if (r != 0 || a == null || b == null) return r;
            return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
        }
    };

    /** By catalog first (runs of one catalog stay together), then by name. */
    private static final Comparator<Element> BY_CATALOG = new Comparator<Element>() {
        @Override
        public int compare(Element a, Element b) {
            if (a == null || b == null) return a == b ? 0 : (a == null ? 1 : -1);
            if (a.catId != b.catId) return a.catId < b.catId ? -1 : 1;
            return BY_NAME.compare(a, b);
        }
    };

    public static Comparator<Element> comparator() {
        return BY_CATALOG;
    }

    public static Comparator<Element> getByNameComparator() {
        return BY_NAME;
    }

    //-------------------------------------
    //	Counters: unread messages, alarms (due reminders of marks)
    //-------------------------------------

    /** A counter of the element: {@link #COUNTER_UNREAD} messages from a user, {@link #COUNTER_ALARMS}. */
    public int getCounter(int kind) {
        switch (kind) {
            case COUNTER_UNREAD:
                return catId == 2 ? countRows(SqlUtils.Msgs.selectUnreadForUser(id)) : 0;
            case COUNTER_ALARMS:
                return countAlarms(catId, id);
            default:
                return 0;
        }
    }

    /** Flag colour of the element's marks (the highest), 0 when none. */
    public int getFlagId() {
        return Database.queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                "MRK_FLAG_COLOR", "MARKS", "MRK_CAT_ID", catId, "MRK_EL_ID", id, "MRK_SEND_STATUS", -1), 0);
    }

    private static int countRows(String sql) {
        Cursor cur = null;
        try {
            cur = Database.query(sql);
            return cur != null ? cur.getCount() : 0;
        } catch (Exception e) {
            Log2.error(TAG, "count " + sql, e);
            return 0;
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /** Due reminders on the marks of one element. */
    public static int countAlarms(int catId, int id) {
        return countRows(SqlUtils.Marks.selectDueByCat(catId, id));
    }

    /** All due reminders. */
    public static int getAttentionCount() {
        return SqlUtils.Marks.countDue(System.currentTimeMillis() / 1000L);
    }

    /** Due reminders on the user's own element. */
    public static int getMyAttentionCount() {
        return countAlarms(2, Session.getUserId());
    }

    //-------------------------------------
    //	Pictures
    //-------------------------------------

    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }

    /** The element's picture url: the one set, else its photo_url/avatar_url property. */
    public String getImageUrl() {
        if (!StringUtils.isEmpty(avatarUrl)) return avatarUrl;
        String url = getProperty("photo_url", "");
        if (url.length() == 0)
            url = getProperty("avatar_url", "");
        return url.length() > 0 ? url : null;
    }

    /** Drawable name of the element's kind of picture. */
    protected String getThumbnailName() {
        switch (catId) {
            case 2: {
                String gender = getProperty("gender", "").toLowerCase();
                if (gender.equals("female")) return "vmg_thumbnail_woman";
                if (gender.equals("male")) return "vmg_thumbnail_man";
                return "vmg_thumbnail";
            }
            case 1:
                return "vmg_organization";
            case 4:
                return "vmg_community";
            default:
                return "vmg_thumbnail";
        }
    }

    /** Resource spec of the element's default picture, on the empty base picture when withBase. */
    public String getIconSpec(boolean withBase) {
        return withBase ? "@drawable;vmg_empty;" + getThumbnailName() : "@drawable;" + getThumbnailName();
    }

    /** What the element's picture is loaded from: its url, else its default picture spec. */
    public String getAvatarKey() {
        String url = getImageUrl();
        return url != null ? url : getIconSpec(true);
    }

    private AppLog.ElementId toElementId() {
        return new AppLog.ElementId(catId, id);
    }

    private static boolean isUrl(String s) {
        return s != null && (s.contains("://") || s.startsWith("file:") || s.startsWith("/"));
    }

    private static String defaultSpecFor(AppLog.ElementId id) {
        int cat = id != null ? id.first : 0;
        String name = cat == 1 ? "vmg_organization" : cat == 4 ? "vmg_community" : "vmg_thumbnail";
        return "@drawable;vmg_empty;" + name;
    }

    /**
     * Builds an avatar: the picture at the url (round, kept to the marker's size), else the picture of avatarSpec
     * or key when they are resource specs, else a letter picture of the caption, else the default picture of the
     * element's kind. Only pictures that will not change later are cacheable.
     *
     * @param key          the avatar's key (a resource spec or a url)
     * @param rounded      crop the picture to a circle
     * @param keepRatio    fit the picture to the marker keeping its ratio
     * @param marker       spec of the base picture (null for the empty one)
     * @param avatarSpec   the element's own avatar key
     * @param urlOrCaption the photo url, or a caption for a letter picture
     * @param id           the element the avatar belongs to
     */
    public static AvatarResult loadAvatar(String key, boolean rounded, boolean keepRatio, String marker,
                                          String avatarSpec, String urlOrCaption, AppLog.ElementId id) {
        AvatarResult result = new AvatarResult();
        String url = isUrl(urlOrCaption) ? urlOrCaption : isUrl(avatarSpec) ? avatarSpec : isUrl(key) ? key : null;
        if (url != null) {
            AvatarResult loaded = AvatarCache.getInstance().buildAvatarEntry(url, rounded, keepRatio, marker);
            if (loaded != null && loaded.loaded && loaded.drawable != null) {
                loaded.isRealImage = true;
                loaded.fromPhoto = true;
                loaded.cacheable = true;
                return loaded;
            }
        }
        String spec = !StringUtils.isEmpty(avatarSpec) && !isUrl(avatarSpec) ? avatarSpec
                : !StringUtils.isEmpty(key) && !isUrl(key) ? key : null;
        if (spec != null) {
            result.drawable = ResourceUtils.loadDrawable(spec);
            result.cacheable = result.drawable != null && url == null;
        }
        String caption = urlOrCaption != null && !isUrl(urlOrCaption) ? urlOrCaption.trim() : "";
        if (result.drawable == null && caption.length() > 0) {
            String letter = caption.substring(0, 1).toUpperCase();
            result.drawable = ResourceUtils.loadDrawable(String.format(
                    "$forum_image;bg_color=%s;letter=%s;font_color=%s", "#D4DDEE", letter, "#51607F"));
            result.generated = true;
            result.cacheable = result.drawable != null && url == null;
        }
        if (result.drawable == null) {
            result.drawable = ResourceUtils.loadDrawable(defaultSpecFor(id));
            result.cacheable = false;
        }
        result.loaded = result.drawable != null;
        return result;
    }

    /** The element's avatar, from url when given, else from its own picture url. */
    public AvatarResult loadAvatar(String url) {
        String u = !StringUtils.isEmpty(url) ? url : getImageUrl();
        return loadAvatar(getAvatarKey(), true, true, null, getIconSpec(true), u, toElementId());
    }

    /** The element's avatar on the marker picture. */
    public AvatarResult getAvatarResult(String marker, boolean rounded, boolean keepRatio) {
        return loadAvatar(getAvatarKey(), rounded, keepRatio, marker, getIconSpec(true), getImageUrl(), toElementId());
    }

    /** The element's picture from url (or its own one) on the base picture spec. */
    public AvatarResult resolveImage(String url, String base) {
        String u = !StringUtils.isEmpty(url) ? url : getImageUrl();
        return loadAvatar(getAvatarKey(), true, false, base, getIconSpec(true), u, toElementId());
    }

    public static Drawable createDrawable(Element e) {
        return e == null ? null : e.getAvatarResult(null, true, false).drawable;
    }

    /** The default picture of the element's kind. */
    public static Drawable defaultAvatar(Element e) {
        return ResourceUtils.loadDrawable(e != null ? e.getIconSpec(true) : "@drawable;vmg_empty;vmg_thumbnail");
    }

    /** The element's picture was stored: it is shown anew. */
    public static void saveElement(Element e) {
        if (e == null) return;
        e.refresh();
        CatalogManager.sendElement(e);
    }

    /** Text colour of the element's name: its "color" property, grey when deleted, black otherwise. */
    public static String getColorHex(Element e) {
        if (e == null) return "#000000";
        if (e.isDeleted()) return "#9E9E9E";
        String color = e.getProperty("color", "").trim();
        if (color.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) return color;
        return "#000000";
    }

    //-------------------------------------
    //	Shared state
    //-------------------------------------

    /** Forgets the shared element state (on logout or catalog reload). */
    public static void reset() {
        activeStatuses.clear();
        counters.clear();
        rankByElement.clear();
        expireByElement.clear();
        favorites.clear();
        statusCodes.clear();
        maxCounts = new HashMap<>();
        childrenMap.clear();
        CategoryRef.dirtyCategories.clear();
    }

    //-------------------------------------
    //	Nested types
    //-------------------------------------

    /** An avatar picture and how it was made. */
    public static class AvatarResult {
        public Drawable drawable;
        /** The picture will not change and may be kept by the caller. */
        public boolean cacheable;
        /** The picture is a real image (a photo), not a default one. */
        public boolean isRealImage;
        public boolean loaded;
        public boolean fromPhoto;
        /** The picture was drawn from text. */
        public boolean generated;
    }

    /**
     * A pair of ids held the way CatalogManager.getElement takes them: first the element (or message number),
     * then its catalog (or series). Its key text is "second:first".
     */
    public static class CountRange {
        public final int first;
        public final int second;
        public final int itemId;
        public final int catalogId;
        public final int numId;
        public final int serId;
        public final int primary;
        public final int secondary;

        public CountRange(int first, int second) {
            this.first = first;
            this.second = second;
            this.itemId = first;
            this.numId = first;
            this.primary = first;
            this.catalogId = second;
            this.serId = second;
            this.secondary = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CountRange)) return false;
            CountRange other = (CountRange) o;
            return first == other.first && second == other.second;
        }

        @Override
        public int hashCode() {
            return 31 * first + second;
        }

        @Override
        public String toString() {
            return makeKey(second, first);
        }
    }

    /** A message's id: its serial and its number. */
    public static class MessageId {
        public final int serId;
        public final int numId;

        public MessageId(int serId, int numId) {
            this.serId = serId;
            this.numId = numId;
        }
    }

    /** A text element (catalog -13). */
    public static class TextElement extends Element {
        public TextElement(int id, ElementRegistry registry) {
            super(id, registry);
        }
    }

    /** A notification shown as an element (catalog -12), written from the notifications table. */
    public static class ElementView extends Element {
        /** When the notification was last modified (unix seconds). */
        public long modifiedAt;

        public ElementView(int id, ElementRegistry registry) {
            super(id, registry);
        }

        public void update(String name, String content, int state) {
            setContent(name, content, state);
        }
    }

    /** A desk of notes (catalog -11); its notes are its links. */
    public static class BoardGroup extends Element {
        public BoardGroup(int id, ElementRegistry registry) {
            super(id, registry);
        }
    }

    /**
     * A note on the desk (catalog -10). Its content holds &lt;color&gt; and
     * &lt;pos&gt;x:sector:row:column:-:y:width:height&lt;/pos&gt;; its sync state and title come from the NOTES table.
     */
    public static class BoardNote extends Element {
        /** The default desk. */
        public static final Element DESKTOP = new Element(-11, 0);

        private static final int POS_SECTOR = 1;
        private static final int POS_ROW = 2;
        private static final int POS_COLUMN = 3;
        private static final int POS_COUNT = 8;

        public int sector = -1;
        public int row = -1;
        public int column = -1;
        public String color = "";
        public int contentType;
        public String title = "";
        /** NT_STATE of the note: 0 synced, 1 new, 3 changed. */
        public int state;
        private final int[] pos = new int[POS_COUNT];

        public BoardNote(int id, ElementRegistry registry) {
            super(id, registry);
        }

        @Override
        protected void onContentChanged() {
            color = getProperty("color", "");
            Arrays.fill(pos, -1);
            String[] parts = getProperty("pos", "").split(":");
            for (int i = 0; i < parts.length && i < POS_COUNT; i++)
                pos[i] = StringUtils.parseInt(parts[i].trim(), -1);
            sector = pos[POS_SECTOR];
            row = pos[POS_ROW];
            column = pos[POS_COLUMN];
        }

        /** A value of the note's position, by its index. */
        public int getIntValue(int index) {
            return index >= 0 && index < POS_COUNT ? pos[index] : -1;
        }

        private boolean setPos(int index, int value) {
            if (pos[index] == value) return false;
            pos[index] = value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < POS_COUNT; i++) {
                if (i > 0) sb.append(':');
                sb.append(pos[i]);
            }
            StringBuilder c = new StringBuilder();
            TagParser.appendElement(c, "color", color);
            TagParser.appendElement(c, "pos", sb.toString());
            content = c.toString();
            sector = pos[POS_SECTOR];
            row = pos[POS_ROW];
            column = pos[POS_COLUMN];
            return true;
        }

        /** @return whether the sector changed */
        public boolean setSector(int value) { return setPos(POS_SECTOR, value); }

        /** @return whether the row changed */
        public boolean setRow(int value) { return setPos(POS_ROW, value); }

        /** @return whether the column changed */
        public boolean setColumn(int value) { return setPos(POS_COLUMN, value); }

        /** Reads the note's state, title and content type from the NOTES table. */
        public void refreshState() {
            Cursor cur = null;
            try {
                cur = Database.query(SqlUtils.Notes.selectById(id));
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    int i = cur.getColumnIndex("NT_STATE");
                    if (i >= 0) state = cur.getInt(i);
                    i = cur.getColumnIndex("NT_CNTTYPE");
                    if (i >= 0) contentType = cur.getInt(i);
                    i = cur.getColumnIndex("NT_NAME");
                    if (i >= 0) title = StringUtils.orDefault(cur.getString(i), "");
                }
            } catch (Exception e) {
                Log2.error(TAG, "refreshState " + id, e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }

        /** Marks every loaded note as synced, before the notes are read again. */
        public static void resetStates() {
            Map<Integer, Element> notes = CatalogManager.getCatalog(-10).getMap();
            if (notes == null) return;
            for (Element e : notes.values())
                if (e instanceof BoardNote)
                    ((BoardNote) e).state = 0;
        }
    }

    /** A settings card (catalog 7). */
    public static class CardElement extends Element {
        public CardElement(int id, ElementRegistry registry) {
            super(id, registry);
        }
    }

    /**
     * A group of the user's contacts (catalog -1), written by ContactsSync.parseContacts: its name is the group's
     * label, its content holds &lt;priority&gt;, &lt;childs&gt; (the users' ids) and &lt;BINDELEM&gt; (the catalog
     * element the group is bound to, "catalog:id").
     */
    public static class ContactGroup extends Element {
        /** The element the group is bound to, or null. */
        public Element linked;
        /** Same as {@link #linked}. */
        public Element linkedContact;

        public ContactGroup(int id, ElementRegistry registry) {
            super(id, registry);
        }

        @Override
        protected void onContentChanged() {
            order = StringUtils.parseInt(getProperty("priority", ""), 0); // ContactsSync: the server's list order
            AppLog.ElementId bind = parseId(getProperty("BINDELEM", ""));
            linked = bind.first != -1 && CatalogManager.isValidKey(bind.first, bind.second)
                    ? CatalogManager.getElement(bind.second, bind.first) : null;
            linkedContact = linked;

            HashSet<Element> users = new HashSet<>();
            if (!isDeleted()) {
                for (String s : getProperty("childs", "").split(",")) {
                    int uid = StringUtils.parseInt(s.trim(), 0);
                    if (uid > 0)
                        users.add(CatalogManager.getElement(uid, 2));
                }
            }
            for (Element old : links.toHashSet())
                if (old.catId == 2 && !users.contains(old))
                    removeLink(old);
            for (Element user : users)
                if (!links.contains(user))
                    addLink(user, false);
        }

        public boolean hasUser(int userId) {
            for (Element e : links.toHashSet())
                if (e.catId == 2 && e.id == userId) return true;
            return false;
        }

    }

    /** A folder of marks (catalog 13); its sub-folders are its children. */
    public static class ContactRef extends Element {
        public ContactRef(int id, ElementRegistry registry) {
            super(id, registry);
        }
    }
}
