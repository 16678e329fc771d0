/*
 * Holds the in-memory registries of elements for each catalog (catalog 2 for contacts, 1 for
 * groups) and fills them from the local ELEMENTS and LINKS tables. loadFromDatabase does the first
 * full load while lastMaxOperationId is 0. After that, loadNewFromDatabase applies only rows above
 * that operation-id watermark, collects the touched elements and broadcasts them through
 * MessageBus via sendChangedElements. Contact statuses follow the same pattern with their own
 * SO_SERMOD watermark, and prepareOffline schedules clearing them. The remaining helpers parse and
 * build "catalog:id" keys, compute access levels for filtering <private> content, and look up
 * settings rows with layered fallbacks, caching the last row read.
 */
package app.contacts;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.db.AccessControl;
import app.db.Database;
import app.db.SqlUtils;
import app.db.QueryBuilder;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.Session;
import app.ui.HomepageConfig;
import app.ui.MainThread;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.RootPaths;
import app.ui.TaskScheduler;

public class CatalogManager {
    /**
     * Maps each catalog id to its registry. getCatalog fills it lazily, and reset replaces it with
     * a fresh map, so registries from before reset can no longer be reached through lookups.
     */
    private static Map<Integer, ElementRegistry> catalogs = new ConcurrentHashMap<>();

    /**
     * Field initializers run in textual order, so catalogs must stay declared above these two
     * fields, or getCatalog would see a null map at class load. Catalog 2 holds the entries that
     * loadStatuses and getAccessLevel cast to CategoryRef.
     */
    public static ElementRegistry contactCatalog = getCatalog(2);

    public static ElementRegistry groupCatalog = getCatalog(1);

    /**
     * Highest OPERATION_INCREMENT_ID already applied from ELEMENTS and LINKS. loadNewFromDatabase
     * reads only rows above it, and any value above 0 makes loadFromDatabase skip. It is also the
     * third argument of every change message.
     */
    public static int lastMaxOperationId = 0;

    private static volatile int catalogGeneration = 0;

    /**
     * SO_SERMOD watermark for loadStatuses; a value of 0 makes the next call read every modified
     * status row.
     */
    public static int serOjbMaxSerMod = 0;

    /**
     * Pending offline task from prepareOffline. The task sets this back to null when it runs, so
     * the next prepareOffline builds a new one.
     */
    public static Runnable runnableDropAllStatuses = null;


    /**
     * Cache filled by loadSettings: the OPERATION_INCREMENT_ID and element key of the row last
     * read, plus its content. All three are cleared together when no settings row is found.
     */
    private static int settingsTypeId = -1;

    private static AppLog.ElementId settingsKey = null;

    private static String settingsValue = null;


    /**
     * Puts the catalog state back to its start: the watermark goes to 0, a new empty map gets
     * fresh contact and group registries, and the related static caches are reset. The old
     * registries are cleared only after the new map is in place, and failures in clearCache are
     * swallowed, so reset always finishes.
     */
    public static void reset() {
        lastMaxOperationId = 0;
        Map<Integer, ElementRegistry> map = catalogs;
        catalogs = new HashMap<>();
        contactCatalog = getCatalog(2);
        groupCatalog = getCatalog(1);
        ElementState.reset();
        ContactManager.reset();
        CategoryRef.reset();
        Element.reset();
        try {
            for (ElementRegistry catalog: map.values())
                catalog.clearCache();
        } catch (Exception ignored) {
        }
    }

    /**
     * A key is invalid only when both the catalog id and the element id are 0; pairs such as (0,5)
     * or (2,0) count as valid.
     */
    public static boolean isValidKey(int paramInt1, int paramInt2) {
        return (paramInt1 != 0 || paramInt2 != 0);
    }

    public static boolean isValid(Element paramElement) {
        if (paramElement == null)
            return false;
        return isValidKey(paramElement.getCatalogId(), paramElement.getId());
    }

    /**
     * Reloads the signed-in user's own row (catalog 2, id equal to the user id) if it changed
     * after the current watermark, and copies its columns into the session's own element. With no
     * own element, nothing is queried. The watermark is not moved.
     */
    public static void loadOwnSettings() {
        if (Session.getInstance().ownElement == null)
            return;
        QueryBuilder queryBuilder = new QueryBuilder("ELEMENTS");
        queryBuilder.where.put("EL_CAT_ID", 2);
        queryBuilder.where.put("EL_ID", Integer.valueOf(Session.getUserId()));
        queryBuilder.where.put("OPERATION_INCREMENT_ID > ", Integer.valueOf(lastMaxOperationId));
        String str = queryBuilder.buildSelect("*");
        Cursor cursor = null;
        try {
            cursor = Database.query(str);
            if (cursor != null && cursor.getCount() > 0 &&
                    cursor.moveToFirst())
                Session.getInstance().ownElement.setContent(cursor.getString(2), cursor.getString(4), cursor.getInt(5));
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Column 4 is the stored content. For catalog-2 elements that carry private sections, the
     * content is filtered for the current viewer and written back over EL_CONTENT of the same row
     * (keyed by columns 0 and 1), so the dropped sections are gone from the local table too. Any
     * other content is returned unchanged.
     */
    private static String readContent(Element paramElement, Cursor paramCursor) {
        String str = paramCursor.getString(4);
        if (paramElement.getCatalogId() == 2 && str.contains("</private>")) {
            str = filterPrivate(paramCursor.getInt(0), paramCursor.getInt(1), str);
            QueryBuilder queryBuilder1 = new QueryBuilder("ELEMENTS");
            queryBuilder1.where.put("EL_ID", Integer.valueOf(paramCursor.getInt(0)));
            queryBuilder1.where.put("EL_CAT_ID", Integer.valueOf(paramCursor.getInt(1)));
            queryBuilder1.values.put("EL_CONTENT", str);
            String str1 = queryBuilder1.buildUpdate();
            Database.execSql(str1);
        }
        return str;
    }

    /**
     * Full first load: builds every element of the ORDER catalogs from ELEMENTS, attaches the
     * LINKS rows whose two ends both exist, then notifies session, UI, settings and home page and
     * posts message 1. It runs only while the watermark is 0; later changes come through
     * loadNewFromDatabase.
     */
    public static void loadFromDatabase() {
        // The reference is refreshed before the early return, so callers always see the catalog-2
        // registry of the current map, for example after reset.
        contactCatalog = getCatalog(2);
        if (lastMaxOperationId > 0) {
            Log2.warn("CATALOG", "dbLoad(): ignored");
            return;
        }
        Log2.info("CATALOG", "dbLoad(): started");
        Log2.info("CONTACTS_CHECK", "dbLoad");
        // ELEMENTS columns used here: 0 is the element id, 1 the catalog id, 2, 4 and 5 are handed
        // to setContent, and 6 is OPERATION_INCREMENT_ID.
        int i = lastMaxOperationId;
        QueryBuilder queryBuilder1 = new QueryBuilder("ELEMENTS");
        queryBuilder1.where.put("EL_CAT_ID", ElementRegistry.ORDER);
        String str1 = queryBuilder1.buildSelect("*");
        Cursor cursor = null;
        try {
            cursor = Database.query(str1);
            if (cursor != null && cursor.getCount() > 0 &&
                    cursor.moveToFirst())
                do {
                    // getCatalog creates the registry when a row names a catalog not seen yet, and
                    // getOrCreate with true likewise adds the element.
                    ElementRegistry elementRegistry = getCatalog(cursor.getInt(1));
                    Element element = elementRegistry.getOrCreate(cursor.getInt(0), true);
                    if (elementRegistry.type == -1)
                        Log2.info("CONTACTS_CHECK", String.format("%d:%d > %s", new Object[]{
                                Integer.valueOf(element.getCatalogId()), Integer.valueOf(element.getId()), cursor
                                        .getString(2)}));
                    element.setContent(cursor.getString(2), cursor.getString(4), cursor.getInt(5));
                    // Tracks the largest operation id seen, although the field is set back to its
                    // entry value at the end of the method.
                    if (lastMaxOperationId < cursor.getInt(6))
                        lastMaxOperationId = cursor.getInt(6);
                } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // LINKS columns: 0 and 1 are the first element's id and catalog, 2 and 3 the second's, 4
        // is the tag, 6 is the operation id. Only links between ORDER catalogs with a non-negative
        // tag are read.
        QueryBuilder queryBuilder2 = new QueryBuilder("LINKS");
        queryBuilder2.where.put("LINK_CAT_ID_1", ElementRegistry.ORDER);
        queryBuilder2.where.put("LINK_CAT_ID_2", ElementRegistry.ORDER);
        queryBuilder2.where.put("LINK_TAG >= ", 0);
        String str2 = queryBuilder2.buildSelect("*");
        try {
            cursor = Database.query(str2);
            if (cursor != null && cursor.getCount() > 0 &&
                    cursor.moveToFirst())
                do {
                    // getElement may return null for an end missing from its registry; such a row
                    // is logged as a broken link instead of being linked.
                    Element element1 = getElement(cursor.getInt(0), cursor.getInt(1));
                    Element element2 = getElement(cursor.getInt(2), cursor.getInt(3));
                    if (element1 != null && element2 != null) {
                        // The link is stored on the second element, pointing at the first. Tag 0
                        // passes true and any positive tag passes false.
                        element2.addLink(element1, (cursor.getInt(4) == 0));
                        if (lastMaxOperationId < cursor.getInt(6))
                            lastMaxOperationId = cursor.getInt(6);
                        continue;
                    }
                    Log2.warn("CATALOG", String.format("broken link(%d,%d,%d,%d)", new Object[]{
                                Integer.valueOf(cursor.getInt(0)),
                                Integer.valueOf(cursor.getInt(1)),
                                Integer.valueOf(cursor.getInt(2)),
                                Integer.valueOf(cursor.getInt(3))}));
                } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The field returns to the value saved at entry, which is 0, because the method returns
        // early otherwise.
        lastMaxOperationId = i;
        Log2.info("CATALOG", "dbLoad(): end");
        Session.onCatalogLoaded();
        MainThread.notifyChanged();
        RootPaths.reloadSettings(false);
        HomepageConfig.refresh();
        // Message 1 goes out after all other notifications, carrying ElementRegistry.ORDER as its
        // payload.
        MessageBus.send(1, 0, 0, ElementRegistry.ORDER);
    }

    /**
     * Incremental load under the class lock. It applies ELEMENTS and LINKS rows above the
     * watermark, collects every touched element, reloads history when anything new arrived, sends
     * notifications, and only then moves the watermark. Example: a watermark of 100 with element
     * rows 101 and 105 and a link row 103 ends at 105.
     */
    public static synchronized void loadNewFromDatabase() {
        HashSet<Element> hashSet = new HashSet<>();
        Log2.info("CATALOG", "dbLoadNew(): started lastMaxOperationID=" + String.valueOf(lastMaxOperationId));
        // Runs before the watermark changes, so it uses the same threshold as the queries below.
        loadOwnSettings();
        // The local i holds the new maximum while lastMaxOperationId keeps the old one, so the
        // LINKS query below uses the same threshold as the ELEMENTS query.
        int i = lastMaxOperationId;
        QueryBuilder queryBuilder1 = new QueryBuilder("ELEMENTS");
        queryBuilder1.where.put("OPERATION_INCREMENT_ID > ", Integer.valueOf(i));
        String str1 = queryBuilder1.buildSelect("*");
        Cursor cursor = null;
        try {
            cursor = Database.query(str1);
            if (cursor != null && cursor.getCount() > 0 &&
                    cursor.moveToFirst())
                do {
                    Element element = getCatalog(cursor.getInt(1)).getOrCreate(cursor.getInt(0), true);
                    hashSet.add(element);
                    String str = cursor.getString(4);
                    // Content is first set from the raw column, then replaced only if readContent
                    // filtered it; that filtering also rewrites the stored row.
                    element.setContent(cursor.getString(2), str, cursor.getInt(5));
                    String str2 = readContent(element, cursor);
                    if (!str2.equals(str))
                        element.setContent(cursor.getString(2), str2, cursor.getInt(5));
                    // Hook called once per loaded element row; it does nothing here.
                    onElementLoaded(element);
                    if (i < cursor.getInt(6))
                        i = cursor.getInt(6);
                } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // the links written since: added (LINK_TAG >= 0) or deleted (-1), as dbLoad reads them
        QueryBuilder linksQuery = new QueryBuilder("LINKS");
        linksQuery.where.put("OPERATION_INCREMENT_ID > ", Integer.valueOf(lastMaxOperationId));
        try {
            // No moveToFirst is needed: the first moveToNext moves from before the first row onto
            // it, so no row is skipped.
            cursor = Database.query(linksQuery.buildSelect("*"));
            while (cursor != null && cursor.moveToNext()) {
                Element element1 = getElement(cursor.getInt(0), cursor.getInt(1));
                Element element2 = getElement(cursor.getInt(2), cursor.getInt(3));
                // the row holds the link as it is now: a link both ways that became one way loses its other way
                if (cursor.getInt(4) > 0 && element1.contains(element2)) element2.removeLink(element1);
                // Example: a row with tag 1 for a pair linked both ways first drops element2's
                // link to element1, then adds it back with false. A tag of -1 only removes the
                // link. Both ends join the changed set either way.
                if (cursor.getInt(4) >= 0) element2.addLink(element1, cursor.getInt(4) == 0);
                else element2.removeLink(element1);
                hashSet.add(element1);
                hashSet.add(element2);
                if (i < cursor.getInt(6)) i = cursor.getInt(6);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (i > lastMaxOperationId) HistoryLoader.load(); // the user's groups follow the links
        Log2.info("CATALOG", "dbLoadNew(): end");
        MainThread.notifyChanged();
        RootPaths.reloadSettings(false);
        HomepageConfig.refresh();
        // Messages go out while lastMaxOperationId still holds the old threshold, so receivers get
        // the value from before this batch; the field is moved last.
        sendChangedElements(hashSet);
        lastMaxOperationId = i;
    }

    public static void onElementLoaded(Element element) {}

    /**
     * Applies status rows of types 1 and 2 changed after serOjbMaxSerMod to catalog-2 entries.
     * Type 1 sets the status from columns 5 and 3, and type 2 sets the status text from column 5.
     * Each touched contact's cached drawable is dropped. beginUpdate and endUpdate bracket the
     * batch, with endUpdate in finally so it runs even if a row throws.
     */
    public static void loadStatuses() {
        String str1 = " AND SEROBJ.SO_TYPE IN (1,2)";
        String str = SqlUtils.Contacts.selectSerobjModified(serOjbMaxSerMod) + str1;
        CategoryRef.beginUpdate();
        Cursor cursor = null;
        try {
            cursor = Database.query(str);
            if (cursor != null && cursor.getCount() > 0 &&
                    cursor.moveToFirst())
                do {
                    CategoryRef resolver = (CategoryRef)contactCatalog.getElement(cursor.getInt(0));
                    int i = cursor.getInt(1);
                    boolean flag = false;
                    if (i == 1) {
                        String str4 = cursor.getString(5);
                        resolver.setStatus(str4, cursor.getInt(3));
                        flag = true;
                        Log2.info("STATUSTEST", String.format("user=%d new status -> %s", new Object[]{
                                    Integer.valueOf(resolver.getId()), str4}));
                    } else if (i == 2) {
                        resolver.setStatusText(cursor.getString(5));
                    }
                    boolean bool = DrawableCache2.removeDrawable(resolver, false);
                    if (flag)
                        Log2.info("STATUSTEST", String.format("user=%d cache changed -> %s", new Object[]{
                                    Integer.valueOf(resolver.getId()), Boolean.valueOf(bool)
                                }));
                } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
            CategoryRef.endUpdate();
        }
        // The new watermark is the maximum SO_SERMOD over all type 1 and 2 rows, or 0 when there
        // are none, read after the loop.
        QueryBuilder query = SqlUtils.SerObj.buildByTypes(1, 2);
        serOjbMaxSerMod = Database.queryInt(query.buildSelect(new String[] { "Max(SO_SERMOD)" }), 0);
    }

    /**
     * Posts message 3 for changed elements: channel 0 receives everything, then each catalog id
     * receives its own elements. A single element goes out as the element itself on both channels.
     * Several elements go out as the whole set on channel 0 and as per-catalog groups.
     */
    public static void sendChangedElements(HashSet<Element> paramHashSet) {
        ArrayList<Element> arrayList = new ArrayList<>();
        if (paramHashSet != null)
            arrayList.addAll(paramHashSet);
        if (arrayList.size() <= 0)
            return;
        if (arrayList.size() == 1) {
            Element element1 = arrayList.get(0);
            MessageBus.send(3, 0, lastMaxOperationId, element1);
            MessageBus.send(3, element1.getCatalogId(), lastMaxOperationId, element1);
            return;
        }
        // Elements of one catalog end up adjacent only if Element.comparator orders by catalog id;
        // the loop below splits at each change of catalog id between neighbours.
        Collections.sort(arrayList, Element.comparator());
        MessageBus.send(3, 0, lastMaxOperationId, paramHashSet);
        // send one message per run of elements sharing a catalog
        int i = 0;
        int j = ((Element)arrayList.get(0)).getCatalogId();
        int count = 1;
        for (int k = 1; k < arrayList.size(); k++) {
            if (j == ((Element)arrayList.get(k)).getCatalogId()) {
                count++;
            } else {
                sendGroup(arrayList, i, count);
                i = k;
                j = ((Element)arrayList.get(k)).getCatalogId();
                count = 1;
            }
        }
        // The last run never meets a different id inside the loop, so it is sent here.
        sendGroup(arrayList, i, count);
    }

    /**
     * Sends the same two messages as the single-element case of sendChangedElements; null is
     * ignored.
     */
    public static void sendElement(Element paramElement) {
        if (paramElement == null)
            return;
        MessageBus.send(3, 0, lastMaxOperationId, paramElement);
        MessageBus.send(3, paramElement.getCatalogId(), lastMaxOperationId, paramElement);
    }

    /**
     * Sends the run [start, start+count) to the catalog of its first element: a single element as
     * itself, several as a subList view backed by the caller's list.
     */
    private static void sendGroup(ArrayList<Element> paramArrayList, int paramInt1, int paramInt2) {
        if (paramInt2 <= 0)
            return;
        int i = ((Element)paramArrayList.get(paramInt1)).getCatalogId();
        if (paramInt2 == 1) {
            MessageBus.send(3, i, lastMaxOperationId, paramArrayList.get(paramInt1));
            return;
        }
        MessageBus.send(3, i, lastMaxOperationId, paramArrayList.subList(paramInt1, paramInt1 + paramInt2));
    }

    /**
     * Schedules dropping all contact statuses once 420000 ms have passed since
     * Session.lastOnlineTime, with a delay of at least 100 ms.
     */
    public static void prepareOffline() {
        Log2.debug("STATUSES", "doPrepareOffline+");
        if (runnableDropAllStatuses == null)
            runnableDropAllStatuses = new Runnable() {
                @Override
                public void run() {
                    Log2.debug("STATUSES", "dropAllStatuses>run");
                    CatalogManager.runnableDropAllStatuses = null;
                    // If the session came back online before the task ran, statuses are kept.
                    if (Session.isOnline())
                        return;
                    // Zeroing the watermark makes the next loadStatuses read all status rows again
                    // after the local values are cleared.
                    CatalogManager.serOjbMaxSerMod = 0;
                    CategoryRef.beginUpdate();
                    try {
                        Iterator<Element> localIterator = CatalogManager.contactCatalog.getMap().values().iterator();
                        while (true) {
                            if (!localIterator.hasNext())
                                return;
                            // Every entry of the contact catalog is treated as a CategoryRef.
                            CategoryRef localCategoryRef = (CategoryRef)localIterator.next();
                            localCategoryRef.setStatus(null, 0);
                            localCategoryRef.setStatusText(null);
                        }
                    } finally {
                        CategoryRef.endUpdate();
                    }
                }
            };
        Long l = Long.valueOf(System.currentTimeMillis());
        Long l2 = Long.valueOf(Session.lastOnlineTime + 420000L);
        // Example: last online 60000 ms ago gives 420000 − 60000 = 360000 ms; once the window has
        // passed, the delay is 100 ms. The difference is at most 420000 when lastOnlineTime is not
        // ahead of now, so the int cast holds it.
        int l3 = Math.max(100, l.longValue() <= l2.longValue() ? (int)(l2.longValue() - l.longValue()) : 100);
        Log2.warn("STATUSES", String.format("before dropAllStatuses = %d ms", new Object[] { Integer.valueOf(l3) }));
        // If a task is already pending, the same Runnable object is handed to the scheduler again.
        TaskScheduler.schedule(runnableDropAllStatuses, l3);
    }

    /**
     * Returns the registry for a catalog id, creating and storing it on first use; id -1 gets a
     * RootRegistry. Unlike findCatalog, it never returns null.
     */
    public static ElementRegistry getCatalog(int paramInt) {
        ElementRegistry elementRegistry = catalogs.get(Integer.valueOf(paramInt));
        if (elementRegistry == null) {
            elementRegistry = (paramInt != -1) ? new ElementRegistry(paramInt) : new ElementRegistry.RootRegistry(paramInt);
            catalogs.put(Integer.valueOf(paramInt), elementRegistry);
        }
        return elementRegistry;
    }

    /**
     * Takes the element id first and the catalog id second, the reverse of the "catalog:id" keys
     * parsed below. Creates the catalog registry if needed.
     */
    public static Element getElement(int paramInt1, int paramInt2) {
        return getCatalog(paramInt2).getElement(paramInt1);
    }

    /**
     * Parses "catalog:id"; for example, "2:15" gives getElement(15, 2). A missing or unreadable
     * part becomes 0.
     */
    public static Element parseElement(String paramString) {
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(paramString);
        int i = tokenizer.readIntUntil(':', 0);
        int j = StringUtils.parseInt(tokenizer.rest(), 0);
        return getElement(j, i);
    }

    /**
     * Adds elements for "catalog:id;catalog:id" text and returns how many were added, skipping
     * pairs with a zero part. Example: "2:15;0:4;1:3" adds 2:15 and 1:3 and returns 2. Null or
     * empty text returns 0.
     */
    public static int addElements(Collection<Element> paramCollection, String paramString) {
        if (StringUtils.isEmpty(paramString))
            return 0;
        int i = 0;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(paramString);
        while (!tokenizer.isEnd()) {
            int j = tokenizer.readIntUntil(':', 0);
            int k = tokenizer.readIntUntil(';', 0);
            if (j != 0 && k != 0) {
                paramCollection.add(getElement(k, j));
                i++;
            }
        }
        return i;
    }

    /**
     * Like addElements, but each item, followed by one separator character, may be "catalog:id" or
     * a bare id in the default catalog paramInt. Example with default 2: "1:3,7" adds 1:3 and 2:7
     * and returns 2. A bare 0 stops parsing. With default 0, bare ids are skipped but parsing goes
     * on.
     */
    public static int addElementsWithDefault(Collection<Element> paramCollection, String paramString, int paramInt) {
        if (paramCollection == null)
            return 0;
        if (StringUtils.isEmpty(paramString))
            return 0;
        int i = 0;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(paramString);
        while (!tokenizer.isEnd()) {
            int j = tokenizer.readInt(0);
            if (tokenizer.peek() == ':') {
                tokenizer.skip(1);
                int k = tokenizer.readInt(0);
                if (j != 0 && k != 0) {
                    paramCollection.add(getElement(k, j));
                    i++;
                }
            } else {
                if (j == 0)
                    break;
                if (paramInt != 0) {
                    paramCollection.add(getElement(j, paramInt));
                    i++;
                }
            }
            // Skips the one separator character after each item, whatever that character is.
            tokenizer.skip(1);
        }
        return i;
    }

    /**
     * Looks up without creating. Only when the element is absent does it create it with the given
     * name through getOrCreateNamed, which also creates the catalog registry if needed.
     */
    public static Element getOrCreateElement(int paramInt1, int paramInt2, String paramString) {
        Element element = findElement(paramInt1, paramInt2);
        if (element == null)
            element = getCatalog(paramInt2).getOrCreateNamed(paramInt1, paramString);
        return element;
    }

    /**
     * Returns null for a catalog id never created, without adding it.
     */
    public static ElementRegistry findCatalog(int paramInt) {
        return catalogs.get(Integer.valueOf(paramInt));
    }

    // drops <private> sections whose required right is below the viewer's access level
    private static String filterPrivate(int paramInt1, int paramInt2, String paramString) {
        // Only catalog 2 content is filtered; the access level is computed for the contact whose
        // id is paramInt1.
        if (paramInt2 != 2)
            return paramString;
        int i = getAccessLevel(paramInt1);
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(paramString);
        StringBuilder stringBuilder = new StringBuilder(tokenizer.readUntil("</edit>"));
        while (tokenizer.remaining() > 0) {
            stringBuilder.append(tokenizer.readUntil("<private "));
            if (tokenizer.position > -1) {
                // A section with no right= attribute, or an unreadable number, requires 40, so
                // every level getAccessLevel returns (0 to 30) keeps it. Example: viewer level 20
                // keeps right=30 and drops right=10. The opening tag up to '>' is consumed without
                // being copied.
                int j = 40;
                if (tokenizer.find("right=", true, true) > -1)
                    j = tokenizer.readInt(40);
                tokenizer.skipPast('>');
                String str = tokenizer.readUntil("</private>");
                if (i <= j)
                    stringBuilder.append(str);
            }
        }
        stringBuilder.append("</edit>");
        return stringBuilder.toString();
    }

    // 0 = full access, 10 = same group, 20 = shared contact, 30 = stranger
    protected static int getAccessLevel(int paramInt) {
        // With no signed-in user element or no contact catalog, the lowest level, 30, applies.
        if (Session.getUserElement() == null || contactCatalog == null)
            return 30;
        if (AccessControl.isAdmin())
            return 0;
        if (paramInt == Session.getUserId())
            return 0;
        // The contact is looked up in catalog 2 by id; an unknown id is treated as a stranger.
        CategoryRef element1 = (CategoryRef) contactCatalog.get(paramInt);
        if (element1 == null)
            return 30;
        Element element2 = Session.getUserElement();
        if (AccessControl.isAdmin()) {
            if (Element.isTrusted(element1))
                return 10;
        } else {
            // For non-admins, any catalog-1 element linked to the user that contains the contact
            // gives level 10.
            for (Element element3: element2.getLinks().getAll()) {
                if (element3.getCatalogId() == 1 && element3
                        .contains(element1))
                    return 10;
            }
        }
        // sharedContacts may be null, in which case this level is skipped.
        if (CategoryRef.sharedContacts != null &&
                CategoryRef.sharedContacts.contains(element1))
            return 20;
        return 30;
    }

    /**
     * Lookup only: returns null when the catalog registry does not exist yet, and creates neither
     * registry nor element.
     */
    public static Element findElement(int paramInt1, int paramInt2) {
        ElementRegistry elementRegistry = findCatalog(paramInt2);
        if (elementRegistry == null)
            return null;
        return elementRegistry.get(paramInt1);
    }

    /**
     * Same "catalog:id" parsing as parseElement, but an unknown catalog gives null instead of
     * creating a registry.
     */
    public static Element findElementByKey(String paramString) {
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(paramString);
        int i = tokenizer.readIntUntil(':', 0);
        ElementRegistry elementRegistry = findCatalog(i);
        if (elementRegistry == null)
            return null;
        int j = StringUtils.parseInt(tokenizer.rest(), 0);
        return elementRegistry.get(j);
    }

    /**
     * Builds the "catalog:id;catalog:id" form that addElements reads. Null entries are skipped, an
     * empty collection gives "", and a null collection gives the text "null".
     */
    public static String toKeyList(Collection<Element> paramCollection) {
        if (paramCollection == null)
            return "null";
        StringBuilder stringBuilder = new StringBuilder();
        for (Element element: paramCollection) {
            if (element == null)
                continue;
            if (stringBuilder.length() > 0)
                stringBuilder.append(';');
            stringBuilder.append(element.getCatalogId());
            stringBuilder.append(':');
            stringBuilder.append(element.getId());
        }
        return stringBuilder.toString();
    }

    /**
     * Diagnostic text with the number of registered catalogs.
     */
    public static String describeState() {
        StringBuilder stringBuilder = new StringBuilder("Container.state:");
        if (catalogs != null) {
            String str = String.format(" catalogs_count=%s", new Object[] { String.valueOf(catalogs.size()) });
            stringBuilder.append(str);
        } else {
            stringBuilder.append(" no catalogs");
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the settings row in three steps, each only if the previous found nothing. First comes
     * the key for the current element, built as the settings base name plus _<catalog>_<id>. Next
     * comes the base name plus _<account id>, or _<login> when login keys are used. Last comes the
     * bare base name. Returns the content, or null when no row is found.
     */
    public static String loadSettings() {
        String str1 = "";
        AppLog.ElementId elementId = null;
        int i = -1;
        boolean flag = false;
        Element element = AccessControl.getCurrentElement();
        Cursor cursor = null;
        if (element != null) {
            QueryBuilder queryBuilder = SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE",
                    String.format("%s_%d_%d", new Object[] {
                            "TALVOVAN_SETTINGS",
                            Integer.valueOf(element.getCatalogId()),
                            Integer.valueOf(element.getId())
                        }));
            String str4 = queryBuilder.buildSelect(new String[] { "EL_CONTENT", "OPERATION_INCREMENT_ID", "EL_CAT_ID", "EL_ID" });
            try {
                cursor = Database.query(str4);
                if (cursor != null && cursor.getCount() > 0 &&
                        cursor.moveToFirst()) {
                    flag = true;
                    str1 = cursor.getString(0);
                    i = cursor.getInt(1);
                    elementId = new AppLog.ElementId(cursor.getInt(2), cursor.getInt(3));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (!flag) {
            String str = String.valueOf(Session.getAccountId());
            if (AccessControl.useLoginKey())
                str = Session.getLogin();
            // An empty account or login key skips this step.
            if (str.length() > 0) {
                QueryBuilder queryBuilder2 = SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE", String.format("%s_%s", new Object[] { "TALVOVAN_SETTINGS", str }));
                String str5 = queryBuilder2.buildSelect(new String[] { "EL_CONTENT", "OPERATION_INCREMENT_ID", "EL_CAT_ID", "EL_ID" });
                try {
                    cursor = Database.query(str5);
                    if (cursor != null && cursor.getCount() > 0 &&
                            cursor.moveToFirst()) {
                        flag = true;
                        str1 = cursor.getString(0);
                        i = cursor.getInt(1);
                        elementId = new AppLog.ElementId(cursor.getInt(2), cursor.getInt(3));
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        // The last step does not set flag, because no step follows it.
        if (!flag) {
            QueryBuilder queryBuilder2 = SqlUtils.Elements.buildXmlElement(7, "RVS_SETTINGS_TYPE",
                    "TALVOVAN_SETTINGS");
            String str5 = queryBuilder2.buildSelect(new String[] { "EL_CONTENT", "OPERATION_INCREMENT_ID", "EL_CAT_ID", "EL_ID" });
            try {
                cursor = Database.query(str5);
                if (cursor != null && cursor.getCount() > 0 &&
                        cursor.moveToFirst()) {
                    str1 = cursor.getString(0);
                    i = cursor.getInt(1);
                    elementId = new AppLog.ElementId(cursor.getInt(2), cursor.getInt(3));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // With no row found, i stays -1 or elementId stays null, which clears the cache.
        if (i < 0 || elementId == null) {
            settingsTypeId = -1;
            settingsKey = null;
            settingsValue = null;
        } else {
            // The cached value is replaced only when the row's operation id or element key differs
            // from the last call; otherwise the cached content is returned.
            if (settingsTypeId != i || !elementId.equals(settingsKey)) {
                settingsTypeId = i;
                settingsKey = elementId;
                settingsValue = str1;
            }
            return settingsValue;
        }
        return null;
    }

    public static AppLog.ElementId getSettingsKey() {
        return settingsKey;
    }

    /**
     * Looks up a setting of type paramString1 named paramString2: first the name suffixed with
     * _<account id> or _<login>, then the bare name, falling back to paramString3. Both type and
     * name null, or a closed database, return the default directly.
     */
    public static String getSettingValue(String paramString1, String paramString2, String paramString3) {
        String str1 = null;
        if (paramString1 == null && paramString2 == null)
            return paramString3;
        if (Database.isOpen()) {
            String str2 = String.valueOf(Session.getAccountId());
            if (AccessControl.useLoginKey())
                str2 = Session.getLogin();
            if (str2.length() > 0) {
                QueryBuilder queryBuilder = SqlUtils.Elements.buildXmlElement(7, paramString1,
                        String.format("%s_%s", new Object[] { paramString2, str2 }));
                String str3 = queryBuilder.buildSelect(new String[] { "EL_CONTENT" });
                str1 = Database.queryString(str3, null);
            }
            if (str1 == null) {
                QueryBuilder queryBuilder = SqlUtils.Elements.buildXmlElement(7, paramString1, paramString2);
                String str3 = queryBuilder.buildSelect(new String[] { "EL_CONTENT" });
                str1 = Database.queryString(str3, paramString3);
            }
        }
        return (str1 != null) ? str1 : paramString3;
    }

    /**
     * Fetches the setting with "" as its default, then passes the text with the two extra
     * arguments to TagParser.getElementText.
     */
    public static String getSettingValueFormatted(String paramString1, String paramString2, String paramString3, String paramString4) {
        String str = getSettingValue(paramString1, paramString2, "");
        return TagParser.getElementText(str, paramString3, paramString4);
    }
}
