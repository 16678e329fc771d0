package app.menu;

/**
 * Rows of the adapters' lists that are not plain elements: a ListItem wraps the row's value (an Element, ...).
 */
public final class ListAdapterItems {

    private ListAdapterItems() {
    }

    /** One row of a list; value is what the row shows. */
    public static class ListItem {
        public Object value;

        public ListItem(Object value) {
            this.value = value;
        }
    }
}
