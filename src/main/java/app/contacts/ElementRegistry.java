/*
 * Keeps one catalog of Element objects in a concurrent map keyed by id, creating the Element
 * subclass that the catalog's type code selects. getElement is the main lookup: a missing id gets
 * a placeholder in state 12, which is then filled from the ELEMENTS rows matching this catalog and
 * id. Static helpers parse id strings and resolve them through CatalogManager. newId derives fresh
 * ids from the current time.
 */
package app.contacts;

import android.database.Cursor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.db.Database;
import app.db.QueryBuilder;
import app.forum.ForumCache;
import app.io.StringUtils;
import app.job.AppLog;

public class ElementRegistry {

    protected int type;
    protected Map<Integer, Element> cache;

    public ElementRegistry(int type) {
        this.type = type;
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Reads a catalog id, skips one position, then reads an element id, with 0 as readInt's
     * default. The result comes from getElement, so it may be loaded from the database.
     */
    public static Element fromString(String s) {
        StringUtils.Tokenizer tok = new StringUtils.Tokenizer(s);
        int catId = tok.readInt(0);
        ElementRegistry cat = CatalogManager.getCatalog(catId);
        tok.skip(1);
        int id = tok.readInt(0);
        return cat.getElement(id);
    }

    /**
     * When only one number is present, it is the element id and defCatId supplies the catalog. For
     * example, with defCatId 8, an input holding only 42 resolves element 42 of catalog 8.
     */
    public static Element fromStringWithDefault(String s, int defCatId) {
        StringUtils.Tokenizer tok = new StringUtils.Tokenizer(s);

        int catId = tok.readInt(0);
        int id;
        if (!tok.isEmpty()) {
            tok.skip(1);
            id = tok.readInt(0);
        } else {
            id = catId;
            catId = defCatId;
        }

        return CatalogManager.getElement(id, catId);
    }

    /**
     * Reads del-separated integers until the tokenizer is empty, with -1 as the fallback, and
     * resolves each through getElement. Duplicate ids collapse in the set.
     */
    public static HashSet<Element> loadGroups(int catId, String ids, String del) {
        ElementRegistry cat = CatalogManager.getCatalog(catId);
        HashSet<Element> uids = new HashSet<Element>();
        StringUtils.Tokenizer t = new StringUtils.Tokenizer(ids);

        while (!t.isEmpty()) {
            Element g = cat.getElement(t.nextInt(del, -1));
            uids.add(g);
        }

        return uids;
    }

    public static final int[] ORDER = new int[] {1, 2, -1, 10, 9, 4, 13, 7, 8};

    public static final class ByNameComparator implements Comparator<Element> {

        @Override
        public int compare(Element element1, Element element2) {
            return Element.getSortName(element1).compareTo(Element.getSortName(element2));
        }
    }

    /**
     * Empties the cache in place, so holders of getMap keep the same map. A null cache is replaced
     * by a new one.
     */
    public void clearCache() {
        if (cache != null)
            cache.clear();
        else
            this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Returns the cached element only when checkCache is set and an entry exists. Otherwise it
     * builds a new instance for the catalog type, replacing any cached entry with that id.
     * Unlisted type codes get a plain Element.
     */
    public Element getOrCreate(int id, boolean checkCache) {

        if (checkCache) {
            Element e = get(id);
            if (e != null) {
                return e;
            }
        }

        Element elem;
        switch (type) {
            case -13: {
                elem = new Element.TextElement(id, this);
                break;
            }
            case -12: {
                elem = new Element.ElementView(id, this);
                break;
            }
            case -11: {
                elem = new Element.BoardGroup(id, this);
                break;
            }
            case -10: {
                elem = new Element.BoardNote(id, this);
                break;
            }
            case -1: {
                elem = new Element.ContactGroup(id, this);
                break;
            }
            case 7: {
                elem = new Element.CardElement(id, this);
                break;
            }
            case 8: {
                elem = new HomePage(id, this);
                break;
            }
            case 9: {
                elem = new ForumCache.GroupElement(id, this);
                break;
            }
            case 2: {
                elem = new CategoryRef(id, this);
                break;
            }
            case 13: {
                elem = new Element.ContactRef(id, this);
                break;
            }
            default: {
                elem = new Element(id, this);
            }
        }
        // Locking the cache keeps this put from interleaving with copyTo's bulk copy, which holds
        // the same lock.
        if (cache != null) {
            synchronized (cache) {
                cache.put(id, elem);
            }
        }

        return elem;
    }

    /**
     * Skips the cache check because newId has already picked an id that is not cached.
     */
    public Element createAndLoad(String name, String data, int state) {

        Element e = getOrCreate(newId(), false);
        e.setContent(name, data, state);
        return e;
    }

    /**
     * A cache miss creates a placeholder named after the id, with empty data and state 12. A
     * cached element still in state 12 is reloaded too, but only while its loaded flag is clear.
     * Columns 2, 4 and 5 give name, data and state. Each row overwrites the previous one, so the
     * last row wins.
     */
    public Element getElement(int id) {

        Element e = cache.get(id);
        boolean needLoad = false;
        if (e == null) {
            e = getOrCreate(id, false);
            e.setContent(String.format("%d", id), "", 12);
            needLoad = true;
        }
        else if (e.getState() == 12) {
            needLoad = true;
        }

        if (needLoad && !e.loaded) {

            QueryBuilder qb = new QueryBuilder("ELEMENTS");
            qb.where.put("EL_CAT_ID", getType());
            qb.where.put("EL_ID", id);

            Cursor cur = null;
            try {
                cur = Database.query(qb.buildSelect("*"));

                if (cur != null && cur.getCount() > 0) {

                    if (cur.moveToFirst()) {

                        do {
                            e.setContent(
                                cur.getString(2),
                                cur.getString(4),
                                cur.getInt(5));
                        } while (cur.moveToNext());
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return e;
    }

    /**
     * Never queries the database. A miss creates an element in state 14, named by name, or by the
     * id when getOrDefault falls back.
     */
    public Element getOrCreateNamed(int id, String name) {

        Element e = cache.get(id);
        if (e == null) {
            e = getOrCreate(id, false);
            e.setContent(StringUtils.getOrDefault(name, String.format("%d", id)),
                "", 14);
        }
        return e;
    }

    public void copyTo(Collection<Element> des) {
        if (cache != null) {
            synchronized (cache) {
                des.addAll(cache.values());
            }
        }
    }

    /**
     * Starts from the current time minus a fixed offset and steps up past cached ids. For example,
     * a difference of 1000 with 1000 and 1001 cached returns 1002. Only the cache is checked.
     */
    public int newId() {
        int id = (int)(AppLog.currentTime() - 1420070400);
        while (get(id) != null)
            id += 1;
        return id;
    }

    public int size() {
        return cache == null ? 0 : cache.size();
    }

    public Element get(int id)
    {
        return cache.get(id);
    }

    public Map<Integer, Element> getMap()
    {
        return cache;
    }

    public int getType() {
        return type;
    }

    public static class RootRegistry extends ElementRegistry {

        public RootRegistry(int type) {
            super(type);
        }

        /**
         * Creates the root with id -1000 on first call, with empty content, state 11 and order
         * 1000. A non-null category first removes every existing link, then is set and sent
         * through CatalogManager.
         */
        public void setRoot(CategoryRef category) {
            int rootId = -1000;
            Element root = get(rootId);
            if (root == null) {
                root = getOrCreate(rootId, false);
                root.setContent("", "", 11);
                root.order = 1000;
            }
            if (category != null) {
                while (root.getLinkCount() > 0)
                    root.getLinks().removeFirst();
                root.setCategory(category);
                CatalogManager.sendElement(root);
            }
        }
    }
}
