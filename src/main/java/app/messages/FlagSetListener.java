/*
 * Applies a colour picked from the flag menu. The clicked view's tag carries the colour as an
 * Integer. The mark named by the parent FlagMenuListener's ids is updated only when that colour
 * differs from the one read when the menu opened.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.ui.Log2;

class FlagSetListener implements View.OnClickListener {
    final int currentFlag;
    final FlagMenuListener flagMenu;

    FlagSetListener(FlagMenuListener flagMenu, int currentColor) {
        this.flagMenu = flagMenu;
        this.currentFlag = currentColor;
    }

    @Override
    public void onClick(View v) {
        if ((flagMenu.markInfo == null) || (flagMenu.markInfo.element == null)) {
            Log2.error("OUMF", "setFlag2 popup no mark info!!!");
            return;
        }
        if (v == null) return;
        Object data = v.getTag();
        if (data == null) return;
        // Tags of any other type are ignored.
        if (data instanceof Integer) {
            int color = (Integer) data;
            // Picking the colour already set leaves the mark untouched: with currentFlag 3 and a
            // tag of 3 the method returns early.
            if (color == currentFlag) return;
            FavoriteStore.updateMark(flagMenu.menu.config.marksOwner, flagMenu.markInfo.element.first, flagMenu.markInfo.element.second, null, color, null);
        }
    }

}
