/*
 * Keeps a static snapshot set of the user's own element, its links and, for a real user, all
 * contacts and friends, so isContact can answer membership checks under a lock. refreshContacts
 * rebuilds the set from ContactManager and CatalogManager, so it should run after those lists
 * change.
 */
package app.contacts;

import java.util.HashSet;

import app.db.AccessControl;
import app.job.Session;
import app.ui.ItemSet;

public class ContactCache {

	/* a set of own elements, contacts and friends. 
	 */
	public static HashSet<Element> contactElements = new HashSet<Element>();
	public static boolean isContact(Element e) {
		if (e == null) {
			return false;
		}
		if (contactElements != null) {
			synchronized (contactElements) {
				return contactElements.contains(e);
			}			
		}
		return false;
	}
	
	public static void refreshContacts() {
		// The new set is collected off-lock and then copied in under the lock, so isContact never
		// sees a partly rebuilt set.
		HashSet<Element> cel = new HashSet<Element>();
				
		boolean isReal = AccessControl.isRealUser();
		
		// own element and its links
		Element own = isReal ? ContactManager.getCurrentUser() : null;
		if (!isReal) {
			int guid = Session.getUserGuid();
			if (guid > 0) {
				own = CatalogManager.getElement(guid, 1);
			}
		}
		
		if (own != null) {
			cel.add(own);
			ItemSet emails = own != null ? own.getLinks() : null;
			cel.addAll(emails.toHashSet());
		}
		
		// all friends and contacts
		if (isReal) {
			cel.addAll(ContactManager.contacts.toHashSet());
			cel.addAll(ContactManager.friends.toHashSet());	
		}
		
		if (contactElements != null) {
			synchronized (contactElements) {
				contactElements.clear();
				contactElements.addAll(cel);
			}		
		}	
	}
}
