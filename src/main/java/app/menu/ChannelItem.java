package app.menu;

import app.contacts.Element;

/**
 * A row of the channel lists of "Добавить канал": one of the user's channels, a channel found by the search,
 * or the "Ещё" row that loads the next page of the search (isMore, with the page's offset and query).
 */
public class ChannelItem extends ApplicationItem {

    /** For the "Ещё" row: where the next search page starts and what is searched. */
    public int offset = 0;
    public String query = "";

    private final Element element;
    private final int id;
    private final int type;
    private final String title;
    private final String parentName;
    private final String avatarKey;

    /**
     * A channel known by its ids (a search result): element may be null, then the list makes one from the ids,
     * the title and the avatar url.
     */
    public ChannelItem(Element element, int id, int type, String title, String parentName, String avatarKey) {
        this.element = element;
        this.id = id;
        this.type = type;
        this.title = title != null ? title : "";
        this.parentName = parentName != null ? parentName : "";
        this.avatarKey = avatarKey != null ? avatarKey : "";
    }

    /** One of the user's channels, from the catalog. */
    public ChannelItem(Element element) {
        this(element, element.getId(), element.getCatalogId(), element.getTitle(), parentNameOf(element),
                element.getAvatarKey());
    }

    private static String parentNameOf(Element element) {
        Element parent = element.getParentGroup();
        return parent != null ? parent.getTitle() : "";
    }

    @Override
    public Element getElement() {
        return element;
    }

    /** The channel's element id. */
    @Override
    public int getId() {
        return id;
    }

    /** The channel's catalog. */
    public int getType() {
        return type;
    }

    @Override
    public int getTypeId() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    @Override
    public String getAvatarKey() {
        return avatarKey;
    }
}
