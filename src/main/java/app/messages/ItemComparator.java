/*
 * Orders forum messages by ascending date, then by ascending id, with nulls placed after all
 * non-null messages; for example, two messages dated 5 with ids 9 and 2 put id 2 first.
 */
package app.messages;

import java.util.Comparator;

import app.menu.ForumMessage;

class ItemComparator implements Comparator<ForumMessage> {
    final UnauthForumLoader task;

    ItemComparator(UnauthForumLoader task) {
        this.task = task;
    }

    @Override
    public int compare(ForumMessage first, ForumMessage second) {
        if (first == null && second == null) {
            return 0;
        }
        if (first == null) {
            return 1;
        }
        if (second == null) {
            return -1;
        }
        int difference = first.date - second.date;
        return difference == 0 ? first.id - second.id : difference;
    }
}
