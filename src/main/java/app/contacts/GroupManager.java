/*
 * Rebuilds the sorted list of contact groups from catalog -1 and, for each group, a name-sorted
 * list of its linked members. New collections are built in locals and swapped into the fields
 * together under a lazily created lock. Readers holding that lock therefore see all three fields
 * change as one step. Diagnostic lines go to the CONTACTS_CHECK log.
 */
package app.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.io.StringUtils;
import app.ui.Log2;

public class GroupManager {

    private ArrayList<Element> groups = new ArrayList<>();
    private HashMap<Element, ArrayList<Element>> groupUsers = new HashMap<>();
    private HashMap<Element, ArrayList<Element>> groupsMap = new HashMap<>();
    public boolean debug = false;
    private Object lock = null;

    /**
     * Creates the lock object the first time it is needed and reuses it afterwards.
     */
    private Object getLock() {

        if (lock == null)
            lock = new Object();

        return lock;
    }

    /**
     * Returns true and logs the reason for a null, deleted or zero-id element. Any other element
     * is valid and logs nothing.
     */
    public static boolean isInvalidGroup(Element el) {

        String msg = "";
        if (el == null) {
            msg = "group null";
            Log2.info("CONTACTS_CHECK", "group null");
        } else if (el.isDeleted()) {
            Log2.info("CONTACTS_CHECK", el.toString() + " is deleted");
            msg = el.toString() + " is deleted";
        } else if (el.getId() == 0){
            Log2.info("CONTACTS_CHECK", el.toString() + " id=0");
            msg = el.toString() + " id=0";
        } else
            return false;

        Log2.info("CONTACTS", msg);
        return true;
    }

    public ArrayList<Element> getGroups() {
        return groups;
    }

    public void log(String s) {
        if (s != null && s.length() != 0) {
            Log2.info("CONTACTS_CHECK", s);
        }
    }

    public void reloadContacts(String stCode) {
        Iterator it;
        ArrayList groups = new ArrayList<Element>();
        HashMap groupUsers = new HashMap<Element, ArrayList<Element>>();
        HashMap groupsMap = new HashMap<Element, ArrayList<Element>>();

        ElementRegistry contactsCat = CatalogManager.getCatalog(-1);

        // stCode is used only in this log line.
        Log2.info("CONTACTS_CHECK", "reloadContacts" + StringUtils.getOrDefault(stCode, "(null)"));

        // Works on a copy of the catalog's elements, so removals here do not touch the registry
        // cache.
        contactsCat.copyTo(groups);

        if ((it = groups.iterator()) != null) {
            while (it.hasNext()) {

                Element el = (Element) it.next();

                // Invalid groups are dropped through the iterator, so removal is allowed mid-walk.
                // The group with id 1 is renamed to a fixed string.
                if (isInvalidGroup(el)) {
                    if (el != null)
                        log(String.format("remove group %d:%d %s", el.getCatalogId(), el.getId(), el.getDisplayName()));
                    it.remove();
                } else if (el.getId() == 1)
                    el.setName("\u041f\u0440\u043e\u0447\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b");
            }
        }

        // Sorting happens before members are collected, so groups keeps name order.
        Collections.sort(groups, Element.getByNameComparator());

        final int n = groups.size();

        for (int i = 0; i < n; i++) {

            Element el = (Element) groups.get(i);

            if (el != null) {

                // Members of a linked group are de-duplicated through a set and then sorted by
                // name. A group without links maps to null rather than to an empty list.
                if (el.getLinkCount() > 0) {

                    log(String.format("add group %d:%d %s", el.getCatalogId(), el.getId(), el.getDisplayName()));

                    HashSet<Element> children = el.getLinks().toSet();
                    ArrayList<Element> elChildren = new ArrayList<>(children);

                    Collections.sort(elChildren, new ElementRegistry.ByNameComparator());

                    groupUsers.put(el, elChildren);
                    for (int j = 0; j < elChildren.size(); j++) {
                        log(String.format("--> user=%d %s", ((Element)elChildren.get(j)).getId(),
                                ((Element)elChildren.get(j)).getDisplayName()));
                    }
                } else
                    groupUsers.put(el, null);
            }
        }

        // Assigning all three fields in one synchronized block keeps them consistent for readers
        // using the same lock.
        final Object lock = getLock();

        if (lock != null) {
            synchronized (lock) {
                this.groups = groups;
                this.groupUsers = groupUsers;
                this.groupsMap = groupsMap;
            }
        }

        rebuildMaps();
    }

    public void rebuildMaps() {

        HashMap groupsMap = new HashMap<Element, ArrayList<Element>>();
        final Object lock = getLock();
        if (lock == null) {
            synchronized (lock) {
                this.groupsMap = groupsMap;
            }
        }
    }
}
