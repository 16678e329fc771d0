/*
 * Runs one SQL query on a background thread and keeps the rows whose named text column contains a
 * search string, ignoring case, after skipping a given number of matches. Matching rows are mapped
 * through a CursorMapper and sent to a Handler in batches (what 15221), followed by one completion
 * message (what 15222) carrying the leftover partial batch. start2 stops any previous run and
 * starts a new thread under a fresh search id, which every message carries in arg1 so the receiver
 * can tell searches apart.
 */
package app.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import app.db.Database;

public class CursorSearchTask implements Runnable {
    /**
     * skipCount counts matches, not rows; a negative value is treated as zero.
     */
    int batchSize, skipCount;
    String query, sql, columnName;
    /**
     * Resolved from columnName on the first row read and then kept for later runs.
     */
    int columnIndex;
    Handler handler;
    /**
     * Thread of the current search; a run whose thread is no longer this one sends no completion
     * message.
     */
    Thread worker = null;
    /**
     * Incremented by start2 and captured by each run as its id.
     */
    private int searchId = 0;
    CursorMapper mapper;

    public CursorSearchTask(String query,
                            String sql,
                            String columnName,
                            Handler handler,
                            int batchSize,
                            int skipCount,
                            CursorMapper mapper) {
        this.query = query.toLowerCase();
        this.mapper = mapper;
        this.skipCount = skipCount;
        this.columnIndex = -1;
        this.columnName = columnName;
        this.sql = sql;
        this.handler = handler;
        this.batchSize = batchSize;
    }

    private void sendResult(int what, int arg1, int arg2, Object obj) {
        Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        handler.sendMessage(m);
    }

    /**
     * Stops the current run before changing the query; the new query is used only once start2 is
     * called.
     */
    public void setQuery(String q) {
        stop2();
        query = q.toLowerCase();
    }

    /**
     * Returns the id that the new run's messages carry in arg1.
     */
    public int start2() {
        stop2();
        searchId++;
        worker = new Thread(this);
        worker.start();
        return searchId;
    }

    /**
     * The interrupt only sets the flag that run checks between rows; clearing worker is what
     * suppresses the stopped run's completion message. Batches sent before the run notices the
     * interrupt still arrive.
     */
    public void stop2() {
        if (worker == null) {
            return;
        }
        try {
            worker.interrupt();
        } catch (Exception e) {
            Log2.error("SEARCH", "stop()", e);
        }
        worker = null;
    }

    @Override
    public void run() {
        // Copied at start so messages keep this run's id even if start2 increments it meanwhile.
        int _searchId = searchId;
        Thread _worker = Thread.currentThread();
        int currentSkip = skipCount;
        if (currentSkip < 0) {
            currentSkip = 0;
        }
        int batchIndex = 0;

        Cursor c = null;
        ArrayList<Object> batch = null;
        try {
            c = Database.query(sql);
            try {
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            // Checked once per row, so a stop takes effect before the next row is
                            // read.
                            if (_worker.isInterrupted()) break;
                            if (columnIndex < 0) columnIndex = c.getColumnIndex(columnName);
                            if (columnIndex >= 0) {
                                String s = c.getString(columnIndex);
                                // A value shorter than the query cannot contain it, so it is
                                // skipped without lowercasing.
                                if (s == null || s.length() < query.length()) {
                                    continue;
                                }
                                if (s.toLowerCase().contains(query)) {
                                    // Skipped matches are counted before mapping. Example:
                                    // skipCount 5, batchSize 20 and 47 matches send batches 0 and
                                    // 1 of 20 rows each, then a completion with batch index 2 and
                                    // the last 2 rows.
                                    if (currentSkip > 0) {
                                        currentSkip--;
                                        continue;
                                    }
                                    if (batch == null) {
                                        batch = new ArrayList<Object>();
                                    }
                                    batch.add(mapper.mapRow(c));
                                    // With a batchSize of 0 or less, every match is sent on its
                                    // own.
                                    if (batch.size() >= batchSize) {
                                        sendResult(15221, _searchId, batchIndex, batch);
                                        batchIndex++;
                                        batch = null;
                                    }
                                }
                            } else {
                                // The column is missing from the result, so nothing matches and
                                // only the completion message follows.
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } finally {
            // Only the still-current run reports completion; this also happens when the query
            // throws, before the exception ends the thread. obj is null when nothing was left
            // over, including when the last batch filled exactly.
            if (worker == _worker) {
                worker = null;
                sendResult(15222, _searchId, batchIndex, batch);
            }
        }
    }
}
