/*
 * Holds static session-wide state: two element sets and a lazily resolved current element parsed
 * from the session's current minitel string. reset replaces both sets with new ones and clears the
 * cached element, so the next getCurrentElement resolves it again.
 */
package app.contacts;

import java.util.HashSet;

import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;

public class ElementState {

	public static HashSet<Element> contactSet = new HashSet<Element>();	
	public static HashSet<Element> pendingSet = new HashSet<Element>();
	public static Element currentElement = null;
	
	
	public static Element getCurrentElement() {
		if (currentElement == null) {
			if (!StringUtils.isEmpty(Session.getCurrentMinitel())) {
				AppLog.ElementId id = Element.parseId(Session.getCurrentMinitel());
				currentElement = id.first >= 0 && id.second >= 0 ? CatalogManager.getElement(
						id.second, id.first) : null;
			}
		}
		return currentElement;		
	}
	
	public static boolean isCurrentCompany() {
		Element e = getCurrentElement();
		if (e == null) {
			return false;
		}
		// An element with catalog id 1 always counts. Any other element counts only if its
		// is_company property equals "true", in any letter case.
		if (e.getCatalogId() == 1) {
			return true;
		} else {
			String com = e.getProperty("is_company", "");
			return com.toLowerCase().equals("true");
		}
	}
	
	public static boolean canView(Element e) {
		return false;
	}
	
	public static void reset() {
		contactSet = new HashSet<Element>();
		pendingSet = new HashSet<Element>();
		currentElement = null; 
	}

}
