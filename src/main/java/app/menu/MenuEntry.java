package app.menu;

import app.forum.AttentionManager;

public class MenuEntry
{
    private AttentionManager.AttentionEvent source;
    private String label;
    private String hint;
    public boolean enabled;
    public int priority;

    public MenuEntry(AttentionManager.AttentionEvent source, String label, String hint) {
        this.source = source;
        this.label  = label;
        this.hint   = hint;
    }

    public AttentionManager.AttentionEvent getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

}
