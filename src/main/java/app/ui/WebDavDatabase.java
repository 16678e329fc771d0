/*
 * Records which WebDAV source files have a local cached copy and decides whether that copy can be
 * reused. Table WEBDAV_FILES maps each full source path to a generated prefix, the last modified
 * date seen and the WebDAV root. Cached files are named "<prefix>_<fileName>" in the cache
 * directory. findRecord combines the stored row, the caller's current modified date and the
 * presence of that cache file into a FileRecord. insertRecord, deleteRecord and clearAll pass
 * straight through to SqlUtils, and createTables creates both tables only when they are missing.
 */
package app.ui;

import android.database.Cursor;

import java.io.File;
import java.util.UUID;

import app.db.Database;
import app.db.SqlUtils;
import app.filemenu.FileMenuState;

public class WebDavDatabase {
    /**
     * Result of findRecord. exists means both a database row and the cache file were found.
     * changed means there was no row, no stored date, or a stored date different from the one
     * passed in.
     */
    public static class FileRecord {
        public boolean exists;
        public boolean changed;
        public String fileName;
        public String generatedPrefix;
        public String dateModified;
    }
    public static void insertRecord(String fullSourcePath, String generatedPrefix, String lastModified, String webDavRoot) {
        SqlUtils.WebdavFiles.saveFile(fullSourcePath, generatedPrefix, lastModified, webDavRoot);
    }
    /**
     * Builds a name-based UUID with UUID.nameUUIDFromBytes from the path bytes in the platform
     * default charset, so the same path always gives the same prefix; null or empty paths give
     * null.
     */
    public static String generateUuid(String sourcePath) {
        String res = null;
        if (sourcePath != null && sourcePath.length() != 0) {
            UUID uuid = UUID.nameUUIDFromBytes(sourcePath.getBytes());
            res = uuid.toString();
        }
        return res;
    }
    public static void createTables() {
        // Creating WEBDAV_FILES also resets FileMenuState; if the table is already there, that
        // state is left untouched.
        if (!Database.tableExists("WEBDAV_FILES")) {
            String sql = "CREATE TABLE IF NOT EXISTS [WEBDAV_FILES]\n" +
                    "(\n" +
                    "  [WF_FULL_SOURCE_PATH] TEXT not null,\n" +
                    "  [WF_GENERATED_PREFIX] TEXT not null,\n" +
                    "  [WF_LAST_DATE_MODIFIED] TEXT not null,\n" +
                    "  [WF_WEBDAV_ROOT] TEXT not null,\n" +
                    "    CONSTRAINT WEBDAV_FILES_KEY PRIMARY KEY (WF_FULL_SOURCE_PATH)\n" +
                    ")";
            Database.execSql(sql);
            FileMenuState.reset();
        }
        // WEBDAV_LOADS is keyed by source path and source type together, so one path can have one
        // row per type.
        if (!Database.tableExists("WEBDAV_LOADS")) {
            String sql = "CREATE TABLE IF NOT EXISTS [WEBDAV_LOADS]\n" +
                    "(\n" +
                    "  [WL_INITIAL_SOURCE_PATH] TEXT not null,\n" +
                    "  [WL_SOURCE_TYPE] int,\n" +
                    "  [WL_DISPLAY_NAME] TEXT not null,\n" +
                    "  [WL_LOADING_STATUS] int,\n" +
                    "  [WL_DESTINATION_PATH] TEXT not null,\n" +
                    "  [WL_WEBDAV_ROOT] TEXT not null,\n" +
                    "  [WL_LOADING_DATE] int,\n" +
                    "  [WL_LAST_ERROR_TEXT] TEXT,\n" +
                    "    CONSTRAINT WEBDAV_LOADS_KEY PRIMARY KEY (WL_INITIAL_SOURCE_PATH, WL_SOURCE_TYPE)\n" +
                    ")";
            Database.execSql(sql);
        }
    }
    /**
     * Returns null when any argument is null, or when a row exists but the cache directory is
     * missing.
     */
    public static FileRecord findRecord(String fileName, String filePath, String dateModified) {
        FileRecord res = null;
        if (fileName != null && filePath != null && dateModified != null) {
            boolean exists = false;
            boolean changed = true;
            String generatedPrefix = null;
            String partialCacheFileName = null;
            Cursor cursor = null;
            try {
                cursor = Database.query(SqlUtils.WebdavFiles.selectByFullPath(filePath));
                if (cursor != null && cursor.moveToFirst()) {
                    exists = true;
                    // The second and third query columns are read as the stored prefix and the
                    // last modified date.
                    generatedPrefix = cursor.getString(1);
                    String date_modified = cursor.getString(2);
                    // A stored null date counts as changed. Otherwise the comparison is exact
                    // string equality, so the same time written in another format still counts as
                    // changed.
                    if (date_modified == null) {
                        changed = true;
                    } else {
                        changed = !date_modified.equals(dateModified);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (exists) {
                //check partial cache file
                final File cacheDir = ActivityResultUtils.getCacheDirectory();
                if (cacheDir == null || !cacheDir.exists()) {
                    return res;
                }
                partialCacheFileName = String.format("%s_%s", generatedPrefix, fileName);
                // With a row present, exists now depends only on the cache file: for prefix p and
                // name doc.txt it checks p_doc.txt in the cache directory.
                exists = new File(cacheDir, partialCacheFileName).exists();
            }
            // Without a row, the prefix is derived from the path, so repeated lookups of an
            // uncached path produce the same file name.
            if (generatedPrefix == null) {
                generatedPrefix = generateUuid(filePath);
            }
            if (partialCacheFileName == null) {
                partialCacheFileName = String.format("%s_%s", generatedPrefix, fileName);
            }
            res = new FileRecord();
            res.exists = exists;
            res.changed = changed;
            res.fileName = partialCacheFileName;
            res.generatedPrefix = generatedPrefix;
            res.dateModified = dateModified;
        }
        return res;
    }
    public static void clearAll() {
        SqlUtils.WebdavFiles.clearFiles();
    }
    public static void deleteRecord(String fullSourcePath) {
        SqlUtils.WebdavFiles.deleteByFullPath(fullSourcePath);
    }
}
