package app.contacts;

import android.content.Context;

import java.util.HashSet;

import app.io.StringUtils;
import app.io.TagParser;
import app.menu.StatusTextUtils;
import app.ui.MessageBus;

/**
 * A user of the portal (catalog 2): its names, its presence status and status text, its department and
 * organization (the catalog elements it is linked with) and the contact group it is kept in.
 */
public class CategoryRef extends Element {

    /** Users whose status is to be asked again from the server (see MainSubscr.actualizeStatusesTask). */
    public static final HashSet<CategoryRef> dirtyCategories = new HashSet<>();
    /** The users the portal names as partners, set by OnlineStore. */
    public static HashSet<Element> partners = new HashSet<>();
    /** The users whose contacts the current user shares: they see each other's shared private data. */
    public static HashSet<Element> sharedContacts = new HashSet<>();
    private static int updateDepth;
    private static boolean statusesChanged;
    /** No user: stands for a missing linked element. */
    public static final CategoryRef EMPTY = new CategoryRef(2, 0);

    /** How long a typing flag stays on without being renewed. */
    private static final long TYPING_MS = 10000L;

    /** The user's presence, parsed from its status; null while none is known. */
    public UserInfo userInfo;
    /** The department or group the user belongs to. */
    public Element parent;
    /** Same as {@link #parent}. */
    public Element category;
    /** The user's organization. */
    public Element organization;
    public String displayName = "";
    public String firstName = "";
    public String lastName = "";
    /** How many of the next status pictures are to be logged. */
    public int statusLogCount;
    /** The user's public note (its status text), or null. */
    public PublicNoteInfo publicNote;

    private String statusString;
    private String statusText = "";
    private int statusDate;
    private long typingUntil;

    public CategoryRef(int id, ElementRegistry registry) {
        super(id, registry);
    }

    private CategoryRef(int catId, int id) {
        super(catId, id);
    }

    @Override
    protected void onContentChanged() {
        firstName = getProperty("name0", getProperty("name_0", ""));
        lastName = getProperty("name1", getProperty("name_1", ""));
        if (firstName.length() == 0 && lastName.length() == 0 && !isAnonymous())
            firstName = getName();
        String full = (firstName + " " + lastName).trim();
        displayName = !isAnonymous() ? getName() : full;
    }

    @Override
    protected void onLinksChanged() {
        Element department = null;
        Element group = null;
        Element org = null;
        for (Element e : inLinks.toHashSet()) {
            if (e.catId == 10 && department == null) department = e;
            else if (e.catId == 4 && group == null) group = e;
            else if (e.catId == 1 && org == null) org = e;
        }
        parent = department != null ? department : group;
        category = parent;
        organization = org;
    }

    /** Starts a batch of status changes: the screens are told once, at {@link #endUpdate()}. */
    public static synchronized void beginUpdate() {
        updateDepth++;
    }

    public static synchronized void endUpdate() {
        if (updateDepth > 0) updateDepth--;
        if (updateDepth == 0 && statusesChanged) {
            statusesChanged = false;
            MessageBus.send(9); // USER_STATUS_CHANGED
        }
    }

    private static synchronized void statusChanged() {
        if (updateDepth > 0) statusesChanged = true;
        else MessageBus.send(9);
    }

    /** Forgets the users' shared and partner sets and the pending status changes (a new catalog follows). */
    public static synchronized void reset() {
        sharedContacts.clear();
        partners.clear();
        synchronized (dirtyCategories) {
            dirtyCategories.clear();
        }
        updateDepth = 0;
        statusesChanged = false;
    }

    /** The contact group of the user's contact list that holds the user, or null. */
    public ContactGroup getContactGroup() {
        for (Element e : inLinks.toHashSet())
            if (e instanceof ContactGroup && !e.isDeleted()) return (ContactGroup) e;
        return null;
    }

    public boolean isContact() {
        return getContactGroup() != null;
    }

    public boolean isInContacts() { return isContact(); }

    public static boolean isInContactsType(int userId) {
        Element e = CatalogManager.findElement(userId, 2);
        return e instanceof CategoryRef && ((CategoryRef) e).isContact();
    }

    /** The element the user's relation is described by: the organization, else the department. */
    public Element getLinkedElement() {
        return organization != null ? organization : parent;
    }

    /** The user's position in its organization. */
    public String getPosition(Context context) {
        return getProperty("position", "");
    }

    public boolean isFemale() {
        return getProperty("gender", "").toLowerCase().equals("female");
    }

    //-------------------------------------
    //	Pictures
    //-------------------------------------

    public String getPhotoUrl() { return getImageUrl(); }

    public String getAvatarName() { return getAvatarKey(); }

    public static String getDefaultAvatarKey() {
        return "@drawable;vmg_empty;vmg_thumbnail";
    }

    public AvatarResult createAvatarInfo(String marker) {
        return getAvatarResult(marker, true, false);
    }

    //-------------------------------------
    //	Presence
    //-------------------------------------

    /** Sets the user's status XML (&lt;status&gt;name;flags;d=date;&lt;/status&gt;&lt;date&gt;..&lt;/date&gt;). */
    public void setStatus(String status, int date) {
        String old = statusString;
        statusString = status;
        statusDate = date;
        String text = status == null ? null : TagParser.getElementText(status, "status", status);
        userInfo = UserInfo.parse(text);
        if (userInfo != null && userInfo.date > 0)
            statusDate = userInfo.date;
        if (!StringUtils.equalsNullable(old, status)) {
            statusLogCount = 3;
            statusChanged();
            if (userInfo != null && userInfo.isActive()) {
                synchronized (dirtyCategories) {
                    dirtyCategories.add(this);
                }
            }
        }
    }

    /** Sets the user's status text, its public note: &lt;text&gt;..&lt;/text&gt;&lt;date&gt;..&lt;/date&gt; or plain text. */
    public void setStatusText(String value) {
        if (StringUtils.isEmpty(value)) {
            statusText = "";
            publicNote = null;
            return;
        }
        statusText = TagParser.getElementText(value, "text", value);
        int date = TagParser.getIntTag(value, "date", 0);
        publicNote = statusText.length() > 0 ? new PublicNoteInfo(statusText, date) : null;
    }

    public String getStatusString() {
        return statusString;
    }

    public String getStatusText() {
        return statusText != null ? statusText : "";
    }

    public boolean hasPublicNote() {
        return publicNote != null && !StringUtils.isEmpty(publicNote.text);
    }

    public boolean isOnline() {
        return userInfo != null && userInfo.isActive();
    }

    /** The user is on a live broadcast. */
    public boolean hasLive() {
        return userInfo != null && userInfo.live;
    }

    public boolean hasTyping() {
        return typingUntil > System.currentTimeMillis();
    }

    public boolean hasUnread() {
        return getCounter(COUNTER_UNREAD) > 0;
    }

    public int countMarks(int kind) { return getCounter(kind); }

    /** Sets a user's typing flag from the server's flag byte (on: 105, off: 84) and shows the user anew. */
    public static void applyFlag(int userId, boolean on) {
        Element e = CatalogManager.findElement(userId, 2);
        if (!(e instanceof CategoryRef)) return;
        ((CategoryRef) e).typingUntil = on ? System.currentTimeMillis() + TYPING_MS : 0;
        CatalogManager.sendElement(e);
    }

    /** The subtitle under the user's name: typing, its status, or when it was last online. */
    public TitleInfo getTitleInfo() {
        if (hasTyping())
            return new TitleInfo(isFemale() ? "печатала..." : "печатает...", 1);
        if (userInfo == null)
            return new TitleInfo("", 0);
        if (!userInfo.isActive() && statusDate > 0)
            return new TitleInfo((isFemale() ? "была в сети " : "был в сети ")
                    + StringUtils.formatDate(statusDate, true), 60);
        return new TitleInfo(StatusTextUtils.statusTextFor(userInfo.name, isFemale()), 60);
    }

    //-------------------------------------
    //	Nested types
    //-------------------------------------

    /** A title line and when (seconds) it is to be refreshed; 0 for never. */
    public static class TitleInfo {
        public final String title;
        public final String text;
        public final int count;

        public TitleInfo(String text, int count) {
            this.title = text;
            this.text = text;
            this.count = count;
        }
    }

    /**
     * A user's presence, from its status text: "name;flag;...;key=value;" with name one of online, away, na, dnd,
     * offline, offline_all; flags dnd, auto (status set automatically), live; c= the client type (2 mobile),
     * d= the date of the status.
     */
    public static class UserInfo {
        public String name = "offline";
        public int clientType;
        public int date;
        public boolean dnd;
        public boolean auto;
        public boolean live;

        static UserInfo parse(String text) {
            if (StringUtils.isEmpty(text)) return null;
            UserInfo info = new UserInfo();
            boolean named = false;
            for (String token : text.split(";")) {
                String t = token.trim().toLowerCase();
                if (t.length() == 0) continue;
                int eq = t.indexOf('=');
                if (eq > 0) {
                    String key = t.substring(0, eq);
                    int value = StringUtils.parseInt(t.substring(eq + 1), 0);
                    if (key.equals("c") || key.equals("client")) info.clientType = value;
                    else if (key.equals("d") || key.equals("date")) info.date = value;
                    else if (key.equals("a") || key.equals("auto")) info.auto = value != 0;
                } else if (t.equals("auto")) {
                    info.auto = true;
                } else if (t.equals("live")) {
                    info.live = true;
                } else if (t.equals("dnd")) {
                    info.dnd = true;
                    if (!named) info.name = "dnd";
                    named = true;
                } else if (!named && (t.equals("online") || t.equals("away") || t.equals("na")
                        || t.equals("offline") || t.equals("offline_all"))) {
                    info.name = t;
                    named = true;
                }
            }
            return info;
        }

        /** Whether the user is on the portal (any status but offline). */
        public boolean isActive() {
            return !name.equals("offline") && !name.equals("offline_all");
        }

        public boolean isDnd() {
            return dnd;
        }

        public boolean isAutoStatus() {
            return auto;
        }
    }

    /** A user's public note and its date (unix seconds). */
    public static class PublicNoteInfo {
        public final String text;
        public final long date;

        public PublicNoteInfo(String text, long date) {
            this.text = text;
            this.date = date;
        }
    }
}
