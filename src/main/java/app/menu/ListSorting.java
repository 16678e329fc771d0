package app.menu;

import java.util.Comparator;

/** Orderings of the rows of the history lists. */
public class ListSorting {

    /** By index in the history, ascending; footers go last, so the footer stays the last row of a page. */
    public static class ByIndexComparator implements Comparator<HistoryItem2> {
        @Override
        public int compare(HistoryItem2 a, HistoryItem2 b) {
            if (a == b) return 0;
            if (a == null) return 1;
            if (b == null) return -1;
            if (a.isFooter != b.isFooter) return a.isFooter ? 1 : -1;
            return a.index < b.index ? -1 : (a.index == b.index ? 0 : 1);
        }
    }
}
