/*
 * Styles a list view, optionally clearing its choice mode, and sets its selector and cache color
 * hint from one fixed resource id.
 */
package app.ui;

import android.content.Context;
import android.widget.ListView;

public class ListViewHelper {
    public static void setupListView(ListView lv, Context context, boolean disableChoiceMode) {
        if (lv != null && context != null) {
            if (disableChoiceMode) {
                lv.setChoiceMode(0);
            }
            lv.setSelector(17170445);
            lv.setCacheColorHint(ResourceUtils.getColor(context, 17170445));
        }
    }
}
