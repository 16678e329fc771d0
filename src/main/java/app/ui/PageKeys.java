package app.ui;

import app.contacts.Element;

/**
 * Keys of the sections of element pages ("serId:numId=section": "dialog", "feed", "info", "messages", "marks"):
 * the screen keys their fragments register while shown (NotificationResponseActivity), so that a link to a section
 * already on screen is not opened again.
 */
public final class PageKeys {

    public static final String DIALOG = "dialog";
    public static final String FEED = "feed";
    public static final String INFO = "info";
    public static final String MESSAGES = "messages";
    public static final String MARKS = "marks";

    private PageKeys() {
    }

    /** The key of a section of element serId:numId. */
    public static String of(int serId, int numId, String section) {
        return String.format("%d:%d=%s", serId, numId, section);
    }

    /** The key of a section of an element's page; null without an element. */
    public static String of(Element element, String section) {
        if (element == null || section == null) return null;
        return of(element.getCatalogId(), element.getId(), section);
    }
}
