/*
 * Asks the user to confirm removal from favourites and delegates the answer to
 * RemoveFavoriteDialogListener, which reads this object's fields. isFavorite selects which removal
 * path runs there. info is used only on the favourite path, while elementId is used on both.
 */
package app.messages;

import android.view.View;

import app.job.AppLog;
import app.forum.FavoriteStore;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class RemoveFavoriteClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final boolean isFavorite;
    final FavoriteStore.MarkInfo info;
    final AppLog.ElementId elementId;

    RemoveFavoriteClickListener(MessageMenuClickListener messageMenuClickListener, boolean favorite, FavoriteStore.MarkInfo markInfo, AppLog.ElementId elementId2) {
        menu = messageMenuClickListener;
        isFavorite = favorite;
        info = markInfo;
        elementId = elementId2;
    }

    @Override
    public void onClick(View view) {
        ConfirmDialog confirmDialog = new ConfirmDialog("Канал", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(menu.fragment.getMainActivity(), confirmDialog, new RemoveFavoriteDialogListener(this), false);
    }
}
