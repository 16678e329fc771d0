package app.menu;

/**
 * A row of a paged history ({@link MessageHistory}): a loaded record at its index in the whole history,
 * or the footer that stands for the records not loaded yet (its text says how many are loaded).
 */
public class HistoryItem2 {

    public boolean active;
    public String title;
    public String text;
    public String tag;
    public String subtitle;
    public String label;
    public boolean isFooter;
    public String range;
    public int index;

    // records loaded when this footer was made
    private int total;

    public HistoryItem2(boolean active, String title, String text, String tag, String subtitle, String label,
                        boolean isFooter, String range, int index) {
        this.active = active;
        this.title = title;
        this.text = text;
        this.tag = tag;
        this.subtitle = subtitle;
        this.label = label;
        this.isFooter = isFooter;
        this.range = range;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** A real record is loaded; the footer stands for the records still to load. */
    public boolean isLoaded() {
        return !isFooter;
    }

    @Override
    public String toString() {
        return isFooter ? String.format("footer{%d of %s}", total, range) : String.format("item{%d %s}", index, title);
    }
}
