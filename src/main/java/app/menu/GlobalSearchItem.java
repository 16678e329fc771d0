package app.menu;

/**
 * A row of the global search list (SearchResultsAdapter): a found object (element, message, channel message or
 * mark), a recent query of the search history or the header of those, or the "Ещё" button that shows more results.
 */
public class GlobalSearchItem {

    public boolean isMore = false;
    public boolean isHistory = false;
    public boolean isHeader = false;

    /** First line: the element's name, or the query of a history row. */
    public String caption = "";
    /** Second line: the kind of the element or the text found, with its date. */
    public String subCaption = "";
    /** Avatar to show; empty for the element's own. */
    public String avatarUri = "";

    /** The element the row is about (the user of a message, the owner of a channel, the marked element). */
    public int elementId = 0;
    public int elementType = 0;

    /** Tab the row was found in (0 elements, 1 messages, 2 channels, 3 marks). */
    public int searchType = 0;
    /** The message or mark found: its server ids, date and full text. */
    public int objectSerId = 0;
    public int objectNumId = 0;
    public int date = 0;
    public String text = "";
    /** Whatever else opening the row needs (a mark's SearchResultItem). */
    public Object data = null;

    public GlobalSearchItem() {
    }

    /** A found object of element catId:elId. */
    public static GlobalSearchItem result(int searchType, int elementId, int elementType, String caption,
                                         String subCaption, String avatarUri) {
        GlobalSearchItem item = new GlobalSearchItem();
        item.searchType = searchType;
        item.elementId = elementId;
        item.elementType = elementType;
        item.caption = caption != null ? caption : "";
        item.subCaption = subCaption != null ? subCaption : "";
        item.avatarUri = avatarUri != null ? avatarUri : "";
        return item;
    }

    /** A recent query; header: the title line of the recent queries. */
    public static GlobalSearchItem history(int searchType, String query, boolean header) {
        GlobalSearchItem item = new GlobalSearchItem();
        item.searchType = searchType;
        item.isHistory = true;
        item.isHeader = header;
        item.caption = query != null ? query : "";
        return item;
    }

    /** The button that shows the next results. */
    public static GlobalSearchItem more(int searchType) {
        GlobalSearchItem item = new GlobalSearchItem();
        item.searchType = searchType;
        item.isMore = true;
        return item;
    }

    public boolean isResult() {
        return !isMore && !isHistory;
    }

    @Override
    public String toString() {
        if (isMore) return "more";
        if (isHistory) return (isHeader ? "history-header:" : "history:") + caption;
        return String.format("result{%d %d:%d %d:%d \"%s\"}", searchType, elementType, elementId, objectSerId,
                objectNumId, caption);
    }
}
