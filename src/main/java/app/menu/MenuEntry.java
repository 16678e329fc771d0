/*
 * Pairs a ForumCache attention event with a label and a hint fixed at construction, plus public
 * enabled and priority fields that callers may change.
 */
package app.menu;

import app.forum.ForumCache;

public class MenuEntry
{
    private ForumCache.AttentionEvent source;
    private String label;
    private String hint;
    public boolean enabled;
    public int priority;

    public MenuEntry(ForumCache.AttentionEvent source, String label, String hint) {
        this.source = source;
        this.label  = label;
        this.hint   = hint;
    }

    public ForumCache.AttentionEvent getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

}
