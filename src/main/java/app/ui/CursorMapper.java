/*
 * Turns the cursor's current row into one result object for CursorSearchTask batches.
 */
package app.ui;

import android.database.Cursor;

public interface CursorMapper {
    Object mapRow(Cursor cursor);
}
