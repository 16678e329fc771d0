/*
 * Keeps recently used words per group in the HOT_WORDS table and reads them back newest first.
 * createTable must run before the other calls. saveHotWord stamps each word with
 * AppLog.currentTime(), and loadHotWords builds its SELECT through QueryBuilder, filtering on the
 * group and sorting on that stamp.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import app.job.AppLog;

import java.util.Collection;

public class HotWordStore {
    public static void createTable() {
        // The key pairs the group with the lower-cased word, so "Foo" and "foo" in one group share
        // a key, while HW_WORD keeps the spelling as given.
        final String sql = "CREATE TABLE IF NOT EXISTS [HOT_WORDS] (  [HW_GROUP] VARCHAR(255) not null,\n" +
                "  [HW_WORD] VARCHAR(255) not null,\n" +
                "  [HW_WORD_LOWER_CASE] VARCHAR(255) not null,\n" +
                "  [HW_DATE_USE] int,\n"+
                "     CONSTRAINT HOT_WORDS_KEY PRIMARY KEY (HW_GROUP, HW_WORD_LOWER_CASE))";

        Database.execSql(sql);
    }

    public static void saveHotWord(String hotWordGroup,String word ) {
        // A null or empty word writes nothing.
        if(word != null && word.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("HW_GROUP", Database.sanitize(hotWordGroup));
            values.put("HW_WORD", Database.sanitize(word));
            values.put("HW_WORD_LOWER_CASE", Database.sanitize(word.toLowerCase()));
            values.put("HW_DATE_USE", Long.valueOf(AppLog.currentTime()));

            Database.insert("HOT_WORDS", null,values);
        }
    }
    /**
     * Words are added to the caller's collection without clearing it. A limit of zero or less
     * keeps QueryBuilder's default of -1, so no LIMIT clause is added.
     */
    public static void loadHotWords(String hotWordGroup,Collection<String> words,int limit ) {
        if(words == null)
            return;

        String sql ;

        QueryBuilder qb = new QueryBuilder("HOT_WORDS");

        if(limit > 0)
            qb.limit = limit;

        // For group "g" and limit 5 the SQL is SELECT HW_WORD FROM HOT_WORDS WHERE HW_GROUP="g"
        // ORDER BY HW_DATE_USE DESC  LIMIT 5. A null group becomes HW_GROUP IS NULL.
        qb.where.put("HW_GROUP", hotWordGroup);
        qb.setOrderBy("HW_DATE_USE DESC ");

        sql = qb.buildSelect("HW_WORD");

        Cursor c = null ;

        try {
            c = Database.query(sql);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    words.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if(c != null)
                c.close();;
        }
    }
}
