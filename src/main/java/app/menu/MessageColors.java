package app.menu;

/** Colours of the chat's message rows that are not taken from resources. */
public final class MessageColors {

    /** Text of a quoted message inside a bubble. */
    public static int quoteTextColor = 0xFF5A6482;

    private MessageColors() {
    }
}
