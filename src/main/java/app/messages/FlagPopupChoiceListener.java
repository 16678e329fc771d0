package app.messages;

import android.view.View;

import app.ui.Log2;
import app.forum.FavoriteStore;

/** Applies the flag chosen in the menu that FlagPopupListener opens (the message menu of a channel) to the mark. */
class FlagPopupChoiceListener implements View.OnClickListener {

    final FlagPopupListener flagPopup;
    final int currentFlag;

    FlagPopupChoiceListener(FlagPopupListener flagPopupListener, int flag) {
        flagPopup = flagPopupListener;
        currentFlag = flag;
    }

    @Override
    public void onClick(View view) {
        if (flagPopup.info != null && flagPopup.info.elementId != null) {
            if (view == null) {
                return;
            }

            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            if ((tag instanceof Integer)) {
                int flag = (Integer) tag;
                if (flag != currentFlag) {
                    FavoriteStore.updateMark(flagPopup.menu.fragment.element, flagPopup.info.elementId.first, flagPopup.info.elementId.second, null, flag, null);
                }
            }
        } else {
            Log2.error("OFF", "setFlag popup no mark info!!!");
        }
    }
}
