/*
 * Keeps shared caches of drawables for catalog elements and builds a drawable only when a lookup
 * misses. Entries are keyed by a catalog id and element id pair, by a pseudo element, or by a
 * caller-supplied id. The static wrappers go through a lazily created singleton. acquire and
 * release count users and drop the singleton when that count reaches zero, and the next call then
 * creates a fresh, empty one. The primary flag picks one of two element maps: primary entries come
 * from the element's own avatar info, and the others are text drawables of its status. refresh and
 * removeDrawable evict entries so that the next load rebuilds them.
 */
package app.contacts;

import android.graphics.drawable.Drawable;

import app.job.AppLog;
import app.ui.Log2;
import app.ui.ResourceUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class DrawableCache2 {
    ///////////////////////////////////////////////////////
// кэш изображений для элементов
    private static DrawableCache2 instance;
    /**
     * Counts acquire calls not yet matched by release; getInstance ignores it, so a caller that
     * skips acquire still gets an instance.
     */
    private static int refCount;

    /**
     * Asked for an avatar result only when loadKeyedDrawable misses.
     */
    public interface InfoSource { Element.AvatarResult getInfo(); }

    /**
     * Each map starts null and is created by its first load; removing from a map that does not
     * exist yet returns false. The primary and secondary maps use the same key type, so one
     * element can have an entry in each.
     */
    protected ConcurrentHashMap<AppLog.ElementId, Drawable> primaryCache = null;
    protected ConcurrentHashMap<AppLog.ElementId, Drawable> secondaryCache = null;
    protected ConcurrentHashMap<PseudoElement, Drawable> infoCache = null;
    protected ConcurrentHashMap<AppLog.ElementId, Drawable> keyedCache = null;

    private DrawableCache2() { }

    /**
     * Registers a user and makes sure the singleton exists; each call should be paired with
     * release.
     */
    public static void acquire() { ++refCount; getInstance(); }

    public boolean removeElement(CategoryRef element, boolean primary) {
        if (element == null)
            return false;
        return removeCached(element, primary);
    }

    /**
     * Returns true only when an entry was actually removed.
     */
    public static boolean removeDrawable(CategoryRef item, boolean primary) {
        if (getInstance() != null)
            return getInstance().removeElement(item, primary);
        return false;
    }

///////////////////////////////////////////////////////
// обновляет данные объекта в кэше, при перерисовке он вытянется из нужного источника

    public static void refresh(Object obj, boolean primary) {
        if (getInstance() == null)
            return;
        if (obj == null)
            return;
        // A collection is walked one level per call: CategoryRef items are evicted, Integer items
        // are looked up in catalog 2 and evicted if found, and anything else, nested collections
        // included, is skipped.
        if (obj instanceof Collection) {
            for (Object objInt : (Collection) obj) {
                // The else belongs to the inner Integer test, so only values that are neither
                // CategoryRef nor Integer reach continue.
                if (!(objInt instanceof CategoryRef))
                    if (objInt instanceof Integer) {
                        objInt = (CategoryRef) CatalogManager.getElement((Integer) objInt, 2);
                        if (objInt == null)
                            continue;
                    }
                else
                    continue;
                refresh(objInt, primary);
            }
        }
        else if (obj instanceof CategoryRef)
            getInstance().removeElement((CategoryRef) obj, primary);
    }

    public static Drawable getInfoDrawable(PseudoElement id) {
        if (getInstance() != null)
            return getInstance().loadInfoDrawable(id);
        return null;
    }

    public static Drawable getKeyedDrawable(AppLog.ElementId id, InfoSource src) {
        if (getInstance() != null)
            return getInstance().loadKeyedDrawable(id, src);
        return null;
    }

    public static Drawable getElementDrawable(CategoryRef item, boolean primary) {
        if (getInstance() != null)
            return getInstance().loadElementDrawable(item, primary);
        return null;
    }

    /**
     * Creates the singleton on first use and never returns null.
     */
    public static DrawableCache2 getInstance() {
        if (instance == null)
            instance = new DrawableCache2();
        return instance;
    }

    private boolean removeCached(CategoryRef item, boolean primary) {
        if (item == null)
            return false;
        ConcurrentHashMap<AppLog.ElementId, Drawable> cache = (primary ? primaryCache : secondaryCache);
        if (cache == null)
            return false;
        // Only the secondary (status) map is logged.
        if (!primary)
            Log2.verbose("STATUSTEST", String.format("user=%d status removeDrawableForElement exists -> %s", item.getCatalogId(), cache.containsKey(new AppLog.ElementId(item.getCatalogId(), item.getId()))));
        // The key is rebuilt from the catalog id and element id, the same pair that
        // loadElementDrawable stores under.
        return cache.remove(new AppLog.ElementId(item.getCatalogId(), item.getId())) != null;
    }

    /**
     * Example: after two acquire calls, the first release leaves refCount at 1 and keeps the
     * instance. The second brings it to 0 and drops the instance. An extra release goes to -1 and
     * is reset to 0.
     */
    public static void release() {
        if (--refCount > 0)
            return;
        instance = null;
        refCount = 0;
    }

    /**
     * With allowPrimary the element builds its own avatar info. Otherwise a text drawable is made
     * from the status text and marked as generated. A null item returns null, and the finally
     * block then logs id -1 and 0 ms.
     */
    private Element.AvatarResult createInfo(CategoryRef item, boolean allowPrimary) {
        long timer = System.currentTimeMillis();
        int elID = -1;
        try {
            Element.AvatarResult res = new Element.AvatarResult();
            if (item == null)
                return null;
            elID = item.getCatalogId();
            if (allowPrimary)
                res = item.createAvatarInfo(null);
            else {
                String st = item.getStatusText().toString();
                Log2.verbose("STATUSTEST", String.format("user=%d status cashed -> %s", item.getCatalogId(), st));

                // statusLogCount limits the extra status log: each build made while it is positive
                // decrements it, so a value of 3 logs the next three builds.
                if (item.statusLogCount > 0) {
                    item.statusLogCount--;
                    String st1 = item.getStatusString();
                    Log2.verbose("TEST", String.format("user=%d -> status=%s draw=%s", elID, st1, st));
                }

                res.drawable = ResourceUtils.createTextDrawable(st);
                res.generated = true;
            }
            return res;
        }
        finally {
            long delta_ms = 0;
            if (item != null) {
                long end_timer = System.currentTimeMillis();
                delta_ms = end_timer - timer;
            }
            Log2.verbose("UVCCONT", String.format("createInfoForElement user=%d -> %d ms", elID, delta_ms));
        }
    }

    /**
     * The map for the flag is created on first use. A miss builds once and stores the result; get
     * and put are separate steps, so two concurrent misses on one key can both build, and the
     * later put wins.
     */
    public Drawable loadElementDrawable(CategoryRef key, boolean primary) {
        if (key == null)
            return null;
        ConcurrentHashMap<AppLog.ElementId, Drawable> cache = (primary ? primaryCache : secondaryCache);
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            if (primary)
                primaryCache = cache;
            else
                secondaryCache = cache;
        }
        Drawable res = cache.get(new AppLog.ElementId(key.getCatalogId(), key.getId()));
        if (res == null) {
            // A null drawable here makes put throw NullPointerException, since ConcurrentHashMap
            // rejects null values.
            res = createInfo(key, primary).drawable;
            cache.put(new AppLog.ElementId(key.getCatalogId(), key.getId()), res);
            if (!primary)
                Log2.verbose("STATUSTEST", String.format("user=%d put to cache ", key.getCatalogId()));
        }
        return res;
    }

    public Drawable loadKeyedDrawable(AppLog.ElementId id, InfoSource source) {
        if (id == null)
            return null;
        if (keyedCache == null) {
            keyedCache = new ConcurrentHashMap<>();

        }
        Drawable dr = keyedCache.get(id);
        // With a null source, a miss returns null and caches nothing, so a later call that passes
        // a source can still fill the entry.
        if ((dr == null) && (source != null)) {
            dr = source.getInfo().drawable;
            keyedCache.put(id, dr);
        }
        return dr;
    }

    public Drawable loadInfoDrawable(PseudoElement key) {
        if (key == null)
            return null;
        if (infoCache == null) {
            infoCache = new ConcurrentHashMap<>();
        }
        Drawable dr = infoCache.get(key);
        if (dr == null) {
            // The pseudo element is itself the key, so its equals and hashCode decide which
            // callers share an entry.
            dr = key.createAvatarDrawable().drawable;
            infoCache.put(key, dr);
        }
        return dr;
    }
}
