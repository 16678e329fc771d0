/*
 * Node of the menu tree that MainMenuAdapter displays: display strings, state flags, an optional
 * parent link and an optional children list. The three constructors differ only in how many fields
 * they accept; the shortest one builds a parentless leaf with every flag false. getTitle prefers
 * the attached Element's display name, and getDepth counts only those parent levels that are
 * expanded.
 */
package app.menu;

import android.view.View;

import java.util.ArrayList;

import app.contacts.Element;

public class MenuItem2 {
    public String title;
    public String key;
    /**
     * MainMenuAdapter passes subtitle and alternateSubtitle to ResourceUtils.loadDrawable, so both
     * hold drawable specs rather than display text.
     */
    public String subtitle;
    public String alternateTitle      = null;
    public String alternateSubtitle   = null;
    public String tooltip             = null;
    public boolean visible;
    public boolean checkable;
    public boolean collapsible;
    /**
     * When a group is expanded, MainMenuAdapter reads this flag as the enabled state. getDepth
     * adds a level for a parent only when the parent's flag is true.
     */
    public boolean expandedChildren;
    public boolean attentionOn;
    public boolean enabled;
    public boolean marked;
    public boolean alternateIconOn    = false;
    public boolean highlighted        = false;
    public boolean pinned             = false;
    public MenuItem2 parent;
    public ArrayList<MenuItem2> children;
    public Element settings;
    /**
     * The adapter returns this value as the group or child id and declares its ids stable, so each
     * item needs its own unchanging value.
     */
    public long id;
    public View.OnClickListener clickListener = null;
    
    public MenuItem2(String title, String subtitle, String key, boolean visible, boolean checkable, boolean collapsible, ArrayList<MenuItem2> children, MenuItem2 parent, boolean attentionOn, boolean expandedChildren, boolean enabled, boolean marked, long id)
    {
        this.title            = title;
        this.subtitle         = subtitle;
        this.key              = key;
        this.visible          = visible;
        this.checkable        = checkable;
        this.collapsible      = collapsible;
        this.parent           = parent;
        // The list is stored as given, and the children's parent links are not set here;
        // setChildren copies the list and sets those links.
        this.children         = children;
        this.attentionOn      = attentionOn;
        this.expandedChildren = expandedChildren;
        this.enabled          = enabled;
        this.marked           = marked;
        this.id               = id;
        this.settings         = null;
    }

    public MenuItem2(String title, String subtitle, String key, boolean visible, boolean checkable, boolean collapsible, ArrayList<MenuItem2> children, MenuItem2 parent, boolean attentionOn, boolean expandedChildren, boolean enabled, boolean marked, long id, Element settings)
    {
        this.title            = title;
        this.subtitle         = subtitle;
        this.key              = key;
        this.visible          = visible;
        this.checkable        = checkable;
        this.collapsible      = collapsible;
        this.parent           = parent;
        this.children         = children;
        this.attentionOn      = attentionOn;
        this.expandedChildren = expandedChildren;
        this.enabled          = enabled;
        this.marked           = marked;
        this.id               = id;
        this.settings         = settings;
    }
    
    public MenuItem2(String title, String subtitle, String key, boolean visible, boolean checkable, boolean collapsible, long id)
    {
        this.title            = title;
        this.subtitle         = subtitle;
        this.key              = key;
        this.visible          = visible;
        this.checkable        = checkable;
        this.collapsible      = collapsible;
        this.parent           = null;
        this.children         = null;       
        this.attentionOn      = false;
        this.expandedChildren = false;
        this.enabled          = false;
        this.marked           = false;
        this.id               = id;
        this.settings         = null;
    }

    public String getTitle()
    {
        return (settings != null) ? settings.getDisplayName() :
                title;
    }

    /**
     * Walks up the parents recursively. Example: root R (expandedChildren true) has child B, and B
     * (expandedChildren false) has child C. R's depth is 0, B's depth is 0+1 = 1, and C's depth
     * stays at 1.
     */
    public int getDepth()
    {
        if(parent == null)
            return 0;
        else
        {
            if (parent.expandedChildren == false)
                return parent.getDepth();
            return parent.getDepth() + 1;
        }
    }

    /**
     * Replaces children with a fresh copy of items, so later changes to the caller's list do not
     * reach this node. Every non-null child is re-parented to this item; null entries are kept but
     * skipped.
     */
    public void setChildren(ArrayList<MenuItem2> items)
    {
        children = new ArrayList<MenuItem2>();
        children.addAll(items);
        for(int i = 0; i < children.size(); i++)
        {
            MenuItem2 item = children.get(i);
            if(item != null)
                item.parent = this;
        }
    }
}
