/*
 * Asks the user to confirm removing a pinned message from favourites, showing the dialog on the
 * menu's activity. On the dialog's result, RemoveFavoriteCallback reads this listener's mark
 * details, message ids and menu to perform the removal.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.job.AppLog;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class RemoveFavoriteListener implements View.OnClickListener {
    final AppLog.GridSpec spec;
    final FavoriteStore.MarkInfo markInfo;
    final MessageMenuListener menu;

    RemoveFavoriteListener(MessageMenuListener menu, FavoriteStore.MarkInfo markInfo, AppLog.GridSpec spec) {
        this.menu = menu;
        this.markInfo = markInfo;
        this.spec = spec;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialog dialog = new ConfirmDialog("Переписка",
                "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(menu.config.getBaseActivity(), dialog,
                new RemoveFavoriteCallback(this), false);
    }

}
