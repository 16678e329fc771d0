/*
 * Handles a choice in the flag popup menu. It reads the Integer tag of the tapped view and, when
 * that differs from the flag the menu was opened with, stores it as the new mark of the fragment's
 * element under the element id pair.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.ui.Log2;
import app.contacts.Element;

/** Выбор флага в контекстном меню. */
class FlagChoiceListener implements View.OnClickListener {

    final FlagClickListener outer;
    final int current;

    FlagChoiceListener(FlagClickListener o, int flag) {
        outer = o;
        current = flag;
    }

    @Override
    public void onClick(View view) {
        FavoriteStore.MarkInfo info = outer.info;
        // Mark info, its element id and the fragment's element must all be present, otherwise only
        // a warning is logged. A missing view or tag after that returns without a log.
        if (info != null && info.elementId != null && outer.fragment.element != null) {
            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            // Choosing the flag already set, or a view whose tag is not an Integer, writes
            // nothing. For example, current 2 and tag 2 is a no-op.
            if ((tag instanceof Integer) && ((Integer)tag).intValue() != current) {
                Element el = outer.fragment.element;
                FavoriteStore.updateMark(el, outer.info.elementId.first, outer.info.elementId.second, null,
                                ((Integer)tag).intValue(), null);
            }
            return;
        }
        Log2.warn("OFF", "setFlag2 popup no mark info!!!");
    }
}
