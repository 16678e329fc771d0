package app.menu;

/**
 * A row of a users list (the users catalogue, search results): a user by its element ids, its names and picture,
 * or the trailing "more" row that loads the next page from nextOffset. Shown by ContactListAdapter.
 */
public class CatalogItem {
    /** The "Ещё" row. */
    public boolean isMore;
    /** Where the next page starts (the "more" row). */
    public int nextOffset = -1;
    /** Not a local catalog element: inContacts says whether the user is a contact. */
    public boolean external;
    public boolean inContacts;
    public String name;
    public String company;
    public String photoUrl;
    /** The photo url, the key of the item's picture in an avatar cache ("" without a photo). */
    public String avatarKey;
    /** The element's id. */
    public int typeId;
    /** The element's catalog (2 users, 1 organizations, 4 communities). */
    public int id;
    /** The contact group the row stands in (-100: none). */
    public int groupId;
    /** The row's place in its list (-1: not set). */
    public int position;
    /** The search text the row was found by. */
    public String query;
    /** The row is an entry of the users catalogue. */
    public boolean isCatalogEntry;
    /** The catalogue marks the user as fired. */
    public boolean fired;
    /** The drawable spec of the entry's kind (used when there is no photo). */
    public String iconName;

    public CatalogItem(boolean isMore, boolean external, String name, String company, String photoUrl,
                       int typeId, int id, int groupId, int position, String query) {
        this.isMore = isMore;
        this.external = external;
        this.name = name != null ? name : "";
        this.company = company != null ? company : "";
        this.photoUrl = photoUrl != null ? photoUrl : "";
        this.avatarKey = this.photoUrl;
        this.typeId = typeId;
        this.id = id;
        this.groupId = groupId;
        this.position = position;
        this.query = query;
    }
}
