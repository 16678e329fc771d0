/*
 * Wraps a string map that describes one menu row and gives typed reads of fixed keys. Text getters
 * return "" when the key is absent and priority returns 0. The single-key flags are true whenever
 * their key is present, whatever its value. A list row also carries a tree tag of "type:id;"
 * pairs: getTreeItems and getTreeItem parse it into catalog elements, and getTreeGroups builds
 * grouped nodes from them, all only after isListItem succeeds.
 */
package app.menu;

import java.util.HashMap;
import java.util.HashSet;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementNode;
import app.io.StringUtils;

public class ListItemData
{
    private HashMap<String, String> data;
	/**
	 * Starts at -1 and is left for callers to set; nothing in this class reads it.
	 */
	public int order;

	public ListItemData(HashMap<String, String> data)
	{
		// The caller's map is copied, so later changes to it do not reach this item, but getData
		// hands out this internal copy itself.
		this.data = new HashMap<String, String>();
		this.data.putAll(data);
		this.order = -1;
	}

	public String getCommunicationTag()
	{
		// Returns null when absent, unlike the text getters; hasCommunicationTag depends on that.
		String value = this.data.get("item_communication_tag");
		return value;
	}
	public String getCopyText()
	{
		String value = this.data.get("item_copy_text");
		return value;
	}
	public HashSet<Element> getTreeItems()
	{
		HashSet<Element> elements = new HashSet<Element>();
		// A non-list item gets an empty set here, whereas getTreeGroups returns null in that case.
		if(this.isListItem() == false) { return elements; }

		String treeTag = this.data.get("item_list_tree_tag");
        // Each loop pass reads a type id up to ':' and a user id up to ';', so "2:15;3:40;" gives
        // the pairs (2, 15) and (3, 40).
        StringUtils.Tokenizer tokinizer = new StringUtils.Tokenizer(treeTag);
        while(tokinizer.isEnd() == false)
        {
            String typeIdString = tokinizer.nextToken(":");
            String userIdString = tokinizer.nextToken(";");

            int typeId = StringUtils.intOrDefault(typeIdString, -1);
            int userId = StringUtils.intOrDefault(userIdString, -1);
            // Pairs that don't parse, or are negative, are skipped and parsing continues with the
            // next pair.
            if(typeId < 0 || userId < 0) { continue; }

            Element element = CatalogManager.getElement(userId, typeId);
            // The HashSet drops an element that appears more than once in the tag.
            elements.add(element);
        }

		return elements;
	}
	public HashSet<ElementNode> getTreeGroups()
	{
		if(this.isListItem() == false) { return null; }

		HashSet<Element> elements = getTreeItems();
		// Returns null both for a non-list item and for a tag that yields no elements.
		if(elements.size() == 0) { return null; }

		HashSet<ElementNode> groups = ElementNode.buildTree(elements);
		return groups;
	}
	public Element getTreeItem()
	{
		if(this.isListItem() == false) { return null; }

		String treeTag = this.data.get("item_list_tree_tag");
        StringUtils.Tokenizer tokinizer = new StringUtils.Tokenizer(treeTag);
		// Only the first pair is read, so a malformed first pair gives null even when later pairs
		// are valid.
		String typeIdString = tokinizer.nextToken(":");
		String userIdString = tokinizer.nextToken(";");

		int typeId = StringUtils.intOrDefault(typeIdString, -1);
		int userId = StringUtils.intOrDefault(userIdString, -1);
		if(typeId < 0 || userId < 0) { return null; }

		Element element = CatalogManager.getElement(userId, typeId);
		return element;
	}
	public String getIconResName()
	{
		String value = this.data.get("icon_res_name_tag");
        value = StringUtils.stringOrDefault(value, "");

		return value;
	}
	public String getCaption()
	{
        String value = this.data.get("item_caption_tag");
        value = StringUtils.stringOrDefault(value, "");

        return value;
	}
	public int getPriority()
	{
		String priorityString = this.data.get("item_priority_tag");
		int result = StringUtils.intOrDefault(priorityString, 0);
		return result;
	}
	public String getThirdString()
	{
        String value = this.data.get("item_third_string_tag");
        value = StringUtils.stringOrDefault(value, "");

        return value;
	}
	public String getValue()
	{
        String value = this.data.get("item_value_tag");
        value = StringUtils.stringOrDefault(value, "");

        return value;
	}
	public String getSecondLineCopyText()
	{
		String value = this.data.get("item_second_line_copy_text");
		return value;
	}
	public HashMap<String, String> getData() { return this.data; }
	
	public boolean isActualizing()
	{
		String value = this.data.get("item_actualizing_tag");
		boolean result = value != null;
		return result;
	}
	public boolean isAvatar()
	{
		String value = this.data.get("item_is_avatar_tag");
		boolean result = value != null;
		return result;
	}
	public boolean hasCommunicationTag()
	{
		String value = getCommunicationTag();
		if(value == null) { return false; }
		return true;
	}
	public boolean isListItem()
	{
		String value = this.data.get("item_is_list_tag");
		if(value == null) { return false; }

		// All three conditions must hold: the list flag is present, the count parses above zero (a
		// count of "0" or non-numeric text fails), and a tree tag is present.
		int count = StringUtils.intOrDefault(this.data.get("item_list_count_tag"), 0);
		if(count <= 0) { return false; }

		value = this.data.get("item_list_tree_tag");
		if(value == null) { return false; }

		return true;
	}
	public boolean isTextItem()
	{
		String value = this.data.get("item_is_text_tag");
		boolean result = value != null;
		return result;
	}
	
}
