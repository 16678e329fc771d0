/*
 * Shows a confirmation dialog on the main activity when clicked and passes the answer to an
 * UnfavoriteDialogListener.
 */
package app.messages;

import android.view.View;

import app.forum.FavoriteStore;
import app.menu.MessageItem;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * Opens confirmation dialog for removing current message from favorites.
 */
class UnfavoriteClickListener implements View.OnClickListener {
    final MessageItem message;
    final FavoriteStore.MarkInfo mark;
    final AppConfig appConfig;

    UnfavoriteClickListener(AppConfig appConfig, FavoriteStore.MarkInfo mark, MessageItem message) {
        this.appConfig = appConfig;
        this.mark = mark;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialog confirmDlg = new ConfirmDialog("Переписка",
                "Убрать из избранного?",
                2, -1);
        // Passing this listener lets the callback reach the same message, mark and AppConfig that
        // were captured when the listener was created.
        DialogActivity.showDialog(appConfig.getMainActivity(), confirmDlg, new UnfavoriteDialogListener(this), false);
    }
}
