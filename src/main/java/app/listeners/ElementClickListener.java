package app.listeners;

import app.contacts.Element;

/**
 * Callback of the screens' controllers when the user taps an element (contact, group, forum...) in their lists.
 */
public interface ElementClickListener {

    /** element was tapped; position is the row or event the tap came from (callers pass what they need). */
    void onElementClick(Element element, int position);
}
