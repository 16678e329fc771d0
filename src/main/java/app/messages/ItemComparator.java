package app.messages;

import java.util.Comparator;

import items.MessageItem;

class ItemComparator implements Comparator<MessageItem> {
    final ListUpdateTask task;

    ItemComparator(ListUpdateTask task) {
        this.task = task;
    }

    @Override
    public int compare(MessageItem first, MessageItem second) {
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
        return difference == 0 ? first.order - second.order : difference;
    }
}
