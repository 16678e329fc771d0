/*
 * Builds and runs SQL for an Android SQLite store, with one nested class per table and no state
 * shared between calls. Most methods fill a fresh QueryBuilder's values and where maps and then
 * call one of its build methods. Others assemble the statement directly with String.format. Some
 * methods only return the SQL text, so the caller must execute it. Others pass it straight to
 * Database through execSql, queryInt, queryString, query, insert, update, delete or replace. Read
 * helpers give Database a fallback such as 0, -1, null or "" for when nothing is read, and a few
 * return a QueryBuilder for the caller to finish.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import app.contacts.Element;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.ui.Log2;

/**
 * SQL query builders grouped by table.
 */
public class SqlUtils {

    /**
     * Returns only the aggregate fragment: maxOf("MSG_DATE_BEG") gives "MAX(MSG_DATE_BEG)", which
     * is meant as a column for buildSelect. Nested classes without their own maxOf, such as
     * ForumMessages and Marks, call this one. UcbMsg, Links and Elements declare a maxOf that
     * returns a whole SELECT statement instead.
     */
    public static String maxOf(String field) {
        return String.format("MAX(%s)", field);
    }

    // Таблица catalog_element_infos
    public static class CatalogElementInfos {

        /**
         * Runs the insert immediately. A null minitel or json is stored as "", so those columns
         * never receive null from this path. Saving the same minitel and category again issues
         * another plain insert, not an insert-or-replace as ElementInfoCaches.saveInfo does.
         */
        public static void saveCatalogInfo(final String minitel, final int category, final String json, final int lastDate) {

            QueryBuilder qb = new QueryBuilder("CATALOG_ELEMENT_INFOS");

            qb.values.put("CEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));
            qb.values.put("CEI_TYPE", category);
            qb.values.put("CEI_JSON", StringUtils.defaultIfNull(json, ""));
            qb.values.put("CEI_LAST_DATE", lastDate);

            Database.execSql(qb.buildInsert());
        }

        /**
         * Looks up by the same minitel and category key that saveCatalogInfo writes, again mapping
         * a null minitel to "". Returns null, the fallback given to queryString, when nothing is
         * read.
         */
        public static String getJson(String minitel, int category) {
            QueryBuilder qb = new QueryBuilder("CATALOG_ELEMENT_INFOS");

            qb.where.put("CEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));
            qb.where.put("CEI_TYPE", category);

            return Database.queryString(qb.buildSelect("CEI_JSON"), null);
        }

        /**
         * -1 is the fallback when no row matches, so callers can tell "never saved" apart from a
         * stored date of 0.
         */
        public static int getLastDate(String minitel, int category) {
            QueryBuilder qb = new QueryBuilder("CATALOG_ELEMENT_INFOS");

            qb.where.put("CEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));
            qb.where.put("CEI_TYPE", category);

            return Database.queryInt(qb.buildSelect("CEI_LAST_DATE"), -1);
        }

        /**
         * Changes only CEI_LAST_DATE on rows matching the key. When no row exists yet, the UPDATE
         * touches nothing and no row is created, so saveCatalogInfo must come first.
         */
        public static void updateLastDate(String minitel, int category, int newLastDate) {
            QueryBuilder qb = new QueryBuilder("CATALOG_ELEMENT_INFOS");

            qb.where.put("CEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));
            qb.where.put("CEI_TYPE", category);

            qb.values.put("CEI_LAST_DATE", newLastDate);

            Database.execSql(qb.buildUpdate());
        }

    }

    // Таблица demo_element_infos
    public static class DemoElementInfos {

        /**
         * Every argument passes through defaultIfNull, so a null minitel, content or date string
         * is stored as "".
         */
        public static void saveElementInfo(String minitel, String json, String lastModifiedDate) {

            QueryBuilder qb = new QueryBuilder("DEMO_ELEMENT_INFOS");

            qb.values.put("DEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));
            qb.values.put("DEI_CONTENT", StringUtils.defaultIfNull(json, ""));
            qb.values.put("DEI_LAST_DATE", StringUtils.defaultIfNull(lastModifiedDate, ""));

            Database.execSql(qb.buildInsert());
        }

        /**
         * Reads the content stored by saveElementInfo for this minitel. Returns null when no row
         * is found.
         */
        public static String getContent(String minitel) {
            QueryBuilder qb = new QueryBuilder("DEMO_ELEMENT_INFOS");

            qb.where.put("DEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));

            return Database.queryString(qb.buildSelect("DEI_CONTENT"), null);
        }

        /**
         * The date is kept as text here, unlike the integer CEI_LAST_DATE in the catalog table.
         * Returns null when no row matches.
         */
        public static String getLastDate(String minitel) {
            QueryBuilder qb = new QueryBuilder("DEMO_ELEMENT_INFOS");

            qb.where.put("DEI_MINITEL", StringUtils.defaultIfNull(minitel, ""));

            return Database.queryString(qb.buildSelect("DEI_LAST_DATE"), null);
        }

    }

    // Таблица marks_favorites
    public static class MarksFavorites {

        /**
         * Inserts a favourite row with MF_IS_FAVORITE set to 1. A where on the old mark key is
         * added only when the old pair is usable, that is, both parts are non-negative and their
         * sum is above zero. For example, (0,0) is skipped and (0,5) is used. What buildInsert
         * does with those where entries is decided by QueryBuilder.
         */
        public static void saveFavorite(int markSerId, int markNumId,
                                        int objectSerId, int objectNumId,
                                        int linkSerId, int linkNumId,
                                        int addLinkSerId, int addLinkNumId,
                                        String type, String json, int date, int oldMarkSerId, int oldMarkNumId)
        {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");
            if (oldMarkSerId >= 0 && oldMarkNumId >= 0 && oldMarkSerId + oldMarkNumId > 0) {
                qb.where.put("MF_MARK_SERID", oldMarkSerId);
                qb.where.put("MF_MARK_NUMID", oldMarkNumId);
            }
            qb.values.put("MF_MARK_SERID", markSerId);
            qb.values.put("MF_MARK_NUMID", markNumId);
            qb.values.put("MF_OBJECT_SERID", objectSerId);
            qb.values.put("MF_OBJECT_NUMID", objectNumId);
            qb.values.put("MF_LINK_SERID", linkSerId);
            qb.values.put("MF_LINK_NUMID", linkNumId);
            qb.values.put("MF_ADD_LINK_SERID", addLinkSerId);
            qb.values.put("MF_ADD_LINK_NUMID", addLinkNumId);
            qb.values.put("MF_TYPE", StringUtils.defaultIfNull(type, ""));
            qb.values.put("MF_JSON", StringUtils.defaultIfNull(json, ""));
            qb.values.put("MF_DATE", date);
            // New rows always start as favourites. updateFavorite is the way to switch the flag
            // off later.
            qb.values.put("MF_IS_FAVORITE", 1);

            Database.execSql(qb.buildInsert());
        }

        /**
         * Returns only the text. Nothing is deleted until the caller executes it.
         */
        public static String deleteAll() {
            return String.format("DELETE FROM %s", "MARKS_FAVORITES");
        }

        /**
         * Selects whole rows whose flag is exactly 1. updateFavorite writes 0 when unfavouriting,
         * and those rows drop out here.
         */
        public static String selectFavorites() {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            qb.where.put("MF_IS_FAVORITE", 1);
            return qb.buildSelect("*");
        }

        /**
         * Matches on the two-part mark key only, whatever the favourite flag.
         */
        public static String selectByMark(int markSerId, int markNumId) {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            qb.where.put("MF_MARK_SERID", markSerId);
            qb.where.put("MF_MARK_NUMID", markNumId);
            return qb.buildSelect("*");
        }

        /**
         * Each numeric filter is added only for a positive value, so 0 or a negative number means
         * "any". For example, (5,0,0,0,0,0,"note",true) yields conditions on MF_OBJECT_SERID=5,
         * MF_TYPE="note" and MF_IS_FAVORITE=1. A null or empty type adds no type condition.
         */
        public static String selectByFilter(int objectSerId, int objectNumId,
                                   int linkSerId, int linkNumId,
                                   int addLinkSerId, int addLinkNumId,
                                   String type, boolean onlyFavorite)
        {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            if (objectSerId > 0) {
                qb.where.put("MF_OBJECT_SERID", objectSerId);
            }
            if (objectNumId > 0) {
                qb.where.put("MF_OBJECT_NUMID", objectNumId);
            }
            if (linkSerId > 0) {
                qb.where.put("MF_LINK_SERID", linkSerId);
            }
            if (linkNumId > 0) {
                qb.where.put("MF_LINK_NUMID", linkNumId);
            }
            if (addLinkSerId > 0) {
                qb.where.put("MF_ADD_LINK_SERID", addLinkSerId);
            }
            if (addLinkNumId > 0) {
                qb.where.put("MF_ADD_LINK_NUMID", addLinkNumId);
            }
            if (!StringUtils.isEmpty(type)) {
                qb.where.put("MF_TYPE", type);
            }
            if (onlyFavorite) {
                qb.where.put("MF_IS_FAVORITE", 1);
            }
            return qb.buildSelect("*");
        }

        /**
         * Reads MF_IS_FAVORITE from the first matching row. It returns -1 when no row matches,
         * when the cursor is null, or when the query throws, because the exception is swallowed.
         * The finally block closes the cursor on every path.
         */
        public static int getFavoriteFlag(int markSerId, int markNumId) {

            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            qb.where.put("MF_MARK_SERID", markSerId);
            qb.where.put("MF_MARK_NUMID", markNumId);

            String sql = qb.buildSelect("MF_IS_FAVORITE");

            Cursor c = null;
            int res = -1;

            try {
                c = Database.query(sql);

                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        res = c.getInt(0);
                    }
                }
            }
            catch (Exception ex) {
                // a failed query leaves the default -1
            }
            finally {
                if (c != null) c.close();
            }

            return res;
        }

        /**
         * True only when exactly one row has this key and a positive flag. Two duplicate favourite
         * rows for the same mark count 2 and give false. A failed read falls back to 0.
         */
        public static boolean isFavorite(int markSerId, int markNumId) {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s>0",
                    "MARKS_FAVORITES",
                    "MF_MARK_SERID", markSerId,
                    "MF_MARK_NUMID", markNumId,
                    "MF_IS_FAVORITE"
            );
            int res = Database.queryInt(sql, 0);
            return (res == 1);
        }

        /**
         * Runs up to two updates in this order. First, when the old key is usable (non-negative
         * and not both zero), rows are moved from the old mark key to the new one. Then the flag
         * and date are set on the new key. Reversing the order would make the second update miss
         * rows that still carry the old key.
         */
        public static void updateFavorite(int markSerId, int markNumId,
                                  boolean isFavorite, int date, int oldMarkSerId, int oldMarkNumId
        ) {
            if (oldMarkSerId >= 0 && oldMarkNumId >= 0 && oldMarkSerId + oldMarkNumId > 0) {
                // The same usability test as saveFavorite, so a (0,0) old key never triggers the
                // rename.
                Database.execSql(String.format("UPDATE %s SET %s=%d,%s=%d WHERE %s=%d AND %s=%d",
                        "MARKS_FAVORITES",
                        "MF_MARK_SERID", markSerId,
                        "MF_MARK_NUMID", markNumId,
                        "MF_MARK_SERID", oldMarkSerId,
                        "MF_MARK_NUMID", oldMarkNumId
                ));
            }
            Database.execSql(String.format("UPDATE %s SET %s=%d,%s=%d WHERE %s=%d AND %s=%d",
                    "MARKS_FAVORITES",
                    "MF_IS_FAVORITE", isFavorite ? 1 : 0,
                    "MF_DATE", date,
                    "MF_MARK_SERID", markSerId,
                    "MF_MARK_NUMID", markNumId
            ));
        }

        /**
         * Re-points matching favourite rows to a new object. The WHERE is built from whichever key
         * pairs are both non-negative: mark, link and add-link. A type filter is added only when
         * the type is non-empty.
         */
        public static void updateObject(
                        int markSerId, int markNumId,
                        int objectSerId, int objectNumId,
                        int linkSerId, int linkNumId,
                        int addLinkSerId, int addLinkNumId,
                        String type)
        {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            boolean isExist = false;

            if (markSerId >= 0 && markNumId >= 0) {
                qb.where.put("MF_MARK_SERID", markSerId);
                qb.where.put("MF_MARK_NUMID", markNumId);
                isExist = true;
            }
            if (linkSerId >= 0 && linkNumId >= 0) {
                qb.where.put("MF_LINK_SERID", linkSerId);
                qb.where.put("MF_LINK_NUMID", linkNumId);
                isExist = true;
            }
            if (addLinkSerId >= 0 && addLinkNumId >= 0) {
                qb.where.put("MF_ADD_LINK_SERID", addLinkSerId);
                qb.where.put("MF_ADD_LINK_NUMID", addLinkNumId);
                isExist = true;
            }
            // When no pair qualifies, the method returns without running an update.
            if (!isExist) return;

            String tp = StringUtils.defaultIfNull(type, "");
            if (tp.length() > 0) {
                qb.where.put("MF_TYPE", tp);
            }
            qb.values.put("MF_OBJECT_SERID", objectSerId);
            qb.values.put("MF_OBJECT_NUMID", objectNumId);

            Database.execSql(qb.buildUpdate());
        }

        /**
         * Returns the UPDATE text without running it. It moves rows from the current mark key to
         * the new key and stamps MF_DATE in the same statement.
         */
        public static String updateMarkDate(
                int curMarkSerId, int curMarkNumId,
                int markSerId, int markNumId, int date)
        {
            QueryBuilder qb = new QueryBuilder("MARKS_FAVORITES");

            qb.where.put("MF_MARK_SERID", curMarkSerId);
            qb.where.put("MF_MARK_NUMID", curMarkNumId);

            qb.values.put("MF_MARK_SERID", markSerId);
            qb.values.put("MF_MARK_NUMID", markNumId);
            qb.values.put("MF_DATE", date);

            return qb.buildUpdate();
        }
    }

    // Таблица periodic_reminders
    public static class PeriodicReminders {

        /**
         * Returns the INSERT text for the caller to run. Only the caption passes through
         * Database.sanitize; the other strings are stored as given. PR_PERIODIC_ENABLED is derived
         * from time: 1 for a positive time, 0 for zero or negative, so a reminder saved without a
         * launch time starts disabled.
         */
        public static String savePeriodic(String objectId, String objectType, String elementMinitel, String subject,
                                        long time, String periodicJson
        ) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.values.put("PR_OBJECT_ID", objectId);
            qb.values.put("PR_OBJECT_TYPE", objectType);
            qb.values.put("PR_ELEMENT_MINITEL", elementMinitel);
            qb.values.put("PR_CAPTION", Database.sanitize(subject));
            qb.values.put("PR_NEXT_LAUNCH_TIME", time);
            qb.values.put("PR_PERIODIC_VALUE", periodicJson);
            qb.values.put("PR_PERIODIC_ENABLED", time > 0 ? 1 : 0);
            return qb.buildInsert();
        }

        /**
         * A reminder is identified by the pair of object id and object type. This returns the
         * DELETE text for that pair.
         */
        public static String deleteByObject(String objectId, String objectType) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_OBJECT_ID", objectId);
            qb.where.put("PR_OBJECT_TYPE", objectType);
            return qb.buildDelete();
        }

        /**
         * Uses operator-suffixed where keys to express "greater than zero" for both columns. This
         * is the same condition that countActive counts, so the two stay in step only if both are
         * changed together.
         */
        public static String selectEnabled() {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_PERIODIC_ENABLED" + ">", 0);
            qb.where.put("PR_NEXT_LAUNCH_TIME" + ">", 0);
            return qb.buildSelect("*");
        }

        /**
         * Returns every reminder row, enabled or not.
         */
        public static String selectAll() {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            return qb.buildSelect("*");
        }

        /**
         * Returns the rows for one element, whatever their enabled flag or launch time.
         */
        public static String selectByElement(String elementMinitel) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_ELEMENT_MINITEL", elementMinitel);
            return qb.buildSelect("*");
        }

        /**
         * Возвращает количество активных периодических дел
         * (PR_PERIODIC_ENABLED>0 AND PR_NEXT_LAUNCH_TIME>0)
         */
        public static int countActive() {
            // The condition is written out by hand here rather than through QueryBuilder. A failed
            // read falls back to 0.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s>0 AND %s>0",
                    "PERIODIC_REMINDERS",
                    "PR_PERIODIC_ENABLED",
                    "PR_NEXT_LAUNCH_TIME"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Возвращает количество активных периодических дел для указанного элемента
         */
        public static int countByElement(String elementMinitel) {
            // The string key is wrapped with QueryBuilder.quote, because String.format inserts it
            // directly into the SQL.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s>0 AND %s>0",
                    "PERIODIC_REMINDERS",
                    "PR_ELEMENT_MINITEL", QueryBuilder.quote(elementMinitel),
                    "PR_PERIODIC_ENABLED",
                    "PR_NEXT_LAUNCH_TIME"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Возвращает количество активных периодических дел для указанного объекта
         */
        public static int countByObject(String objectId, String objectType) {
            // Both parts of the object key are quoted the same way. Only rows with a positive
            // enabled flag and a positive next launch time are counted.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s=%s AND %s>0 AND %s>0",
                    "PERIODIC_REMINDERS",
                    "PR_OBJECT_ID", QueryBuilder.quote(objectId),
                    "PR_OBJECT_TYPE", QueryBuilder.quote(objectType),
                    "PR_PERIODIC_ENABLED",
                    "PR_NEXT_LAUNCH_TIME"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Возвращает количество включённых периодических дел для элемента
         * (без учёта времени следующего запуска)
         */
        public static int countEnabledByElement(String elementMinitel) {
            // Ignores PR_NEXT_LAUNCH_TIME. A row enabled with a launch time of 0 is counted here
            // but not by countByElement.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s>0",
                    "PERIODIC_REMINDERS",
                    "PR_ELEMENT_MINITEL", QueryBuilder.quote(elementMinitel),
                    "PR_PERIODIC_ENABLED"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Returns all rows for the object key, enabled or not, as whole rows.
         */
        public static String selectByObject(String objectId, String objectType) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_OBJECT_ID", objectId);
            qb.where.put("PR_OBJECT_TYPE", objectType);
            return qb.buildSelect("*");
        }

        /**
         * Возвращает true если периодическое дело включено и время следующего запуска > 0
         */
        public static boolean isActive(String objectId, String objectType) {
            // The fallback is -1, so a failed read gives false, the same as "no active row".
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s=%s AND %s>0 AND %s>0",
                    "PERIODIC_REMINDERS",
                    "PR_OBJECT_ID", QueryBuilder.quote(objectId),
                    "PR_OBJECT_TYPE", QueryBuilder.quote(objectType),
                    "PR_PERIODIC_ENABLED",
                    "PR_NEXT_LAUNCH_TIME"
            );
            return Database.queryInt(sql, -1) > 0;
        }

        /**
         * Counts rows for the key regardless of the enabled flag or launch time. It answers
         * whether savePeriodic has written the pair at all.
         */
        public static boolean exists(String objectId, String objectType) {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s=%s",
                    "PERIODIC_REMINDERS",
                    "PR_OBJECT_ID", QueryBuilder.quote(objectId),
                    "PR_OBJECT_TYPE", QueryBuilder.quote(objectType)
            );
            return Database.queryInt(sql, 0) > 0;
        }

        /**
         * Обновляет время запуска и последний запуск
         * Если nextTime == 0, автоматически устанавливает PR_PERIODIC_ENABLED = 0
         */
        public static String updateLaunch(String objectId, String objectType, long nextTime, long lastTime) {
            // Only a nextTime of exactly 0 turns the flag off. A negative nextTime is stored as
            // given and leaves PR_PERIODIC_ENABLED untouched. The last launch time is recorded in
            // every case.
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_OBJECT_ID", objectId);
            qb.where.put("PR_OBJECT_TYPE", objectType);
            qb.values.put("PR_NEXT_LAUNCH_TIME", nextTime);
            qb.values.put("PR_LAST_LAUNCH_TIME", lastTime);
            // Без следующего запуска дело отключается
            if (nextTime == 0) {
                qb.values.put("PR_PERIODIC_ENABLED", 0);
            }
            return qb.buildUpdate();
        }

        /**
         * Обновляет параметры периодичности и время следующего запуска
         * Если nextTime > 0, автоматически устанавливает PR_PERIODIC_ENABLED = 1
         * Иначе сбрасывает время следующего запуска и устанавливает PR_PERIODIC_ENABLED = 0
         */
        public static String updateValue(String objectId, String objectType, String periodicJson, long nextTime) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_OBJECT_ID", objectId);
            qb.where.put("PR_OBJECT_TYPE", objectType);
            qb.values.put("PR_PERIODIC_VALUE", periodicJson);
            qb.values.put("PR_LAST_LAUNCH_TIME", 0);  // Сбрасываем время последнего запуска
            // For example, nextTime=-5 takes the else branch, storing 0 and disabling the
            // reminder. nextTime=1000 stores 1000 and re-enables it even if it was off.
            if (nextTime > 0) {
                qb.values.put("PR_NEXT_LAUNCH_TIME", nextTime);
                qb.values.put("PR_PERIODIC_ENABLED", 1);
            } else {
                // Без следующего запуска дело отключается
                qb.values.put("PR_NEXT_LAUNCH_TIME", 0);
                qb.values.put("PR_PERIODIC_ENABLED", 0);
            }
            return qb.buildUpdate();
        }

        /**
         * Renames the object id on every row matching the old id and type. The type itself stays
         * unchanged.
         */
        public static String updateObjectId(String newObjectId, String objectId, String objectType) {
            QueryBuilder qb = new QueryBuilder("PERIODIC_REMINDERS");
            qb.where.put("PR_OBJECT_ID", objectId);
            qb.where.put("PR_OBJECT_TYPE", objectType);
            qb.values.put("PR_OBJECT_ID", newObjectId);
            return qb.buildUpdate();
        }
    }

    // Таблица unauth_last_forum_messages
    public static class UnauthLastForumMessages {

        /**
         * Each call adds a row rather than replacing one, so a forum can accumulate several dates.
         * getLastMsgDate takes the MAX over them.
         */
        public static void saveLastMessage(String minitel, int last_msg_date) {

            QueryBuilder qb = new QueryBuilder("UNAUTH_LAST_FORUM_MESSAGES");

            qb.values.put("ULFM_FORUM_MINITEL", minitel);
            qb.values.put("ULFM_MSG_DATE", last_msg_date);

            Database.execSql(qb.buildInsert());
        }

        public static int getLastMsgDate(String minitel) {
            // The minitel is quoted because it is a string placed straight into the formatted SQL.
            // The result is the largest stored date, with -1 as the fallback.
            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%s",
                    "ULFM_MSG_DATE",
                    "UNAUTH_LAST_FORUM_MESSAGES",
                    "ULFM_FORUM_MINITEL", QueryBuilder.quote(minitel)
            );

            return Database.queryInt(sql, -1);
        }

    }

    // Таблица element_info_caches
    public static class ElementInfoCaches {
        /**
         * Reads the JSON for one category and element id pair. Returns null when nothing is
         * cached.
         */
        public static String getInfoJson(int catId, int elId) {
            final String format = "SELECT %s FROM %s WHERE %s=%d AND %s=%d";
            return Database.queryString(String.format(format,
                    "EIC_INFO_JSON",
                    "ELEMENT_INFO_CACHES",
                    "EIC_CAT_ID", catId,
                    "EIC_EL_ID", elId
            ), null);
        }

        /**
         * Uses buildInsertOrReplace, unlike most saves here, so saving the same ids again goes
         * through an insert-or-replace statement. A null json is stored as "".
         */
        public static void saveInfo(int catId, int elId, String json) {
            QueryBuilder qb = new QueryBuilder("ELEMENT_INFO_CACHES");

            qb.values.put("EIC_CAT_ID", catId);
            qb.values.put("EIC_EL_ID", elId);
            qb.values.put("EIC_INFO_JSON", StringUtils.defaultIfNull(json, ""));

            Database.execSql(qb.buildInsertOrReplace());
        }
    }

    // Таблица webdav_loads
    public static class WebdavLoads {
        public static void saveLoad(
                String result_path, int status, String caption,
                int result_status, String last_date_modified,
                String loading_path, long loading_date
        ) {
            // Each argument is written to the column named on its line. WL_LAST_ERROR_TEXT always
            // starts as "".
            QueryBuilder qb = new QueryBuilder("WEBDAV_LOADS");

            qb.values.put("WL_INITIAL_SOURCE_PATH", result_path);
            qb.values.put("WL_SOURCE_TYPE", status);
            qb.values.put("WL_DISPLAY_NAME", caption);
            qb.values.put("WL_LOADING_STATUS", result_status);
            qb.values.put("WL_DESTINATION_PATH", last_date_modified);
            qb.values.put("WL_WEBDAV_ROOT", loading_path);
            qb.values.put("WL_LOADING_DATE", loading_date);
            qb.values.put("WL_LAST_ERROR_TEXT", "");

            Database.execSql(qb.buildInsert());
        }

        /**
         * Empties the whole table in one statement.
         */
        public static void clearLoads() {
            String sql = String.format("DELETE FROM %s", "WEBDAV_LOADS");

            Database.execSql(sql);
        }

        /**
         * Rows are addressed by the path together with WL_SOURCE_TYPE. Passing only the same path
         * with another type deletes nothing.
         */
        public static void deleteLoad(String node_path, int row_status) {
            QueryBuilder qb = new QueryBuilder("WEBDAV_LOADS");

            qb.where.put("WL_INITIAL_SOURCE_PATH", node_path);
            qb.where.put("WL_SOURCE_TYPE", row_status);

            Database.execSql(qb.buildDelete());
        }

        /**
         * Returns every row for the caller to run and read.
         */
        public static String selectAllLoads() {
            QueryBuilder qb = new QueryBuilder("WEBDAV_LOADS");

            return qb.buildSelect("*");
        }

        /**
         * Uses the same path and type key as deleteLoad. Only the status and loading date change.
         */
        public static void updateLoadStatus(String node_path, int row_status, int talvovan_status, long loading_date) {
            QueryBuilder qb = new QueryBuilder("WEBDAV_LOADS");

            qb.values.put("WL_LOADING_STATUS", talvovan_status);
            qb.values.put("WL_LOADING_DATE", loading_date);

            qb.where.put("WL_INITIAL_SOURCE_PATH", node_path);
            qb.where.put("WL_SOURCE_TYPE", row_status);

            Database.execSql(qb.buildUpdate());
        }
    }

    // Таблица webdav_files
    public static class WebdavFiles {
        /**
         * Plain insert with the four strings as given, without a null default.
         */
        public static void saveFile(final String node_path, final String caption, final String last_date_modified, final String loading_path
                )
        {
            QueryBuilder qb = new QueryBuilder("WEBDAV_FILES");

            qb.values.put("WF_FULL_SOURCE_PATH", node_path);
            qb.values.put("WF_GENERATED_PREFIX", caption);
            qb.values.put("WF_LAST_DATE_MODIFIED", last_date_modified);
            qb.values.put("WF_WEBDAV_ROOT", loading_path);

            Database.execSql(qb.buildInsert());
        }

        /**
         * Returns the SELECT text for one full source path.
         */
        public static String selectByFullPath(String node_path) {
            QueryBuilder qb = new QueryBuilder("WEBDAV_FILES");

            qb.where.put("WF_FULL_SOURCE_PATH", node_path);
            return qb.buildSelect("*");
        }

        /**
         * Returns the SELECT text for rows with this generated prefix.
         */
        public static String selectByPrefix(String prefix) {
            QueryBuilder qb = new QueryBuilder("WEBDAV_FILES");

            qb.where.put("WF_GENERATED_PREFIX", prefix);
            return qb.buildSelect("*");
        }

        /**
         * Empties the whole table.
         */
        public static void clearFiles() {
            String sql = String.format("DELETE FROM %s", "WEBDAV_FILES");

            Database.execSql(sql);
        }

        /**
         * Builds the WHERE by hand with QueryBuilder.quote and passes null selection arguments, so
         * the quoted value is the only binding.
         */
        public static void deleteByFullPath(String path) {
            String nt = String.format("%s=%s",
                    "WF_FULL_SOURCE_PATH", QueryBuilder.quote(path)
            );

            Database.delete(
                    "WEBDAV_FILES",
                    nt, null
            );
        }
    }

    // Таблица drafts
    public static class Drafts {

        /**
         * A null text saves nothing, but an empty string is still stored. Each call is a plain
         * insert, so repeated saves for the same ids add rows unless the caller deletes first with
         * deleteDraft.
         */
        public static void saveDraft(int cat_id, int el_id, int draft_type, int date, String draft_text, String draft_action) {
            if (draft_text == null)
                return;

            QueryBuilder qb = new QueryBuilder("DRAFTS");

            qb.values.put("DRAFT_CAT_ID", cat_id);
            qb.values.put("DRAFT_EL_ID", el_id);
            qb.values.put("DRAFT_TYPE", draft_type);
            qb.values.put("DRAFT_DATE", date);
            qb.values.put("DRAFT_TEXT", draft_text);
            qb.values.put("DRAFT_ACTION", draft_action);

            Database.execSql(qb.buildInsert());
        }

        /**
         * Without the flag, no ORDER BY is added, and SQL then gives no row order.
         */
        public static String selectDrafts(int draft_type, boolean order_by_date) {
            QueryBuilder qb = new QueryBuilder("DRAFTS");

            qb.where.put("DRAFT_TYPE", draft_type);
            if (order_by_date) {
                qb.setOrderBy("DRAFT_DATE" + " ASC");
            }
            return qb.buildSelect("*");
        }

        /**
         * Reads the text for the three-part key. Returns null when no draft exists.
         */
        public static String getDraftText(int cat_id, int el_id, int dr_type) {
            QueryBuilder qb = new QueryBuilder("DRAFTS");

            qb.where.put("DRAFT_CAT_ID", cat_id);
            qb.where.put("DRAFT_EL_ID", el_id);
            qb.where.put("DRAFT_TYPE", dr_type);

            return Database.queryString(qb.buildSelect("DRAFT_TEXT"), null);
        }

        /**
         * Matches the same three-part key as getDraftText. Uses Database.delete with a formatted
         * clause and no selection arguments.
         */
        public static void deleteDraft(int cat_id, int el_id, int dr_type) {
            String where = String.format("%s=%d AND %s=%d AND %s=%d",
                    "DRAFT_CAT_ID", cat_id,
                    "DRAFT_EL_ID", el_id,
                    "DRAFT_TYPE", dr_type
            );

            Database.delete(
                    "DRAFTS",
                    where,
                    null
            );
        }

    }

    // Таблица forum_msg_push
    public static class ForumMsgPush {

        /**
         * A push row is identified by the message serid and numid pair.
         */
        public static void deleteByKey(int msg_serid, int msg_numid) {
            QueryBuilder qb = new QueryBuilder("FORUM_MSG_PUSH");
            qb.where.put("FMP_SER_ID", msg_serid);
            qb.where.put("FMP_NUM_ID", msg_numid);

            Database.execSql(qb.buildDelete());
        }

        /**
         * Returns the push rows whose serid and numid pair matches a row in FORUM_MESSAGES. Pushes
         * for messages not stored locally are left out. Only the text is returned.
         */
        public static String buildJoinQuery() {
            String tn = "FORUM_MSG_PUSH";
            String sm = "FORUM_MESSAGES";

            return String.format("SELECT %s.%s,%s.%s,%s.%s,%s.%s FROM %s, %s WHERE %s.%s=%s.%s AND %s.%s=%s.%s",
                    tn, "FMP_SER_ID",
                    tn, "FMP_NUM_ID",
                    tn, "FMP_EL_ID",
                    tn, "FMP_CAT_ID",
                    tn, sm,
                    tn, "FMP_SER_ID",
                    sm, "MSG_SERID",
                    tn, "FMP_NUM_ID",
                    sm, "MSG_NUMID"
            );
        }

        /**
         * Groups unread rows (read status 0) per element and category pair. Each result row holds
         * FMP_EL_ID, FMP_CAT_ID and the count, in that order.
         */
        public static String selectUnreadCounts() {
            QueryBuilder qb = new QueryBuilder("FORUM_MSG_PUSH");

            qb.where.put("FMP_READ_STATUS", 0);
            qb.setGroupBy("FMP_EL_ID", "FMP_CAT_ID");
            return qb.buildSelect(
                    "FMP_EL_ID",
                    "FMP_CAT_ID",
                    "COUNT(*)"
            );
        }

        /**
         * Only unread pushes are considered. 0 is the fallback when no row is read.
         */
        public static int getMaxDate(int el_id, int cat_id) {
            String sql =
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                            "FMP_DATE",
                            "FORUM_MSG_PUSH",
                            "FMP_EL_ID", el_id,
                            "FMP_CAT_ID", cat_id,
                            "FMP_READ_STATUS", 0
                    );

            return Database.queryInt(sql, 0);
        }

        /**
         * New pushes always start unread. The long returned by Database.insert is narrowed to int.
         */
        public static int insertPush(int msg_serid, int msg_numid, int el_id, int cat_id, int date) {
            ContentValues values = new ContentValues();
            values.put("FMP_SER_ID", msg_serid);
            values.put("FMP_NUM_ID", msg_numid);
            values.put("FMP_EL_ID", el_id);
            values.put("FMP_CAT_ID", cat_id);
            values.put("FMP_DATE", date);
            values.put("FMP_READ_STATUS", 0);

            return (int)Database.insert(
                    "FORUM_MSG_PUSH",
                    null,
                    values
            );
        }

        /**
         * Counts rows for the key; any count above zero means present.
         */
        public static boolean hasPush(int msg_serid, int msg_numid) {
            QueryBuilder qb = new QueryBuilder("FORUM_MSG_PUSH");
            qb.where.put("FMP_SER_ID", msg_serid);
            qb.where.put("FMP_NUM_ID", msg_numid);
            return (Database.queryInt(qb.buildSelect("count(*)"), 0) > 0);
        }

        /**
         * cond starts with "AND", and the outer format puts a space before it. For el 1, cat 2 and
         * date 100 the clause becomes "FMP_EL_ID=1 AND FMP_CAT_ID=2 AND FMP_DATE<=100". Pushes
         * newer than the date stay unread. Returns the count from Database.update.
         */
        public static int markRead(int el_id, int cat_id, int date_beg) {
            String cond = String.format("AND %s<=%d", "FMP_DATE", date_beg);

            ContentValues values = new ContentValues();
            values.put("FMP_READ_STATUS", 1);
            return Database.update(
                    "FORUM_MSG_PUSH",
                    values,
                    String.format("%s=%d AND %s=%d %s", "FMP_EL_ID", el_id, "FMP_CAT_ID", cat_id, cond),
                    null
            );
        }

    }

    // Таблица eacache
    public static class EaCache {
        /**
         * Returns the text only; the caller runs it.
         */
        public static String clearAll() {
            String sql = String.format("DELETE FROM %s", "EACACHE");
            return sql;
        }

        /**
         * Keeps only entries of the given pixel size. A zero or negative size returns early, so
         * such a call never empties the table.
         */
        public static void deleteOthers(int px_size) {
            if (px_size <= 0) return;
            Database.execSql(String.format("DELETE FROM %s WHERE %s<>%d",
                    "EACACHE",
                    "EA_PX_SIZE", px_size
            ));
        }

        /**
         * For a zero or negative id, callers receive "" instead of SQL and need to check for that
         * before querying.
         */
        public static String selectData(int cat_id, int el_id) {
            if (cat_id <= 0 || el_id <= 0)
                return "";

            QueryBuilder qb = new QueryBuilder("EACACHE");

            qb.where.put("EA_CAT_ID", cat_id);
            qb.where.put("EA_EL_ID", el_id);

            return qb.buildSelect(
                    "EA_URL",
                    "EA_RAW_DATA"
            );
        }

        /**
         * Rejects non-positive ids and a null url without writing. EA_DATE_ACCESSED starts equal
         * to the creation date, so a fresh entry counts as just accessed. The row is written
         * through Database.replace.
         */
        public static void saveCache(int cat_id, int el_id, String url, byte[] data, String url_mime_type, int date_created, int px_size, int byte_size) {
            if (cat_id <= 0 || el_id <= 0 || (url == null))
                return;

            ContentValues values = new ContentValues();
            values.put("EA_CAT_ID", cat_id);
            values.put("EA_EL_ID", el_id);
            values.put("EA_URL", Database.sanitize(url));
            values.put("EA_RAW_DATA", data);
            values.put("EA_MIME_TYPE", Database.sanitize(url_mime_type));
            values.put("EA_DATE_CREATED", date_created);
            values.put("EA_PX_SIZE", px_size);
            values.put("EA_BYTE_SIZE", byte_size);

            values.put("EA_DATE_ACCESSED", date_created);

            Database.replace(
                    "EACACHE", null, values
            );
        }
        /**
         * Skips invalid ids, mirroring saveCache. It updates only the access date of the matching
         * entry.
         */
        public static void touchAccessed(int cat_id, int el_id, int date_accessed) {
            if (cat_id <= 0 || el_id <= 0)
                return;

            QueryBuilder qb = new QueryBuilder("EACACHE");

            qb.values.put("EA_DATE_ACCESSED", date_accessed);

            qb.where.put("EA_CAT_ID", cat_id);
            qb.where.put("EA_EL_ID", el_id);

            Database.execSql(qb.buildUpdate());
        }
    }

    public static class PdoRequestsTemp {
        /**
         * Returns the text only; nothing is deleted until the caller executes it.
         */
        public static String clearTemp() {
            String sql = String.format("DELETE FROM %s", "PDO_REQUESTS_TEMP");
            return sql;
        }
    }

    // Таблица ucbmsg
    public static class UcbMsg {

        /**
         * Selects whole rows whose UCB_STATUS is -9.
         */
        public static String selectFailed() {
            QueryBuilder qb = new QueryBuilder("UCBMSG");

            qb.where.put("UCB_STATUS", -9);
            return qb.buildSelect("*");
        }

        /**
         * Rows that saveSent has marked sent carry UCB_SEND_STATUS 1 and are picked up here.
         */
        public static String selectSendPending() {
            QueryBuilder qb = new QueryBuilder("UCBMSG");

            qb.where.put("UCB_SEND_STATUS", 1);
            return qb.buildSelect("*");
        }

        /**
         * The where fragment ends in "AND" and is placed before the other conditions. For id 5
         * ascending, the result is "SELECT * FROM UCBMSG WHERE (UCB_OPERATION_INCREMENT_ID>5) AND
         * (UCB_PRIORITY>=6) AND (UCB_STATUS<>-1001) ORDER BY UCB_DATEADD ASC".
         */
        public static String selectAfterIncr(int msg_max_incr_id, boolean descending) {
            final int min_priority = 6;
            String where = String.format("(%s>%d) AND",
                    "UCB_OPERATION_INCREMENT_ID", msg_max_incr_id
            );

            String order = descending ? "DESC" : "ASC";

            String sql = String.format(
                    "SELECT * FROM %s WHERE %s (%s>=%d) AND (%s<>%d) ORDER BY %s %s",
                    "UCBMSG",
                    where, "UCB_PRIORITY", min_priority,
                    "UCB_STATUS", -1001,
                    "UCB_DATEADD", order
            );
            return sql;
        }

        /**
         * Like selectAfterIncr, but it keeps priorities 3, 4 and 5, the range from min_priority up
         * to but not including type_check_max_priority. The two methods therefore split rows at
         * priority 6 without overlap.
         */
        public static String selectPending(int msg_max_incr_id, boolean descending) {
            final int type_check_max_priority = 6;
            final int min_priority = 3;
            String where = String.format("(%s>%d) AND",
                    "UCB_OPERATION_INCREMENT_ID", msg_max_incr_id
            );

            String order = descending ? "DESC" : "ASC";

            String sql = String.format(
                    "SELECT * FROM %s WHERE %s (%s>=%d) AND (%s<%d) AND (%s<>%d) ORDER BY %s %s",
                    "UCBMSG",
                    where, "UCB_PRIORITY", min_priority,
                    "UCB_PRIORITY", type_check_max_priority,
                    "UCB_STATUS", -1001,
                    "UCB_DATEADD", order
            );
            return sql;
        }

        /**
         * Counts the same priority band as selectAfterIncr, excluding status -1001. 0 is the
         * fallback.
         */
        public static int countHighPriority() {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s>=%d AND %s<>%d",
                    "UCBMSG",
                    "UCB_PRIORITY", 6,
                    "UCB_STATUS", -1001
            );

            int res = Database.queryInt(sql, 0);

            return res;
        }

        /**
         * Narrows countHighPriority to status 0.
         */
        public static int countNew() {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s>=%d AND %s=%d",
                    "UCBMSG",
                    "UCB_PRIORITY", 6,
                    "UCB_STATUS", 0
            );

            int res = Database.queryInt(sql, 0);

            return res;
        }

        /**
         * Uses the same filter as countNew but returns the SQL for the id and content columns, so
         * the rows it lists match that count.
         */
        public static String selectPendingIds() {
            String sql = String.format("SELECT %s,%s FROM %s WHERE %s>=%d AND %s=%d",
                    "UCB_INCR_ID",
                    "UCB_CONTENT",
                    "UCBMSG",
                    "UCB_PRIORITY", 6,
                    "UCB_STATUS", 0
            );

            return sql;
        }

        /**
         * 0 is the fallback when no row is read.
         */
        public static int maxIncrementId() {
            final String sql = String.format("SELECT Max(%s) FROM %s",
                    "UCB_INCR_ID",
                    "UCBMSG"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Returns a whole SELECT of the maximum over this table, with the column name inserted as
         * given.
         */
        public static String selectMaxOf(String field) {
            return String.format("SELECT MAX(%s) FROM %s",
                    field, "UCBMSG"
            );
        }

        /**
         * This declaration hides the outer SqlUtils.maxOf inside UcbMsg, so code here gets a full
         * statement rather than a "MAX(...)" fragment.
         */
        public static String maxOf(String field) {
            return selectMaxOf(field);
        }

        // important notifications: high priority, not yet answered
        public static int countImportant() {
            // Delegates entirely, so any change to countNew's filter (priority at least 6, status
            // 0) changes this count too.
            return countNew();
        }

        public static int countUnread() {
            // Delegates to countPending, which counts status 0 at any priority, unlike
            // countImportant.
            return countPending();
        }

        public static int countWorkable() {
            // Counts rows with priority 3 to 5 and status 0 or 1. For example, priority 4 with
            // status 1 is counted, while priority 6 or status 2 is not.
            final String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s>=%d AND %s<%d AND %s>=%d AND %s<=%d",
                    "UCBMSG",

                    "UCB_PRIORITY", 3,
                    "UCB_PRIORITY", 6,

                    "UCB_STATUS", 0,
                    "UCB_STATUS", 1
            );
            return Database.queryInt(sql, 0);
        }

        public static int countNotDeleted() {
            // Counts every row except those with status -1001, the value the other UCB queries
            // also exclude.
            final String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s<>%d",
                    "UCBMSG",
                    "UCB_STATUS", -1001
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Returns the SELECT text for the newest UCB_DATEMOD.
         */
        public static String maxDateMod() {
            return String.format("SELECT MAX(%s) FROM %s",
                    "UCB_DATEMOD", "UCBMSG"
            );
        }

        /**
         * Returns the UPDATE text for the row with this sid and type. It sets the status,
         * modification date and operation increment id together.
         */
        public static String buildUpdate(int status,
                                         int updated_date_modified,
                                         String sid, int type,
                                         int operation_increment_id)
        {
            QueryBuilder qb = new QueryBuilder("UCBMSG");

            qb.values.put("UCB_STATUS", status);
            qb.values.put("UCB_DATEMOD", updated_date_modified);
            qb.values.put("UCB_OPERATION_INCREMENT_ID", operation_increment_id);

            qb.where.put("UCB_SID", sid);
            qb.where.put("UCB_TYPE", type);

            return qb.buildUpdate();
        }

        /**
         * Same shape as selectAfterIncr, with no priority condition: rows past the operation
         * increment id, excluding status -1001.
         */
        public static String selectSince(int max_incr_id, boolean descending) {
            String where = String.format("(%s>%d) AND",
                    "UCB_OPERATION_INCREMENT_ID", max_incr_id
            );

            String order = descending ? "DESC" : "ASC";

            String sql = String.format(
                    "SELECT * FROM %s WHERE %s (%s<>%d) ORDER BY %s %s",
                    "UCBMSG",
                    where,
                    "UCB_STATUS", -1001,
                    "UCB_DATEADD", order
            );
            return sql;
        }

        /**
         * Returns whole rows for one UCB_INCR_ID.
         */
        public static String selectByIncrId(int msg_incr_id) {
            QueryBuilder qb = new QueryBuilder("UCBMSG");

            qb.where.put("UCB_INCR_ID", msg_incr_id);
            return qb.buildSelect("*");
        }

        public static String selectAfterId(int msg_after_id) {
            // A negative id switches to a different query: all rows with status 0, with no
            // increment condition and no ORDER BY.
            if (msg_after_id < 0) {
                return String.format("SELECT * FROM %s WHERE %s=%d",
                        "UCBMSG",
                        "UCB_STATUS", 0
                );
            }
            // The statement ends with a trailing space and has no ORDER BY, so row order is left
            // to SQL.
            String sql = String.format("SELECT * FROM %s WHERE %s>%d ",
                    "UCBMSG",
                    "UCB_OPERATION_INCREMENT_ID", msg_after_id
            );
            return sql;
        }

        /**
         * Counts status 0 at any priority. 0 is the fallback.
         */
        public static int countPending() {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
                    "UCBMSG",
                    "UCB_STATUS", 0
            );

            int res = Database.queryInt(sql, 0);
            return res;
        }

        /**
         * Sets both flags to 1 on the row with this type and sid. The row then matches
         * selectSendPending.
         */
        public static void saveSent(int type, String sid) {
            QueryBuilder qb = new QueryBuilder("UCBMSG");

            qb.values.put("UCB_SEND_STATUS", 1);
            qb.values.put("UCB_STATUS", 1);

            qb.where.put("UCB_TYPE", type);
            qb.where.put("UCB_SID", sid);

            Database.execSql(qb.buildUpdate());
        }

    }

    // Таблица forum_reading_info
    public static class ForumReadingInfo {

        /**
         * Removes the reading rows for the forum serid and numid pair. Returns the number of
         * deleted rows from Database.delete.
         */
        public static int deleteReading(final int forum_serid, final int forum_numid) {
            int res = Database.delete("FORUM_READING_INFO",
                    String.format("%s=%d AND %s=%d", "FRI_SERID", forum_serid, "FRI_NUMID", forum_numid),
                    null
            );
            return res;
        }
        /**
         * Writes the four values as given. The long returned by Database.insert is narrowed to
         * int.
         */
        public static int insertReading(final int forum_serid, final int forum_numid,
                                        final int status,
                                        final int reading_serid
        ) {

            android.content.ContentValues cv = new android.content.ContentValues();

            cv.put("FRI_SERID", forum_serid);
            cv.put("FRI_NUMID", forum_numid);
            cv.put("FRI_STATUS", status);
            cv.put("FRI_READING_SERID", reading_serid);

            return (int)Database.insert("FORUM_READING_INFO", null, cv);
        }
    }

    // Таблица forum_edited_messages
    public static class ForumEditedMessages {

        /**
         * Returns whole rows for one increment id, ordered by MSG_DATE.
         */
        public static String selectEdited(int increment_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_EDITED_MESSAGES");

            qb.where.put("INCREMENT_ID", increment_id);

            qb.setOrderBy("MSG_DATE");
            return qb.buildSelect("*");
        }

        /**
         * 0 is the fallback on no result.
         */
        public static int countEdited(int increment_id) {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
                    "FORUM_EDITED_MESSAGES",
                    "INCREMENT_ID", increment_id
            );
            return Database.queryInt(sql, 0);
        }

        // Записям с этим increment_id проставляются MSG_CURRSERID и MSG_CURRNUMID, затем добавляется новая запись
        public static boolean updateEdited(
                int increment_id,
                int msg_serid,
                int msg_numid,
                int msg_newserid,
                int msg_newnumid,

                int sender_id,
                int msg_date,

                String msg_subj,
                String msg_text)
        {
            new android.content.ContentValues();
            android.content.ContentValues cv = new android.content.ContentValues();

            // This first update stamps the new ids as the current pair on every existing row of
            // this increment id.
            cv.put("MSG_CURRSERID", msg_newserid);
            cv.put("MSG_CURRNUMID", msg_newnumid);
            String str_where = "INCREMENT_ID" + "=" + String.valueOf(increment_id);
            Database.update("FORUM_EDITED_MESSAGES", cv, str_where, null);

            // cv still holds MSG_CURRSERID and MSG_CURRNUMID from the update, so the inserted row
            // also carries the new ids as its current pair.
            cv.put("INCREMENT_ID", increment_id);
            cv.put("MSG_SERID", msg_serid);
            cv.put("MSG_NUMID", msg_numid);
            cv.put("MSG_NEWSERID", msg_newserid);
            cv.put("MSG_NEWNUMID", msg_newnumid);

            cv.put("SENDER_ID", sender_id);
            cv.put("MSG_DATE", msg_date);

            cv.put("MSG_SUBJ", Database.sanitize(msg_subj));
            cv.put("MSG_TEXT", Database.sanitize(msg_text));

            Database.insertOrThrow("FORUM_EDITED_MESSAGES", null, cv);
            // Reached only when insertOrThrow returns normally, so the method never returns false.
            return true;
        }

        /**
         * Unlike updateEdited, this leaves older rows alone, writes no current-id columns and
         * stores the row through Database.replace.
         */
        public static boolean insertEdited(
                int increment_id,
                int msg_serid,
                int msg_numid,
                int msg_new_serid,
                int msg_new_numid,

                int sender_id,
                int msg_date,

                String msg_subj,
                String msg_text)
        {
            new android.content.ContentValues();
            android.content.ContentValues cv = new android.content.ContentValues();

            cv.put("INCREMENT_ID", increment_id);
            cv.put("MSG_SERID", msg_serid);
            cv.put("MSG_NUMID", msg_numid);
            cv.put("MSG_NEWSERID", msg_new_serid);
            cv.put("MSG_NEWNUMID", msg_new_numid);

            cv.put("SENDER_ID", sender_id);
            cv.put("MSG_DATE", msg_date);

            cv.put("MSG_SUBJ", Database.sanitize(msg_subj));
            cv.put("MSG_TEXT", Database.sanitize(msg_text));

            Database.replace("FORUM_EDITED_MESSAGES", null, cv);

            return true;
        }
    }

    // Таблица forum_messages
    public static class ForumMessages {

        /**
         * Returns SQL, not a number. It lists per forum and category the count of rows with
         * MSG_FLAG_NEW 0 and MSG_STATUS 0. A date_beg of 0 or below drops the date bound.
         */
        public static String countUnread(int date_beg) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            if (date_beg > 0) {
                qb.where.put("MSG_DATE_BEG" + ">=", date_beg);
            }
            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS", 0);

            qb.setGroupBy("FORUM_ID", "FORUM_CAT_ID");
            return qb.buildSelect(
                    "FORUM_ID",
                    "FORUM_CAT_ID",
                    "COUNT(*)"
            );
        }

        /**
         * Adds MSG_PRIORITY>0 to the filters of countUnread. It also returns the latest
         * MSG_DATE_BEG as a fourth column.
         */
        public static String selectStatsWithMax(int date_beg) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            if (date_beg > 0) {
                qb.where.put("MSG_DATE_BEG" + ">=", date_beg);
            }

            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS", 0);
            qb.where.put("MSG_PRIORITY" + ">", 0);
            qb.setGroupBy("FORUM_ID", "FORUM_CAT_ID");
            return qb.buildSelect(
                    "FORUM_ID",
                    "FORUM_CAT_ID",
                    "COUNT(*)",
                    String.format("MAX(%s)", "MSG_DATE_BEG")
            );
        }

        /**
         * Returns the SELECT text for the highest MSG_NUMID among rows whose MSG_SERID is 0.
         */
        public static String maxNumId() {
            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "MSG_NUMID",
                    "FORUM_MESSAGES",
                    "MSG_SERID", 0
            );
            return sql;
        }

        /**
         * The message key is used only when both parts are non-negative, otherwise every matching
         * message of the forum is selected. The other filters always apply.
         */
        public static String selectByKey(int forum_id, int cat_id, int message_serid, int message_numid) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            if (message_serid >= 0 && message_numid >= 0) {
                qb.where.put("MSG_SERID", message_serid);
                qb.where.put("MSG_NUMID", message_numid);
            }
            qb.where.put("FORUM_ID", forum_id);
            qb.where.put("FORUM_CAT_ID", cat_id);
            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS", 0);
            qb.where.put("MSG_PRIORITY" + ">", 0);
            return qb.buildSelect(
                    "MSG_SERID",
                    "MSG_NUMID",
                    "SENDER_ID",
                    "MSG_SEBJECT",
                    "MSG_CONTENT"
            );
        }

        /**
         * Counts rows with flag 0 and status 0 in a forum and category.
         */
        public static int countMessages(
                int forum_id, int cat_id,
                int root_msg_ser_id, int root_msg_num_id,
                int date_beg, boolean earlierThan, boolean byPriority
        ) {
            // The date bound is always present. For example, earlierThan=true with 500 gives " AND
            // MSG_DATE_BEG<=500", and false with 0 gives ">=0".
            String sql_date_beg = String.format(" AND %s%s%d", "MSG_DATE_BEG", earlierThan ? "<=" : ">=", date_beg);

            String sql_current_msg = "";
            // For a positive root key, the clause matches the root message itself or any message
            // whose ROOT pair points at it.
            if (root_msg_ser_id > 0 && root_msg_num_id > 0) {
                sql_current_msg = String.format(" AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", root_msg_ser_id,
                        "MSG_NUMID", root_msg_num_id,

                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id
                );
            }

            String sql_by_priority = "";
            if (byPriority) {
                sql_by_priority = String.format(" AND %s>%d",
                        "MSG_PRIORITY", 0
                );
            }

            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d%s%s%s",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_FLAG_NEW", 0,
                    "MSG_STATUS", 0,

                    sql_date_beg,

                    sql_current_msg,
                    sql_by_priority
            );
            final int res = Database.queryInt(sql, 0);

            return res;
        }

        /**
         * Returns UPDATE text that sets MSG_FLAG_NEW to 2 on every row up to the date. The "<>2"
         * test skips rows that already hold 2.
         */
        public static String buildMarkRead(int max_date_beg) {
            return String.format("UPDATE %s SET %s=%d WHERE %s<=%d AND %s<>%d",
                    "FORUM_MESSAGES",
                    "MSG_FLAG_NEW", 2,

                    "MSG_DATE_BEG", max_date_beg,
                    "MSG_FLAG_NEW", 2
            );
        }

        /**
         * -1 is the fallback, so a failed read gives false.
         */
        public static boolean existsByKey(int message_serid, int message_numid) {
            String sql = String.format(
                        "SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d",
                        "FORUM_MESSAGES",
                    "MSG_SERID", message_serid,
                    "MSG_NUMID", message_numid
            );
            return (Database.queryInt(sql, -1) > 0);
        }

        /**
         * Only rows whose MSG_FLAG_NEW is still 0 change. The date bound is always applied, and
         * the root filter only for a positive key, as in countMessages. Returns the number of
         * updated rows.
         */
        public static int markReadByForum(
                int forum_id, int cat_id,
                int root_msg_ser_id, int root_msg_num_id,
                int max_date_beg,
                int operation_increment_id,
                boolean readOrWaiting)
        {
            String sql_date_beg = String.format(" AND %s%s%d", "MSG_DATE_BEG", "<=", max_date_beg );

            String sql_current_msg = "";
            if (root_msg_ser_id > 0 && root_msg_num_id > 0) {
                sql_current_msg = String.format(
                        " AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", root_msg_ser_id,
                        "MSG_NUMID", root_msg_num_id,

                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id
                );
            }

            ContentValues cv = new ContentValues();
            // true writes 1, false writes 2. OPERATION_INCREMENT_ID is stamped on each updated
            // row.
            cv.put("MSG_FLAG_NEW", readOrWaiting ? 1 : 2);
            cv.put("OPERATION_INCREMENT_ID", operation_increment_id);

            int iRes = Database.update(
                    "FORUM_MESSAGES",
                    cv,
                    String.format("%s=%d AND %s=%d AND %s=%d%s%s",
                            "FORUM_ID", forum_id,
                            "FORUM_CAT_ID", cat_id,
                            "MSG_FLAG_NEW", 0,
                            sql_date_beg,
                            sql_current_msg
                    ),
                    null
            );
            return iRes;
        }

        /**
         * Counts rows with this message key in the old category whose status is not 2. -1 is the
         * fallback, so a failed read gives false.
         */
        public static boolean hasOtherOpen(
                int forum_id,
                int old_cat_id,
                int msg_ser_id,
                int msg_num_id)
        {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d AND %s<>%d",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", old_cat_id,
                    "MSG_SERID", msg_ser_id,
                    "MSG_NUMID", msg_num_id,
                    "MSG_STATUS", 2
            );

            boolean res = Database.queryInt(sql, -1) > 0;
            return res;
        }

        /**
         * Checks whether any message row carries this TALVOVAN_MATERIAL_ID.
         */
        public static boolean existsMaterial(int material_id) {
            final String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
                    "FORUM_MESSAGES",
                    "TALVOVAN_MATERIAL_ID", material_id
            );
            return Database.queryInt(sql, 0) > 0;
        }

        public static int markAllRead(long operation_increment_id) {
            ContentValues cv = new ContentValues();
            cv.put("MSG_FLAG_NEW", operation_increment_id);

            int iRes = Database.update(
                    "FORUM_MESSAGES",
                    cv,
                    String.format("%s=%d",
                            "MSG_FLAG_NEW",
                            1
                    ),
                    null
            );
            return iRes;
        }

        /**
         * Sets the flag and the operation increment id on the row with this key. Returns the
         * updated row count.
         */
        public static int updateFlag(int message_serid, int message_numid, int msg_flag_new, int operation_increment_id) {
            ContentValues cv = new ContentValues();
            cv.put("MSG_FLAG_NEW", msg_flag_new);
            cv.put("OPERATION_INCREMENT_ID", operation_increment_id);

            int iRes = Database.update(
                    "FORUM_MESSAGES",
                    cv,
                    String.format("%s=%d AND %s=%d",
                            "MSG_SERID", message_serid,
                            "MSG_NUMID", message_numid
                    ),
                    null
            );
            return iRes;
        }

        /**
         * Deletes by the message serid and numid pair only, across all forums.
         */
        public static void deleteByKey(int message_serid, int message_numid) {
            Database.delete("FORUM_MESSAGES",
                    String.format("%s=%d AND %s=%d",
                            "MSG_SERID", message_serid,
                            "MSG_NUMID", message_numid
                    ),
                    null
            );
        }

        /**
         * Selects rows of a forum and category whose operation increment id is past the given
         * value, oldest first with MSG_NUMID breaking ties. The root filter applies only for a
         * positive key, and here it matches ROOT columns only, not the root message itself.
         */
        public static String selectThread(
                int forum_id, int cat_id,
                int root_msg_serid, int root_msg_numid,
                int operation_increment_id)
        {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("FORUM_ID", forum_id);
            qb.where.put("FORUM_CAT_ID", cat_id);

            if (root_msg_serid > 0 && root_msg_numid > 0) {
                qb.where.put("ROOT_SERID", root_msg_serid);
                qb.where.put("ROOT_NUMID", root_msg_numid);
            }
            qb.where.put("OPERATION_INCREMENT_ID" + ">", operation_increment_id);

            qb.setOrderBy("MSG_DATE_BEG", "MSG_NUMID");
            String sql = qb.buildSelect("*");
            return sql;
        }

        /**
         * One row per forum and category, ordered by the MAX_DATE alias so the most recently
         * modified forum comes first. An after_increment_id of 0 drops the INCREMENT_ID bound.
         * Status 2 rows are excluded.
         */
        public static String selectLatestByForum(int after_increment_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.setGroupBy("FORUM_ID", "FORUM_CAT_ID");
            qb.setOrderBy("MAX_DATE DESC");

            qb.where.put("MSG_STATUS" + "<>", 2);
            if (after_increment_id != 0) {
                qb.where.put("INCREMENT_ID" + ">",
                        after_increment_id
                );
            }
            String sql = qb.buildSelect(
                    "FORUM_ID",
                    "FORUM_CAT_ID",
                    "MAX(MSG_DATE_MOD) AS MAX_DATE",
                    "SENDER_ID",
                    "MSG_CONTENT",
                    "INCREMENT_ID",
                    "MSG_SEBJECT"
            );

            return sql;
        }

        /**
         * Returns the newest page of a forum at or before msg_start_date. A limit of 0 or below
         * adds no LIMIT clause.
         */
        public static String selectPage(int forum_id, int cat_id, int root_msg_serid, int root_msg_numid, int msg_start_date, int limit) {
            String sql_limit = "";
            if (limit > 0) {
                sql_limit = " LIMIT " + String.valueOf(limit);
            }

            String sql_message = "";
            if (root_msg_serid > 0 && root_msg_numid > 0) {
                // The trailing space is needed because the outer format places "%sORDER BY" with
                // no space between them.
                sql_message = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",
                        "MSG_SERID", root_msg_serid,

                        "MSG_NUMID", root_msg_numid,

                        "ROOT_SERID", root_msg_serid,
                        "ROOT_NUMID", root_msg_numid
                );
            }

            // For forum 3, category 1, no root, date 900 and limit 20 this yields "...
            // MSG_STATUS<>2 AND MSG_DATE_BEG<=900 ORDER BY MSG_DATE_BEG DESC, MSG_NUMID DESC LIMIT
            // 20".
            String sql = String.format(
                    "SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d AND %s<=%d %sORDER BY %s DESC, %s DESC%s",

                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 2,
                    "MSG_DATE_BEG", msg_start_date,

                    sql_message,
                    "MSG_DATE_BEG",
                    "MSG_NUMID",
                    sql_limit
            );
            return sql;
        }

        /**
         * Returns every message column for rows whose forum and category pair has a FORUM_PARAMS
         * row with FORUM_VISIBILITY above 29, oldest first.
         */
        public static String buildParamsQuery() {
            String tn = "FORUM_MESSAGES";
            String tn2 = "FORUM_PARAMS";

            final String sQuery = "SELECT " + tn +
                    ".* FROM " + tn + ", " + tn2 +
                    " WHERE " + tn + ".FORUM_ID=" + tn2 + "." + "FORUM_ID" + " AND " +
                    tn + ".FORUM_CAT_ID=" + tn2 + "." + "FORUM_CAT_ID" + " AND " +
                    tn2 + "." + "FORUM_VISIBILITY" + ">29 " + " ORDER BY " +
                    "MSG_DATE_BEG" + ", " + "MSG_NUMID";
            return sQuery;
        }

        /**
         * The same query as selectPage without the date bound, so the page always starts at the
         * newest message.
         */
        public static String selectPageNoRoot(
                        int forum_id, int cat_id,
                        int root_msg_serid, int root_msg_numid,
                        int limit)
        {
            String sql_limit = "";
            if (limit > 0) {
                sql_limit = " LIMIT " + String.valueOf(limit);
            }

            String sql_message = "";
            if (root_msg_serid > 0 && root_msg_numid > 0) {
                sql_message = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",
                        "MSG_SERID", root_msg_serid,
                        "MSG_NUMID", root_msg_numid,

                        "ROOT_SERID", root_msg_serid,
                        "ROOT_NUMID", root_msg_numid
                );
            }

            String sql = String.format(
                            "SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d %sORDER BY %s DESC, %s DESC%s",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 2,

                    sql_message,
                    "MSG_DATE_BEG",
                    "MSG_NUMID",
                    sql_limit
            );
            return sql;
        }

        /**
         * Returns the key and date columns of flag-0, status-not-2, positive-priority rows of one
         * forum.
         */
        public static String selectByForumCat(int forum_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("FORUM_ID", forum_id);
            qb.where.put("FORUM_CAT_ID", cat_id);
            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS" + "<>", 2);
            qb.where.put("MSG_PRIORITY" + ">", 0);

            return qb.buildSelect(
                    "MSG_SERID",
                    "MSG_NUMID",
                    "MSG_DATE_BEG"
            );

        }

        public static int maxDateBegForForum(int forum_id, int cat_id) {
            // Returns the date column of status-0 rows sorted newest first, so the first value
            // read is the largest. -1 is the fallback.
            String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s=%d ORDER BY %s DESC",
                    "MSG_DATE_BEG",
                    "FORUM_MESSAGES",

                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 0,

                    "MSG_DATE_BEG"
            );
            return Database.queryInt(sql, -1);
        }

        /**
         * Like selectByKey without a message key, but ordered oldest first.
         */
        public static String selectForumView(int forum_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("FORUM_ID", forum_id);
            qb.where.put("FORUM_CAT_ID", cat_id);
            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS", 0);
            qb.where.put("MSG_PRIORITY" + ">", 0);
            qb.setOrderBy(
                    "MSG_DATE_BEG",
                    "MSG_NUMID"
            );

            return qb.buildSelect(
                    "MSG_SERID",
                    "MSG_NUMID",
                    "SENDER_ID",
                    "MSG_SEBJECT",
                    "MSG_CONTENT"
            );
        }

        /**
         * Returns SQL for the earliest date among rows with flag 0 and status 0, across every
         * forum.
         */
        public static String minDateBegAll() {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("MSG_FLAG_NEW", 0);
            qb.where.put("MSG_STATUS", 0);
            return qb.buildSelect("MIN(MSG_DATE_BEG)");
        }

        public static int minUnreadDate(int forum_id, int cat_id, int root_msg_ser_id, int root_msg_num_id) {
            String sql_root_msg_id = "";
            // The test here is ">= 0", unlike the "> 0" used by countMessages, so a (0,0) root key
            // still adds the root clause.
            if (root_msg_ser_id >= 0 && root_msg_num_id >= 0) {
                sql_root_msg_id = String.format(
                        " AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", root_msg_ser_id,
                        "MSG_NUMID", root_msg_num_id,


                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id

                );
            }

            // Returns the earliest date of a flag-0, status-0 message in the forum, or -1 when
            // nothing is read.
            String sql = String.format(
                    "SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d%s",
                    "MSG_DATE_BEG",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_FLAG_NEW", 0,
                    "MSG_STATUS", 0,
                    sql_root_msg_id
            );

            return Database.queryInt(sql, -1);
        }

        /**
         * Returns an Element.CountRange built from FORUM_ID and FORUM_CAT_ID of the message with
         * this key. The result is null when no row is found or when the query throws; the
         * exception is logged and the cursor is closed in finally.
         */
        public static Element.CountRange selectIdPair(int message_serid, int message_numid) {
            Cursor c = null;
            Element.CountRange yra_id = null;
            try {
                String sql = String.format("SELECT %s, %s FROM %s WHERE %s=%d AND %s=%d",
                        "FORUM_ID", "FORUM_CAT_ID",
                        "FORUM_MESSAGES",
                        "MSG_SERID", message_serid,
                        "MSG_NUMID", message_numid
                );

                c = Database.query(sql);

                if (c != null) {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            int forum_id = c.getInt(0);
                            int cat_id = c.getInt(1);

                            yra_id = new Element.CountRange(forum_id, cat_id);
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log2.logException(ex);
            }
            finally {
                if (c != null)
                    c.close();
            }

            return yra_id;
        }

        /**
         * Returns whole rows for one message key.
         */
        public static String selectByMessageId(int message_serid, int message_numid) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("MSG_SERID", message_serid);
            qb.where.put("MSG_NUMID", message_numid);

            return qb.buildSelect("*");
        }

        /**
         * Returns whole rows carrying the material id, the same rows existsMaterial counts.
         */
        public static String selectByMaterial(int material_id) {
            return String.format("SELECT * FROM %s WHERE %s=%d",
                    "FORUM_MESSAGES",
                    "TALVOVAN_MATERIAL_ID", material_id
            );
        }

        /**
         * Lists each category and forum pair that has at least one stored message.
         */
        public static String selectDistinctForums() {
            return String.format("SELECT DISTINCT %s,%s FROM %s",
                    "FORUM_CAT_ID", "FORUM_ID",
                    "FORUM_MESSAGES"
            );
        }

        /**
         * The column comes from the outer maxOf, so the select asks for "MAX(MSG_DATE_BEG)".
         */
        public static String maxDateBegByCat(int forum_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            qb.where.put("FORUM_ID", forum_id);
            qb.where.put("FORUM_CAT_ID", cat_id);
            return qb.buildSelect(maxOf("MSG_DATE_BEG"));
        }

        /**
         * Same filters and ordering as selectPageNoRoot, but only the key and date columns are
         * returned.
         */
        public static String selectRecent(
                int forum_id, int cat_id,
                int root_msg_ser_id, int root_msg_num_id,
                int limit)
        {
            String sql_limit = "";
            if (limit > 0) {
                sql_limit = " LIMIT " + String.valueOf(limit);
            }

            String sql_message = "";
            if (root_msg_ser_id > 0 && root_msg_num_id > 0) {
                sql_message = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",

                        "MSG_SERID", root_msg_ser_id,
                        "MSG_NUMID", root_msg_num_id,

                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id
                );
            }

            String sql = String.format(
                    "SELECT %s,%s,%s FROM %s WHERE %s=%d AND %s=%d AND %s<>%d %sORDER BY %s DESC, %s DESC%s",

                    "MSG_SERID", "MSG_NUMID", "MSG_DATE_BEG",
                    "FORUM_MESSAGES",

                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 2,

                    sql_message,
                    "MSG_DATE_BEG",
                    "MSG_NUMID",
                    sql_limit
            );
            return sql;
        }

        public static int maxIncrementForForum(int forum_id, int cat_id, int root_msg_ser_id, int root_msg_num_id) {

            String sql_message = "";
            // The clause matches only the ROOT columns, so the root message itself is not
            // included, unlike countMessages. A key with a zero part leaves the forum-wide
            // maximum.
            if (root_msg_ser_id > 0 && root_msg_num_id > 0) {
                sql_message = String.format(" AND (%s=%d AND %s=%d)",
                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id
                );
            }

            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d%s",
                    "INCREMENT_ID",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,

                    sql_message
            );
            return Database.queryInt(sql, -1);
        }

        /**
         * The highest INCREMENT_ID over the whole table. 0 is the fallback.
         */
        public static int maxIncrementId() {
            String sql = String.format("SELECT MAX(%s) FROM %s",
                    "INCREMENT_ID",
                    "FORUM_MESSAGES"
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Same shape as maxIncrementForForum, over OPERATION_INCREMENT_ID.
         */
        public static int maxOperationIdForForum(int forum_id, int cat_id, int root_msg_ser_id, int root_msg_num_id) {

            String sql_message = "";
            if (root_msg_ser_id > 0 && root_msg_num_id > 0) {
                sql_message = String.format(" AND (%s=%d AND %s=%d)",
                        "ROOT_SERID", root_msg_ser_id,
                        "ROOT_NUMID", root_msg_num_id
                );
            }

            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d%s",
                    "OPERATION_INCREMENT_ID",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,

                    sql_message
            );
            return Database.queryInt(sql, -1);
        }

        /**
         * The column is inserted as given inside the outer maxOf. A cat_id of 0 or below takes the
         * maximum over all categories.
         */
        public static String selectByCatSort(String field, int cat_id) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            if (cat_id > 0) {
                qb.where.put("FORUM_CAT_ID", cat_id);
            }
            return qb.buildSelect(maxOf(field));
        }

        public static String selectByCatCount(String field, boolean not_in_folder) {
            QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");

            // The flag chooses the operator: true gives "FORUM_CAT_ID<>9" and false gives
            // "FORUM_CAT_ID=9".
            qb.where.put(not_in_folder ? "FORUM_CAT_ID" + "<>" : "FORUM_CAT_ID", 9);
            return qb.buildSelect(maxOf(field));
        }

        public static int maxUnreadDate(int forum_id, int cat_id) {
            // Considers unread rows (flag 0) with status other than 2. -1 is the fallback.
            final String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s<>%d",
                    "MSG_DATE_BEG",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_FLAG_NEW", 0,
                    "MSG_STATUS", 2
            );
            return Database.queryInt(sql, -1);
        }

        public static int minDateNotDeleted(int forum_id, int cat_id) {
            // 0 is the fallback here, not -1 as in maxUnreadDate.
            final String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s<>%d",
                    "MSG_DATE_BEG",
                    "FORUM_MESSAGES",
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 2
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Returns the MSG_DATE_BEG of the given message when it is not status 2, or -1 when
         * nothing is read.
         */
        public static int countAfterDate(
                        int msg_ser_id, int msg_num_id,
                        int forum_id, int cat_id,
                        int delete_before_ser_id, int delete_before_num_id)
        {
            String sql_before = "";
            if (delete_before_ser_id > 0 && delete_before_num_id > 0) {

                // The root restriction is added only when the delete-before key is positive and
                // differs from the message's own key. For example, message (4,7) with
                // delete-before (4,7) adds nothing.
                if (msg_ser_id != delete_before_ser_id || msg_num_id != delete_before_num_id) {
                    sql_before = String.format(" AND (%s=%d AND %s=%d)",
                            "ROOT_SERID", delete_before_ser_id,
                            "ROOT_NUMID", delete_before_num_id
                    );
                }
            }

            final String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d AND %s<>%d%s",
                    "MSG_DATE_BEG",
                    "FORUM_MESSAGES",
                    "MSG_SERID", msg_ser_id,
                    "MSG_NUMID", msg_num_id,
                    "FORUM_ID", forum_id,
                    "FORUM_CAT_ID", cat_id,
                    "MSG_STATUS", 2,

                    sql_before
            );
            return Database.queryInt(sql, -1);
        }

        /**
         * Returns the INCREMENT_ID of the message with this key, or -1.
         */
        public static int incrementIdOf(int msg_serid, int msg_numid) {
            String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    "INCREMENT_ID",
                    "FORUM_MESSAGES",
                    "MSG_SERID", msg_serid,
                    "MSG_NUMID", msg_numid
            );
            return Database.queryInt(sql, -1);
        }

    }

    // Таблица note_archive
    public static class NoteArchive {

        /**
         * Returns every archived copy of a note, newest archive first.
         */
        public static String selectArchived(int note_id) {
            QueryBuilder qb = new QueryBuilder("NOTE_ARCHIVE");

            qb.where.put("NT_ID", note_id);

            qb.setOrderBy("NT_DATEARCH" + " DESC");
            return qb.buildSelect("*");
        }

        /**
         * Copies each row returned by Notes.selectById into NOTE_ARCHIVE. The result reflects only
         * the last row inserted. An exception is logged and leaves the value reached so far, and
         * the cursor is closed in finally.
         */
        public static boolean archiveNotes(final int note_id, final int cur_date) {
            boolean res = false;
            Cursor c = null;

            try {
                c = Database.query(Notes.selectById(note_id));

                if (c != null) {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            do {
                                ContentValues values = new ContentValues();

                                // Columns are read by position, so this depends on the column
                                // order of NOTES. Position 1 is not read; its place is taken by
                                // the computed archive date.
                                values.put("NT_ID", c.getInt(0));

                                // дата архивации хранится как смещение от 2010-01-01
                                values.put("NT_DATEARCH",
                                        cur_date -
                                            1262304000
                                );
                                values.put("NT_DATEMOD", c.getInt(2));
                                values.put("NT_STATE", c.getInt(3));
                                values.put("NT_CNTTYPE", c.getInt(4));
                                values.put("NT_SIZE", c.getInt(5));

                                values.put("NT_NAME", c.getString(6));
                                values.put("NT_LOC_SETTINGS", c.getString(7));
                                values.put("NT_CONTENT", c.getString(8));

                                // res is overwritten on each pass, so an earlier failure is hidden
                                // if a later row inserts.
                                if (Database.insertOrThrow("NOTE_ARCHIVE", null, values) > 0) {
                                    res = true;
                                }
                                else {
                                    res = false;
                                }
                            } while (c.moveToNext());
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log2.logException(ex);
            }
            finally {
                if (c != null) c.close();
            }

            return res;
        }
    }

    // Таблица notes
    public static class Notes {
        /**
         * Returns DELETE text for one note id.
         */
        public static String deleteById(int note_id) {
            return String.format("DELETE FROM %s WHERE %s=%d",
                    "NOTES",
                    "NT_ID", note_id
            );
        }

        public static String selectActiveStates() {
            QueryBuilder qb = new QueryBuilder("NOTES");

            // Passes the array {1, 3} as the value for NT_STATE; how it is rendered in SQL is
            // decided by QueryBuilder.
            qb.where.put("NT_STATE", new int[]{1, 3});
            return qb.buildSelect("*");
        }

        /**
         * With 0 or below, no date bound is added and every note is selected.
         */
        public static String selectModifiedSince(int note_datemod) {
            QueryBuilder qb = new QueryBuilder("NOTES");

            if (note_datemod > 0) {
                qb.where.put("NT_DATEMOD" + ">", note_datemod);
            }
            return qb.buildSelect("*");
        }

        /**
         * The values are positional, so they must stay in the same order as the NOTES columns. The
         * three text values are placed in double quotes as given.
         */
        public static String insertTemplate(int note_id) {
            String sql_insert = String.format("INSERT INTO %s VALUES(%d, %d, %d, %d, %d, %d, \"%s\", \"%s\", \"%s\")",
                    "NOTES",
                    note_id, 0, 0, 1, 1, 0,
                    "\u041d\u043e\u0432\u0430\u044f \u0437\u0430\u043c\u0435\u0442\u043a\u0430", "", ""
            );
            return sql_insert;
        }

        /**
         * Returns SQL for the newest NT_DATEMOD.
         */
        public static String selectMaxModified() {
            QueryBuilder qb = new QueryBuilder("NOTES");

            return qb.buildSelect("MAX(" + "NT_DATEMOD" + ")");
        }

        /**
         * Used by NoteArchive.archiveNotes to read the rows it copies.
         */
        public static String selectById(int note_id) {
            return String.format("SELECT * FROM %s WHERE %s=%d",
                    "NOTES",
                    "NT_ID", note_id
            );
        }

        /**
         * Name and content go through QueryBuilder.quote because they are strings inserted into
         * the formatted SQL.
         */
        public static String buildUpdate(int note_id, int note_datemod, int status, int cnttype, int size, String name, String content) {
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d, %s=%d, %s=%s, %s=%s WHERE %s=%d",
                    "NOTES",
                    "NT_DATEMOD", note_datemod,
                    "NT_STATE", status,
                    "NT_CNTTYPE", cnttype,
                    "NT_SIZE", size,

                    "NT_NAME", QueryBuilder.quote(name),
                    "NT_CONTENT", QueryBuilder.quote(content),

                    "NT_ID", note_id
            );
        }

        /**
         * status is a long, which %d accepts.
         */
        public static String updateState(int note_id, long status) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                    "NOTES",
                    "NT_STATE", status,
                    "NT_ID", note_id
            );
        }

        /**
         * Moves every note in the given state to state 2.
         */
        public static String updateStateByState(long status) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                    "NOTES",
                    "NT_STATE", 2,
                    "NT_STATE", status
            );
        }

    }

    // Таблица marks
    public static class Marks {

        public static int countInFolder(int folder_id) {
            // Rows whose MRK_SEND_STATUS is -1 are excluded here, as in most mark queries below.
            // buildUpdateSendStatus is what writes -1.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        public static int countRed() {
            // Counts visible marks with MRK_FLAG_COLOR 4.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_FLAG_COLOR", 4,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        public static int maxDateModInFolder(int folder_id) {
            // 0 is the fallback when the folder has no visible marks.
            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s>%d",
                    "MRK_DATEMOD",
                    "MARKS",
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Only rows with MRK_USER_DATEMOD 0 are considered. The column comes from the outer maxOf.
         */
        public static String maxDateModQuery() {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_USER_DATEMOD", 0);
            return qb.buildSelect(maxOf("MRK_DATEMOD"));
        }

        /**
         * Returns SQL for the maximum of any column over all marks, with no send-status filter.
         */
        public static String selectMaxOf(String fieldName) {
            QueryBuilder qb = new QueryBuilder("MARKS");
            return qb.buildSelect(maxOf(fieldName));
        }

        /**
         * Scans the distinct colours of visible marks and keeps the highest. Colour 5 ranks just
         * above 0 and 1 but below every colour from 2 up. The result is -1 when there are none.
         * Exceptions are not caught here; only the cursor is closed.
         */
        public static int maxColor() {
            Cursor c = null;
            int iRes = -1;

            try {
                c = Database.query(String.format("SELECT DISTINCT(%s) FROM %s WHERE %s>%d",
                        "MRK_FLAG_COLOR",
                        "MARKS",
                        "MRK_SEND_STATUS", -1
                ));
                if (c != null) {
                    if (c.getCount() > 0) {
                        if (c.moveToNext()) {
                            do {
                                int color = c.getInt(0);
                                boolean select_color = (color > iRes);

                                // цвет 5 выбирается только поверх цветов не выше 1, и уступает цветам выше 1
                                if (select_color) {
                                    // For example, colours {1,3,5} give 1, then 3, and 5 is
                                    // refused because 3 > 1, so the result is 3. For {1,5} the
                                    // result is 5.
                                    if (color == 5 && iRes > 1) {
                                        select_color = false;
                                    }
                                }
                                else {
                                    // For example, {5,2} gives 5 first and then 2 replaces it, so
                                    // the order the rows arrive in does not change the outcome.
                                    if (iRes == 5 && color > 1) {
                                        select_color = true;
                                    }
                                }
                                if (select_color) {
                                    iRes = color;
                                }
                            } while (c.moveToNext());
                        }
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            return iRes;
        }

        /**
         * Takes the highest colour in the folder, but returns 4 whenever the maximum is above 4
         * and a colour-4 mark exists. For example, {2,4,6} gives 4, while {2,6} gives 6.
         */
        public static int maxColorInFolder(int folder_id) {
            int iMaxColor = Database.queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s>%d",
                    "MRK_FLAG_COLOR",
                    "MARKS",
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            ), 0);

            if (iMaxColor > 4 && Database.queryInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_FLAG_COLOR", 4,
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            ), 0) > 0) {
                return 4;
            }
            return iMaxColor;
        }

        /**
         * Same ranking as maxColor, limited to one element and catalogue. A null element returns
         * 0, while an element with no visible marks returns -1.
         */
        public static int maxColorForElement(Element yElement) {
            if (yElement == null)
                return 0;

            Cursor cursor = null;
            int iRes = -1;
            try {
                final String sql = String.format(
                    "SELECT DISTINCT(%s) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                    "MRK_FLAG_COLOR",
                    "MARKS",
                    "MRK_EL_ID",
                    yElement.getId(),
                    "MRK_CAT_ID",
                    yElement.getCatalogId(),
                    "MRK_SEND_STATUS", -1
                );

                cursor = Database.query(sql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {

                        if (cursor.moveToNext()) {
                            do {
                                int iColor = cursor.getInt(0);
                                boolean bSet = (iColor > iRes);
                                if (bSet) {
                                    if (iColor == 5) {
                                        if (iRes > 1)
                                            bSet = false;
                                    }
                                }
                                else {
                                    if (iRes == 5) {
                                        if (iColor > 1)
                                            bSet = true;
                                    }
                                }
                                if (bSet)
                                    iRes = iColor;
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return iRes;
        }

        public static String groupedRemind() {
            // Returns SQL for the earliest positive reminder date per element and category pair.
            String sql = String.format("SELECT %s, %s, MIN(%s) FROM %s WHERE %s>0 AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID",
                    "MRK_CAT_ID",
                    "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_DATEREMIND",
                    "MRK_SEND_STATUS", -1,
                    "MRK_EL_ID",
                    "MRK_CAT_ID"
            );
            return sql;
        }

        public static String minMaxRemind(int el_id, int cat_id) {
            // Returns SQL for the first and last positive reminder dates of one element.
            String sql = String.format("SELECT MIN(%s), MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s>%d AND %s>0",
                    "MRK_DATEREMIND", "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_EL_ID", el_id,
                    "MRK_CAT_ID", cat_id,
                    "MRK_SEND_STATUS", -1,
                    "MRK_DATEREMIND"
            );

            return sql;
        }

        public static String minMaxRemindAll() {
            // Returns SQL for the first and last positive reminder dates over all visible marks.
            String sql = String.format("SELECT MIN(%s), MAX(%s) FROM %s WHERE %s>%d AND %s>0",
                    "MRK_DATEREMIND",
                    "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_SEND_STATUS", -1,
                    "MRK_DATEREMIND"
            );
            return sql;
        }

        /**
         * Returns the earliest reminder strictly after the given date, or 0.
         */
        public static int minRemindAfter(int after_datereminded) {
            String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s>%d AND %s>%d",
                    "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_SEND_STATUS", -1,
                    "MRK_DATEREMIND", after_datereminded
            );
            int iDate = Database.queryInt(sql, 0);
            return iDate;
        }

        public static int minRemindFolder(int folder_id) {
            // Returns the earliest positive reminder date in a folder, or 0.
            String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s>%d AND %s>0",
                    "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1,
                    "MRK_DATEREMIND"
            );
            int iDate = Database.queryInt(sql, 0);
            return iDate;
        }

        public static int countCat2() {
            // Counts visible marks with MRK_CAT_ID 2.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_CAT_ID", 2,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        public static int countByCatEl(int cat_id, int el_id) {
            // Counts visible marks for one category and element pair.
            return Database.queryInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_CAT_ID", cat_id,
                    "MRK_EL_ID", el_id,
                    "MRK_SEND_STATUS", -1
            ), 0);
        }

        public static int countByCatElFolder(int cat_id, int el_id, int folder_id) {
            // Counts the same pair as countByCatEl, narrowed to one folder.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_CAT_ID", cat_id,
                    "MRK_EL_ID", el_id,
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * The column name is inserted as given. Returns SQL for one mark by increment id.
         */
        public static String selectColumnById(String field, int mark_incr_id) {
            return String.format("SELECT %s FROM %s WHERE %s=%d",
                    field,
                    "MARKS",
                    "MRK_INCREMENT_ID", mark_incr_id
            );
        }

        /**
         * Same as selectColumnById, addressed by the serid and numid pair.
         */
        public static String selectColumnBySerNum(String field, int mark_serid, int mark_numid) {
            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    field,
                    "MARKS",
                    "MRK_SERID", mark_serid,
                    "MRK_NUMID", mark_numid
            );
        }

        /**
         * Writing -1 hides the mark from every query here that filters MRK_SEND_STATUS>-1.
         * MRK_DATEMOD changes only for a positive date.
         */
        public static String buildUpdateSendStatus(int mrkmessage_serid, int mrkmessage_numid, int date_modified) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            if (date_modified > 0) {
                qb.values.put("MRK_DATEMOD", date_modified);
            }
            qb.values.put("MRK_SEND_STATUS", -1);
            qb.where.put("MRK_SERID", mrkmessage_serid);
            qb.where.put("MRK_NUMID", mrkmessage_numid);

            return qb.buildUpdate();
        }

        /**
         * Returns the filled builder so the caller chooses how to build the statement. Serid,
         * numid and increment id are added only when non-negative. Every new mark starts with send
         * status 0, user date 0 and error code 0.
         */
        public static QueryBuilder buildInsertMark(
                int increment_id, int number, int idct, int kind, int mark_seccnt,
                int sender_id, int is_private,
                int cur_date, int color,
                int date_reminded, String captext,
                int id_folder, String json
        ) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            if (number >= 0)
                qb.values.put("MRK_SERID", number);
            if (idct >= 0)
                qb.values.put("MRK_NUMID", idct);

            if (increment_id >= 0) {
                qb.values.put("MRK_INCREMENT_ID", increment_id);
            }
            qb.values.put("MRK_SENDER_ID", sender_id);
            qb.values.put("MRK_CAT_ID", kind);
            qb.values.put("MRK_EL_ID", mark_seccnt);
            qb.values.put("MRK_PRIVATE", is_private);
            qb.values.put("MRK_DATEADD", cur_date);
            qb.values.put("MRK_DATEMOD", cur_date);

            qb.values.put("MRK_USER_DATEMOD", 0);
            qb.values.put("MRK_SEND_STATUS", 0);
            qb.values.put("MRK_FLAG_COLOR", color);
            qb.values.put("MRK_DATEREMIND", date_reminded);
            qb.values.put("MRK_TEXT", captext);
            qb.values.put("MRK_FOLDER_ID", id_folder);
            qb.values.put("MRK_SEND_ERROR_CODE", 0);
            qb.values.put("MRK_JSON", json);

            return qb;
        }

        /**
         * Returns UPDATE text for one mark. A colour of -1 or below keeps the stored colour, and a
         * non-positive date keeps MRK_DATEMOD. The reminder date is always written.
         */
        public static String buildUpdateMark(int mrkmessage_serid, int mrkmessage_numid, int color, int date_reminded, int date_modified) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SERID", mrkmessage_serid);
            qb.where.put("MRK_NUMID", mrkmessage_numid);
            // The update applies only while the stored MRK_USER_DATEMOD is below the incoming
            // date, so a row changed locally at a later time is left alone.
            qb.where.put("MRK_USER_DATEMOD" + "<", date_modified);

            if (date_modified > 0) {
                qb.values.put("MRK_DATEMOD", date_modified);
            }
            if (color > -1) {
                qb.values.put("MRK_FLAG_COLOR", color);
            }
            qb.values.put("MRK_DATEREMIND", date_reminded);
            qb.values.put("MRK_USER_DATEMOD", 0);
            qb.values.put("MRK_SEND_STATUS", 0);

            return qb.buildUpdate();
        }

        /**
         * Unlike buildUpdateMark, this overwrites every listed column unconditionally, with no
         * user-date guard.
         */
        public static String buildReplaceMark(int mark_ser_id, int mark_num_id,
                                              int is_private, int date_modified, int color,
                                              int date_reminded,
                                              String caption, String json)
        {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SERID", mark_ser_id);
            qb.where.put("MRK_NUMID", mark_num_id);

            qb.values.put("MRK_PRIVATE", is_private);
            qb.values.put("MRK_DATEMOD", date_modified);
            qb.values.put("MRK_FLAG_COLOR", color);
            qb.values.put("MRK_DATEREMIND", date_reminded);
            qb.values.put("MRK_USER_DATEMOD", 0);
            qb.values.put("MRK_SEND_STATUS", 0);
            qb.values.put("MRK_TEXT", caption);
            qb.values.put("MRK_JSON", json);

            return qb.buildUpdate();
        }

        /**
         * Sets any send status on one mark. A value of -1 hides the mark as buildUpdateSendStatus
         * does.
         */
        public static String updateSendStatus(int mark_serid, int mark_numid, long send_status) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d AND %s=%d",
                    "MARKS",
                    "MRK_SEND_STATUS", send_status,
                    "MRK_SERID", mark_serid,
                    "MRK_NUMID", mark_numid
            );
        }

        /**
         * Always joins with " AND ", even onto an empty base. That suits clauses appended after a
         * WHERE that already holds conditions.
         */
        public static String appendCondition(String base, String condition) {
            return joinConditions(base, condition, true);
        }

        public static String joinConditions(String base, String condition, boolean isFirst) {
            if (base == null || condition == null) return base;
            if (condition.length() == 0) return base;

            // For example, ("", "A", true) gives " AND A", ("", "A", false) gives "A", and ("X",
            // "A", false) gives "X AND A". A null or empty condition returns the base unchanged.
            boolean needAnd = base.length() != 0 || isFirst;
            return base + (needAnd ? " AND " : "") + condition;
        }

        /**
         * Returns the increment id of the mark with this key, or -1 when none is read.
         */
        public static int getIncrementId(int mark_serid, int mark_numid) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SERID", mark_serid);
            qb.where.put("MRK_NUMID", mark_numid);

            int result = Database.queryInt(qb.buildSelect(
                    "MRK_INCREMENT_ID"), -1);

            return result;
        }

        /**
         * Returns the text of a mark whose reminder is due, meaning positive and not later than
         * the current epoch seconds. Returns "" when none is due. The mark key is used only when
         * both parts are non-negative.
         */
        public static String selectRemindText(int cat_id, int el_id, int ser_id, int num_id) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            if (ser_id >= 0 && num_id >= 0) {
                qb.where.put("MRK_SERID", ser_id);
                qb.where.put("MRK_NUMID", num_id);
            }
            qb.where.put("MRK_EL_ID", el_id);
            qb.where.put("MRK_CAT_ID", cat_id);

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            qb.where.put("MRK_DATEREMIND" + ">", 0);

            long cur_date = System.currentTimeMillis() / 1000L;
            qb.where.put("MRK_DATEREMIND" + "<=", cur_date);

            String result = Database.queryString(
                    qb.buildSelect("MRK_TEXT"), ""
            );
            return result;
        }

        /**
         * Returns the visible mark with this key as whole rows.
         */
        public static String selectPending(int mark_serid, int mark_numid) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SERID", mark_serid);
            qb.where.put("MRK_NUMID", mark_numid);

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            return qb.buildSelect("*");
        }

        /**
         * Matches an increment id inside one element and category, visible rows only.
         */
        public static String selectByIncrement(int input_mark_incr_id, int el_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_INCREMENT_ID", input_mark_incr_id);
            qb.where.put("MRK_EL_ID", el_id);
            qb.where.put("MRK_CAT_ID", cat_id);

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            return qb.buildSelect("*");
        }

        /**
         * Lists the key pairs of every visible mark.
         */
        public static String selectSerNum() {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            return qb.buildSelect(
                    "MRK_SERID",
                    "MRK_NUMID"
            );
        }

        /**
         * Builds a full SELECT from optional filters joined with isFirst=false, so the first
         * condition gets no leading AND. For example, (0,0,3,2,true) gives "WHERE
         * MRK_SEND_STATUS>-1 AND MRK_FLAG_COLOR=3 AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=now".
         * markfilter_el_id is not read.
         */
        public static String buildSearch(int min_modification_date, int markfilter_el_id,
                                         int markfilter_kind_id, int flag_date_reminded,
                                         boolean only_sended
        ) {
            String where = "";

            if (only_sended) {
                where = joinConditions(where,
                        String.format("%s>%d",
                        "MRK_SEND_STATUS", -1),
                        false
                );
            }

            // Фильтр по цвету
            if (markfilter_kind_id > 0) {
                where = joinConditions(where,
                        String.format("%s=%d",
                                "MRK_FLAG_COLOR",
                                markfilter_kind_id
                        )
                        , false
                );
            }

            // Фильтр по напоминанию
            if (flag_date_reminded > 0) {
                where = joinConditions(where,
                        String.format("%s>%d",
                                "MRK_DATEREMIND",
                                0
                        )
                        , false
                );
                // Mode 2 narrows reminders to those due by now. Any other positive mode only
                // requires a reminder to be set.
                if (flag_date_reminded == 2) {
                    long date_cur = System.currentTimeMillis() / 1000L;

                    where = joinConditions(where, String.format("%s<=%d",
                                    "MRK_DATEREMIND", date_cur
                            ), false
                    );
                }
            }

            String sql_match_details = "";
            if (min_modification_date > 0) {
                sql_match_details = String.format("%s>%d",
                        "MRK_DATEMOD",
                        min_modification_date
                );
            }

            if (sql_match_details.length() > 0) {
                // joinConditions with an empty condition returns its empty base, so this prefix is
                // always "" and the date condition is appended alone.
                String str_condition1 = joinConditions("", "", false);

                where = joinConditions(where,
                        str_condition1 + sql_match_details, false
                );
            }

            // With no filters, the statement carries no WHERE at all and lists every mark, newest
            // modification first.
            String sql_where = "";
            if (where.length() > 0)
                sql_where = "WHERE " + where;

            String result = String.format("SELECT * FROM %s %s ORDER BY %s DESC",
                    "MARKS",
                    sql_where,
                    "MRK_DATEMOD"
            );

            return result;
        }

        /**
         * Returns visible marks with a positive colour.
         */
        public static String selectChanged() {
            return String.format("SELECT * FROM %s WHERE %s>%d AND %s>%d",
                    "MARKS",

                    "MRK_SEND_STATUS", -1,
                    "MRK_FLAG_COLOR", 0
            );
        }

        /**
         * Returns visible marks with any reminder set, due or not.
         */
        public static String selectRemindDue() {
            return String.format("SELECT * FROM %s WHERE %s>%d AND %s>%d",
                    "MARKS",

                    "MRK_SEND_STATUS", -1,
                    "MRK_DATEREMIND", 0
            );
        }

        public static String countRemindGrouped(long cur_date) {
            // Counts due reminders per element and category up to the given time, visible marks
            // only.
            return String.format("SELECT %s, %s, COUNT(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d GROUP BY %s, %s",

                    "MRK_EL_ID", "MRK_CAT_ID", "MRK_DATEREMIND",
                    "MARKS",

                    "MRK_DATEREMIND", "MRK_DATEREMIND", cur_date,

                    "MRK_SEND_STATUS", -1,

                    "MRK_EL_ID", "MRK_CAT_ID"
            );
        }

        /**
         * Same due-reminder conditions as selectRemindText, but returns whole rows for one
         * category and element.
         */
        public static String selectDueByCat(int cat_id, int el_id) {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_CAT_ID", cat_id);
            qb.where.put("MRK_EL_ID", el_id);

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            qb.where.put("MRK_DATEREMIND" + ">", 0);

            long cur_date = System.currentTimeMillis() / 1000L;
            qb.where.put("MRK_DATEREMIND" + "<=", cur_date);

            return qb.buildSelect("*");
        }

        public static String selectSendStatusIn() {
            QueryBuilder qb = new QueryBuilder("MARKS");

            // Selects marks whose send status is one of 2, -2, 3 or 4, as passed to QueryBuilder
            // in an array.
            qb.where.put("MRK_SEND_STATUS", new int[]{2, -2, 3, 4});
            return qb.buildSelect("*");
        }

        /**
         * One row per category and element, newest modification first through the MAX_DATE alias.
         */
        public static String selectCatEl() {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            qb.setGroupBy("MRK_CAT_ID", "MRK_EL_ID");
            qb.setOrderBy("MAX_DATE DESC");

            String sql = qb.buildSelect(
                    "MRK_CAT_ID",
                    "MRK_EL_ID",
                    "MRK_INCREMENT_ID",
                    String.format("MAX(%s) AS MAX_DATE", "MRK_DATEMOD"),
                    "MRK_DATEADD",

                    "MRK_SEND_STATUS",
                    "MRK_TEXT",
                    "MRK_FLAG_COLOR",

                    "MRK_DATEREMIND",
                    "MRK_FOLDER_ID",
                    "MRK_SERID",
                    "MRK_NUMID"
            );
            return sql;
        }

        public static String selectDistinctColors() {
            // Returns the distinct colours of visible marks in ascending order.
            String sql = String.format("SELECT DISTINCT %s FROM %s WHERE %s>%d ORDER BY %s ASC",
                    "MRK_FLAG_COLOR",
                    "MARKS",
                    "MRK_SEND_STATUS", -1,
                    "MRK_FLAG_COLOR"
            );
            return sql;
        }

        public static String selectColorsByEl(int mark_el_id, int mark_cat_id) {
            // Same as selectDistinctColors, limited to one element and catalogue.
            String sql = String.format("SELECT DISTINCT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d ORDER BY %s ASC",
                    "MRK_FLAG_COLOR",
                    "MARKS",

                    "MRK_EL_ID", mark_el_id,
                    "MRK_CAT_ID", mark_cat_id,

                    "MRK_SEND_STATUS", -1,
                    "MRK_FLAG_COLOR"
            );
            return sql;
        }

        /**
         * Filters are joined with appendCondition, so each one starts with " AND " and follows the
         * element WHERE. markfilter_el_id is not read. A null element yields "" instead of SQL.
         */
        public static String buildQueryForElement(
                Element yElement, int min_modification_date,
                int markfilter_el_id, int color_filter,
                int flag_date_reminded, boolean only_sended
        ) {
            if (yElement == null) return "";

            String where = "";
            if (only_sended)
            where = appendCondition(where,
                    String.format("%s>%d",
                            "MRK_SEND_STATUS",
                            -1
                    )
            );

            if (color_filter > 0) {
                where = appendCondition(where,
                        String.format("%s=%d",
                                "MRK_FLAG_COLOR",
                                color_filter
                        )
                );
            }
            if (flag_date_reminded > 0) {
                where = appendCondition(where,
                        String.format("%s>%d",
                                "MRK_DATEREMIND",
                                0
                        )
                );
                if (flag_date_reminded == 2) {
                    long date_cur = System.currentTimeMillis() / 1000L;
                    where = appendCondition(where,
                            String.format("%s<=%d", "MRK_DATEREMIND", date_cur)
                    );
                }
            }

            String sql_match_details = "";
            if (min_modification_date > 0) {
                sql_match_details = String.format("%s>%d",
                        "MRK_DATEMOD", min_modification_date
                );
            }

            if (sql_match_details.length() > 0) {
                String str_condition1 = joinConditions("", "", false);

                sql_match_details = str_condition1 + sql_match_details;
                where = appendCondition(where, sql_match_details);
            }

            // The columns are read by position, so their order here is what callers index into.
            String str_t1 = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ",
                    "MRK_INCREMENT_ID",
                    "MRK_DATEADD",
                    "MRK_DATEMOD",
                    "MRK_SEND_STATUS",
                    "MRK_FLAG_COLOR",
                    "MRK_DATEREMIND",
                    "MRK_TEXT",
                    "MRK_FOLDER_ID",
                    "MRK_SERID",
                    "MRK_NUMID",

                    "MARKS"
            );

            String str_t2 = String.format("WHERE %s=%d AND %s=%d ",
                    "MRK_EL_ID", yElement.getId(),
                    "MRK_CAT_ID", yElement.getCatalogId()
            );

            // For element 7 in catalogue 2 with only_sended, the result reads "... WHERE
            // MRK_EL_ID=7 AND MRK_CAT_ID=2  AND MRK_SEND_STATUS>-1 ORDER BY MRK_DATEADD DESC".
            return (str_t1 + str_t2 + where + " ORDER BY " + "MRK_DATEADD" + " DESC");
        }

        /**
         * Returns marks of one element changed since a point, by increment id, by modification
         * date, or by either. A null element yields "".
         */
        public static String buildQueryBySince(
                final Element yElement, final int approach_counter, final int min_modification_date,
                final boolean only_sended
        ) {
            if (yElement == null) return "";

            String where = "";

            if (only_sended)
            where = appendCondition(where,
                    String.format("%s>%d",
                            "MRK_SEND_STATUS",
                            -1
                    )
            );

            String sql_match_details = "";
            String sql_match_details2 = "";
            if (approach_counter > 0) {
                sql_match_details = String.format("%s>%d",
                        "MRK_INCREMENT_ID",
                        approach_counter
                );
            }
            if (min_modification_date > 0) {
                sql_match_details2 = String.format("%s>%d",
                        "MRK_DATEMOD",
                        min_modification_date
                );
            }

            if (sql_match_details.length() > 0 || sql_match_details2.length() > 0) {
                // With only one bound, that bound is used alone. For example, approach 5 with date
                // 0 gives "MRK_INCREMENT_ID>5".
                if (sql_match_details.length() <= 0 || sql_match_details2.length() <= 0) {
                    String str_condition1 = joinConditions("", "", false);
                    sql_match_details = str_condition1 + sql_match_details;
                    sql_match_details += sql_match_details2;
                }
                else {
                    // With both bounds, either one is enough. For example, (5,100) gives
                    // "(MRK_INCREMENT_ID>5 OR MRK_DATEMOD>100)".
                    sql_match_details = "(" + sql_match_details;
                    sql_match_details += " OR " + sql_match_details2;
                    sql_match_details += ")";
                }

                where = appendCondition(where, sql_match_details);
            }

            // The column order differs from buildQueryForElement, with SERID and NUMID before
            // FOLDER_ID, so positional readers must follow this order.
            String str_t1 = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ",
                    "MRK_INCREMENT_ID",
                    "MRK_DATEADD",
                    "MRK_DATEMOD",
                    "MRK_SEND_STATUS",
                    "MRK_FLAG_COLOR",
                    "MRK_DATEREMIND",
                    "MRK_TEXT",
                    "MRK_SERID",
                    "MRK_NUMID",
                    "MRK_FOLDER_ID",
                    "MARKS"
            );

            String str_t2 = String.format("WHERE %s=%d AND %s=%d ",
                    "MRK_EL_ID", yElement.getId(),
                    "MRK_CAT_ID", yElement.getCatalogId()
            );

            return (str_t1 + str_t2 + where + " ORDER BY " + "MRK_DATEMOD" + " DESC");
        }


        public static String selectByFolder(int folder_id) {
            // Returns the visible marks of one folder.
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s>%d",
                    "MARKS",
                    "MRK_FOLDER_ID", folder_id,
                    "MRK_SEND_STATUS", -1
            );
        }

        /**
         * Returns every due reminder across all elements, newest added first.
         */
        public static String selectDueRemind() {
            QueryBuilder qb = new QueryBuilder("MARKS");

            qb.where.put("MRK_SEND_STATUS" + ">", -1);
            qb.where.put("MRK_DATEREMIND" + ">", 0);

            long cur_date = System.currentTimeMillis() / 1000L;
            qb.where.put("MRK_DATEREMIND" + "<=", cur_date);

            qb.setOrderBy("MRK_DATEADD" + " DESC");
            return qb.buildSelect("*");
        }

        public static String groupedMaxRemind(long cur_date) {
            // Returns the latest due reminder per element and category up to the given time.
            return String.format("SELECT %s, %s, MAX(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID", "MRK_DATEREMIND",
                    "MARKS",

                    "MRK_DATEREMIND", "MRK_DATEREMIND", cur_date,
                    "MRK_SEND_STATUS", -1,

                    "MRK_EL_ID", "MRK_CAT_ID"
            );
        }

        public static String groupedByEl() {
            // Lists element and category pairs that have at least one visible mark with a positive
            // colour.
            return String.format("SELECT %s, %s FROM %s WHERE %s>0 AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID",
                    "MARKS",

                    "MRK_FLAG_COLOR",
                    "MRK_SEND_STATUS", -1,

                    "MRK_EL_ID", "MRK_CAT_ID"
            );
        }

        public static int countDue(long cur_date) {
            // Counts due reminders over all visible marks up to the given time.
            String sql = String.format("SELECT COUNT(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d",
                    "MRK_DATEREMIND",
                    "MARKS",
                    "MRK_DATEREMIND", "MRK_DATEREMIND", cur_date,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, 0);
        }

        public static int maxRemindByIds(int serid, int numid) {
            // Returns the reminder date of the visible mark with this key, or -1.
            String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                    "MRK_DATEREMIND", "MARKS",
                    "MRK_SERID", serid,
                    "MRK_NUMID", numid,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, -1);
        }

        public static int colorByIds(int serid, int numid) {
            // Returns the colour of the visible mark with this key, or -1 when it is hidden or
            // missing.
            String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                    "MRK_FLAG_COLOR", "MARKS",
                    "MRK_SERID", serid,
                    "MRK_NUMID", numid,
                    "MRK_SEND_STATUS", -1
            );
            return Database.queryInt(sql, -1);
        }

        public static String selectById(int serid, int numid) {
            // Unlike selectPending, this has no send-status filter, so hidden marks are returned
            // too.
            QueryBuilder qb = new QueryBuilder("MARKS");
            qb.where.put("MRK_SERID", serid);
            qb.where.put("MRK_NUMID", numid);
            return qb.buildSelect("*");
        }
    }

    // Таблица msg_push
    public static class MsgPush {

        /**
         * One row per user with the newest MP_DATE as MAX_DATE, newest user first. The numbered
         * comments give the column positions callers read.
         */
        public static String selectLatestPerUser() {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.setGroupBy("MP_USER_ID");
            qb.setOrderBy("MAX_DATE DESC");

            String sql = qb.buildSelect(
                    "MP_SER_ID", //0
                    "MP_NUM_ID", //1
                    "MP_USER_ID", //2

                    String.format("MAX(%s) AS MAX_DATE", "MP_DATE"), //3
                    "MP_TEXT", //4
                    "MP_USER_NAME" //5
            );
            return sql;
        }

        /**
         * Lists push rows whose serid and numid pair exists in MSGS.
         */
        public static String joinWithMsgs() {
            String str_tn = "MSG_PUSH";
            String str_tn2 = "MSGS";
            return String.format("SELECT %s.%s,%s.%s,%s.%s FROM %s, %s WHERE %s.%s=%s.%s AND %s.%s=%s.%s",
                    str_tn, "MP_SER_ID",
                    str_tn, "MP_NUM_ID",
                    str_tn, "MP_USER_ID",

                    str_tn, str_tn2,

                    str_tn, "MP_SER_ID",
                    str_tn2, "MSG_SER_ID",

                    str_tn, "MP_NUM_ID",
                    str_tn2, "MSG_NUM_ID"
            );
        }

        /**
         * Returns all pushes of one user, oldest first.
         */
        public static String selectByUser(int user_id) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_USER_ID", user_id);

            qb.setOrderBy("MP_DATE");
            return qb.buildSelect("*");
        }

        /**
         * Returns each distinct notification id once.
         */
        public static String distinctNotifications() {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");
            return qb.buildSelect("DISTINCT " + "MP_NOTIFICATION_ID");
        }

        /**
         * Returns every push, oldest first.
         */
        public static String selectOrdered() {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.setOrderBy("MP_DATE");
            return qb.buildSelect("*");
        }

        /**
         * Returns the DELETE text for one push key.
         */
        public static String deleteByKeyQuery(int msg_serid, int msg_numid) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_SER_ID", msg_serid);
            qb.where.put("MP_NUM_ID", msg_numid);

            return qb.buildDelete();
        }

        /**
         * 0 is the fallback when the push is missing.
         */
        public static int getFlag(int msg_serid, int msg_numid) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");
            qb.where.put("MP_SER_ID", msg_serid);
            qb.where.put("MP_NUM_ID", msg_numid);

            return Database.queryInt(qb.buildSelect("MP_FLAG"), 0);
        }

        /**
         * Returns the newest push date for a user, or 0.
         */
        public static int maxDateByUser(int user_id) {
            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "MP_DATE",
                    "MSG_PUSH",
                    "MP_USER_ID", user_id
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Returns SQL for the highest notification id.
         */
        public static String maxNotificationIdQuery() {
            return String.format("SELECT Max(%s) FROM %s",
                    "MP_NOTIFICATION_ID",
                    "MSG_PUSH"
            );
        }

        /**
         * Reads MP_NOTIFICATION_ID from a row of this user, with -1 when none is read. No ordering
         * is given.
         */
        public static int lastNotificationId(int user_id) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");
            qb.where.put("MP_USER_ID", user_id);

            return Database.queryInt(qb.buildSelect("MP_NOTIFICATION_ID"), -1);
        }

        /**
         * Counts pushes still at read status 0; markRead writes 1.
         */
        public static int countUnread() {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=0",
                    "MSG_PUSH",
                    "MP_READ_STATUS"
            );

            int res = Database.queryInt(sql, 0);
            return res;
        }

        /**
         * Returns whole rows for one push key.
         */
        public static String selectByKey(int msg_serid, int msg_numid) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_SER_ID", msg_serid);
            qb.where.put("MP_NUM_ID", msg_numid);

            return qb.buildSelect("*");
        }

        /**
         * Returns the unread pushes of a user as five columns, in the order listed.
         */
        public static String selectUnreadByUser(int user_id) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_USER_ID", user_id);
            qb.where.put("MP_READ_STATUS", 0);

            return qb.buildSelect(
                    "MP_SER_ID",
                    "MP_NUM_ID",
                    "MP_DATE",
                    "MP_TEXT",
                    "MP_USER_NAME"
            );
        }

        public static String selectUnreadFiltered(int user_id, int history_serid, int history_numid) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            // The push key narrows the result only when both parts are non-negative.
            if (history_serid >= 0 && history_numid >= 0) {
                qb.where.put("MP_SER_ID", history_serid);
                qb.where.put("MP_NUM_ID", history_numid);
            }
            qb.where.put("MP_USER_ID", user_id);
            qb.where.put("MP_READ_STATUS", 0);

            return qb.buildSelect(
                    "MP_SER_ID",
                    "MP_NUM_ID",
                    "MP_DATE",
                    "MP_TEXT",
                    "MP_USER_NAME"
            );
        }

        /**
         * New pushes start unread and not notified. Text and user name pass through
         * Database.sanitize. The long returned by Database.insert is narrowed to int.
         */
        public static int insertPush(
                int msg_serid, int msg_numid,
                int user_id, int msg_date, int msg_flag, String msg_text,
                int notification_id, String user_name
        ) {
            ContentValues values = new ContentValues();
            values.put("MP_SER_ID", msg_serid);
            values.put("MP_NUM_ID", msg_numid);
            values.put("MP_USER_ID", user_id);
            values.put("MP_DATE", msg_date);
            values.put("MP_FLAG", msg_flag);
            values.put("MP_TEXT", Database.sanitize(msg_text));
            values.put("MP_NOTIFICATION_ID", notification_id);
            values.put("MP_READ_STATUS", 0);
            values.put("MP_USER_NAME", Database.sanitize(user_name));
            values.put("MP_NOTIFIED_STATUS", 0);

            return (int)Database.insert(
                    "MSG_PUSH",
                    null,
                    values
            );
        }

        /**
         * Counts rows for the key; any count above zero means present.
         */
        public static boolean existsPush(int ser_id, int num_id) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_SER_ID", ser_id);
            qb.where.put("MP_NUM_ID", num_id);

            return (Database.queryInt(qb.buildSelect("count(*)"), 0) > 0);
        }

        /**
         * Sets read status 1, which removes the push from countUnread and the unread selects.
         */
        public static void markRead(int ser_id, int num_id) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.where.put("MP_SER_ID", ser_id);
            qb.where.put("MP_NUM_ID", num_id);

            qb.values.put("MP_READ_STATUS", 1);
            Database.execSql(qb.buildUpdate());
        }

        /**
         * Changes only MP_FLAG, the value getFlag reads.
         */
        public static void updateFlag(int ser_id, int num_id, int flag) {
            QueryBuilder qb = new QueryBuilder("MSG_PUSH");

            qb.values.put("MP_FLAG", flag);

            qb.where.put("MP_SER_ID", ser_id);
            qb.where.put("MP_NUM_ID", num_id);

            Database.execSql(qb.buildUpdate());
        }

    }

    // Таблица msgs
    public static class Msgs {
        /**
         * Moves every message in old_status to new_status and stamps the operation id. Only the
         * text is returned.
         */
        public static String updateStatus(int old_status, int new_status, int operation_increment_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.values.put("MSG_SERSTATUS", new_status);
            qb.where.put("MSG_SERSTATUS", old_status);

            qb.values.put("OPERATION_INCREMENT_ID", operation_increment_id);

            return qb.buildUpdate();
        }

        /**
         * Updates one user's messages in one direction dated no later than max_date.
         */
        public static String updateStatusFilter(
                int user_id,
                int max_date, int direction,
                int new_status, int when_current_status_below, int new_sermod_status,
                int operation_increment_id
        ) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.values.put("MSG_SERSTATUS", new_status);
            qb.values.put("MSG_SERMODSTATUS", new_sermod_status);

            qb.values.put("OPERATION_INCREMENT_ID", operation_increment_id);

            qb.where.put("MSG_USER_ID", user_id);
            qb.where.put("MSG_DIRECTION", direction);

            qb.where.put("MSG_DATE" + "<=", max_date);

            // Only rows below the threshold change, and status -1 rows are never touched.
            qb.where.put("MSG_SERSTATUS" + "<", when_current_status_below);
            qb.where.put("MSG_SERSTATUS" + "<>", -1);

            return qb.buildUpdate();
        }

        /**
         * Returns UPDATE text for one message key, setting both statuses and the operation id.
         */
        public static String updateStatusSql(int mess_ser_id, int mess_num_id, int status, int sermod_status, int operation_increment_id) {
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d WHERE %s=%d AND %s=%d",
                    "MSGS",
                    "MSG_SERSTATUS", status,
                    "MSG_SERMODSTATUS", sermod_status,

                    "OPERATION_INCREMENT_ID", operation_increment_id,

                    "MSG_SER_ID", mess_ser_id,
                    "MSG_NUM_ID", mess_num_id
            );
        }

        /**
         * Returns the MSG_USER_ID of this message, or -1.
         */
        public static int getUserId(int mess_ser_id, int mess_num_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");
            qb.where.put("MSG_SER_ID", mess_ser_id);
            qb.where.put("MSG_NUM_ID", mess_num_id);
            return Database.queryInt(qb.buildSelect("MSG_USER_ID"), -1);
        }

        /**
         * -1 is the fallback, so a failed read gives false.
         */
        public static boolean existsMsg(int msg_ser_id, int msg_num_id) {
            String sql = String.format(
                    "SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d",
                    "MSGS",
                    "MSG_SER_ID", msg_ser_id,
                    "MSG_NUM_ID", msg_num_id
            );
            return (Database.queryInt(sql, -1) > 0);
        }

        /**
         * One row per user among messages with status below 3, newest first through MAX_DATE. The
         * numbered comments give column positions.
         */
        public static String selectLatestPerUser() {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_SERSTATUS" + "<", 3);

            qb.setGroupBy("MSG_USER_ID");
            qb.setOrderBy("MAX_DATE DESC");

            String sql = qb.buildSelect(
                    "MSG_SER_ID", //0
                    "MSG_NUM_ID", //1
                    "MSG_USER_ID", //2

                    String.format("MAX(%s) AS MAX_DATE", "MSG_DATE"), //3
                    "MSG_DIRECTION", //4
                    "MSG_SERSTATUS", //5

                    "MSG_SERMODSTATUS",
                    "MSG_CONTENT",
                    "OPERATION_INCREMENT_ID"
            );
            return sql;
        }

        /**
         * Returns the key pairs of messages in one status.
         */
        public static String selectSerByStatus (int msg_serstatus) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_SERSTATUS", msg_serstatus);
            return qb.buildSelect("MSG_SER_ID", "MSG_NUM_ID");
        }

        /**
         * Messages of a user with status below 3 that are new by either counter, oldest first. For
         * example, incr 10 and op 4 keep a row with increment 12 even if its operation id is 2.
         */
        public static String selectBeforeIncr(
                int user_id, int incr_id,
                int operation_increment_id)
        {
            String sql = String.format("SELECT * FROM %s WHERE %s=%d AND %s<%d " +
                            "AND ((%s>%d) OR (%s>%d)) " +
                            "ORDER BY %s",
                    "MSGS",
                    "MSG_USER_ID", user_id,
                    "MSG_SERSTATUS", 3,

                    "MSG_INCREMENT_ID", incr_id,
                    "OPERATION_INCREMENT_ID", operation_increment_id,

                    "MSG_DATE"
            );
            return sql;
        }

        /**
         * Returns a user's messages past the operation id, oldest first.
         */
        public static String selectByUserAfter(int user_id, int operation_increment_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("OPERATION_INCREMENT_ID" + ">", operation_increment_id);
            qb.where.put("MSG_USER_ID", user_id);

            qb.setOrderBy("MSG_DATE");
            return qb.buildSelect("*");
        }

        /**
         * A max_date of 0 or below drops the date bound, and a limit of 0 or below drops LIMIT.
         * Rows come newest first.
         */
        public static String selectPageBefore(int user_id, int max_date, int limit) {
            String sql_limit = "";
            if (limit > 0) {
                sql_limit = " LIMIT " + String.valueOf(limit);
            }

            String sql_maxdate = "";
            if (max_date > 0) {
                sql_maxdate = String.format(" AND %s<=%d",
                        "MSG_DATE",
                        max_date
                );
            }

            String sql = String.format(
                    "SELECT * FROM %s WHERE %s=%d%s AND %s<%d ORDER BY %s DESC%s",

                    "MSGS",
                    "MSG_USER_ID", user_id,

                    sql_maxdate,
                    "MSG_SERSTATUS", 3,

                    "MSG_DATE",
                    sql_limit
            );
            return sql;
        }

        /**
         * The same as selectPageBefore without any date bound.
         */
        public static String selectPage(int user_id, int limit) {
            String sql_limit = "";
            if (limit > 0) {
                sql_limit = " LIMIT " + String.valueOf(limit);
            }

            String sql = String.format(
                "SELECT * FROM %s WHERE %s=%d AND %s<%d ORDER BY %s DESC%s",

                "MSGS",
                "MSG_USER_ID", user_id,

                "MSG_SERSTATUS", 3,

                "MSG_DATE",
                sql_limit
            );
            return sql;
        }

        /**
         * Returns messages with direction 1 and status 1 for one user, oldest first.
         */
        public static String selectUnreadForUser(int user_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_USER_ID", user_id);
            qb.where.put("MSG_DIRECTION", 1);
            qb.where.put("MSG_SERSTATUS", 1);

            qb.setOrderBy("MSG_DATE");
            return qb.buildSelect("*");
        }

        /**
         * Returns each user that has a message with status below 3.
         */
        public static String distinctUsersOpen() {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_SERSTATUS" + "<", 3);
            return qb.buildSelect("DISTINCT " + "MSG_USER_ID");
        }

        /**
         * Returns the MSG_DATE of the message with this key while its status is below 3, or -1.
         */
        public static int minDateByKey(int msg_ser_id, int msg_num_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_SER_ID", msg_ser_id);
            qb.where.put("MSG_NUM_ID", msg_num_id);

            qb.where.put("MSG_SERSTATUS" + "<", 3);

            return Database.queryInt(qb.buildSelect("MSG_DATE"), -1);
        }

        public static int minDateForUser(int user_id) {
            // Considers only rows with positive MSG_SER_ID. 0 is the fallback.
            String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s>0",
                    "MSG_DATE",
                    "MSGS",
                    "MSG_USER_ID", user_id,
                    "MSG_SER_ID"
            );
            return Database.queryInt(sql, 0);
        }

        public static int minDateUnread(int user_id) {
            // Earliest date among this user's direction-1, status-1 messages, or -1 when there are
            // none.
            String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                    "MSG_DATE",
                    "MSGS",

                    "MSG_USER_ID", user_id,
                    "MSG_DIRECTION", 1,
                    "MSG_SERSTATUS", 1
            );
            return Database.queryInt(sql, -1);
        }

        public static boolean hasOpenMsgs(int user_id) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            // Counts messages with status below 3; any count above zero gives true.
            String sql = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s=%d AND %s<%d",
                "MSGS",
                "MSG_USER_ID", user_id,
                "MSG_SERSTATUS", 3
            );
            return (Database.queryInt(sql, 0) > 0);
        }

        public static int maxDateForUser(int user_id) {
            // Newest message date of a user over all statuses, or 0.
            String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "MSG_DATE",
                    "MSGS",
                    "MSG_USER_ID", user_id
            );
            return (Database.queryInt(sql, 0));
        }

        public static String lastContent(int user_id) {
            // Content of the newest direction-1 message with status below 3, or "" when none
            // exists.
            String sql = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s<%d ORDER BY %s DESC LIMIT 1",
                "MSG_CONTENT",
                "MSGS",
                "MSG_USER_ID", user_id,
                "MSG_DIRECTION", 1,
                "MSG_SERSTATUS", 3,
                "MSG_DATE"
            );
            return (Database.queryString(sql, ""));
        }

        public static String selectRecentIds(int user_id, int limit) {
            // Returns key and date columns of the newest messages with status below 3. A limit of
            // 0 or below adds no LIMIT.
            String sql_filter = "";
            if (limit > 0) {
                sql_filter = " LIMIT " + String.valueOf(limit);
            }

            String sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s=%d AND %s<%d ORDER BY %s DESC%s",
                    "MSG_SER_ID",
                    "MSG_NUM_ID",
                    "MSG_DATE",

                    "MSGS",

                    "MSG_USER_ID", user_id,
                    "MSG_SERSTATUS", 3,


                    "MSG_DATE",
                    sql_filter
            );
            return sql;
        }

        public static int maxIncrementForUser(int user_id) {
            // Returns the highest MSG_INCREMENT_ID for the user, or -1.
            return Database.queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "MSG_INCREMENT_ID",
                    "MSGS",
                    "MSG_USER_ID",
                    user_id
            ), -1);
        }


        public static int maxOperationForUser(int user_id) {
            // Returns the highest operation id for the user, or -1.
            return Database.queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "OPERATION_INCREMENT_ID",
                    "MSGS",
                    "MSG_USER_ID",
                    user_id
            ), -1);
        }

        public static int minDateOpen(int user_id) {
            // Earliest date among the user's messages with status below 3, or 0.
            String sql = String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s<%d",
                    "MSG_DATE",
                    "MSGS",
                    "MSG_USER_ID", user_id,
                    "MSG_SERSTATUS", 3
            );
            return Database.queryInt(sql, 0);
        }

        public static String maxDateSer() {
            // Returns SQL for the newest date among rows with positive MSG_SER_ID.
            return String.format("SELECT Max(%s) FROM %s WHERE %s>0",
                    "MSG_DATE",
                    "MSGS",
                    "MSG_SER_ID"
            );
        }

        public static String maxIncrementAll() {
            // Returns SQL for the highest MSG_INCREMENT_ID.
            return String.format("SELECT Max(%s) FROM %s",
                    "MSG_INCREMENT_ID",
                    "MSGS"
            );
        }

        public static String maxSermodStatus() {
            // Returns SQL for the highest MSG_SERMODSTATUS among rows with positive MSG_SER_ID.
            return String.format("SELECT Max(%s) FROM %s WHERE %s>0",
                    "MSG_SERMODSTATUS",
                    "MSGS",
                    "MSG_SER_ID"
            );
        }

        public static String selectByKeys(int mess_ser_id, int mess_num_id) {
            // Returns whole rows for one message key, whatever the status.
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d",
                    "MSGS",

                    "MSG_SER_ID", mess_ser_id,
                    "MSG_NUM_ID", mess_num_id
            );
        }

        /**
         * Returns the content of one message belonging to the given user, only while its status is
         * below 3.
         */
        public static String selectContentByUser(int user_id, int serid, int numid) {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.where.put("MSG_SER_ID", serid);
            qb.where.put("MSG_NUM_ID", numid);
            qb.where.put("MSG_USER_ID", user_id);

            qb.where.put("MSG_SERSTATUS" + "<", 3);

            return qb.buildSelect("MSG_CONTENT");
        }

        public static int countOutgoingPending() {
            int iRes = -1;
            // Counts direction-1 messages with status below 2. 0 is the fallback.
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s<%d",
                    "MSGS",
                    "MSG_DIRECTION", 1,
                    "MSG_SERSTATUS", 2
            );
            iRes = Database.queryInt(sql, 0);
            return iRes;
        }

        public static int countByUserDate(int user_id, int date, boolean earliest) {
            // true gives "<=" and false gives ">=". For example, (9, 500, true) counts
            // direction-1, status-1 messages dated up to 500.
            String sql_message_date = String.format(" AND %s%s%d",
                    "MSG_DATE",
                    earliest ? "<=" : ">=",
                    date
            );

            final String sql =
            String.format(
                    "SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d%s",
                    "MSGS",
                    "MSG_USER_ID", user_id,
                    "MSG_DIRECTION", 1,

                    "MSG_SERSTATUS", 1,
                    sql_message_date
            );
            return Database.queryInt(sql, 0);
        }

        /**
         * Like updateStatusFilter, but the threshold is new_status itself, so only rows below it
         * change. For example, new_status 2 updates rows at 0 or 1, leaves 2 and above as they
         * are, and never touches -1.
         */
        public static String updateStatusByUser(
                int user_id, int max_date, int direction,
                int new_status,
                int new_sermod_status, int operation_increment_id)
        {
            QueryBuilder qb = new QueryBuilder("MSGS");

            qb.values.put("MSG_SERSTATUS", new_status);
            qb.values.put("MSG_SERMODSTATUS", new_sermod_status);

            qb.values.put("OPERATION_INCREMENT_ID", operation_increment_id);

            // A user_id of 0 or below leaves out the user condition, so the update covers every
            // user.
            if (user_id > 0) {
                qb.where.put("MSG_USER_ID", user_id);
            }
            qb.where.put("MSG_DIRECTION", direction);

            qb.where.put("MSG_DATE" + "<=", max_date);

            qb.where.put("MSG_SERSTATUS" + "<", new_status);
            qb.where.put("MSG_SERSTATUS" + "<>", -1);
            return qb.buildUpdate();
        }

    }

    // Таблица contacts
    public static class Contacts {

        /**
         * Returns every contact's id and group.
         */
        public static String selectIdGroup() {
            QueryBuilder qb = new QueryBuilder("CONTACTS");

            return qb.buildSelect("CN_ID", "CN_GROUP");
        }

        /**
         * Returns the DELETE text for contacts with this flag.
         */
        public static String deleteByFlagQuery(int cn_flag) {
            QueryBuilder qb = new QueryBuilder("CONTACTS");

            qb.where.put("CN_FLAG", cn_flag);
            return qb.buildDelete();
        }

        // the rows with this flag, as the DELETE that callers execute
        public static String selectByFlag(int cn_flag) {
            return deleteByFlagQuery(cn_flag);
        }

        /**
         * Reads from SEROBJ rather than CONTACTS, returning objects whose SO_SERMOD is at least
         * the given value.
         */
        public static String selectSerobjModified(int sermod_mod) {
            return String.format("SELECT * FROM %s WHERE %s.%s>=%d",
                    "SEROBJ",
                    "SEROBJ",
                    "SO_SERMOD",
                    sermod_mod
            );
        }

        /**
         * Returns INSERT text. CN_ID is added through addValue while the other columns go into
         * values.
         */
        public static String buildInsertContact(int so_id, int cn_group, int cn_flag, String cn_localname, int dateadd) {
            QueryBuilder qb = new QueryBuilder("CONTACTS");

            qb.values.put("CN_GROUP", cn_group);
            qb.values.put("CN_FLAG", cn_flag);
            qb.values.put("CN_LOCAL_NAME", cn_localname);
            qb.values.put("CN_DATEMOD", dateadd);

            qb.addValue("CN_ID", so_id);
            return qb.buildInsert();
        }

        /**
         * Updates the flag and date on every contact whose group is above 0.
         */
        public static String buildUpdateContact(int cn_flag_ok, int dateadd) {
            QueryBuilder qb = new QueryBuilder("CONTACTS");

            qb.values.put("CN_FLAG", cn_flag_ok);
            qb.values.put("CN_DATEMOD", dateadd);

            qb.where.put("CN_GROUP" + ">", 0);
            return qb.buildUpdate();
        }

    }

    // Таблица serobjhistory
    public static class SerObjHistory {

        /**
         * Returns history rows of one type ordered by SO_SERMOD ascending. A positive sermod_mod
         * keeps only later rows.
         */
        public static String selectByType(int obj_type, int sermod_mod) {
            QueryBuilder qb = new QueryBuilder("SEROBJHISTORY");

            qb.where.put("SOH_TYPE", obj_type);

            if (sermod_mod > 0) {
                qb.where.put("SOH_SERMOD" + ">",
                        sermod_mod
                );
            }

            qb.setOrderBy("SOH_SERMOD");
            return qb.buildSelect("*");
        }

        /**
         * The type filter is added only for a non-null, non-empty array, so calling with no types
         * searches every type.
         */
        public static String selectByChangelog(int so_id, int... obj_type) {
            QueryBuilder qb = new QueryBuilder("SEROBJHISTORY");

            if (obj_type != null) {
                if (obj_type.length > 0) {
                    qb.where.put("SOH_TYPE", obj_type);
                }
            }
            // The id is wrapped in angle brackets, for example 42 becomes "<42>", before being
            // matched against the changelog.
            qb.whereLike("SOH_CHANGELOG",
                    "<" + String.valueOf(so_id) + ">", true
            );

            qb.setOrderBy("SOH_SERMOD" + " DESC");
            return qb.buildSelect("*");
        }

        /**
         * Returns the filled builder for the caller to build and run.
         */
        public static QueryBuilder buildHistory(int so_type, int so_sermod, String sermodobj_cnt, String localChangeLog) {
            QueryBuilder qb = new QueryBuilder("SEROBJHISTORY");

            qb.values.put("SOH_TYPE", so_type);
            qb.values.put("SOH_SERMOD", so_sermod);
            qb.values.put("SOH_SERCNT", sermodobj_cnt);
            qb.values.put("SOH_CHANGELOG", localChangeLog);

            return qb;
        }

    }

    // Таблица serobj
    public static class SerObj {

        /**
         * Delegates to selectColumnByTypeId, so an id of 0 or below selects by type alone.
         */
        public static String selectSermodByType(int so_type, int so_id) {
            return selectColumnByTypeId(
                    "SO_SERMOD",
                    so_type, so_id
            );
        }

        /**
         * Returns SQL for one column filtered by base type and SO_ID.
         */
        public static String selectColumnByBaseType(
                String field,
                int base_type, int type_value
        )
        {
            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    field,
                    "SEROBJ",
                    "SO_BASE_TYPE", base_type,
                    "SO_ID", type_value
            );
        }

        /**
         * The type filter is added only for a non-empty array. The caller finishes the builder.
         */
        public static QueryBuilder buildByTypes(int... so_type) {
            QueryBuilder qb = new QueryBuilder("SEROBJ");

            if (so_type != null) {
                if (so_type.length > 0) {
                    qb.where.put("SO_TYPE", so_type);
                }
            }
            return qb;
        }

        /**
         * Returns INSERT text. SO_ID and SO_TYPE go through addValue and the rest into values.
         */
        public static String buildInsertObj(int id, int type, int flag, int sermod, int locmod, String so_serialized, String so_change_log) {
            QueryBuilder qb = new QueryBuilder("SEROBJ");

            qb.addValue("SO_ID", id);
            qb.addValue("SO_TYPE", type);
            qb.values.put("SO_FLAG", flag);
            qb.values.put("SO_SERMOD", sermod);
            qb.values.put("SO_LOCMOD", locmod);
            qb.values.put("SO_SERCNT", so_serialized);
            qb.values.put("SO_CHANGELOG", so_change_log);

            // Both parts are derived from the same type through ProtocolUtils, so they stay
            // consistent with SO_TYPE. SendBuff.insertSendBuff derives SB_BASE_TYPE and
            // SB_SUB_TYPE the same way.
            qb.values.put("SO_BASE_TYPE", ProtocolUtils.lowByte(type));
            qb.values.put("SO_SUB_TYPE", ProtocolUtils.getHighByte(type));

            return qb.buildInsert();
        }

        public static String selectColumnByTypeId(String field, int so_type, int so_id) {
            // With an id of 0 or below, only the type filters the rows, so every object of that
            // type is returned.
            if (so_id <= 0) {
                return String.format("SELECT %s FROM %s WHERE %s=%d",
                    field,
                    "SEROBJ",
                    "SO_TYPE", so_type
                );
            }

            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    field,
                    "SEROBJ",
                    "SO_TYPE", so_type,
                    "SO_ID", so_id
            );
        }

        /**
         * Returns the id and sermod pairs of objects of one type.
         */
        public static String selectIdSermodByType(int obj_type) {
            QueryBuilder qb = new QueryBuilder("SEROBJ");

            qb.where.put("SO_TYPE", obj_type);

            return qb.buildSelect("SO_ID", "SO_SERMOD");
        }

    }

    // Таблица send_attachments
    public static class SendAttachments {

        /**
         * Deletes every attachment of one place increment id at once.
         */
        public static void deletePlace(int place_incr_id) {
            QueryBuilder qb = new QueryBuilder("SEND_ATTACHMENTS");

            qb.where.put("SATT_PLACE_INCREMENT_ID", place_incr_id);
            Database.execSql(qb.buildDelete());
        }

        /**
         * Returns the DELETE text built from buildByKeyUrl.
         */
        public static String deleteByKeyUrlQuery(String local_key_url) {
            return buildByKeyUrl(local_key_url).buildDelete();
        }

        // the rows of this key, as the DELETE that callers execute
        public static String selectByKeyUrl(String local_key_url) {
            return deleteByKeyUrlQuery(local_key_url);
        }
        /**
         * Returns a builder matching one local key for the caller to finish.
         */
        public static QueryBuilder buildByKeyUrl(String local_key_url) {
            QueryBuilder qb = new QueryBuilder("SEND_ATTACHMENTS");

            qb.where.put("SATT_LOCAL_KEY_URL", local_key_url);
            return qb;
        }

        /**
         * The key is placed between double quotes as given, with no QueryBuilder.quote call.
         */
        public static String selectRawByKeyUrl(String safe_key_url) {
            String sql = String.format("SELECT * FROM %s WHERE %s = \"%s\"",
                    "SEND_ATTACHMENTS",
                    "SATT_LOCAL_KEY_URL", safe_key_url
            );
            return sql;
        }
        /**
         * Key, MIME type and place table pass through Database.sanitize. The server url and error
         * text start empty and the response code starts at 0. The row is written through
         * Database.replace, and its long result is returned.
         */
        public static long insertAttachment(
                String key_url,
                String place_table,
                int place_incr_id,
                String content_type,
                byte[] bytes)
        {
            ContentValues values = new ContentValues();

            values.put("SATT_LOCAL_KEY_URL", Database.sanitize(key_url));
            values.put("SATT_SERVER_URL", "");
            values.put("SATT_CONTENT", bytes);
            values.put("SATT_MIME_TYPE", Database.sanitize(content_type));
            values.put("SATT_PLACE_INCREMENT_ID", place_incr_id);
            values.put("SATT_PLACE_TABLE", Database.sanitize(place_table));

            values.put("SATT_PLACE_TAG", 0);
            values.put("SATT_RESPONSE_CODE", 0);
            values.put("SATT_ERROR_TEXT", "");

            return Database.replace(
                    "SEND_ATTACHMENTS",
                    null,
                    values
            );
        }

        public static boolean existsByKeyUrl(String safe_key_url) {
            // A null or empty key returns false without running a query.
            if ((safe_key_url == null) || (safe_key_url.length() == 0)) {
                return false;
            }

            String sql = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s=\"%s\"",
                "SEND_ATTACHMENTS",
                "SATT_LOCAL_KEY_URL", safe_key_url
            );
            int iRes = Database.queryInt(sql, 0);

            return (iRes > 0);
        }

        /**
         * Deletes every attachment recorded for one place table.
         */
        public static void deleteByPlaceTable(String safe_place_table) {
            QueryBuilder qb = new QueryBuilder("SEND_ATTACHMENTS");
            qb.where.put("SATT_PLACE_TABLE", safe_place_table);
            Database.execSql(qb.buildDelete());
        }

        /**
         * A null server url or error text leaves that column as stored. The response code is
         * always written.
         */
        public static void updateResponse(
                String safe_local_key_url, String server_url,
                int response_code, String error_text)
        {
            QueryBuilder qb = new QueryBuilder("SEND_ATTACHMENTS");

            qb.where.put("SATT_LOCAL_KEY_URL", safe_local_key_url);

            if (server_url != null) {
                qb.values.put("SATT_SERVER_URL", server_url);
            }
            qb.values.put("SATT_RESPONSE_CODE", response_code);

            if (error_text != null) {
                qb.values.put("SATT_ERROR_TEXT", error_text);
            }
            Database.execSql(qb.buildUpdate());
        }

    }

    // Таблица send_buff
    public static class SendBuff {
        /**
         * Returns SQL for the highest SB_INCREMENT_ID.
         */
        public static String maxIncrementId() {
            String sql = String.format("SELECT Max(%s) FROM %s",
                    "SB_INCREMENT_ID", "SEND_BUFF"
            );
            return sql;
        }

        /**
         * Deletes one buffered command by increment id.
         */
        public static void deleteByIncrId(int incr_id) {
            Database.delete("SEND_BUFF",
                    String.format("%s=%d",
                            "SB_INCREMENT_ID",
                            incr_id
                    ),
                    null
            );
        }

        /**
         * Resets the session id to 0 on every row of that session without deleting the rows.
         */
        public static void clearSession(int session_id) {
            QueryBuilder qb = new QueryBuilder("SEND_BUFF");

            qb.values.put("SB_SESSION_ID", 0);
            qb.where.put("SB_SESSION_ID", session_id);

            Database.execSql(qb.buildUpdate());
        }

        /**
         * Stores one outgoing command. The XML passes through Database.sanitize while the byte
         * content is stored as given. Returns the result of insertOrThrow.
         */
        public static long insertSendBuff(
                int incr_id, int session_id, int date_add, int cmd,
                int so_type, int obj_id, int locobj_serid, int locobj_numid,
                byte[] content, String xml
        ) {
            ContentValues values = new ContentValues();
            values.put("SB_INCREMENT_ID", incr_id);
            values.put("SB_SESSION_ID", session_id);

            values.put("SB_DATE_ADD", date_add);
            values.put("SB_CMD", cmd);
            values.put("SB_TYPE", so_type);

            values.put("SB_OBJ_ID", obj_id);
            values.put("SB_LOC_SERID", locobj_serid);
            values.put("SB_LOC_NUMID", locobj_numid);

            values.put("SB_SUB_TYPE", ProtocolUtils.getHighByte(so_type));
            values.put("SB_BASE_TYPE", ProtocolUtils.lowByte(so_type));

            values.put("SB_CONTENT", content);
            values.put("SB_XML", Database.sanitize(xml));

            return Database.insertOrThrow("SEND_BUFF", null, values);
        }

    }

    // Таблица rbuff
    public static class RBuff {

        /**
         * Returns the DELETE text for rows with this command and type.
         */
        public static String deleteByCmdType(int cmd, int so_type) {
            QueryBuilder qb = new QueryBuilder("RBUFF");

            qb.where.put("RB_CMD", cmd);
            qb.where.put("RB_TYPE", so_type);

            return qb.buildDelete();
        }

        /**
         * Returns the DELETE text for one row id.
         */
        public static String deleteById(int sockid) {
            QueryBuilder qb = new QueryBuilder("RBUFF");

            qb.where.put("RB_ID", sockid);

            return qb.buildDelete();
        }

        // the rows, as the DELETE that callers execute
        public static String selectByCmdType(int cmd, int so_type) {
            return deleteByCmdType(cmd, so_type);
        }

        public static String selectById(int sockid) {
            return deleteById(sockid);
        }

    }

    // Таблица infomsg
    public static class InfoMsg {
        /**
         * Returns a builder with serid and type added through addValue and numid in values, for
         * the caller to build.
         */
        public static QueryBuilder buildInfoMessage(int so_serid, int so_numid, int so_type) {
            QueryBuilder qb = new QueryBuilder("INFOMSG");

            qb.addValue("IM_SERID", so_serid);
            qb.values.put("IM_NUMID", so_numid);

            qb.addValue("IM_TYPE", so_type);

            return qb;
        }

        /**
         * Returns the serid and numid pairs of one type.
         */
        public static String selectByType(int so_type) {
            return String.format("SELECT %s, %s FROM %s WHERE %s=%d",

                    "IM_SERID", "IM_NUMID",
                    "INFOMSG",

                    "IM_TYPE", so_type
            );
        }

    }

    // Таблица links
    public static class Links {

        /**
         * Returns SQL for the maximum of any column of LINKS, with the column inserted as given.
         */
        public static String selectMaxOf(String field) {
            String str_sql = String.format("SELECT MAX(%s) FROM %s",
                    field, "LINKS"
            );
            return str_sql;
        }

        /**
         * Hides the outer maxOf inside Links and returns the full statement.
         */
        public static String maxOf(String field) {
            return selectMaxOf(field);
        }

    }

    // Таблица elements_info
    public static class ElementsInfo {
        /**
         * Prefixes the column with the table name so joins can tell same-named columns apart.
         */
        public static String qualifiedColumn(String field) {
            return "ELEMENTS_INFO." + field;
        }

        /**
         * Lists element info rows of kind 18 joined to their element date. saveInfo and saveNow
         * always write kind 18, the value this query filters on.
         */
        public static String buildSelectWithAge(int age) {
            long dateOld = System.currentTimeMillis() / 1000L - age;

            StringBuilder str_sql = new StringBuilder();

            QueryBuilder.appendColumns("SELECT ", str_sql, new String[] {
                    qualifiedColumn("ELI_ID"),
                    qualifiedColumn("ELI_CAT_ID"),
                    Elements.qualifiedColumn("EL_DATE"),
            }, ", ");

            QueryBuilder.appendColumns(
                        " FROM ", str_sql,
                        new String[] {
                            "ELEMENTS_INFO",
                            "LEFT JOIN",
                            "ELEMENTS",
                        }, " ");
            str_sql.append(" WHERE ");
            str_sql.append(qualifiedColumn("ELI_ID"));
            str_sql.append('=');
            str_sql.append(Elements.qualifiedColumn("EL_ID"));

            str_sql.append(" AND ");
            str_sql.append(qualifiedColumn("ELI_KIND"));
            str_sql.append('=');
            str_sql.append(String.valueOf(18));

            str_sql.append(" AND ");
            str_sql.append(qualifiedColumn("ELI_CAT_ID"));
            str_sql.append('=');
            str_sql.append(Elements.qualifiedColumn("EL_CAT_ID"));

            // Only a positive age adds the cutoff. For example, age 3600 at 1,000,000 seconds
            // gives "ELEMENTS_INFO.ELI_DATE<996400". With age 0, the computed cutoff is not used.
            if (age > 0) {
                str_sql.append(" AND ");
                str_sql.append(qualifiedColumn("ELI_DATE"));
                str_sql.append('<');
                str_sql.append(dateOld);
            }

            return str_sql.toString();
        }

        /**
         * Writes a row with date 0 through buildInsertOrIgnore, so an existing row for the same
         * key is kept as is.
         */
        public static void saveInfo(int el_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("ELEMENTS_INFO");

            qb.values.put("ELI_ID", el_id);
            qb.values.put("ELI_CAT_ID", cat_id);

            qb.values.put("ELI_KIND", 18);
            qb.values.put("ELI_DATE", 0);
            qb.values.put("ELI_TEXT", "");

            qb.values.put("ELI_TAG", 0);

            Database.execSql(qb.buildInsertOrIgnore());
        }

        /**
         * Unlike saveInfo, this stamps the current epoch seconds and uses a plain insert.
         */
        public static void saveNow(int el_id, int cat_id) {
            long cur_date = System.currentTimeMillis() / 1000L;
            QueryBuilder qb = new QueryBuilder("ELEMENTS_INFO");

            qb.values.put("ELI_ID", el_id);
            qb.values.put("ELI_CAT_ID", cat_id);
            qb.values.put("ELI_KIND", 18);

            qb.values.put("ELI_DATE", cur_date);
            qb.values.put("ELI_TEXT", "");
            qb.values.put("ELI_TAG", 0);

            Database.execSql(qb.buildInsert());
        }
    }

    // Таблица elements
    public static class Elements {

        /**
         * Returns a builder for category rows in state 0 whose content contains the tag, for
         * example "<tag>text</tag>".
         */
        public static QueryBuilder buildXmlElement(
                int cat_id, String safe_tag_start,
                String safe_tag_content
        )
        {
            QueryBuilder qb = new QueryBuilder("ELEMENTS");

            qb.where.put("EL_CAT_ID", cat_id);

            qb.where.put("EL_STATE", 0);

            // Both parts are inserted as given, so their characters reach the LIKE pattern
            // unchanged.
            String itm = String.format("<%s>%s</%s>",
                    safe_tag_start,
                    safe_tag_content,
                    safe_tag_start
            );
            qb.whereLike("EL_CONTENT", itm, true);
            return qb;
        }

        /**
         * Returns the operation id of one element, or -1.
         */
        public static int selectOperationId(int el_id, int cat_id) {
            String str_sql_select = String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    "OPERATION_INCREMENT_ID",
                    "ELEMENTS",

                    "EL_ID", el_id,
                    "EL_CAT_ID", cat_id
            );
            return Database.queryInt(str_sql_select, -1);
        }

        /**
         * Used by ElementsInfo.buildSelectWithAge to qualify the joined columns.
         */
        public static String qualifiedColumn(String field) {
            return "ELEMENTS." + field;
        }

        /**
         * Returns SQL for the maximum of any column of ELEMENTS.
         */
        public static String selectMaxOf(String field) {
            String str_sql = String.format("SELECT MAX(%s) FROM %s",
                    field, "ELEMENTS"
            );
            return str_sql;
        }

        /**
         * Hides the outer maxOf inside Elements and returns the full statement.
         */
        public static String maxOf(String field) {
            return selectMaxOf(field);
        }

        /**
         * Builds an INSERT with the id and category through addValue and the other fields in
         * values.
         */
        public static String buildUpdateElement(
                int el_id, int cat_id,
                String safe_caption,
                String safe_content,
                int date_modified,
                int state, int operation_increment_id)
        {
            QueryBuilder qb = new QueryBuilder("ELEMENTS");

            qb.addValue("EL_ID", el_id);
            qb.addValue("EL_CAT_ID", cat_id);

            qb.values.put("EL_NAME", safe_caption);
            qb.values.put("EL_CONTENT", safe_content);

            qb.values.put("EL_DATE", date_modified);
            qb.values.put("EL_STATE", state);

            qb.values.put("OPERATION_INCREMENT_ID", operation_increment_id);

            return qb.buildInsert();
        }


        /**
         * Searches category 14 rows in state 0 whose content contains the text between ">" and
         * "<", for example ">abc<".
         */
        public static QueryBuilder buildByContent(String content_text) {
            QueryBuilder qb = new QueryBuilder("ELEMENTS");

            qb.where.put("EL_CAT_ID", 14);

            final String str_search = ">" + content_text + "<";
            qb.whereLike("EL_CONTENT", str_search, true);

            qb.where.put("EL_STATE", 0);
            return qb;
        }

        /**
         * Returns a builder for one element in state 0.
         */
        public static QueryBuilder buildByIdCat(int el_id, int cat_id) {
            QueryBuilder qb = new QueryBuilder("ELEMENTS");

            qb.where.put("EL_ID", el_id);
            qb.where.put("EL_CAT_ID", cat_id);

            qb.where.put("EL_STATE", 0);
            return qb;
        }

        /**
         * Sets state 1, the date and the operation id on every element of the category at once.
         */
        public static String buildMarkReady(int category_id, int cur_date, int max_operation_id) {
            QueryBuilder qb = new QueryBuilder("ELEMENTS");

            qb.values.put("EL_STATE", 1);
            qb.values.put("EL_DATE", cur_date);
            qb.values.put("OPERATION_INCREMENT_ID", max_operation_id);

            qb.where.put("EL_CAT_ID", category_id);
            return qb.buildUpdate();
        }
    }
}
