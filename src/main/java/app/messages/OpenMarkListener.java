/*
 * Opens the detail view of the mark attached to a pinned message. It queries the pending mark row
 * by the mark's two ids and reads the needed columns from the first row. These values go to
 * ElementMarksController.openMark with the menu's activity; if no row is read, a toast says the
 * mark was not found.
 */
package app.messages;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.db.Database;
import app.db.SqlUtils;
import app.filemenu.ElementMarksController;
import app.forum.FavoriteStore;
import app.ui.Log2;

class OpenMarkListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final FavoriteStore.MarkInfo markInfo;

    OpenMarkListener(MessageMenuListener menu, FavoriteStore.MarkInfo markInfo) {
        this.menu = menu;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        if ((markInfo == null) || (markInfo.element == null)) {
            Log2.error("OUMF", "to mark2 no mark info!!!");
            return;
        }
        Cursor c = null;
        boolean result = false;
        try {
            c = Database.query(SqlUtils.Marks.selectPending(markInfo.element.first, markInfo.element.second));
            if ((c != null) && (c.getCount() > 0)) {
                if (c.moveToFirst()) {
                    // Columns are read by fixed index, so these reads depend on the column order
                    // of the selectPending query.
                    int markId = c.getInt(2);
                    int datePosted = c.getInt(11);
                    int remindOn = c.getInt(12);
                    int textId = c.getInt(8);
                    String previewText = c.getString(13);
                    int markType = c.getInt(14);
                    int senderId = c.getInt(5);
                    int listId = c.getInt(4);
                    ElementMarksController.openMark(menu.config.getBaseActivity(), markId, markInfo.element.first, markInfo.element.second,
                            datePosted, remindOn, textId, previewText, markType,
                            senderId, listId, "user_messages_favorite_menu", "");
                    result = true;
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if openMark throws.
            if (c != null) c.close();
        }
        // result stays false for a null or empty cursor, or when moveToFirst fails.
        if (!result) {
            Toast.makeText(menu.config.getBaseActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
        }
    }

}
