/*
 * Click handler that opens the flag menu for a mark. It reads the mark's stored colour by its
 * element id pair and shows the menu anchored to the saved anchor view rather than the clicked
 * view. That colour is passed to FlagPopupChoiceListener; without mark info it only logs an error.
 */
package app.messages;

import android.view.View;

import app.db.SqlUtils;
import app.ui.FlagMenu;
import app.ui.Log2;
import app.forum.FavoriteStore;

class FlagPopupListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final FavoriteStore.MarkInfo info;
    final View anchor;

    FlagPopupListener(MessageMenuClickListener messageMenuClickListener, FavoriteStore.MarkInfo markInfo, View anchorView) {
        menu = messageMenuClickListener;
        info = markInfo;
        anchor = anchorView;
    }

    @Override
    public void onClick(View view) {
        if (info != null && info.elementId != null) {
            int color = SqlUtils.Marks.colorByIds(info.elementId.first, info.elementId.second);
            FlagMenu.showFlagMenu(menu.fragment.getMainActivity(), anchor, new FlagPopupChoiceListener(this, color));
        } else {
            Log2.error("OFF", "setFlag no mark info!!!");
        }
    }
}
