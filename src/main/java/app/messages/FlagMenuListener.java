/*
 * Opens the flag-colour popup for a message's mark. On click it reads the mark's current colour
 * from its two ids and shows the flag menu anchored at the stored view. The FlagSetListener it
 * creates gets that colour so it can skip unchanged picks.
 */
package app.messages;

import android.view.View;

import app.db.SqlUtils;
import app.forum.FavoriteStore;
import app.ui.FlagMenu;
import app.ui.Log2;

class FlagMenuListener implements View.OnClickListener {
    final View anchor;
    final FavoriteStore.MarkInfo markInfo;
    final MessageMenuListener menu;

    FlagMenuListener(MessageMenuListener menu, FavoriteStore.MarkInfo markInfo, View anchor) {
        this.menu = menu;
        this.markInfo = markInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        // Without a mark element there are no ids to look up, so the click is logged and ignored.
        if ((markInfo == null) || (markInfo.element == null)) {
            Log2.error("OUMF", "setFlag2 no mark info!!!");
            return;
        }
        int icon = SqlUtils.Marks.colorByIds(markInfo.element.first, markInfo.element.second);
        FlagMenu.showFlagMenu(menu.config.getBaseActivity(), anchor, new FlagSetListener(this, icon));
    }

}
