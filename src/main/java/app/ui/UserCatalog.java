/*
 * Keeps an in-memory catalog tree built from a structure JSON stored in
 * SqlUtils.CatalogElementInfos (kind 0, under rootId) and from per-entry info JSON (kind 1), and
 * refreshes both from the server. loadStructure parses the stored structure into a Structure,
 * queues ids whose info is missing or older than the current hour, and starts StructureTask when
 * the structure record itself is stale. Queued ids go through schedulePendingSync, which starts
 * one MinitelInfoTask after a one-second delay. When that task stored or refreshed anything, the
 * runnable registered under 188 retries leftover ids or reloads the structure. buildTree,
 * pageChildren and search read the static structure for display.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.Element;
import app.db.AccessControl;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.menu.CatalogItem;

public class UserCatalog {
    /**
     * Result of the last Structure.recomputeCount: 1 when every listed entry's info is from the
     * current hour, 0 when some is older, -1 when unknown or when any info is missing. search
     * needs it to be at least 0, and loadStructure skips its work only when it is above 0.
     */
    public static int cachedRevision = -1;
    /**
     * Tree from the last loadStructure that parsed at least one entry; it is set to null on a
     * parse error and left as is when the parsed JSON had no entries.
     */
    public static Structure structure;
    /**
     * The structure fetch in flight, or null; loadStructure starts a new one only while this is
     * null, and StructureTask.onPostExecute clears it.
     */
    private static StructureTask structureTask;
    /**
     * The info fetch in flight, or null; the flush runnable starts a MinitelInfoTask only while
     * this is null. It is cleared by the 188 runnable, or by onPostExecute when the run handled
     * nothing.
     */
    private static MinitelInfoTask infoTask = null;
    /**
     * Ids waiting for their info to be fetched; schedulePendingSync adds to it and
     * MinitelInfoTask.onPostExecute removes the ids it stored or refreshed, so ids from a failed
     * run or ones the server left out stay queued.
     */
    private static HashSet<String> pendingIds = new HashSet<>();
    /**
     * Key of the catalog being shown: it names the kind 0 structure record, the shared root Entry
     * and the owner placed in request URLs.
     */
    public static String rootId = null;
    /**
     * Created by the first schedulePendingSync call and posted again on every later call.
     */
    private static Runnable flushRunnable = null;
    /**
     * Stored date key of the structure record when it was last parsed; a stored date that differs
     * from it means the record changed, and loadStructure then forces a new fetch.
     */
    public static int cachedDateKey = -1;
    /**
     * Value returned by the last loadStructure call that got past the session check; callers
     * compare it with a fresh result to decide whether to send 187.
     */
    public static int lastResult = -1;

    /**
     * One catalog node: an id parsed into type and status codes, display fields filled from its
     * cached info JSON, and the parent and children links set by loadStructure. Equality and
     * hashing use only the id.
     */
    public static class Entry {
        public Entry parent;
        private String rawJson;
        private int typeCode;
        public boolean valid;
        public String id = "";
        /**
         * Set by a gender key in the cached info, or for entries from the root section;
         * collectMatches treats such entries as leaves to match rather than nodes to descend into.
         */
        public boolean hasGender = false;
        public boolean inDepartment = false;
        public boolean inBranch = false;
        public boolean inGroup = false;
        /**
         * 1 for male, 2 for female, -1 otherwise; for type 2 avatarResourceName picks the default
         * picture from it.
         */
        public int gender = -1;
        public String photoUrl = "";
        public String name = "";
        public String nameFirst = "";
        public String nameSecond = "";
        public String nameThird = "";
        public String uniqueName = "";
        /**
         * True when the id appears in the structure's fired list.
         */
        public boolean marked = false;
        /**
         * Set only on the placeholder rows that pageChildren appends; collectMatches skips them.
         */
        public boolean hidden = false;
        /**
         * Date key of the cached info last parsed into this entry, -1 until resolveState or
         * refreshEntry finds one; compared with currentDateKey to tell current info from stale
         * info.
         */
        public int lastCode = -1;
        /**
         * On a placeholder row, the index at which the next page of its list starts.
         */
        public int position = -1;
        public ArrayList<Entry> children = new ArrayList<>();
        /**
         * Set for entries taken from the structure's root section.
         */
        public boolean root = false;
        public boolean unused = false;
        private int statusCode;

        /**
         * Clears the display fields, then fills them from the info JSON. Returns -1 for an invalid
         * entry without touching any field, and 1 on success. Returns 0 when parsing throws, for
         * example on text that is not a JSON object; the fields then keep what was set before the
         * throw, which is the cleared values when the parse itself fails.
         */
        private int parseFields(String json) {
            if (!this.valid) {
                return -1;
            }
            // Reset first so that a failed parse shows no values from earlier info.
            this.photoUrl = "";
            this.name = "";
            this.nameFirst = "";
            this.nameSecond = "";
            this.nameThird = "";
            this.uniqueName = "";
            this.gender = -1;
            this.rawJson = "";
            try {
                JSONObject j = new JSONObject(json);
                this.rawJson = json;
                this.photoUrl = NewsParser.optString(j, "photo_url", "");
                String g = NewsParser.optString(j, "gender", null);
                // A gender key with any other value still sets hasGender but leaves gender at -1.
                // hasGender is not cleared here, so it stays set if later info drops the key.
                if (g != null) {
                    this.hasGender = true;
                    if (g.equals("male")) {
                        this.gender = 1;
                    } else if (g.equals("female")) {
                        this.gender = 2;
                    }
                }
                this.name = NewsParser.optString(j, "name", "");
                this.nameFirst = NewsParser.optString(j, "name_0", "");
                this.nameSecond = NewsParser.optString(j, "name_1", "");
                this.nameThird = NewsParser.optString(j, "name_2", "");
                // "unique_name" wins, "username" is the fallback
                this.uniqueName = NewsParser.optString(j, "username", "");
                this.uniqueName = NewsParser.optString(j, "unique_name", this.uniqueName);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * False for empty text; otherwise true only when Element.parseId returns a result that
         * reports itself valid. loadStructure uses it to filter the fired list.
         */
        public static boolean isValidId(String text) {
            if (StringUtils.isEmpty(text)) {
                return false;
            }
            AppLog.ElementId oid = Element.parseId(text);
            return oid != null && oid.isValid();
        }

        /**
         * Stores the id and, when it parses, sets valid and copies the two parsed parts into
         * typeCode and statusCode. An empty id clears valid. An unparsable id leaves valid
         * unchanged, so a new Entry keeps its default false. The id is stored in every case.
         */
        private void setIdentity(String newId) {
            this.id = newId;
            if (StringUtils.isEmpty(newId)) {
                this.valid = false;
            }
            AppLog.ElementId oid = Element.parseId(newId);
            if (oid != null && oid.isValid()) {
                this.valid = true;
                this.typeCode = oid.first;
                this.statusCode = oid.second;
            }
        }

        /**
         * Builds a masked avatar the size of the vmg_empty background. It uses the photo at
         * photoUrl when ImageLoader returns a bitmap, and otherwise the type-dependent default
         * picture from avatarResourceName. Either image is scaled to the background's pixel size,
         * drawn over the background and passed through applyMask; fromPhoto tells the caller which
         * path ran.
         */
        public Element.AvatarResult buildAvatar() {
            Element.AvatarResult ret = new Element.AvatarResult();
            int widthPx = 0;
            int heightPx = 0;
            boolean photoLoaded = true;
            // Label passed with every resource call, built from the entry's type and status codes.
            String tag = String.format("rounded=%s max=%s el_%d:%d", String.valueOf(true), String.valueOf(true), Integer.valueOf(this.typeCode), Integer.valueOf(this.statusCode));
            BitmapDrawable d;
            // The background's bitmap sets the target width and height; without it both stay 0.
            Drawable bg = ResourceUtils.loadDrawable("@drawable;vmg_empty");
            if (bg != null) {
                Bitmap bgBm = ResourceUtils.toBitmap(bg, "getAvatarDrawable " + tag, false);
                if (bgBm != null) {
                    heightPx = bgBm.getHeight();
                    widthPx = bgBm.getWidth();
                }
            }
            String url = this.photoUrl;
            Bitmap photoBm = null;
            if (url != null && url.length() > 0) {
                photoBm = ImageLoader.loadBitmap(this, url);
            }
            // No URL, or no bitmap loaded from it, falls back to the default picture.
            if (photoBm == null) {
                photoLoaded = false;
                String defaultResourceName = avatarResourceName();
                Drawable defaultDrawable = ResourceUtils.loadDrawable(defaultResourceName);
                Bitmap defaultBm = ResourceUtils.toBitmap(defaultDrawable, defaultResourceName, false);
                Bitmap defaultBm2 = ResourceUtils.scale(defaultBm, widthPx, heightPx);
                BitmapDrawable defaultResultDrawable = new BitmapDrawable(ResourceUtils.getResources(), defaultBm2);
                Drawable u = ResourceUtils.overlay(bg, defaultResultDrawable, "getAvatarDrawable " + tag, defaultResourceName);
                d = (BitmapDrawable) ResourceUtils.applyMask(u, "getAvatarDrawable " + tag);
            } else {
                // Photo path: normalize first, then scale to the background size, then overlay and
                // mask as the default path does.
                Bitmap photoBm2 = ResourceUtils.normalize(photoBm);
                Bitmap photoBm3 = ResourceUtils.scale(photoBm2, widthPx, heightPx);
                BitmapDrawable photoResultDrawable = new BitmapDrawable(ResourceUtils.getResources(), photoBm3);
                Drawable u2 = ResourceUtils.overlay(bg, photoResultDrawable, "getAvatarDrawable " + tag, url);
                d = (BitmapDrawable) ResourceUtils.applyMask(u2, "getAvatarDrawable " + tag);
            }
            ret.drawable = d;
            ret.fromPhoto = photoLoaded;
            return ret;
        }

        public int getType() {
            return this.typeCode;
        }

        /**
         * Entries are equal when their ids are equal. This lets the HashSet in search hold one
         * match per id, even when the same id sits in several lists.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Entry entry = (Entry) obj;
            return this.id.equals(entry.id);
        }

        public int getStatus() {
            return this.statusCode;
        }

        /**
         * Consistent with equals. id starts as an empty string, so a fresh Entry hashes without a
         * null check.
         */
        @Override
        public int hashCode() {
            return this.id.hashCode();
        }

        /**
         * Loads the cached info of this entry.
         * Returns -1 for an invalid id, 0 if nothing usable is cached,
         * 2 if the cache is from the current hour and 1 if it is older.
         */
        public int resolveState() {
            if (!this.valid) {
                return -1;
            }
            // Kind 1 is the per-entry info record; a negative date means none is stored.
            int storedCode = SqlUtils.CatalogElementInfos.getLastDate(this.id, 1);
            if (storedCode < 0) {
                return 0;
            }
            String itemJson = SqlUtils.CatalogElementInfos.getJson(this.id, 1);
            // A stored date with empty or unparsable JSON also counts as nothing usable, and
            // lastCode is then left unchanged.
            if (!StringUtils.isEmpty(itemJson) && parseFields(itemJson) > 0) {
                this.lastCode = storedCode;
                // Example: info saved in the current hour gives 2, and info from an earlier hour
                // gives 1. loadStructure queues the id for both 0 and 1.
                return storedCode == UserCatalog.currentDateKey() ? 2 : 1;
            }
            return 0;
        }

        /**
         * Picks the default picture by typeCode. Type 1 gives the organization picture and type 4
         * the community one. Type 2 depends on gender: 1 gives the man picture, 2 the woman
         * picture, above 2 the plain thumbnail, and 0 or below the organization picture. Any other
         * type gives the plain thumbnail. search also sends this name as each item's icon.
         */
        private String avatarResourceName() {
            int i = this.typeCode;
            if (i != 1) {
                if (i != 2) {
                    if (i != 4) {
                        return "@drawable;vmg_thumbnail";
                    }
                    return "@drawable;vmg_community";
                }
                int i2 = this.gender;
                if (i2 > 0) {
                    if (i2 == 1) {
                        return "@drawable;vmg_thumbnail_man";
                    }
                    if (i2 != 2) {
                        return "@drawable;vmg_thumbnail";
                    }
                    return "@drawable;vmg_thumbnail_woman";
                }
                return "@drawable;vmg_organization";
            }
            return "@drawable;vmg_organization";
        }
    }

    /**
     * Holds the four parsed top lists and the id sets used to re-check freshness. loadStructure
     * fills the lists shifted by one from the JSON sections: departments holds the root section,
     * branches the departments section, groups the branches section, and rootEntries the groups
     * section.
     */
    public static class Structure {
        public ArrayList<Entry> branches;
        public ArrayList<Entry> groups;
        public ArrayList<Entry> departments = null;
        /**
         * Ids from the fired list; countMatches copies membership into each checked entry's marked
         * flag.
         */
        private HashSet<String> marked = new HashSet<>();
        /**
         * As loadStructure assigns it, the ids of every child entry and every root-section entry.
         */
        private HashSet<String> firedIds = new HashSet<>();
        /**
         * As loadStructure assigns it, the ids of every parent in the departments, branches and
         * groups sections.
         */
        private HashSet<String> matchIds = new HashSet<>();
        public ArrayList<Entry> rootEntries = null;

        /**
         * Clears cachedRevision first, so a check that returns early never leaves an older
         * positive value. It then checks the freshness of the union of both id sets and stores the
         * result there. With both sets empty it returns -1.
         */
        public int recomputeCount() {
            UserCatalog.cachedRevision = -1;
            if (this.firedIds.size() == 0 && this.matchIds.size() == 0) {
                return -1;
            }
            HashSet<String> all = new HashSet<>();
            all.addAll(this.firedIds);
            all.addAll(this.matchIds);
            UserCatalog.cachedRevision = countMatches(all);
            return UserCatalog.cachedRevision;
        }

        /**
         * Returns -1 if an entry of the given ids has no cached info,
         * 1 if all of them are cached in the current hour, else 0.
         */
        public int countMatches(Collection<String> ids) {
            if (ids == null || ids.size() == 0) {
                return -1;
            }
            if (this.firedIds.size() == 0 && this.matchIds.size() == 0) {
                return -1;
            }
            // Only entries whose id is in ids are examined. Each one calls resolveState again,
            // which re-reads its info from the database and refreshes the entry's fields and
            // lastCode.
            int dateKey = UserCatalog.currentDateKey();
            int errors = 0;
            int freshCount = 0;
            int total = 0;
            if (this.departments != null) {
                for (int i = 0; i < this.departments.size(); i++) {
                    Entry e = this.departments.get(i);
                    if (e != null && e.id != null && ids.contains(e.id)) {
                        int s = e.resolveState();
                        // s is 1 or 2 here; freshness is judged by the lastCode that resolveState
                        // has just set.
                        if (s > 0) {
                            total++;
                            e.marked = this.marked.contains(e.id);
                            if (e.lastCode == dateKey) {
                                freshCount++;
                            }
                        } else {
                            errors++;
                        }
                    }
                }
            }
            if (this.branches != null) {
                for (int i2 = 0; i2 < this.branches.size(); i2++) {
                    Entry e2 = this.branches.get(i2);
                    if (e2 != null && e2.id != null && ids.contains(e2.id)) {
                        int s2 = e2.resolveState();
                        if (s2 > 0) {
                            // Parents in branches, groups and rootEntries get inDepartment,
                            // inBranch and inGroup respectively. Each flag follows the JSON
                            // section the list was read from, not the field name.
                            e2.inDepartment = true;
                            total++;
                            if (e2.lastCode == dateKey) {
                                freshCount++;
                            }
                        } else {
                            errors++;
                        }
                    }
                    // Children are checked for every parent, whether or not the parent itself is
                    // in ids.
                    if (e2.children != null && e2.children.size() > 0) {
                        for (int j = 0; j < e2.children.size(); j++) {
                            Entry ch = e2.children.get(j);
                            if (ch != null && ch.id != null && ids.contains(ch.id)) {
                                int s3 = ch.resolveState();
                                if (s3 > 0) {
                                    ch.marked = this.marked.contains(ch.id);
                                    total++;
                                    if (ch.lastCode == dateKey) {
                                        freshCount++;
                                    }
                                } else {
                                    errors++;
                                }
                            }
                        }
                    }
                }
            }
            if (this.groups != null) {
                for (int i3 = 0; i3 < this.groups.size(); i3++) {
                    Entry e3 = this.groups.get(i3);
                    if (e3 != null && e3.id != null && ids.contains(e3.id)) {
                        int s4 = e3.resolveState();
                        if (s4 > 0) {
                            e3.inBranch = true;
                            total++;
                            if (e3.lastCode == dateKey) {
                                freshCount++;
                            }
                        } else {
                            errors++;
                        }
                    }
                    if (e3.children != null && e3.children.size() > 0) {
                        for (int j2 = 0; j2 < e3.children.size(); j2++) {
                            Entry ch2 = e3.children.get(j2);
                            if (ch2 != null && ch2.id != null && ids.contains(ch2.id)) {
                                int s5 = ch2.resolveState();
                                if (s5 > 0) {
                                    ch2.marked = this.marked.contains(ch2.id);
                                    total++;
                                    if (ch2.lastCode == dateKey) {
                                        freshCount++;
                                    }
                                } else {
                                    errors++;
                                }
                            }
                        }
                    }
                }
            }
            if (this.rootEntries != null) {
                for (int i4 = 0; i4 < this.rootEntries.size(); i4++) {
                    Entry e4 = this.rootEntries.get(i4);
                    if (e4 != null && e4.id != null && ids.contains(e4.id)) {
                        int s6 = e4.resolveState();
                        if (s6 > 0) {
                            e4.inGroup = true;
                            total++;
                            if (e4.lastCode == dateKey) {
                                freshCount++;
                            }
                        } else {
                            errors++;
                        }
                    }
                    if (e4.children != null && e4.children.size() > 0) {
                        for (int k = 0; k < e4.children.size(); k++) {
                            Entry ch3 = e4.children.get(k);
                            if (ch3 != null && ch3.id != null && ids.contains(ch3.id)) {
                                int s7 = ch3.resolveState();
                                if (s7 > 0) {
                                    ch3.marked = this.marked.contains(ch3.id);
                                    total++;
                                    if (ch3.lastCode == dateKey) {
                                        freshCount++;
                                    }
                                } else {
                                    errors++;
                                }
                            }
                        }
                    }
                }
            }
            // Any missing info decides the result before freshness does. Example: three matched
            // entries, all resolved and two from this hour, give 0; all three from this hour give
            // 1. No matched entry at all gives 1, since 0 equals 0.
            if (errors > 0) {
                return -1;
            }
            return freshCount == total ? 1 : 0;
        }
    }

    static {
        // Registered under 188; MinitelInfoTask.onPostExecute asks for it through runPending when
        // a run stored or refreshed any info. It clears infoTask so that a new fetch may start. It
        // then either sends the leftover queued ids again or reloads the structure from the
        // database. A changed, non-negative result sends 187, and an unchanged result sends 188.
        MessageBus.addPendingRunnable(188, new Runnable() {
            @Override
            public void run() {
                if (!Session.isActive()) {
                    return;
                }
                boolean doUpdate = false;
                UserCatalog.infoTask = null;
                // Leftover ids come first, so the structure is reloaded here only once the queue
                // is empty.
                if (UserCatalog.pendingIds.size() > 0) {
                    UserCatalog.schedulePendingSync(UserCatalog.pendingIds);
                } else {
                    int oldResult = UserCatalog.lastResult;
                    int newResult = UserCatalog.loadStructure();
                    // Example: lastResult 0 and a reload giving 1 sends 187; a reload giving 0
                    // again sends 188; a change to -1 sends nothing.
                    if (newResult != oldResult) {
                        doUpdate = true;
                    }
                    if (!doUpdate) {
                        MessageBus.send(188);
                    } else if (newResult >= 0) {
                        MessageBus.send(187);
                    }
                }
            }
        });
    }

    /**
     * Brings one entry up to date. Null entries and entries whose info is already from this hour
     * are skipped. Otherwise any stored info is parsed into the entry, and the id is queued when
     * that info is missing or from an earlier hour.
     */
    public static void refreshEntry(Entry e) {
        if (e == null || e.lastCode == currentDateKey()) {
            return;
        }
        ArrayList<String> pending = new ArrayList<>();
        boolean needSync = false;
        int lastDate = SqlUtils.CatalogElementInfos.getLastDate(e.id, 1);
        if (lastDate < 0) {
            needSync = true;
        } else if (lastDate != currentDateKey()) {
            needSync = true;
        }
        // Stored info is applied even when stale, so the entry shows older values until the fetch
        // completes.
        if (lastDate > 0) {
            String json = SqlUtils.CatalogElementInfos.getJson(e.id, 1);
            if (json != null) {
                e.parseFields(json);
            }
            e.lastCode = lastDate;
        }
        if (needSync) {
            pending.add(e.id);
            // Queued through schedulePendingSync, so the fetch starts after the one-second delay,
            // together with any other queued ids.
            schedulePendingSync(pending);
        }
    }

    /**
     * Builds the top of the display tree. The first item is a root entry whose children are the
     * first page of structure.departments. It is followed by one page of rebuilt parents from
     * branches, groups and rootEntries. Returns null when no structure is loaded.
     */
    public static ArrayList<Entry> buildTree() {
        if (structure == null) {
            return null;
        }
        // With expand 10, a list of at most 10 entries comes back whole; a longer list is cut at 6
        // with a placeholder row.
        ArrayList<Entry> departments = pageChildren(0, 6, 10, true, false, null);
        Entry root = null;
        if (departments != null) {
            if (departments.size() > 0) {
                // Entries from the root section carry the shared root Entry as their parent, so
                // that entry is reused here.
                root = departments.get(0).parent;
            }
            // Otherwise a fresh root is made from rootId and its stored info is loaded.
            if (root == null) {
                root = new Entry();
                root.setIdentity(rootId);
                root.resolveState();
            }
            // Children are replaced, not appended, so repeated calls do not duplicate them.
            root.children.clear();
            root.children.addAll(departments);
        }
        // With limit 15 and expand -1, at most 15 parents come back per page, with no expansion.
        ArrayList<Entry> groups = pageChildren(0, 15, -1, false, true, null);
        ArrayList<Entry> rootsTree = new ArrayList<>();
        // root is always added first; it stays null when pageChildren returned null for the
        // department page.
        rootsTree.add(root);
        if (groups != null) {
            rootsTree.addAll(groups);
        }
        return rootsTree;
    }

    /**
     * Rebuilds structure from the stored structure JSON and decides what to fetch. Returns -1
     * without a session, on a parse error, or when nothing was parsed; otherwise it returns the
     * recomputeCount result (1 when all info is current, 0 when some is older). Entries whose info
     * is missing or stale are queued, and a stale structure record starts StructureTask.
     */
    public static int loadStructure() {
        int resultCode = -1;
        if (!Session.isActive()) {
            return -1;
        }
        // Fast path: when the structure was parsed from this hour's record and every entry's info
        // is also current, no database reads or fetches are needed.
        if (structure != null && cachedDateKey == currentDateKey() && cachedRevision > 0) {
            lastResult = 1;
            return 1;
        }
        int lastDate = SqlUtils.CatalogElementInfos.getLastDate(rootId, 0);
        // ids whose cached info is missing or outdated
        HashSet<String> pending = new HashSet<>();
        boolean needSync = false;
        // Fetch the structure when none is stored, when the stored date differs from the one last
        // parsed, or when it is from an earlier hour. While cachedDateKey is still -1, the middle
        // test is skipped.
        if (lastDate < 0) {
            needSync = true;
        } else if (cachedDateKey > 0 && cachedDateKey != lastDate) {
            needSync = true;
        } else if (lastDate != currentDateKey()) {
            needSync = true;
        }
        // Parsing runs on stale data too, so the tree can show while a fetch is pending; a stored
        // date of 0 or below skips it.
        if (lastDate > 0) {
            String payload = SqlUtils.CatalogElementInfos.getJson(rootId, 0);
            if (!StringUtils.isEmpty(payload)) {
                try {
                    JSONObject collectionObj = new JSONObject(payload);
                    HashSet<String> memberIds = new HashSet<>();
                    HashSet<String> parentIds = new HashSet<>();
                    // fired is a comma-separated id list; only ids that parse as valid are kept,
                    // and they later set marked on matching children.
                    String firedText = NewsParser.optString(collectionObj, "fired", null);
                    HashSet<String> firedSet = new HashSet<>();
                    if (firedText != null) {
                        String[] parts = firedText.split(",");
                        if (parts.length > 0) {
                            for (int index = 0; index < parts.length; index++) {
                                String candidate = parts[index];
                                if (Entry.isValidId(candidate)) {
                                    firedSet.add(candidate);
                                }
                            }
                        }
                    }
                    // ids listed below a department, branch or group
                    HashSet<String> nestedIds = new HashSet<>();
                    // Each section is stored as JSON text that maps a parent id to a
                    // comma-separated list of child ids. A missing or malformed section leaves its
                    // object, and so its list, null.
                    JSONObject departmentsObj = null;
                    try {
                        String depRaw = NewsParser.optString(collectionObj, "departments", null);
                        departmentsObj = new JSONObject(depRaw);
                    } catch (Exception e) {
                        // section is optional
                    }
                    ArrayList<Entry> departmentsList = null;
                    if (departmentsObj != null) {
                        Iterator<String> depKeys = departmentsObj.keys();
                        if (depKeys != null) {
                            while (depKeys.hasNext()) {
                                String depId = depKeys.next();
                                if (!StringUtils.isEmpty(depId)) {
                                    Entry depEntry = new Entry();
                                    depEntry.setIdentity(depId);
                                    if (depEntry.valid) {
                                        // Parents are queued when their info is missing (0) or
                                        // older (1); a valid entry never gives -1.
                                        int depState = depEntry.resolveState();
                                        if (depState >= 0 && depState != 2) {
                                            pending.add(depId);
                                        }
                                        depEntry.inDepartment = true;
                                        String childrenRaw = NewsParser.optString(departmentsObj, depId, null);
                                        ArrayList<Entry> childrenList = new ArrayList<>();
                                        if (childrenRaw != null) {
                                            // Empty or invalid child ids are dropped. Valid ones
                                            // go into nestedIds so that the root section does not
                                            // list them a second time.
                                            String[] childIds = childrenRaw.split(",");
                                            if (childIds.length > 0) {
                                                for (int i = 0; i < childIds.length; i++) {
                                                    String childId = childIds[i];
                                                    if (!StringUtils.isEmpty(childId)) {
                                                        Entry childEntry = new Entry();
                                                        childEntry.setIdentity(childId);
                                                        if (childEntry.valid) {
                                                            nestedIds.add(childId);
                                                            int childState = childEntry.resolveState();
                                                            if (childState >= 0 && childState != 2) {
                                                                pending.add(childId);
                                                            }
                                                            childEntry.parent = depEntry;
                                                            childEntry.marked = firedSet.contains(childId);
                                                            childrenList.add(childEntry);
                                                            memberIds.add(childId);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The new list replaces the default one even when no child
                                        // was valid.
                                        depEntry.children = childrenList;
                                        if (departmentsList == null) {
                                            departmentsList = new ArrayList<>();
                                        }
                                        departmentsList.add(depEntry);
                                        // Parent ids end up in Structure.matchIds, and child ids
                                        // in firedIds through memberIds.
                                        parentIds.add(depId);
                                    }
                                }
                            }
                        }
                    }
                    // Parsed the same way as the departments section, except that parents get
                    // inBranch.
                    JSONObject branchesObj = null;
                    try {
                        String branchRaw = NewsParser.optString(collectionObj, "branches", null);
                        branchesObj = new JSONObject(branchRaw);
                    } catch (Exception e2) {
                        // section is optional
                    }
                    ArrayList<Entry> branchesList = null;
                    if (branchesObj != null) {
                        Iterator<String> branchKeys = branchesObj.keys();
                        if (branchKeys != null) {
                            while (branchKeys.hasNext()) {
                                String branchId = branchKeys.next();
                                if (!StringUtils.isEmpty(branchId)) {
                                    Entry branchEntry = new Entry();
                                    branchEntry.setIdentity(branchId);
                                    if (branchEntry.valid) {
                                        int branchState = branchEntry.resolveState();
                                        if (branchState >= 0 && branchState != 2) {
                                            pending.add(branchId);
                                        }
                                        branchEntry.inBranch = true;
                                        String childrenRaw2 = NewsParser.optString(branchesObj, branchId, null);
                                        ArrayList<Entry> childrenList2 = new ArrayList<>();
                                        if (childrenRaw2 != null) {
                                            String[] childIds2 = childrenRaw2.split(",");
                                            if (childIds2.length > 0) {
                                                for (int i2 = 0; i2 < childIds2.length; i2++) {
                                                    String childId2 = childIds2[i2];
                                                    if (!StringUtils.isEmpty(childId2)) {
                                                        Entry childEntry2 = new Entry();
                                                        childEntry2.setIdentity(childId2);
                                                        if (childEntry2.valid) {
                                                            nestedIds.add(childId2);
                                                            int childState2 = childEntry2.resolveState();
                                                            if (childState2 >= 0 && childState2 != 2) {
                                                                pending.add(childId2);
                                                            }
                                                            childEntry2.parent = branchEntry;
                                                            childEntry2.marked = firedSet.contains(childId2);
                                                            childrenList2.add(childEntry2);
                                                            memberIds.add(childId2);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        branchEntry.children = childrenList2;
                                        if (branchesList == null) {
                                            branchesList = new ArrayList<>();
                                        }
                                        branchesList.add(branchEntry);
                                        parentIds.add(branchId);
                                    }
                                }
                            }
                        }
                    }
                    // Parsed the same way again, except that parents get inGroup.
                    JSONObject groupsObj = null;
                    try {
                        String groupRaw = NewsParser.optString(collectionObj, "groups", null);
                        groupsObj = new JSONObject(groupRaw);
                    } catch (Exception e3) {
                        // section is optional
                    }
                    ArrayList<Entry> groupsList = null;
                    if (groupsObj != null) {
                        Iterator<String> groupKeys = groupsObj.keys();
                        if (groupKeys != null) {
                            while (groupKeys.hasNext()) {
                                String groupId = groupKeys.next();
                                if (!StringUtils.isEmpty(groupId)) {
                                    Entry groupEntry = new Entry();
                                    groupEntry.setIdentity(groupId);
                                    if (groupEntry.valid) {
                                        int groupState = groupEntry.resolveState();
                                        if (groupState >= 0 && groupState != 2) {
                                            pending.add(groupId);
                                        }
                                        groupEntry.inGroup = true;
                                        String childrenRaw3 = NewsParser.optString(groupsObj, groupId, null);
                                        ArrayList<Entry> childrenList3 = new ArrayList<>();
                                        if (childrenRaw3 != null) {
                                            String[] childIds3 = childrenRaw3.split(",");
                                            if (childIds3.length > 0) {
                                                for (int i3 = 0; i3 < childIds3.length; i3++) {
                                                    String childId3 = childIds3[i3];
                                                    if (!StringUtils.isEmpty(childId3)) {
                                                        Entry childEntry3 = new Entry();
                                                        childEntry3.setIdentity(childId3);
                                                        if (childEntry3.valid) {
                                                            nestedIds.add(childId3);
                                                            int childState3 = childEntry3.resolveState();
                                                            if (childState3 >= 0 && childState3 != 2) {
                                                                pending.add(childId3);
                                                            }
                                                            childEntry3.parent = groupEntry;
                                                            childEntry3.marked = firedSet.contains(childId3);
                                                            childrenList3.add(childEntry3);
                                                            memberIds.add(childId3);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        groupEntry.children = childrenList3;
                                        if (groupsList == null) {
                                            groupsList = new ArrayList<>();
                                        }
                                        groupsList.add(groupEntry);
                                        parentIds.add(groupId);
                                    }
                                }
                            }
                        }
                    }
                    // The root section is a flat comma list. Ids already nested under some parent
                    // are skipped; the rest become leaf entries (hasGender set) that share one
                    // parent Entry for rootId, created along with the first such entry.
                    String rootRaw = NewsParser.optString(collectionObj, "root", null);
                    ArrayList<Entry> rootList = null;
                    if (rootRaw != null) {
                        String[] rootIds = rootRaw.split(",");
                        if (rootIds.length > 0) {
                            Entry commRoot = null;
                            for (int i4 = 0; i4 < rootIds.length; i4++) {
                                String memberId = rootIds[i4];
                                if (!StringUtils.isEmpty(memberId) && !nestedIds.contains(memberId)) {
                                    Entry rootEntry = new Entry();
                                    rootEntry.setIdentity(memberId);
                                    if (rootEntry.valid) {
                                        int rootState = rootEntry.resolveState();
                                        if (rootState >= 0 && rootState != 2) {
                                            pending.add(memberId);
                                        }
                                        rootEntry.hasGender = true;
                                        rootEntry.root = true;
                                        if (commRoot == null) {
                                            commRoot = new Entry();
                                            commRoot.setIdentity(rootId);
                                            if (commRoot.valid) {
                                                int commState = commRoot.resolveState();
                                                if (commState >= 0 && commState != 2) {
                                                    pending.add(rootId);
                                                }
                                            }
                                        }
                                        rootEntry.parent = commRoot;
                                        if (rootList == null) {
                                            rootList = new ArrayList<>();
                                        }
                                        rootList.add(rootEntry);
                                        memberIds.add(memberId);
                                    }
                                }
                            }
                        }
                    }
                    // Queues rootId's info again when root entries exist; the HashSet keeps a
                    // single copy if the shared root already queued it.
                    if (rootList != null && rootList.size() > 0) {
                        Entry rootCollection = new Entry();
                        rootCollection.setIdentity(rootId);
                        if (rootCollection.valid) {
                            int rState = rootCollection.resolveState();
                            if (rState >= 0 && rState != 2) {
                                pending.add(rootId);
                            }
                        }
                    }
                    // A new structure is built only if any of the four lists has an entry;
                    // otherwise the previous structure stays and the result is -1.
                    boolean hasEntries = rootList != null && rootList.size() > 0;
                    if (!hasEntries) {
                        hasEntries = departmentsList != null && departmentsList.size() > 0;
                    }
                    if (!hasEntries) {
                        hasEntries = branchesList != null && branchesList.size() > 0;
                    }
                    if (!hasEntries) {
                        hasEntries = groupsList != null && groupsList.size() > 0;
                    }
                    if (hasEntries) {
                        structure = new Structure();
                        // Lists go into the fields that pageChildren, search and countMatches
                        // read. The inDepartment, inBranch and inGroup flags follow the source
                        // section, not the field.
                        structure.departments = rootList == null ? null : rootList;
                        structure.marked = firedSet;
                        structure.branches = departmentsList;
                        structure.groups = branchesList;
                        structure.rootEntries = groupsList;
                        structure.firedIds = memberIds;
                        structure.matchIds = parentIds;
                        // Records which stored date was parsed, for the date test above on later
                        // calls.
                        cachedDateKey = lastDate;
                        // Computed before sorting, which does not affect it; it re-reads every
                        // listed entry's info once more.
                        resultCode = structure.recomputeCount();
                        // Sorting uses the names loaded during parsing. Children of the
                        // root-section list are not sorted, because its entries have none.
                        if (structure.departments != null) {
                            Collections.sort(structure.departments, new EntryComparator());
                        }
                        if (structure.branches != null) {
                            Collections.sort(structure.branches, new EntryComparator());
                            for (int k = 0; k < structure.branches.size(); k++) {
                                Entry op = structure.branches.get(k);
                                if (op != null && op.children != null) {
                                    Collections.sort(op.children, new EntryComparator());
                                }
                            }
                        }
                        if (structure.groups != null) {
                            Collections.sort(structure.groups, new EntryComparator());
                            for (int k2 = 0; k2 < structure.groups.size(); k2++) {
                                Entry op2 = structure.groups.get(k2);
                                if (op2 != null && op2.children != null) {
                                    Collections.sort(op2.children, new EntryComparator());
                                }
                            }
                        }
                        if (structure.rootEntries != null) {
                            Collections.sort(structure.rootEntries, new EntryComparator());
                            for (int k3 = 0; k3 < structure.rootEntries.size(); k3++) {
                                Entry op3 = structure.rootEntries.get(k3);
                                if (op3 != null && op3.children != null) {
                                    Collections.sort(op3.children, new EntryComparator());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any error while parsing drops the whole structure rather than keeping a
                    // partial tree; ids queued before the error are still sent below.
                    Log2.logException(ex);
                    Log2.warn("USERCATUTILS", String.format("error parsing structure json msg=%s", ex.getMessage()));
                    structure = null;
                    resultCode = -1;
                }
            }
        }
        // At most one structure fetch runs at a time, and its onPostExecute calls back into this
        // method.
        if (needSync && structureTask == null) {
            structureTask = new StructureTask(rootId);
            structureTask.execute(new Void[0]);
        }
        // Sends whatever was queued; when no record was stored the set is empty and nothing is
        // scheduled.
        schedulePendingSync(pending);
        lastResult = resultCode;
        return resultCode;
    }

    /** Year, month, day and hour of now, concatenated into one number. */
    public static int currentDateKey() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Calendar fields 1, 2, 5 and 11 are year, zero-based month, day of month and hour of day.
        int y = c.get(1);
        int m = c.get(2);
        int d = c.get(5);
        int h = c.get(11);
        // Parts are joined without padding, so a zero-based month 0, day 5 and hour 9 append the
        // digits 059 after the year. A string that fails to parse gives -1.
        return StringUtils.toInt(String.format("%d%d%d%d", Integer.valueOf(y), Integer.valueOf(m), Integer.valueOf(d), Integer.valueOf(h)), -1);
    }

    /**
     * Returns one page of leaf entries whose id or names contain text, as CatalogItems sorted with
     * EntryComparator. Returns null without a loaded and checked structure, for a limit of 0 or
     * below, or when offset is past the last match. Empty text gives an empty list. A trailing
     * isMore item carries the next offset when matches remain.
     */
    public static ArrayList<CatalogItem> search(String text, int offset, int limit) {
        if (structure == null || cachedRevision < 0 || limit <= 0) {
            return null;
        }
        // A negative offset starts at 0.
        int offset2 = offset < 0 ? 0 : offset;
        ArrayList<CatalogItem> items = new ArrayList<>();
        if (StringUtils.isEmpty(text)) {
            return items;
        }
        // A set of Entry collapses matches that share an id.
        HashSet<Entry> matches = new HashSet<>();
        if (structure.departments != null) {
            for (int k = 0; k < structure.departments.size(); k++) {
                collectMatches(structure.departments.get(k), text, matches);
            }
        }
        if (structure.branches != null) {
            for (int k2 = 0; k2 < structure.branches.size(); k2++) {
                collectMatches(structure.branches.get(k2), text, matches);
            }
        }
        if (structure.groups != null) {
            for (int k3 = 0; k3 < structure.groups.size(); k3++) {
                collectMatches(structure.groups.get(k3), text, matches);
            }
        }
        if (structure.rootEntries != null) {
            for (int k4 = 0; k4 < structure.rootEntries.size(); k4++) {
                collectMatches(structure.rootEntries.get(k4), text, matches);
            }
        }
        if (offset2 >= matches.size()) {
            return null;
        }
        ArrayList<Entry> sorted = new ArrayList<>();
        sorted.addAll(matches);
        Collections.sort(sorted, new EntryComparator());
        // Example: with 25 matches, offset 20 and limit 10 give end 25 and no more item; offset 0
        // gives end 10 and a more item whose nextOffset is 10.
        boolean additional = offset2 + limit < sorted.size();
        int end = offset2 + Math.min(limit, sorted.size() - offset2);
        for (int k5 = offset2; k5 < end; k5++) {
            Entry e = sorted.get(k5);
            if (e != null) {
                CatalogItem item = new CatalogItem(false, false, e.nameSecond, e.nameThird, e.photoUrl, e.getStatus(), e.getType(), -100, -1, text);
                item.isCatalogEntry = true;
                item.query = text;
                // fired mirrors the entry's marked flag from the fired list.
                item.fired = e.marked;
                item.iconName = e.avatarResourceName();
                items.add(item);
            }
        }
        if (additional) {
            // placeholder that loads the next page
            CatalogItem extra = new CatalogItem(false, false, "", "", "", -1, -1, -100, -1, text);
            extra.isMore = true;
            // collectMatches never adds null, so items holds exactly the shown rows, and its size
            // plus offset is the first index not yet shown.
            extra.nextOffset = items.size() + offset2;
            items.add(extra);
        }
        return items;
    }

    /**
     * Walks an entry and its descendants, adding to result every leaf (hasGender set) whose id,
     * name, nameFirst or nameSecond contains text. Hidden placeholders are skipped, and a leaf's
     * own children are not searched. The fields are lowercased but text is not, so only lowercase
     * text can match letters.
     */
    public static void collectMatches(Entry e, String text, HashSet<Entry> result) {
        if (e == null || StringUtils.isEmpty(text) || e.hidden) {
            return;
        }
        if (e.hasGender) {
            if (e.id.toLowerCase().contains(text) || e.name.toLowerCase().contains(text) || e.nameFirst.toLowerCase().contains(text) || e.nameSecond.toLowerCase().contains(text)) {
                result.add(e);
            }
            return;
        }
        if (e.children == null) {
            return;
        }
        for (int i = 0; i < e.children.size(); i++) {
            collectMatches(e.children.get(i), text, result);
        }
    }

    /**
     * Returns one page of entries, followed by a hidden "more" entry
     * holding the next position if entries are left.
     */
    public static ArrayList<Entry> pageChildren(int offset, int limit, int expand, boolean forDepartments, boolean forBranchGroup, Entry parent) {
        // Three modes: forBranchGroup pages rebuilt parents, forDepartments pages
        // structure.departments, and otherwise the given parent's children are paged.
        Structure structure2 = structure;
        ArrayList<Entry> out = null;
        if (structure2 != null && limit > 0) {
            // Mode 1: one page across branches, groups and rootEntries, joined in that order;
            // returns null when all three are empty.
            if (forBranchGroup) {
                ArrayList<Entry> combined = new ArrayList<>();
                ArrayList<Entry> arrayList = structure.branches;
                if (arrayList != null) {
                    combined.addAll(arrayList);
                }
                ArrayList<Entry> arrayList2 = structure.groups;
                if (arrayList2 != null) {
                    combined.addAll(arrayList2);
                }
                ArrayList<Entry> arrayList3 = structure.rootEntries;
                if (arrayList3 != null) {
                    combined.addAll(arrayList3);
                }
                if (combined.size() == 0) {
                    return null;
                }
                // Null items are skipped without using up the limit.
                int count = 0;
                for (int i = offset; i < combined.size() && limit > 0; i++) {
                    Entry item = combined.get(i);
                    if (item != null) {
                        if (out == null) {
                            out = new ArrayList<>();
                        }
                        // Each parent is a fresh Entry rebuilt from its id and stored info, so its
                        // children can be replaced by a single page without changing the
                        // structure's own entry.
                        Entry parentCopy = new Entry();
                        parentCopy.setIdentity(item.id);
                        parentCopy.resolveState();
                        parentCopy.inDepartment = item.inDepartment;
                        parentCopy.inBranch = item.inBranch;
                        parentCopy.inGroup = item.inGroup;
                        // First page of up to 8 children, or all of them when there are at most
                        // 10.
                        ArrayList<Entry> childrenPage = pageChildren(0, 8, 10, false, false, item);
                        if (childrenPage != null) {
                            parentCopy.children.clear();
                            parentCopy.children.addAll(childrenPage);
                        }
                        out.add(parentCopy);
                        count++;
                        limit--;
                    }
                }
                // Example: with 20 parents, offset 0 and limit 15 add 15 parents and a placeholder
                // at position 15; offset 15 adds the last 5 and no placeholder.
                if (count + offset >= combined.size()) {
                    return out;
                }
                Entry more = new Entry();
                more.hidden = true;
                more.position = count + offset;
                more.inGroup = true;
                out.add(more);
                return out;
            }
            // Mode 2: one page of structure.departments; unlike the other modes, it adds and
            // counts items without a null check.
            if (forDepartments) {
                ArrayList<Entry> departments = structure2.departments;
                if (departments == null || departments.size() == 0) {
                    return null;
                }
                // When the whole list fits within expand, limit becomes expand + 1 and the list
                // comes back whole. Example: 9 entries with expand 10 get limit 11 and no
                // placeholder; 12 entries keep the given limit.
                if (expand > 0 && offset == 0 && structure.departments.size() <= expand) {
                    limit = expand + 1;
                }
                int count2 = 0;
                Entry last = null;
                for (int i3 = offset; i3 < structure.departments.size() && limit > 0; limit--, i3++) {
                    if (out == null) {
                        out = new ArrayList<>();
                    }
                    last = structure.departments.get(i3);
                    out.add(last);
                    count2++;
                }
                if (count2 + offset >= structure.departments.size()) {
                    return out;
                }
                Entry more2 = new Entry();
                more2.hidden = true;
                more2.hasGender = true;
                if (last != null) {
                    // The placeholder copies the last shown entry's parent and, like the
                    // child-page placeholder, has hasGender set.
                    more2.parent = last.parent;
                }
                more2.position = count2 + offset;
                out.add(more2);
                return out;
            }
            // Mode 3: one page of the given parent's children; returns null when there is no
            // parent or it has no children.
            if (parent == null || parent.children == null || parent.children.size() == 0) {
                return out;
            }
            if (expand > 0 && offset == 0 && parent.children.size() <= expand) {
                limit = expand + 1;
            }
            int count3 = 0;
            for (int i4 = offset; i4 < parent.children.size() && limit > 0; i4++) {
                Entry sub = parent.children.get(i4);
                if (sub != null) {
                    if (out == null) {
                        out = new ArrayList<>();
                    }
                    out.add(sub);
                    count3++;
                    limit--;
                }
            }
            if (count3 + offset >= parent.children.size()) {
                return out;
            }
            Entry more3 = new Entry();
            more3.hidden = true;
            more3.hasGender = true;
            more3.position = count3 + offset;
            // The placeholder keeps parent and position, the two inputs a later call needs to
            // continue this list.
            more3.parent = parent;
            out.add(more3);
        }
        return out;
    }

    /**
     * Adds ids to the shared queue and, one second later, starts a MinitelInfoTask for the whole
     * queue if none is running. Each call posts the runnable again; the infoTask check stops a
     * second task from starting while one runs. Null or empty input does nothing.
     */
    public static void schedulePendingSync(Collection<String> newIds) {
        if (newIds == null || newIds.size() == 0) {
            return;
        }
        if (pendingIds != null) {
            // The add holds the set's own lock.
            synchronized (pendingIds) {
                pendingIds.addAll(newIds);
            }
        }
        if (flushRunnable == null) {
            flushRunnable = new Runnable() {
                @Override
                public void run() {
                    if (UserCatalog.pendingIds.size() > 0 && UserCatalog.infoTask == null) {
                        // The constructor copies the queue, so ids added afterwards wait for a
                        // later run.
                        UserCatalog.infoTask = new MinitelInfoTask(UserCatalog.rootId, UserCatalog.pendingIds);
                        UserCatalog.infoTask.execute(new Void[0]);
                    }
                }
            };
        }
        TaskScheduler.postDelayed(flushRunnable, 1000);
    }

    /**
     * Fetches info JSON for a list of ids in one GET, then stores each returned record as kind 1
     * info with the current date key. addedIds collects ids whose stored info was new or
     * different. removedIds collects ids whose info was identical and only got a new date.
     */
    public static class MinitelInfoTask extends BaseTask {
        private String owner;
        private ArrayList<String> ids;
        private String error;
        /**
         * Info JSON text per id from the response, filled by parseResponse.
         */
        private HashMap<String, String> infoById = new HashMap<>();
        private HashSet<String> addedIds = new HashSet<>();
        private HashSet<String> removedIds = new HashSet<>();

        /**
         * The ids are copied, so later changes to the caller's collection do not affect this run.
         */
        public MinitelInfoTask(String element, Collection<String> ids) {
            this.owner = element;
            this.ids = new ArrayList<>();
            if (ids != null) {
                this.ids.addAll(ids);
            }
        }

        @Override
        protected void onPreExecute() {
            this.error = null;
        }

        /**
         * Stored and date-refreshed ids both count as handled and leave the queue, but only when
         * no error was set; after an error they stay queued. Any handled id calls runPending with
         * 188, the key of the static runnable that clears infoTask and then re-sends or reloads.
         * With none handled, infoTask is cleared here so that later syncs can start.
         */
        @Override
        protected void onPostExecute(Void unused) {
            ArrayList<String> changed = new ArrayList<>();
            boolean changedAny = this.addedIds.size() > 0 || this.removedIds.size() > 0;
            if (this.error == null && changedAny) {
                changed.addAll(this.addedIds);
                UserCatalog.pendingIds.removeAll(this.addedIds);
                UserCatalog.pendingIds.removeAll(this.removedIds);
            }
            if (changedAny) {
                MessageBus.runPending(188, false);
            } else {
                UserCatalog.infoTask = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty id list, or one holding only empty ids, fails before any request is made.
            if (this.ids.size() == 0) {
                this.error = "Минителы не заданы";
                return null;
            }
            // Example: ids a, an empty string and b join to a,b.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.ids.size(); i++) {
                String cand = this.ids.get(i);
                if (!StringUtils.isEmpty(cand)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(cand);
                }
            }
            String idList = sb.toString();
            if (idList.length() == 0) {
                this.error = "Минителы не заданы";
                return null;
            }
            String url = buildUrl(idList);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // Only status 200 with a non-empty body is parsed; any other outcome sets error
                // and logs the connection.
                if (responseCode != 200) {
                    this.error = "Ошибка запроса минителов";
                    Log2.warn("USERCATUTILS", String.format("CatalogGetMinitelsInfoTask>responseCode not ok=%d url=%s", Integer.valueOf(responseCode), url));
                    Log2.logConnectionError(connection);
                } else {
                    String payload = StringUtils.readStream(connection.getInputStream());
                    if (payload == null || payload.length() == 0) {
                        this.error = "Нет ответа на запрос минителов";
                        Log2.warn("USERCATUTILS", String.format("CatalogGetMinitelsInfoTask>no response, url=%s", url));
                        Log2.logConnectionError(connection);
                    } else {
                        parseResponse(payload);
                    }
                }
                // Nothing is stored when the request or parsing set an error.
                if (this.error != null) {
                    return null;
                }
                for (Map.Entry<String, String> pair : this.infoById.entrySet()) {
                    if (pair != null) {
                        String id = pair.getKey();
                        if (id != null) {
                            String data = pair.getValue();
                            if (data != null) {
                                // Info not stored before is saved and counted as added; identical
                                // info only gets its date updated; different info is saved over
                                // the old record and also counted as added.
                                String oldValue = SqlUtils.CatalogElementInfos.getJson(id, 1);
                                if (oldValue == null) {
                                    SqlUtils.CatalogElementInfos.saveCatalogInfo(id, 1, data, UserCatalog.currentDateKey());
                                    this.addedIds.add(id);
                                } else if (oldValue.equals(data)) {
                                    SqlUtils.CatalogElementInfos.updateLastDate(id, 1, UserCatalog.currentDateKey());
                                    this.removedIds.add(id);
                                } else {
                                    SqlUtils.CatalogElementInfos.saveCatalogInfo(id, 1, data, UserCatalog.currentDateKey());
                                    this.addedIds.add(id);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception partway through the loop sets error after some records were already
                // saved; onPostExecute then still runs the 188 runnable but keeps the ids queued.
                this.error = "Ошибка во время запроса минителов";
                Log2.logException(e);
                Log2.warnException("USERCATUTILS", "CatalogGetMinitelsInfoTask doInBg except", e);
            }
            return null;
        }

        /**
         * Fills the info URL template: the owner goes into __MINITEL__ only when
         * AccessControl.useOwnerInUrl() returns true, and the comma list of ids goes into
         * __MINITELS_TO_GET__.
         */
        private String buildUrl(String ids) {
            String template = AppLog.resolveUrl(ServerUrls.getCatalogMinitelInfoUrl());
            if (AccessControl.useOwnerInUrl()) {
                template = template.replace("__MINITEL__", this.owner);
            }
            return template.replace("__MINITELS_TO_GET__", ids);
        }

        /**
         * Accepts a JSON object whose result text ends in ok, ignoring case, and whose infos
         * object maps ids to info objects; each info object is kept as JSON text. Values that are
         * not objects are skipped, and any other shape sets error.
         */
        private void parseResponse(String raw) {
            try {
                JSONObject j = new JSONObject(raw);
                String result = NewsParser.optString(j, "result", null);
                if (result == null || !result.toLowerCase().endsWith("ok")) {
                    this.error = "Неправильный формат ответа";
                    Log2.warn("USERCATUTILS", String.format("CatalogGetMinitelsInfoTask parseResponse no/wrong result response=\"%s\"", StringUtils.orDefault(raw, "(null)")));
                } else {
                    JSONObject root = NewsParser.optJsonObject(j, "infos", null);
                    if (root == null) {
                        this.error = "Неправильный формат ответа";
                        Log2.warn("USERCATUTILS", String.format("CatalogGetMinitelsInfoTask parseResponse no infos response=\"%s\"", StringUtils.orDefault(raw, "(null)")));
                        return;
                    }
                    Iterator<String> keys = root.keys();
                    if (keys != null) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key != null) {
                                JSONObject minitelInfo = NewsParser.optJsonObject(root, key, null);
                                if (minitelInfo != null) {
                                    this.infoById.put(key, minitelInfo.toString());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                this.error = "Неправильный формат ответа";
            }
        }
    }

    /**
     * Downloads the catalog structure for one key, rewrites it into a normalized form, and stores
     * it as the kind 0 record under that key with the current date key. Identical data only
     * updates the stored date.
     */
    public static class StructureTask extends BaseTask {
        private String error;
        /**
         * Normalized structure; stays null when the response failed its checks.
         */
        private JSONObject structureJson;
        private String structureKey;

        public StructureTask(String element) {
            this.structureKey = element;
        }

        @Override
        protected void onPreExecute() {
            this.error = null;
        }

        /**
         * loadStructure is called while structureTask is still set, so it cannot start another
         * fetch from inside this callback; the field is cleared afterwards. A changed result sends
         * 187.
         */
        @Override
        protected void onPostExecute(Void unused) {
            int previous = UserCatalog.lastResult;
            int current = UserCatalog.loadStructure();
            UserCatalog.structureTask = null;
            if (current != previous) {
                MessageBus.send(187);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = buildUrl(this.structureKey);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    this.error = "Ошибка запроса справочника";
                    Log2.warn("USERCATUTILS", String.format("CatalogGetAllStructureTask>responseCode not ok=%d url=%s", Integer.valueOf(responseCode), url));
                    Log2.logConnectionError(connection);
                } else {
                    String payload = StringUtils.readStream(connection.getInputStream());
                    if (payload == null || payload.length() == 0) {
                        this.error = "Нет ответа на запрос справочника";
                        Log2.warn("USERCATUTILS", String.format("CatalogGetAllStructureTask>no response, url=%s", url));
                        Log2.logConnectionError(connection);
                    } else {
                        parseResponse(payload);
                    }
                }
                if (this.error != null || this.structureJson == null) {
                    return null;
                }
                String oldData = SqlUtils.CatalogElementInfos.getJson(this.structureKey, 0);
                boolean saveStructure = true;
                // The normalized text is compared with the stored text. When they are equal, only
                // the date moves to the current hour, which lets loadStructure's freshness test
                // pass.
                if (oldData != null && oldData.equals(this.structureJson.toString())) {
                    saveStructure = false;
                    SqlUtils.CatalogElementInfos.updateLastDate(this.structureKey, 0, UserCatalog.currentDateKey());
                }
                if (saveStructure) {
                    SqlUtils.CatalogElementInfos.saveCatalogInfo(this.structureKey, 0, this.structureJson.toString(), UserCatalog.currentDateKey());
                }
            } catch (Exception e) {
                this.error = "Ошибка во время запроса справочника";
                Log2.logException(e);
                Log2.warnException("USERCATUTILS", "CatalogGetAllStructureTask doInBg except", e);
            }
            return null;
        }

        private String buildUrl(String structureKey) {
            String template = AppLog.resolveUrl(ServerUrls.getCatalogStructureUrl());
            return template.replace("__MINITEL__", structureKey);
        }

        /**
         * Requires a result ending in ok. It then stores root and fired as sorted comma lists, and
         * departments, branches and groups as JSON text mapping sorted keys to sorted comma lists,
         * the shapes loadStructure reads back. A missing section becomes an empty string or an
         * empty object.
         */
        private void parseResponse(String raw) {
            try {
                JSONObject j = new JSONObject(raw);
                String result = NewsParser.optString(j, "result", null);
                if (result == null || !result.toLowerCase().endsWith("ok")) {
                    this.error = "Неправильный формат ответа";
                    Log2.warn("USERCATUTILS", String.format("CatalogGetAllStructureTask parseResponse no/wrong result response=\"%s\"", StringUtils.orDefault(raw, "(null)")));
                    return;
                }
                // Created only after the result test passes, so structureJson stays null for a
                // wrong result and doInBackground stores nothing.
                ensureJson();
                Object rootObj = NewsParser.optObject(j, "root", null);
                String rootStr = encodeArray(rootObj);
                this.structureJson.put("root", rootStr);
                Object firedObj = NewsParser.optObject(j, "fired", null);
                String firedStr = encodeArray(firedObj);
                this.structureJson.put("fired", firedStr);
                Object departmentsObj = NewsParser.optObject(j, "departments", null);
                String departmentsStr = encodeObject(departmentsObj);
                this.structureJson.put("departments", departmentsStr);
                Object branchesObj = NewsParser.optObject(j, "branches", null);
                String branchesStr = encodeObject(branchesObj);
                this.structureJson.put("branches", branchesStr);
                Object groupsObj = NewsParser.optObject(j, "groups", null);
                String groupsStr = encodeObject(groupsObj);
                this.structureJson.put("groups", groupsStr);
            } catch (Exception ex) {
                this.error = "Ошибка формата ответа";
                Log2.logException(ex);
                Log2.warnException("USERCATUTILS", "CatalogWebGetStructureTask parseResponse except", ex);
            }
        }

        /** Joins the string items of a JSON array, sorted, with commas. */
        private String encodeArray(Object raw) {
            StringBuilder sb = new StringBuilder();
            // Anything other than a JSON array gives an empty string, and items that are not
            // strings are dropped. Example: ["b", 3, "a"] gives a,b.
            if (raw != null && (raw instanceof JSONArray)) {
                JSONArray j = (JSONArray) raw;
                ArrayList<String> sorted = new ArrayList<>();
                for (int i = 0; i < j.length(); i++) {
                    try {
                        Object value = j.get(i);
                        if (value instanceof String) {
                            sorted.add((String) value);
                        }
                    } catch (Exception e) {
                    }
                }
                if (sorted.size() > 0) {
                    // Sorting makes the text independent of the server's order, so unchanged
                    // content compares equal in doInBackground.
                    Collections.sort(sorted);
                }
                for (int i2 = 0; i2 < sorted.size(); i2++) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(sorted.get(i2));
                }
            }
            return sb.toString();
        }

        /** Maps each key of a JSON object to its array encoded by encodeArray. */
        private String encodeObject(Object raw) {
            // Anything that is not a JSON object, or an exception while reading it, gives an empty
            // object.
            JSONObject out = new JSONObject();
            if (raw != null) {
                try {
                    if (raw instanceof JSONObject) {
                        ArrayList<String> keys = new ArrayList<>();
                        HashMap<String, String> values = new HashMap<>();
                        JSONObject j = (JSONObject) raw;
                        Iterator<String> it = j.keys();
                        if (it != null) {
                            while (it.hasNext()) {
                                String key = it.next();
                                if (key != null) {
                                    keys.add(key);
                                    Object element = NewsParser.optObject(j, key, null);
                                    String encodedValue = encodeArray(element);
                                    values.put(key, encodedValue);
                                }
                            }
                        }
                        // Keys are put in sorted order for the same stable comparison as
                        // encodeArray.
                        if (keys.size() > 0) {
                            Collections.sort(keys);
                            for (int i = 0; i < keys.size(); i++) {
                                String key2 = keys.get(i);
                                out.put(key2, values.get(key2));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            return out.toString();
        }

        private void ensureJson() {
            if (this.structureJson == null) {
                this.structureJson = new JSONObject();
            }
        }
    }

    /**
     * Orders nulls last, then entries with a nameSecond before those without, comparing nameSecond
     * with String.compareTo. When neither has one, it compares ids read as ints, with -1 for ids
     * that do not parse. Example: names B and A sort A first, and an entry named A sorts before
     * one with no name.
     */
    public static final class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry e1, Entry e2) {
            if (e1 == null && e2 == null) {
                return 0;
            }
            if (e2 == null) {
                return -1;
            }
            if (e1 == null) {
                return 1;
            }
            if (!StringUtils.isEmpty(e1.nameSecond) || !StringUtils.isEmpty(e2.nameSecond)) {
                if (StringUtils.isEmpty(e1.nameSecond)) {
                    return 1;
                }
                if (StringUtils.isEmpty(e2.nameSecond)) {
                    return -1;
                }
                return e1.nameSecond.compareTo(e2.nameSecond);
            }
            // Both nameSecond values are empty at this point.
            int eid1 = StringUtils.toInt(e1.id, -1);
            int eid2 = StringUtils.toInt(e2.id, -1);
            return eid1 - eid2;
        }
    }
}
