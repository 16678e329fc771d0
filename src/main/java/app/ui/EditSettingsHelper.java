/*
 * Builds URLs for the item edit-settings screen and reads the server's reply that carries the
 * settings link.
 */
package app.ui;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;

/**
 * Edit item settings helper class
 */
public class EditSettingsHelper
{
	public static String getHideLeftSide(String url)
	{
		// Empty input gives null; otherwise the token is added, the URL is resolved, and the
		// side-panel flag is appended.
		if (StringUtils.isEmpty(url))
			return null;

		// Необходимо добавить еще hide_left_side=1
		String add = StringUtils.addParam(AppLog.resolveUrl(TalvovanUrls.withAuthToken(url)), "hide_left_side", "1");

		return add;
	}

	// parse response json
	public static HashMap<String, String> parseEditSettings(String json)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		try
		{
			// Missing fields become "", and result is lowercased; on malformed JSON the map holds
			// only "error".
			JSONObject jo = new JSONObject(json);
			String result = NewsParser.optString(jo, "result", "");
			map.put("result", result.toLowerCase());
			String settingsLink = NewsParser.optString(jo, "settings_href", "");
			map.put("settings_href", settingsLink);
		}
		catch (JSONException jex)
		{
			Log2.error("ESIH", "get edit settings info parseResponse()=" + json, jex);
			map.put("error", "Неправильный формат ответа");
		}

		return map;
	}

	// build url for obtaining edit settings link
	public static String buildSettingsUrl(Element elem)
	{
		if (elem == null)
			return null;

		String url = TalvovanUrls.getEditSettingsUrl();

		try
		{
			url = AppLog.resolveUrl(url).replace("__ITEM_ID__", String.valueOf(elem.getId()));
			int elemType = elem.getCatalogId();
			// Placeholders are filled with the element id and with "user" for catalog 2, "group"
			// otherwise; any exception gives null.
			url = url.replace("__ITEM_TYPE__", elemType == 2 ? "user" : "group");
			return url;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
