package app.forum;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import app.contacts.Element;
import app.job.AppLog;
import app.ui.MessageBus;

/**
 * The elements (services, groups, forums) that want the user's attention because of unread messages in their
 * forums, as ForumCache counts them; taking an element out marks all messages of its forums read.
 */
public class AttentionManager {

    /** Unread forum messages of the element: of its own forum and of the forums linked with it. */
    public static int getUnread(Element e) {
        if (e == null) return 0;
        return ForumCache.getTotalUnreadCount(e, true);
    }

    /**
     * Takes the element out of those wanting attention: marks read every message of its forums, in the database
     * and in the forums' read dates kept on the server, then tells the lists that forum messages changed.
     */
    public static void removeElement(Element e) {
        if (e == null) return;
        int increment = ReceiveStore.counterOf(ForumManager.instance);
        ArrayList<Element> marked = new ArrayList<Element>();
        for (Element forum : forumsOf(e)) {
            if (ForumCache.getUnreadCount(forum) <= 0) continue;
            // 0: up to its latest unread message; true: the read date is saved for the server too
            if (ForumsReadInfoCache.loadForumMessagesFor(forum, 0, increment, true) > 0) marked.add(forum);
        }
        if (marked.isEmpty()) return;
        ForumCache.invalidate();
        for (Element forum : marked) {
            MessageBus.send(99, 0, 0, new AppLog.ElementId(forum.getCatalogId(), forum.getId()));   // RM_FORUM_MESSAGES_CHANGED
        }
    }

    // the element itself, the forums linked with it and, below every forum, its sub-forums (as ForumCache counts)
    private static HashSet<Element> forumsOf(Element e) {
        HashSet<Element> result = new HashSet<Element>();
        result.add(e);
        HashSet<Element> seen = new HashSet<Element>();
        seen.add(e);
        ArrayDeque<Element> queue = new ArrayDeque<Element>();
        addForums(e.getLinks().toHashSet(), seen, queue);
        if (!ForumCache.isForum(e)) addForums(e.getInLinks().toHashSet(), seen, queue);
        while (!queue.isEmpty()) {
            Element f = queue.poll();
            result.add(f);
            addForums(f.getLinks().toHashSet(), seen, queue);
        }
        return result;
    }

    private static void addForums(HashSet<Element> links, HashSet<Element> seen, ArrayDeque<Element> queue) {
        for (Element l : links) {
            if (ForumCache.isForum(l) && seen.add(l)) queue.add(l);
        }
    }
}
