package app.menu;

import app.contacts.Element;

/**
 * A row of ApplicationListAdapter: a service (or channel) with its picture, name and the name of its owner, or the
 * "more" row (isMore) that loads the next results. The element is given when it is known already; else it is
 * found by its ids (typeId its catalog, id its number) and named by the title.
 */
public class ApplicationItem {

    /** The "Ещё" row: loads more results instead of opening an element. */
    public boolean isMore = false;

    protected Element element;
    protected int id;
    protected int typeId;
    protected String title;
    protected String parentName;
    protected String avatarKey;

    /** For subclasses that keep the row's data themselves and override the getters. */
    protected ApplicationItem() {
        this(null, 0, 0, "", "", "");
    }

    public ApplicationItem(Element element, int id, int typeId, String title, String parentName, String avatarKey) {
        this.element = element;
        this.id = id;
        this.typeId = typeId;
        this.title = title != null ? title : "";
        this.parentName = parentName != null ? parentName : "";
        this.avatarKey = avatarKey != null ? avatarKey : "";
    }

    /** The row of a known element: its ids, its name and its picture. */
    public ApplicationItem(Element element) {
        this(element, element.getId(), element.getCatalogId(), element.getDisplayName(), "", element.getAvatarKey());
    }

    public Element getElement() {
        return element;
    }

    /** The element's number in its catalog. */
    public int getId() {
        return id;
    }

    /** The element's catalog. */
    public int getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public String getParentName() {
        return parentName;
    }

    /** The key of the picture (its URL) in the avatar caches. */
    public String getAvatarKey() {
        return avatarKey;
    }

    @Override
    public String toString() {
        return String.format("ApplicationItem{%d:%d \"%s\" more=%s}", typeId, id, title, isMore);
    }
}
