/*
 * Opens the flag menu for a marked element. It looks up the element's stored flag colour by its id
 * pair and gives it to a FlagChoiceListener, which later compares the user's choice with it.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.ui.FlagMenu;
import app.ui.Log2;
import app.db.SqlUtils;

/** Обработчик клика на флаге. */
class FlagClickListener implements View.OnClickListener {

    final ForumFragment fragment;
    final FavoriteStore.MarkInfo info;

    FlagClickListener(ForumFragment f, FavoriteStore.MarkInfo i) {
        fragment = f;
        info = i;
    }

    @Override
    public void onClick(View view) {
        if (info != null && info.elementId != null) {
            // The colour is read at click time, so the menu compares against the stored value, not
            // one cached when this listener was built.
            int flag = SqlUtils.Marks.colorByIds(info.elementId.first, info.elementId.second);
            FlagChoiceListener listener = new FlagChoiceListener(this, flag);
            FlagMenu.showFlagMenu(fragment.getMainActivity(), view, listener);
        } else {
            Log2.warn("OFF", "setFlag2 no mark info!!!");
        }
    }
}
