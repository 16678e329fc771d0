/*
 * Maps hierarchy ids to display names read from a stored setting, and rebuilds the map only when
 * the stored revision number grows. Each call to getHierarchyName first calls reload, which
 * compares Database.getRevision with lastCount and returns early when nothing newer exists. When a
 * rebuild is needed, the setting text (or the built-in default markup) is parsed tag by tag into a
 * fresh map. That map is then swapped in under the object from getLock.
 */
package app.ui;

import app.db.Database;
import app.io.StringUtils;
import app.io.TagParser;

import java.util.HashMap;

public class HierarchyTypes {
    private static HashMap<String, String> hierarchyMap = null;
    /**
     * Starts at -1 so the first reload always parses, and any revision of zero or below keeps
     * forcing a reparse.
     */
    private static int lastCount = -1;
    private static Object lock = null;

    private static String NOTE_DEFAULT =
            "<hierarchy name=\"Руководитель\" id=\"1\" />" +
            "<hierarchy name=\"Заместитель руководителя\" id=\"2\" />" +
            "<hierarchy name=\"Старший специалист\" id=\"3\" />" +
            "<hierarchy name=\"Специалист\" id=\"4\" />" +
            "<hierarchy name=\"Младший специалист\" id=\"5\" />" ;

    /**
     * Returns null for a blank id, when no entries were parsed, or when the id is unknown.
     */
    public static String getHierarchyName(String id) {
        if (StringUtils.isBlank(id))
            return null;
        reload();
        if (hierarchyMap == null || hierarchyMap.size() == 0)
            return null;
        return hierarchyMap.get(id);
    }

    public static Object getLock() {
        if (lock == null)
            lock = new Object();
        return lock;
    }

    public static void reload() {
        /*
            try to check if something was updated
         */
        boolean doReload = false;
        int count = Database.getRevision("REALTY_URLS");
        // For example, with lastCount 4 a revision of 5 reloads while a revision of 4 returns at
        // once.
        if (lastCount <= 0 || count > lastCount)
            doReload = true;
        if (!doReload)
            return;
        try {
            /*
                reload the hierarchy map
             */
            String text = Database.getSetting("REALTY_URLS", "hierarchy_types", NOTE_DEFAULT);
            // Stays null if no valid entry is found, so the published map may be null, which
            // getHierarchyName treats like an empty map.
            HashMap<String, String> tempMap = null;
            String tagName;
            TagParser parser = new TagParser(text);
            while (parser.nextTag()) {
                tagName = parser.getTagName();
                if (tagName != null) {
                    if (tagName.equals("hierarchy")) {
                        String id = parser.getAttribute("id", ""),
                               name = parser.getAttribute("name", "");
                        // Tags missing an id or a name are skipped, and a repeated id keeps the
                        // last name seen.
                        if (!StringUtils.isBlank(id) && !StringUtils.isBlank(name)) {
                            if (tempMap == null)
                                tempMap = new HashMap<String, String>();
                            tempMap.put(id, name);
                        }
                    }
                }
            }
            Object lock = getLock();
            if (lock != null) {
                synchronized (lock) {
                    hierarchyMap = tempMap;
                }
            }
        } finally {
            // Runs in finally, so a parse that throws still records the revision and the same text
            // is not retried until the revision grows again.
            lastCount = count;
        }
    }
}
