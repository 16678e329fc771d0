/*
 * Tracks a status and date for each (serial, numID) pair, both in an in-memory HashMap and in a
 * table whose name is given to the constructor. load must run first: it creates the table if
 * needed and fills the map from it. record accepts only a status no lower than the stored one and
 * then writes a row, while remove drops the pair from the map and deletes its row. Lookups share
 * one mutable ElementId from getKey, while entries stored in the map get their own key.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import app.job.AppLog;

import java.util.HashMap;

public class SendStatusTable {
    public static class StatusEntry {
        public int status ;
        public int date;

        public StatusEntry(int aDate,int aStatus) {
            status = aStatus;
            date = aDate;
        }
    }

    /**
     * Stays null until record adds a pair or load reads a row. findEntry and remove treat null as
     * empty.
     */
    private HashMap<AppLog.ElementId,StatusEntry> entries = null;
    private AppLog.ElementId key;
    /**
     * Written into the SQL text as is by deleteRow, load and the insert.
     */
    private String tableName;

    public SendStatusTable(String name) {
        tableName = name;
    }

    private void deleteRow(int serial,int numID) {
        final String sql = String.format("DELETE FROM %s WHERE %s=%d AND %s=%d",tableName,"SER_ID",serial,"NUM_ID",numID);
        Database.execSql(sql);
    }

    private void insertRow(int serial,int numID,int date, int status) {
        ContentValues cv = new ContentValues();

        cv.put("SER_ID", serial);
        cv.put("NUM_ID", numID);
        cv.put("DATE", date);
        cv.put("STATUS" , status);

        Database.insert(tableName, null, cv);

    }

    // Reuses a single lookup key to avoid allocating one per query.
    private AppLog.ElementId getKey(int serial,int numID) {
        if(key == null)
            key = new AppLog.ElementId(serial,numID);
        else
            key.set(serial ,numID);

        return key;
    }
    /**
     * Returns false only when the stored status is higher than the new one. For example, with a
     * stored status of 3, a new 2 is refused while a new 3 or 4 is accepted. The cached entry is
     * updated before the row is written.
     */
    public boolean record(int serial,int numID,int date, int status) {
        StatusEntry entry = findEntry(serial,numID);

        if(entry != null && entry.status > status)
            return false;

        if(entry == null) {
            entry = new StatusEntry(date, status);

            if (entries == null)
                entries = new HashMap<>();

            // A new key is needed because the shared one from getKey changes on every later
            // lookup, which would corrupt the map if it were stored here.
            entries.put(new AppLog.ElementId(serial, numID), entry);
        }
        else {
            entry.date = date;
            entry.status = status;
        }

        insertRow(serial, numID, date, status);

        return true;

    }

    /**
     * Returns the removed entry or null. The row is deleted only when the pair was in the map.
     */
    public StatusEntry remove(int serial,int numID) {
        StatusEntry result = null;

        if (entries == null)
            return null;

        result = entries.remove(getKey(serial,numID) );

        if(result != null)
            deleteRow(serial,numID);

        return result;
    }

    /**
     * Returns the cached object itself, so changing its fields changes the cache but not the
     * table.
     */
    public StatusEntry findEntry(int serial,int numID) {
        StatusEntry result = null;

        if (entries == null)
            return null;

        result = entries.get(getKey(serial,numID));

        return result;
    }

    public void load() {
        Cursor c = null ;
        // The map is cleared first, so after a reload it holds only the pairs read from the table.
        entries = null;

        Database.execSql("CREATE TABLE IF NOT EXISTS ["+tableName+"] (                [SER_ID] INTEGER NOT NULL,                 [NUM_ID] INTEGER NOT NULL,                 [DATE]   INTEGER NOT NULL,                   [STATUS] INTEGER NOT NULL,                  CONSTRAINT SMS_KEY PRIMARY KEY (SER_ID, NUM_ID) )");


        String sql = "SELECT * FROM " + tableName;
        try {
            c = Database.query(sql);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    if(entries == null)
                        entries = new HashMap<>();

                    // SELECT * reads columns by position, here SER_ID, NUM_ID, DATE, STATUS as
                    // created above. The StatusEntry constructor takes the date before the status.
                    AppLog.ElementId key = new AppLog.ElementId(c.getInt(0),c.getInt(1));
                    StatusEntry value    = new StatusEntry(c.getInt(2),c.getInt(3));

                    entries.put(key,value);


                } while (c.moveToNext());
            }
        } finally {
            if(c != null)
                c.close();;
        }
    }

}
