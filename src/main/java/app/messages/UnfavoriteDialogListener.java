/*
 * Acts on the answer of the confirmation dialog opened by UnfavoriteClickListener, reading the
 * mark, message and dialog id from that listener. On result 2 with mark information present, it
 * removes the message from favorites through the dialog's catalog element. Without mark
 * information it only logs.
 */
package app.messages;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.ui.Log2;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * Confirms mark removal from favorites.
 */
class UnfavoriteDialogListener implements ConfirmDialog.ConfirmCallback {
    final UnfavoriteClickListener clickListener;

    UnfavoriteDialogListener(UnfavoriteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int which) {
        if (which == 2) {
            // Any non-null id is passed on, whatever its two values.
            if (clickListener.mark != null && clickListener.mark.id != null) {
                // Lookup or removal failures are logged and not rethrown.
                try {
                    Element element = CatalogManager.getElement(clickListener.appConfig.dialogId, 2);
                    FavoriteStore.removeFromFavorites(element, clickListener.mark.id.first, clickListener.mark.id.second, clickListener.message.chatId, clickListener.message.messageId, "msgs_with_user");
                } catch (Exception e2) {
                    Log2.logException(e2);
                    Log2.error("OUMF", "MarksSubscriber.uiRemoveMark removeFromFav");
                }
            } else {
                Log2.info("OUMF", "removeFromFav no mark info!!!");
            }
        }
    }
}
