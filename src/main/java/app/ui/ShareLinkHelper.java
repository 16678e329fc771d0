/*
 * Stores shared-link data for messages. The link data is a JSON string whose known keys parseLinks
 * reads into a map and buildJson writes from arguments. sendMessageLinks parses that JSON,
 * extracts the id pairs and type, and saves them together with the raw string and its version as a
 * favorite record, then posts an app event. storeAndSend picks a date, refreshes an existing
 * favorite's mark date, and then calls sendMessageLinks.
 */
package app.ui;

import java.util.HashMap;

import org.json.JSONObject;

import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.AppLog.ElementId;

/**
 * Share links (shared_links) helper class
 */
public class ShareLinkHelper
{
    // saves message links
    public static void sendMessageLinks(ElementId item, String links, int links_version, ElementId view)
    {
        // Null or empty links give a null map, which ends the call below with nothing saved.
        HashMap<String, Object> linksMap = links != null && links.length() > 0 
        		? parseLinks(links) : null;

        // Nothing is saved for unparseable or empty link data, a null item, or an item whose two
        // ids are both 0.
        if (linksMap == null || linksMap.size() == 0 || item == null 
        		|| (item.first == 0 && item.second == 0))
            return;

        // Each id pair missing from the JSON is saved as 0, 0.
        int objectIds_0 = 0;
        int objectIds_1 = 0;
        Object value = linksMap.get("object_ids");
        if (value != null && value instanceof ElementId)
        {
            ElementId objectIds = (ElementId)value;
            objectIds_0 = objectIds.first;
            objectIds_1 = objectIds.second;
        }

        int linkIds_0 = 0;
        int linkIds_1 = 0;
        value = linksMap.get("link_ids");
        if (value != null && value instanceof ElementId)
        {
            ElementId linkIds = (ElementId)value;
            linkIds_0 = linkIds.first;
            linkIds_1 = linkIds.second;
        }

        int addLinkIds_0 = 0;
        int addLinkIds_1 = 0;
        value = linksMap.get("add_link_ids");
        if (value != null && value instanceof ElementId)
        {
            ElementId linkIds = (ElementId)value;
            addLinkIds_0 = linkIds.first;
            addLinkIds_1 = linkIds.second;
        }

        // Without a view, both view ids are saved as -1.
        int viewItemId_0 = view != null ? view.first : -1;
        int viewItemId_1 = view != null ? view.second : -1;

        String linkType = StringUtils.orDefault((String) linksMap.get("type"), "");

        SqlUtils.MarksFavorites.saveFavorite(item.first, item.second, objectIds_0, objectIds_1,
        		linkIds_0, linkIds_1, addLinkIds_0, addLinkIds_1, linkType,
        		links, links_version, viewItemId_0, viewItemId_1);

        AppLog.postEvent(100);
    }

    // parse links json and returns variable parts
    public static HashMap<String, Object> parseLinks(String json)
    {
        // Only keys present in the JSON are added; direction only when it equals 1, and the two
        // dates only when positive.
        HashMap<String, Object> map = new HashMap<String, Object>();
        try
        {
            JSONObject jo = new JSONObject(json);

            String title_1 = NewsParser.optString(jo, "title_1", null);
            if (title_1 != null)
                map.put("title_1", title_1);

            String title_2 = NewsParser.optString(jo, "title_2", null);
            if (title_2 != null)
                map.put("title_2", title_2);

            String type = NewsParser.optString(jo, "type", null);
            if (type != null)
                map.put("type", type);

            String url = NewsParser.optString(jo, "url", null);
            if (url != null)
                map.put("url", url);

            int direction = NewsParser.optInt(jo, "direction", -1);
            if (direction == 1)
                map.put("direction", direction);

            ElementId objectIds = ElementId.parse(NewsParser.optString(jo, "object_ids", null));
            if (objectIds != null)
                map.put("object_ids", objectIds);

            ElementId linkIds = ElementId.parse(NewsParser.optString(jo, "link_ids", null));
            if (linkIds != null)
                map.put("link_ids", linkIds);

            ElementId addLinkIds = ElementId.parse(NewsParser.optString(jo, "add_link_ids", null));
            if (addLinkIds != null)
                map.put("add_link_ids", addLinkIds);

            int msgDateBegin = NewsParser.optInt(jo, "msg_date_begin", -1);
            if (msgDateBegin > 0)
                map.put("msg_date_begin", msgDateBegin);

            int msgDateMod = NewsParser.optInt(jo, "msg_date_mod", -1);
            if (msgDateMod > 0)
                map.put("msg_date_mod", msgDateMod);
        }
        catch (Exception ignored){ }
        return map;
    }

    public static String buildJson(String title1, String title2, String type,
    		String uRL, boolean direction, ElementId objectIds_0_1,
    		ElementId linkIds_0_1, ElementId addLinkIds_0_1,
    		int msgDateBegin, int msgDateMod)
    {
		// Follows the rules parseLinks reads by: empty strings, invalid id pairs and non-positive
		// dates are left out, direction is written as 1, and id pairs are written as strings for
		// ElementId.parse.
		JSONObject json = new JSONObject();

		try{
			if (!StringUtils.isEmpty(title1))
				json.put("title_1", title1);
            if (!StringUtils.isEmpty(title2))
   				json.put("title_2", title2);
            if (!StringUtils.isEmpty(type))
   				json.put("type", type);
            if (!StringUtils.isEmpty(uRL))
   				json.put("url", uRL);
            if (direction)
   				json.put("direction", 1);
            if (ElementId.isValid(objectIds_0_1))
   				json.put("object_ids", objectIds_0_1.toString());
            if (ElementId.isValid(linkIds_0_1))
   				json.put("link_ids", linkIds_0_1.toString());
            if (ElementId.isValid(addLinkIds_0_1))
   				json.put("add_link_ids", addLinkIds_0_1.toString());
            if (msgDateBegin > 0)
   				json.put("msg_date_begin", msgDateBegin);
            if (msgDateMod > 0)
   				json.put("msg_date_mod", msgDateMod);

		} catch (Exception ignored) {}
		
    	return json.toString();
    }

    public static void storeAndSend(int elemId_0, int elemId_1, int objectIds_0, int objectIds_1,
    		int links_version, String links)
    {
        // A positive links_version is used as the date; 0 or less takes the current Unix second,
        // so version 0 at now 1700 gives 1700.
        int date = links_version > 0 ? links_version : (int)(System.currentTimeMillis() / 1000L);

        // Only an element already marked as favorite gets its mark date updated; others are left
        // alone here.
        if (SqlUtils.MarksFavorites.isFavorite(elemId_0, elemId_1))
            SqlUtils.MarksFavorites.updateMarkDate(elemId_0, elemId_1, objectIds_0, objectIds_1, date);

        // The object id pair, not the element pair, becomes the saved item; the chosen date is
        // passed as the links version, and the view ids fall back to -1.
        sendMessageLinks(new ElementId(objectIds_0, objectIds_1), links, date, null);
    }
}
