package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.contacts.CatalogManager;
import app.forum.InlineCalendar;
import app.io.TagParser;
import app.ui.Log2;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's SQLite database: a static facade over one {@link SQLiteOpenHelper} opened on the application context
 * on first use. Failed statements are logged and reported by the return value, failed queries give null.
 */
public class Database {

    private static final String TAG = "Database";
    private static final String DB_NAME = "talvovan.db";
    private static final int DB_VERSION = 1;

    // Server settings are catalog-7 elements tagged <RVS_SETTINGS_TYPE>group</RVS_SETTINGS_TYPE>
    private static final int SETTINGS_CATALOG = 7;
    private static final String SETTINGS_TYPE_TAG = "RVS_SETTINGS_TYPE";

    private static final String LOCAL_URL_PREFIX = "localbuf://";

    // The app's tables; those whose DDL belongs to a module are created by that module (see createSchema).
    private static final String SCHEMA =
            "CREATE TABLE IF NOT EXISTS [CATALOGS] (\n" +
            "  [CAT_ID] INTEGER NOT NULL,\n" +
            "  [CAT_NAME] TEXT,\n" +
            "  [CAT_CONTENT] TEXT,\n" +
            "  CONSTRAINT CATALOGS_KEY PRIMARY KEY (CAT_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [ELEMENTS] (\n" +
            "  [EL_ID] INTEGER NOT NULL,\n" +
            "  [EL_CAT_ID] INTEGER NOT NULL,\n" +
            "  [EL_NAME] TEXT,\n" +
            "  [EL_DATE] INTEGER,\n" +
            "  [EL_CONTENT] TEXT,\n" +
            "  [EL_STATE] INTEGER,\n" +
            "  [OPERATION_INCREMENT_ID] INTEGER NULL,\n" +
            "  CONSTRAINT ELEMENTS_KEY PRIMARY KEY (EL_ID, EL_CAT_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [LINKS] (\n" +
            "  [LINK_EL_ID_1] INTEGER NOT NULL,\n" +
            "  [LINK_CAT_ID_1] INTEGER NOT NULL,\n" +
            "  [LINK_EL_ID_2] INTEGER NOT NULL,\n" +
            "  [LINK_CAT_ID_2] INTEGER NOT NULL,\n" +
            "  [LINK_TAG] INTEGER,\n" +
            "  [LINK_DATE] INTEGER,\n" +
            "  [OPERATION_INCREMENT_ID] INTEGER NULL,\n" +
            "  CONSTRAINT LINKS_KEY PRIMARY KEY (LINK_EL_ID_1, LINK_CAT_ID_1, LINK_EL_ID_2, LINK_CAT_ID_2)" +
            " ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [ELEMENTS_INFO] (\n" +
            "  [ELI_ID] INTEGER NOT NULL,\n" +
            "  [ELI_CAT_ID] INTEGER NOT NULL,\n" +
            "  [ELI_KIND] INTEGER NOT NULL,\n" +
            "  [ELI_DATE] INTEGER,\n" +
            "  [ELI_TEXT] TEXT,\n" +
            "  [ELI_TAG] INTEGER,\n" +
            "  CONSTRAINT ELEMENTS_INFO_KEY PRIMARY KEY (ELI_ID, ELI_CAT_ID, ELI_KIND) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [SEROBJ] (\n" +
            "  [SO_ID] INTEGER NOT NULL,\n" +
            "  [SO_TYPE] INTEGER NOT NULL,\n" +
            "  [SO_FLAG] INTEGER,\n" +
            "  [SO_SERMOD] INTEGER,\n" +
            "  [SO_LOCMOD] INTEGER,\n" +
            "  [SO_SERCNT] TEXT,\n" +
            "  [SO_BASE_TYPE] INTEGER,\n" +
            "  [SO_SUB_TYPE] INTEGER,\n" +
            "  [SO_CHANGELOG] TEXT,\n" +
            "  CONSTRAINT SEROBJ_KEY PRIMARY KEY (SO_ID, SO_TYPE) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [SEROBJHISTORY] (\n" +
            "  [SOH_ID] INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  [SOH_TYPE] INTEGER,\n" +
            "  [SOH_SERMOD] INTEGER,\n" +
            "  [SOH_SERCNT] TEXT,\n" +
            "  [SOH_CHANGELOG] TEXT);\n" +

            "CREATE TABLE IF NOT EXISTS [CONTACTS] (\n" +
            "  [CN_ID] INTEGER NOT NULL,\n" +
            "  [CN_GROUP] INTEGER,\n" +
            "  [CN_FLAG] INTEGER,\n" +
            "  [CN_LOCAL_NAME] TEXT,\n" +
            "  [CN_DATEMOD] INTEGER,\n" +
            "  CONSTRAINT CONTACTS_KEY PRIMARY KEY (CN_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [INFOMSG] (\n" +
            "  [IM_SERID] INTEGER NOT NULL,\n" +
            "  [IM_NUMID] INTEGER,\n" +
            "  [IM_TYPE] INTEGER NOT NULL,\n" +
            "  CONSTRAINT INFOMSG_KEY PRIMARY KEY (IM_SERID, IM_TYPE) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [RBUFF] (\n" +
            "  [RB_ID] INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  [RB_CMD] INTEGER,\n" +
            "  [RB_SUB_TYPE] INTEGER,\n" +
            "  [RB_TYPE] INTEGER,\n" +
            "  [RB_SIZE] INTEGER,\n" +
            "  [RB_CONTENT] BLOB,\n" +
            "  [LOC_SER_ID] INTEGER,\n" +
            "  [LOC_NUM_ID] INTEGER,\n" +
            "  [DESCRIPTION] VARCHAR(255));\n" +

            "CREATE TABLE IF NOT EXISTS [SEND_BUFF] (\n" +
            "  [SB_INCREMENT_ID] INTEGER PRIMARY KEY,\n" +
            "  [SB_SESSION_ID] INTEGER,\n" +
            "  [SB_DATE_ADD] INTEGER,\n" +
            "  [SB_CMD] INTEGER,\n" +
            "  [SB_TYPE] INTEGER,\n" +
            "  [SB_OBJ_ID] INTEGER,\n" +
            "  [SB_LOC_SERID] INTEGER,\n" +
            "  [SB_LOC_NUMID] INTEGER,\n" +
            "  [SB_SUB_TYPE] INTEGER,\n" +
            "  [SB_BASE_TYPE] INTEGER,\n" +
            "  [SB_CONTENT] BLOB,\n" +
            "  [SB_XML] TEXT);\n" +

            "CREATE TABLE IF NOT EXISTS [SEND_ATTACHMENTS] (\n" +
            "  [SATT_LOCAL_KEY_URL] TEXT NOT NULL,\n" +
            "  [SATT_SERVER_URL] TEXT,\n" +
            "  [SATT_CONTENT] BLOB,\n" +
            "  [SATT_MIME_TYPE] TEXT,\n" +
            "  [SATT_PLACE_INCREMENT_ID] INTEGER,\n" +
            "  [SATT_PLACE_TABLE] TEXT,\n" +
            "  [SATT_PLACE_TAG] INTEGER,\n" +
            "  [SATT_RESPONSE_CODE] INTEGER,\n" +
            "  [SATT_ERROR_TEXT] TEXT,\n" +
            "  CONSTRAINT SEND_ATTACHMENTS_KEY PRIMARY KEY (SATT_LOCAL_KEY_URL));\n" +

            "CREATE TABLE IF NOT EXISTS [MSGS] (\n" +
            "  [MSG_SER_ID] INTEGER NOT NULL,\n" +
            "  [MSG_NUM_ID] INTEGER NOT NULL,\n" +
            "  [MSG_USER_ID] INTEGER,\n" +
            "  [MSG_INCREMENT_ID] INTEGER,\n" +
            "  [MSG_DIRECTION] INTEGER,\n" +
            "  [MSG_DATE] INTEGER,\n" +
            "  [MSG_CONTENT] TEXT,\n" +
            "  [MSG_SERSTATUS] INTEGER,\n" +
            "  [MSG_SERMODSTATUS] INTEGER,\n" +
            "  [OPERATION_INCREMENT_ID] INTEGER,\n" +
            "  CONSTRAINT MSGS_KEY PRIMARY KEY (MSG_SER_ID, MSG_NUM_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [MSG_PUSH] (\n" +
            "  [MP_SER_ID] INTEGER NOT NULL,\n" +
            "  [MP_NUM_ID] INTEGER NOT NULL,\n" +
            "  [MP_USER_ID] INTEGER,\n" +
            "  [MP_DATE] INTEGER,\n" +
            "  [MP_FLAG] INTEGER,\n" +
            "  [MP_TEXT] TEXT,\n" +
            "  [MP_NOTIFICATION_ID] INTEGER,\n" +
            "  [MP_READ_STATUS] INTEGER,\n" +
            "  [MP_USER_NAME] TEXT,\n" +
            "  [MP_NOTIFIED_STATUS] INTEGER,\n" +
            "  CONSTRAINT MSG_PUSH_KEY PRIMARY KEY (MP_SER_ID, MP_NUM_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [MARKS] (\n" +
            "  [MRK_SERID] INTEGER,\n" +
            "  [MRK_NUMID] INTEGER,\n" +
            "  [MRK_INCREMENT_ID] INTEGER,\n" +
            "  [MRK_SENDER_ID] INTEGER,\n" +
            "  [MRK_CAT_ID] INTEGER,\n" +
            "  [MRK_EL_ID] INTEGER,\n" +
            "  [MRK_PRIVATE] INTEGER,\n" +
            "  [MRK_DATEADD] INTEGER,\n" +
            "  [MRK_DATEMOD] INTEGER,\n" +
            "  [MRK_USER_DATEMOD] INTEGER,\n" +
            "  [MRK_SEND_STATUS] INTEGER,\n" +
            "  [MRK_FLAG_COLOR] INTEGER,\n" +
            "  [MRK_DATEREMIND] INTEGER,\n" +
            "  [MRK_TEXT] TEXT,\n" +
            "  [MRK_FOLDER_ID] INTEGER,\n" +
            "  [MRK_SEND_ERROR_CODE] INTEGER,\n" +
            "  [MRK_JSON] TEXT);\n" +

            "CREATE TABLE IF NOT EXISTS [MARKS_FAVORITES] (\n" +
            "  [MF_MARK_SERID] INTEGER NOT NULL,\n" +
            "  [MF_MARK_NUMID] INTEGER NOT NULL,\n" +
            "  [MF_OBJECT_SERID] INTEGER,\n" +
            "  [MF_OBJECT_NUMID] INTEGER,\n" +
            "  [MF_LINK_SERID] INTEGER,\n" +
            "  [MF_LINK_NUMID] INTEGER,\n" +
            "  [MF_ADD_LINK_SERID] INTEGER,\n" +
            "  [MF_ADD_LINK_NUMID] INTEGER,\n" +
            "  [MF_TYPE] TEXT,\n" +
            "  [MF_JSON] TEXT,\n" +
            "  [MF_DATE] INTEGER,\n" +
            "  [MF_IS_FAVORITE] INTEGER,\n" +
            "  CONSTRAINT MARKS_FAVORITES_KEY PRIMARY KEY (MF_MARK_SERID, MF_MARK_NUMID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [PERIODIC_REMINDERS] (\n" +
            "  [PR_OBJECT_ID] TEXT NOT NULL,\n" +
            "  [PR_OBJECT_TYPE] TEXT NOT NULL,\n" +
            "  [PR_ELEMENT_MINITEL] TEXT,\n" +
            "  [PR_CAPTION] TEXT,\n" +
            "  [PR_NEXT_LAUNCH_TIME] INTEGER,\n" +
            "  [PR_PERIODIC_VALUE] TEXT,\n" +
            "  [PR_PERIODIC_ENABLED] INTEGER,\n" +
            "  [PR_LAST_LAUNCH_TIME] INTEGER,\n" +
            "  CONSTRAINT PERIODIC_REMINDERS_KEY PRIMARY KEY (PR_OBJECT_ID, PR_OBJECT_TYPE) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [NOTES] (\n" +
            "  [NT_ID] INTEGER NOT NULL,\n" +
            "  [NT_DATEADD] INTEGER,\n" +
            "  [NT_DATEMOD] INTEGER,\n" +
            "  [NT_STATE] INTEGER,\n" +
            "  [NT_CNTTYPE] INTEGER,\n" +
            "  [NT_SIZE] INTEGER,\n" +
            "  [NT_NAME] TEXT,\n" +
            "  [NT_LOC_SETTINGS] TEXT,\n" +
            "  [NT_CONTENT] TEXT,\n" +
            "  CONSTRAINT NOTES_KEY PRIMARY KEY (NT_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [NOTE_ARCHIVE] (\n" +
            "  [NT_ID] INTEGER NOT NULL,\n" +
            "  [NT_DATEARCH] INTEGER,\n" +
            "  [NT_DATEMOD] INTEGER,\n" +
            "  [NT_STATE] INTEGER,\n" +
            "  [NT_CNTTYPE] INTEGER,\n" +
            "  [NT_SIZE] INTEGER,\n" +
            "  [NT_NAME] TEXT,\n" +
            "  [NT_LOC_SETTINGS] TEXT,\n" +
            "  [NT_CONTENT] TEXT);\n" +

            "CREATE TABLE IF NOT EXISTS [DRAFTS] (\n" +
            "  [DRAFT_CAT_ID] INTEGER NOT NULL,\n" +
            "  [DRAFT_EL_ID] INTEGER NOT NULL,\n" +
            "  [DRAFT_TYPE] INTEGER NOT NULL,\n" +
            "  [DRAFT_DATE] INTEGER,\n" +
            "  [DRAFT_TEXT] TEXT,\n" +
            "  [DRAFT_ACTION] TEXT,\n" +
            "  CONSTRAINT DRAFTS_KEY PRIMARY KEY (DRAFT_CAT_ID, DRAFT_EL_ID, DRAFT_TYPE) ON CONFLICT REPLACE);\n" +

            // Positions 0-19 are read by index (ForumMessageSync, MarkLoader, NoteListController, SearchTask).
            "CREATE TABLE IF NOT EXISTS [FORUM_MESSAGES] (\n" +
            "  [MSG_SERID] INTEGER NOT NULL,\n" +
            "  [MSG_NUMID] INTEGER NOT NULL,\n" +
            "  [INCREMENT_ID] INTEGER,\n" +
            "  [FORUM_ID] INTEGER,\n" +
            "  [PARENT_SERID] INTEGER,\n" +
            "  [PARENT_NUMID] INTEGER,\n" +
            "  [ROOT_SERID] INTEGER,\n" +
            "  [ROOT_NUMID] INTEGER,\n" +
            "  [SENDER_ID] INTEGER,\n" +
            "  [MSG_DATE_BEG] INTEGER,\n" +
            "  [MSG_DATE_MOD] INTEGER,\n" +
            "  [MSG_STATUS] INTEGER,\n" +
            "  [MSG_PRIORITY] INTEGER,\n" +
            "  [MSG_FLAG_NEW] INTEGER,\n" +
            "  [MSG_SEBJECT] TEXT,\n" +
            "  [MSG_CONTENT] TEXT,\n" +
            "  [FORUM_CAT_ID] INTEGER,\n" +
            "  [MSG_REPLIES_COUNT] INTEGER DEFAULT 0,\n" +
            "  [TALVOVAN_MATERIAL_ID] INTEGER,\n" +
            "  [OPERATION_INCREMENT_ID] INTEGER,\n" +
            "  CONSTRAINT FORUM_MESSAGES_KEY PRIMARY KEY (MSG_SERID, MSG_NUMID));\n" +

            "CREATE TABLE IF NOT EXISTS [FORUM_EDITED_MESSAGES] (\n" +
            "  [INCREMENT_ID] INTEGER,\n" +
            "  [MSG_SERID] INTEGER NOT NULL,\n" +
            "  [MSG_NUMID] INTEGER NOT NULL,\n" +
            "  [MSG_NEWSERID] INTEGER,\n" +
            "  [MSG_NEWNUMID] INTEGER,\n" +
            "  [MSG_CURRSERID] INTEGER,\n" +
            "  [MSG_CURRNUMID] INTEGER,\n" +
            "  [SENDER_ID] INTEGER,\n" +
            "  [MSG_DATE] INTEGER,\n" +
            "  [MSG_SUBJ] TEXT,\n" +
            "  [MSG_TEXT] TEXT,\n" +
            "  CONSTRAINT FORUM_EDITED_MESSAGES_KEY PRIMARY KEY (MSG_SERID, MSG_NUMID));\n" +

            "CREATE TABLE IF NOT EXISTS [FORUM_READING_INFO] (\n" +
            "  [FRI_SERID] INTEGER NOT NULL,\n" +
            "  [FRI_NUMID] INTEGER NOT NULL,\n" +
            "  [FRI_STATUS] INTEGER,\n" +
            "  [FRI_READING_SERID] INTEGER,\n" +
            "  CONSTRAINT FORUM_READING_INFO_KEY PRIMARY KEY (FRI_SERID, FRI_NUMID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [FORUM_MSG_PUSH] (\n" +
            "  [FMP_SER_ID] INTEGER NOT NULL,\n" +
            "  [FMP_NUM_ID] INTEGER NOT NULL,\n" +
            "  [FMP_EL_ID] INTEGER,\n" +
            "  [FMP_CAT_ID] INTEGER,\n" +
            "  [FMP_DATE] INTEGER,\n" +
            "  [FMP_READ_STATUS] INTEGER,\n" +
            "  CONSTRAINT FORUM_MSG_PUSH_KEY PRIMARY KEY (FMP_SER_ID, FMP_NUM_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [FORUM_PARAMS] (\n" +
            "  [FORUM_ID] INTEGER NOT NULL,\n" +
            "  [FORUM_CAT_ID] INTEGER NOT NULL,\n" +
            "  [FORUM_VISIBILITY] INTEGER,\n" +
            "  CONSTRAINT FORUM_PARAMS_KEY PRIMARY KEY (FORUM_ID, FORUM_CAT_ID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [UNAUTH_LAST_FORUM_MESSAGES] (\n" +
            "  [ULFM_FORUM_MINITEL] TEXT,\n" +
            "  [ULFM_MSG_DATE] INTEGER);\n" +

            // Positions 0, 3, 5, 7, 11, 14 are read by index (CenteredImageSpan, NotificationUploader).
            "CREATE TABLE IF NOT EXISTS [UCBMSG] (\n" +
            "  [UCB_INCR_ID] INTEGER PRIMARY KEY,\n" +
            "  [UCB_TYPE] INTEGER,\n" +
            "  [UCB_ANSWER] TEXT,\n" +
            "  [UCB_SID] TEXT,\n" +
            "  [UCB_UID] TEXT,\n" +
            "  [UCB_STATUS] INTEGER,\n" +
            "  [UCB_DATEADD] INTEGER,\n" +
            "  [UCB_DATEMOD] INTEGER,\n" +
            "  [UCB_CREATOR_ID] TEXT,\n" +
            "  [UCB_ANSWER_USERID] INTEGER,\n" +
            "  [UCB_SEND_STATUS] INTEGER,\n" +
            "  [UCB_CONTENT] TEXT,\n" +
            "  [UCB_DATESTART] INTEGER,\n" +
            "  [UCB_DATEEND] INTEGER,\n" +
            "  [UCB_PRIORITY] INTEGER,\n" +
            "  [UCB_OPERATION_INCREMENT_ID] INTEGER NULL,\n" +
            "  CONSTRAINT UCBMSG_SID UNIQUE (UCB_TYPE, UCB_SID) ON CONFLICT REPLACE);\n" +

            "CREATE TABLE IF NOT EXISTS [EACACHE] (\n" +
            "  [EA_CAT_ID] INTEGER NOT NULL,\n" +
            "  [EA_EL_ID] INTEGER NOT NULL,\n" +
            "  [EA_URL] TEXT,\n" +
            "  [EA_RAW_DATA] BLOB,\n" +
            "  [EA_MIME_TYPE] TEXT,\n" +
            "  [EA_DATE_CREATED] INTEGER,\n" +
            "  [EA_PX_SIZE] INTEGER,\n" +
            "  [EA_BYTE_SIZE] INTEGER,\n" +
            "  [EA_DATE_ACCESSED] INTEGER,\n" +
            "  CONSTRAINT EACACHE_KEY PRIMARY KEY (EA_CAT_ID, EA_EL_ID));\n" +

            // Same DDL as in CatalogStore.start(), which only runs once the catalog subscription starts;
            // UserCatalog may read this table before that.
            "CREATE TABLE IF NOT EXISTS [CATALOG_ELEMENT_INFOS] (\n" +
            "  [CEI_MINITEL] TEXT not null,\n" +
            "  [CEI_TYPE] integer NULL,\n" +
            "  [CEI_JSON] TEXT null,\n" +
            "  [CEI_LAST_DATE] integer NULL,\n" +
            "  CONSTRAINT CATALOG_ELEMENT_INFOKEYS PRIMARY KEY (CEI_MINITEL, CEI_TYPE));\n" +

            "CREATE TABLE IF NOT EXISTS [PREFERENCES] (\n" +
            "  [PREF_KEY] TEXT NOT NULL,\n" +
            "  [PREF_VALUE] TEXT,\n" +
            "  CONSTRAINT PREFERENCES_KEY PRIMARY KEY (PREF_KEY) ON CONFLICT REPLACE);\n";

    private static volatile SQLiteDatabase database;
    // The database being created: statements run by onCreate go to it instead of reopening the helper.
    private static SQLiteDatabase creating;
    private static Helper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createSchema(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // every statement of the schema is "IF NOT EXISTS", so running it again only adds what is missing
            createSchema(db);
        }
    }

    private static void createSchema(SQLiteDatabase db) {
        creating = db;
        try {
            StatementReader reader;
            try {
                reader = new StatementReader(new ByteArrayInputStream(SCHEMA.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            while (reader.hasStatement()) {
                db.execSQL(reader.takeNext());
            }
            // tables whose DDL belongs to their modules
            HotWordStore.createTable();
            InlineCalendar.createTables();
        } finally {
            creating = null;
        }
    }

    private static SQLiteDatabase db() {
        SQLiteDatabase db = database;
        if (db != null && db.isOpen()) {
            return db;
        }
        synchronized (Database.class) {
            if (creating != null) {
                return creating;
            }
            if (database != null && database.isOpen()) {
                return database;
            }
            Context context = ApplicationCustom.getAppContext();
            if (context == null) {
                Log2.warn(TAG, "no application context, database not opened");
                return null;
            }
            if (helper == null) {
                helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            try {
                database = helper.getWritableDatabase();
            } catch (RuntimeException e) {
                Log2.error(TAG, "open failed", e);
                database = null;
            }
            return database;
        }
    }

    /** True when the database is (or could now be) opened. */
    public static boolean isOpen() {
        return db() != null;
    }

    //-------------------------------------
    //	Statements
    //-------------------------------------

    /** Runs one statement that returns no rows; false (logged) when it fails. */
    public static boolean execSql(String sql) {
        SQLiteDatabase db = db();
        if (db == null || sql == null || sql.length() == 0) {
            return false;
        }
        try {
            db.execSQL(sql);
            return true;
        } catch (RuntimeException e) {
            Log2.error(TAG, "execSql: " + sql, e);
            return false;
        }
    }

    /** Inserts a row, replacing the row with the same key; the new row id or -1. */
    public static long insert(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = db();
        if (db == null) {
            return -1;
        }
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (RuntimeException e) {
            Log2.error(TAG, "insert into " + table, e);
            return -1;
        }
    }

    /** Inserts a row; a failure (constraint, closed database) is thrown to the caller. */
    public static long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = db();
        if (db == null) {
            throw new IllegalStateException("database is not open");
        }
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public static long replace(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = db();
        if (db == null) {
            return -1;
        }
        try {
            return db.replaceOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            Log2.error(TAG, "replace into " + table, e);
            return -1;
        }
    }

    /** Updates the rows matching whereClause (all rows when it is empty); the number of rows changed. */
    public static int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        try {
            return db.update(table, values, emptyToNull(whereClause), whereArgs);
        } catch (RuntimeException e) {
            Log2.error(TAG, "update " + table + " where " + whereClause, e);
            return 0;
        }
    }

    /** Deletes the rows matching whereClause (all rows when it is empty); the number of rows deleted. */
    public static int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        try {
            return db.delete(table, emptyToNull(whereClause), whereArgs);
        } catch (RuntimeException e) {
            Log2.error(TAG, "delete from " + table + " where " + whereClause, e);
            return 0;
        }
    }

    /** Empties every table (the schema stays). */
    public static void clearAll() {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        ArrayList<String> tables = new ArrayList<>();
        Cursor c = query("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name<>'android_metadata'");
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    tables.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (String table : tables) {
            execSql("DELETE FROM [" + table + "]");
        }
        Preferences.reload();
    }

    //-------------------------------------
    //	Queries
    //-------------------------------------

    /** Runs a query; null (logged) when it fails. */
    public static Cursor query(String sql) {
        return rawQuery(sql, null);
    }

    private static Cursor rawQuery(String sql, String[] args) {
        SQLiteDatabase db = db();
        if (db == null || sql == null || sql.length() == 0) {
            return null;
        }
        try {
            return db.rawQuery(sql, args);
        } catch (RuntimeException e) {
            Log2.error(TAG, "query: " + sql, e);
            return null;
        }
    }

    /** The first column of the first row as an int; defValue when there is no row, the value is NULL or the query fails. */
    public static int queryInt(String sql, int defValue) {
        Cursor c = query(sql);
        try {
            if (c != null && c.moveToFirst() && c.getColumnCount() > 0 && !c.isNull(0)) {
                return c.getInt(0);
            }
        } catch (RuntimeException e) {
            Log2.error(TAG, "queryInt: " + sql, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defValue;
    }

    /** The first column of the first row as a string; defValue when there is no row, the value is NULL or the query fails. */
    public static String queryString(String sql, String defValue) {
        Cursor c = query(sql);
        try {
            if (c != null && c.moveToFirst() && c.getColumnCount() > 0 && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            Log2.error(TAG, "queryString: " + sql, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defValue;
    }

    /** Puts column 0 → column 1 of every row of a two-int-column query into map. */
    public static void fillMapFromQuery(Map<Integer, Integer> map, String sql) {
        if (map == null) {
            return;
        }
        Cursor c = query(sql);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    map.put(c.getInt(0), c.getInt(1));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    //-------------------------------------
    //	Schema
    //-------------------------------------

    public static boolean tableExists(String table) {
        Cursor c = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] {table});
        try {
            return c != null && c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean columnExists(String table, String column) {
        if (table == null || column == null) {
            return false;
        }
        Cursor c = query("PRAGMA table_info([" + table + "])");
        try {
            if (c != null && c.moveToFirst()) {
                int nameIndex = c.getColumnIndex("name");
                do {
                    if (column.equalsIgnoreCase(c.getString(nameIndex))) {
                        return true;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public static boolean addColumn(String table, String column, String type) {
        return execSql(String.format("ALTER TABLE [%s] ADD COLUMN [%s] %s", table, column, type == null ? "" : type));
    }

    //-------------------------------------
    //	Values
    //-------------------------------------

    /** A string fit for a ContentValues text column: never null, without NUL characters. */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.indexOf('\u0000') >= 0 ? value.replace("\u0000", "") : value;
    }

    //-------------------------------------
    //	Server settings
    //-------------------------------------

    /**
     * The value of tag key in the server settings of group (the catalog-7 element tagged
     * &lt;RVS_SETTINGS_TYPE&gt;group&lt;/RVS_SETTINGS_TYPE&gt;, the account's own one first);
     * defValue when there is no such element or the tag is missing or empty.
     */
    public static String getSetting(String group, String key, String defValue) {
        if (group == null || key == null) {
            return defValue;
        }
        String content = CatalogManager.getSettingValue(SETTINGS_TYPE_TAG, group, null);
        if (content == null) {
            return defValue;
        }
        String value = TagParser.getElementText(content, key, null);
        return (value == null || value.length() == 0) ? defValue : value;
    }

    /** A number that grows whenever the settings of group change: their latest operation id, 0 without settings. */
    public static int getRevision(String group) {
        QueryBuilder qb = new QueryBuilder("ELEMENTS");
        qb.where.put("EL_CAT_ID", SETTINGS_CATALOG);
        qb.where.put("EL_STATE", 0);
        qb.whereLike("EL_CONTENT", String.format("<%s>%s", SETTINGS_TYPE_TAG, group), true);
        return queryInt(qb.buildSelect("MAX(OPERATION_INCREMENT_ID)"), 0);
    }

    //-------------------------------------
    //	Links
    //-------------------------------------

    /**
     * A link to a not yet sent attachment (localbuf://key/...) becomes the attachment's server URL once it is
     * uploaded (SEND_ATTACHMENTS); any other URL is returned as it is.
     */
    public static String resolveAppUrl(String url) {
        if (url == null || !url.startsWith(LOCAL_URL_PREFIX)) {
            return url;
        }
        String sql = String.format("SELECT %s, %s FROM %s WHERE %s<>'' AND substr(?, 1, length(%s))=%s"
                        + " ORDER BY length(%s) DESC LIMIT 1",
                "SATT_LOCAL_KEY_URL", "SATT_SERVER_URL", "SEND_ATTACHMENTS",
                "SATT_SERVER_URL", "SATT_LOCAL_KEY_URL", "SATT_LOCAL_KEY_URL", "SATT_LOCAL_KEY_URL");
        Cursor c = rawQuery(sql, new String[] {url});
        try {
            if (c != null && c.moveToFirst()) {
                String key = c.getString(0);
                return c.getString(1) + url.substring(key.length());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return url;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.trim().length() == 0) ? null : s;
    }

    /**
     * Small key/value settings of the app kept in the PREFERENCES table, cached in memory;
     * {@link #reload()} drops the cache so the next read sees what another writer stored.
     */
    public static class Preferences {
        private static HashMap<String, String> cache;

        private static synchronized HashMap<String, String> values() {
            if (cache != null) {
                return cache;
            }
            HashMap<String, String> map = new HashMap<>();
            Cursor c = query("SELECT PREF_KEY, PREF_VALUE FROM PREFERENCES");
            if (c == null) {
                // database not available yet: nothing is cached, the next call reads again
                return map;
            }
            try {
                if (c.moveToFirst()) {
                    do {
                        map.put(c.getString(0), c.getString(1));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            cache = map;
            return cache;
        }

        public static synchronized void reload() {
            cache = null;
        }

        public static synchronized String getString(String key, String defValue) {
            String value = values().get(key);
            return value != null ? value : defValue;
        }

        public static synchronized void putString(String key, String value) {
            ContentValues cv = new ContentValues();
            cv.put("PREF_KEY", key);
            cv.put("PREF_VALUE", value);
            insert("PREFERENCES", null, cv);
            values().put(key, value);
        }

        public static int getInt(String key, int defValue) {
            String value = getString(key, null);
            if (value == null) {
                return defValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }

        public static void putInt(String key, int value) {
            putString(key, String.valueOf(value));
        }
    }
}
