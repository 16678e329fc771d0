package app.forum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.job.ForumMessageSync;
import app.job.Session;

/**
 * The user's groups: the channels, services and communities whose element is linked with the user's own element in
 * the catalog (either way). Answers membership questions, and keeps the groups whose forums the message sync follows.
 */
public class HistoryLoader {

    /**
     * The groups with a forum that the user belongs to (users and organizations included), each with the date (unix
     * seconds) of the newest message of its forum stored; rebuilt by {@link #load()}, null before the first load.
     */
    public static volatile HashMap<Element, Integer> syncStamps;
    private static final int HISTORY_PAGE = 20;

    // memberships changed on the server (element -> member now) that the catalog has not brought yet
    private static final Map<Element, Boolean> pending = new ConcurrentHashMap<Element, Boolean>();

    //-------------------------------------
    //	Membership
    //-------------------------------------

    /** Whether the user is a member of the channel, community or service: it and the user's element hold each other. */
    public static boolean isMember(Element element) {
        if (element == null) return false;
        Element user = Session.getUserElement();
        if (user == null || user.equals(element)) return false;
        return user.getLinks().contains(element) && user.getInLinks().contains(element);
    }

    /**
     * Whether the user follows (is subscribed to) the channel: it holds the user's element, both ways for a member,
     * one way for a follower only.
     */
    public static boolean isInGroup(Element element) {
        if (element == null) return false;
        Element user = Session.getUserElement();
        if (user == null || user.equals(element)) return false;
        return user.getInLinks().contains(element);
    }

    /** Membership of the element catId:elId; false when the catalog does not hold it. */
    public static boolean isMemberById(int elId, int catId) {
        return isMember(CatalogManager.findElement(elId, catId));
    }

    /**
     * Membership as the server last answered it: a join or leave that succeeded counts at once, before the catalog
     * brings the changed link; otherwise {@link #isMember(Element)}.
     */
    public static boolean isMemberOrCached(Element element) {
        if (element == null) return false;
        boolean member = isMember(element);
        Boolean changed = pending.get(element);
        if (changed == null) return member;
        // the catalog has caught up: forget the remembered answer
        if (changed.booleanValue() == member) pending.remove(element);
        return changed.booleanValue();
    }

    /** Records a membership change the server has confirmed (SubscribeHelper), until the catalog shows it. */
    public static void onMembershipChanged(Element element, boolean member) {
        if (element == null) return;
        pending.put(element, Boolean.valueOf(member));
        HashMap<Element, Integer> stamps = syncStamps;
        if (stamps == null || !element.hasForum()) return;
        HashMap<Element, Integer> fresh = new HashMap<Element, Integer>(stamps);
        if (member) {
            if (!fresh.containsKey(element)) fresh.put(element, Integer.valueOf(latestDate(element)));
        } else {
            fresh.remove(element);
        }
        syncStamps = fresh;
    }

    /** Whether the catalog has loaded the element catId:elId (its row was read, and it is not deleted). */
    public static boolean isLoaded(int elId, int catId) {
        Element e = CatalogManager.findElement(elId, catId);
        return e != null && e.loaded && !e.isDeleted();
    }

    //-------------------------------------
    //	Groups
    //-------------------------------------

    // every live element linked with the user's element, either way
    private static HashSet<Element> linkedWithUser() {
        HashSet<Element> result = new HashSet<Element>();
        Element user = Session.getUserElement();
        if (user == null) return result;
        result.addAll(user.getLinks().toHashSet());
        result.addAll(user.getInLinks().toHashSet());
        result.remove(user);
        HashSet<Element> live = new HashSet<Element>();
        for (Element e : result) {
            if (e != null && !e.isDeleted()) live.add(e);
        }
        return live;
    }

    /** The channels (elements of the forums' catalog) the user follows. */
    public static HashSet<Element> loadGroups() {
        HashSet<Element> result = new HashSet<Element>();
        for (Element e : linkedWithUser()) {
            if (ForumCache.isForum(e) && isInGroup(e)) result.add(e);
        }
        return result;
    }

    /** Rebuilds {@link #syncStamps} from the catalog's links and the stored forum messages; the sync calls it first. */
    public static void load() {
        HashMap<Element, Integer> stamps = new HashMap<Element, Integer>();
        for (Element e : linkedWithUser()) {
            if (e.hasForum()) stamps.put(e, Integer.valueOf(latestDate(e)));
        }
        syncStamps = stamps;
    }

    /** Asks the server, for each followed forum, for the messages newer than its newest stored one. */
    public static void sendRequests() {
        HashMap<Element, Integer> stamps = syncStamps;
        if (stamps == null) return;
        for (Map.Entry<Element, Integer> entry : stamps.entrySet()) {
            Element forum = entry.getKey();
            new ForumMessageSync().requestMessages(forum.getId(), forum.getCatalogId(), entry.getValue().intValue(),
                    HISTORY_PAGE, 0, null, 0);
        }
    }

    /** With no forum message stored yet the subscription brings them all: each group counts as synced up to now. */
    public static void persistSynced() {
        HashMap<Element, Integer> stamps = syncStamps;
        if (stamps == null) return;
        HashMap<Element, Integer> synced = new HashMap<Element, Integer>();
        for (Element e : stamps.keySet()) synced.put(e, Integer.valueOf(Session.now()));
        syncStamps = synced;
    }

    // date of the newest stored message of the group's forum, 0 when none
    private static int latestDate(Element group) {
        ForumCache.PostPreview pp = ForumCache.getPostPreview(group);
        return pp != null ? pp.date : 0;
    }
}
