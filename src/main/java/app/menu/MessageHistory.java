/*
 * Holds one history section that is loaded in pages: its title, tag, range string and the items
 * loaded so far. setRange parses the range into a start and a total count. addItems appends each
 * loaded batch, drops the old trailing footer, and adds a new footer while more items remain, then
 * sorts by index. canLoadMore looks at the last item's loaded state, and locking forces the
 * reported start to 0.
 */
package app.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.contacts.Element;
import app.filemenu.Formatting;
import app.job.AppLog;
import app.io.StringUtils;
import app.ui.Log2;

public class MessageHistory {
    private int position;
    private String title;

    private boolean active;
    private String range;
    private String tag;
    private String logTag;
    private int start;
    private int count;
    private int total;

    private String subtitle;
    private String label;
    private boolean locked;

    private ArrayList<HistoryItem2> items;

    public MessageHistory(boolean active, String title, String range, String tag, String subtitle, String label) {
        this.active = active;
        this.title = title;
        this.tag = tag;
        this.subtitle = subtitle;
        this.label = label;
        setRange(range);
    }

    public void addItems(ArrayList<HistoryItem2> loadedItems, boolean hasMoreElements, String subtitlePrefix) {
        if(loadedItems == null) return;
        if(loadedItems.size() == 0) return;

        // total is a running count of real items across batches, with footers excluded: with 20
        // already loaded and a batch of 10, it becomes 30 and the new footer shows 30.
        int loadedCount = total;

        // удаляем footer
        if(items != null) {
            // Only the last item is checked for a footer, so the footer is removed only if it is
            // in last place.
            if(items.size() > 0) {
                int lastIndex = items.size() - 1;
                HistoryItem2 lastHistoryItem2 = items.get(lastIndex);
                if(lastHistoryItem2 != null) {
                    if(lastHistoryItem2.isFooter) {
                        items.remove(lastIndex);
                    }
                }
            }
        }

        if(items == null) {
            items = new ArrayList<>();
        }

        items.addAll(loadedItems);
        loadedCount += loadedItems.size();
        total = loadedCount;

        // добавляем footer
        if(hasMoreElements) {
            // The footer carries the running total and, as text, the prefix, a line break, and the
            // range formatted with that total.
            HistoryItem2 footerItem = new HistoryItem2(active, "", "", "", "", "", true, range, -1);
            footerItem.setTotal(loadedCount);
            footerItem.setText(String.format("%s\r\n%s", subtitlePrefix, Formatting.TextFormatter.format(range, loadedCount, false, false)));
            items.add(footerItem);
        }

        // Sorting runs after the footer is added, so the footer's final position depends on the
        // index comparator.
        Collections.sort(items, new ListSorting.ByIndexComparator());
    }

    public boolean canLoadMore() {
        // With nothing loaded yet, this returns true so that the first page gets requested.
        if(items == null || items.size() == 0) { return true; }

        HistoryItem2 lastItem = items.get(items.size() - 1);
        if(lastItem == null)                                                         { return false; }
        return !lastItem.isLoaded();
    }

    public int getStart() {
        // While locked, the start is reported as 0 whatever range was parsed.
        if(this.locked) { return 0; }
        return this.start;
    }

    public int getPosition() {
        return this.position;
    }

    public int getSize() {
        if(this.items == null) { return 0; }
        return this.items.size();
    }

    public int getTotalCount() {
        return this.count;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isActive() {
        return active;
    }

    public String getRange() {
        return this.range;
    }

    public String getTitle() {
        // An empty title falls back to the count as text, for example "42".
        if(StringUtils.isNullOrEmpty(this.title)) { return String.valueOf(this.count); }
        return this.title;
    }

    public String getTag() {
        return this.tag;
    }

    public AppLog.ElementId getRangeInfo() {
        // Pairs the effective start (0 when locked) with the parsed count.
        return new AppLog.ElementId(this.getStart(), this.getTotalCount());
    }

    public ArrayList<HistoryItem2> getItems() {
        return this.items;
    }

    public Iterator<HistoryItem2> iterator() {
        // The list is created here if needed, so callers always get an iterator, though getItems
        // can still return null.
        if(this.items == null) {
            this.items = new ArrayList<>();
        }

        return this.items.iterator();
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setRange(String range) {
        this.range = range;

        // If the range doesn't parse, start and count keep their earlier values, which are 0 right
        // after construction.
        AppLog.ElementId rangeInfo = Element.parseId(range);
        if(rangeInfo != null) {
            this.start = rangeInfo.first;
            this.count = rangeInfo.second;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void logState()
    {
        String operationTag = this.logTag;
        // Logs only when a log tag has been set.
        if(operationTag != null) { Log2.debug("UCVC>>", operationTag); }
    }
}
