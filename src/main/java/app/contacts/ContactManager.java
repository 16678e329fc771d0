/*
 * Holds the signed-in user's friends and contacts as two static ItemSets, and lazily resolves the
 * current user element from the session. updateFriendsList diffs a new friend list against the old
 * set, linking new friends to the current user and unlinking dropped ones. loadFriendsJson
 * replaces contacts from a JSON array of user guids. reset clears all three pieces of state, so
 * getCurrentUser resolves the user again on its next call.
 */
package app.contacts;

import java.util.HashSet;

import app.db.AccessControl;
import app.job.AppLog;
import app.job.Session;
import app.ui.ItemSet;
import app.ui.Log2;
import app.ui.NewsParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactManager {

	/* friends and contects are tracked in an ItemSet each 
	*/
	public static ItemSet friends = new ItemSet();
	public static ItemSet contacts = new ItemSet();
		
	public static void updateFriendsList(String friendList) {
		HashSet<Element> denes = new HashSet<Element>();
		
		// previous friends; whatever remains afterwards was removed
		HashSet<Element> oldFriends = friends.toHashSet();
		
		if (friendList != null && friendList.trim().length() > 0) {
			CatalogManager.addElementsWithDefault(denes, friendList, 4);
		}
					 
		// Each friend still in the new list is removed from the oldFriends copy, so what remains
		// is the set of dropped friends. Example: old {A,B} and new {B,C}: C is linked, B is
		// removed from the copy, and A is left over and unlinked.
		for (Element e : denes) {
			if (!oldFriends.remove(e)) {
				// it's new .. 
				e.addLink(getCurrentUser(), true);				
			}
		}		
		
		for (Element e : oldFriends) {
			//  they are deleted ..
			if (getCurrentUser() != null) {
				getCurrentUser().removeLink(e);
			}
		}		
		
		// The stored list is rebuilt only after the links are updated. A null or blank input
		// leaves friends empty and unlinks every old friend.
		friends.clear();
		for (Element e : denes) {
			friends.add(e);
		}
	}
	
	
	public static void loadFriendsJson(String friendsJson) {
		HashSet<Element> friendz = null;
		
		if (friendsJson == null || friendsJson.trim().length() == 0) {
			contacts.clear();
		} else {
			try {				
				{
					try {
						JSONArray arr = NewsParser.parseJsonArray(friendsJson);
						if (arr != null) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								if (o!= null) {
									int user_guid = NewsParser.optInt(o, "user_guid", -1000);
									if (user_guid > 0) {
										Element e = CatalogManager.getElement(user_guid, 2);
										if (e != null) {
											if (friendz == null) {
												friendz = new HashSet<Element>();
											}
											friendz.add(e);
										}
									}
								}
							}
						}						
					} catch (Exception e) {
						Log2.logException(e);					
					}
				}				
			} finally {
				// This runs even when parsing throws, so contacts ends up holding the guids read
				// before the failure, or nothing.
				contacts.clear();
				if (friendz != null) {
					for (Element e : friendz) {
						contacts.add(e);
					}
				}
			}				
		}
	}		
	
	
	public static Element currentUser = null;
	public static Element getCurrentUser() {
		if (currentUser == null) {
			AppLog.ElementId id = Element.parseId(Session.getUserMinitel());
			if (id.first >= 0 && id.second >= 0) {
				currentUser = CatalogManager.getElement(id.second, id.first);
			}
		}
		return currentUser;
	}
	public static boolean isCurrentUserElement(Element e) {
		if (e == null) {
			return false;
		}
		if (AccessControl.isLoggedIn()) {
			return e.equals(getCurrentUser());
		}
		return false;
	}
	
	public static boolean isCurrentUserCompany() {
		Element e = getCurrentUser();
		if (e == null) {
			return false;
		}
		if (e.getCatalogId() == 1) {
			return true;
		} else {
			String com = e.getProperty("is_company", "");
			return com.toLowerCase().equals("true");
		}
	}
	
	public static boolean isCurrentUserByIds(int geeoo, int secid) {
		boolean retty = false;
		if (geeoo > 0 && secid > 0) {
			Element currr = ContactManager.getCurrentUser();
			if (currr == null) {
				return false;
			}
			if (currr != null && currr.getCatalogId() == geeoo && currr.getId() == secid) {
				retty = true;
			}				
		}
		return retty;
	}	
	
	public static void reset() {
		friends.clear();
		contacts.clear();
		currentUser = null;
	}
}
