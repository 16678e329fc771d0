/*
 * Click handler that opens a pending mark. It queries the mark's row by its element id pair and
 * hands the row's fields to ElementMarksController.openMark. A toast is shown when no row is
 * found; missing mark info is only logged.
 */
package app.messages;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.filemenu.ElementMarksController;
import app.job.AppLog;
import app.db.Database;
import app.db.SqlUtils;
import app.ui.Log2;
import app.forum.FavoriteStore;

import ru.talvovan.app_288000025839.BaseActivity;

class MarkOpenClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo info;

    MarkOpenClickListener(MessageMenuClickListener messageMenuClickListener, FavoriteStore.MarkInfo markInfo) {
        menu = messageMenuClickListener;
        info = markInfo;
    }

    @Override
    public void onClick(View view) {
        if (info != null && info.elementId != null) {
            Cursor cursor = null;
            boolean isOpen = false;

            try {
                cursor = Database.query(SqlUtils.Marks.selectPending(info.elementId.first, info.elementId.second));
                // getCount and moveToFirst both guard against an empty result; with no row, isOpen
                // stays false and the toast below is shown.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Fields are read by fixed column position, so this mapping depends on the
                    // column order returned by the selectPending query.
                    int type = cursor.getInt(2);
                    int color = cursor.getInt(11);
                    int remindAfter = cursor.getInt(12);
                    int categoryType = cursor.getInt(8);
                    String remindText = cursor.getString(13);
                    int categoryId = cursor.getInt(14);
                    int startDate = cursor.getInt(5);
                    int endDate = cursor.getInt(4);

                    BaseActivity mainActivity = menu.fragment.getMainActivity();
                    AppLog.ElementId elemId = info.elementId;

                    ElementMarksController.openMark(mainActivity,
                            type,
                            elemId.first,
                            elemId.second,
                            color,
                            remindAfter,
                            categoryType,
                            remindText,
                            categoryId,
                            startDate,
                            endDate,
                            "forum_messages_favorite_menu",
                            "");
                    isOpen = true;
                }

            } finally {
                // Closing in finally releases the cursor even if openMark throws; in that case the
                // exception propagates and no toast is shown.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!isOpen) {
                Toast.makeText(menu.fragment.getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
            }

        } else {
            Log2.error("OFF", "openMark no mark info!!!");
        }
    }
}
