/*
 * Handles the answer of a confirmation dialog for removing a message from favorites, using the
 * message and dialog id held by MarkToggleListener. Only result 2 acts. A marked, pinned mark with
 * a usable id goes through a catalog-based removal; anything else updates a value through
 * InlineCalendar and removes the favorite by chat and message id.
 */
package app.messages;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.forum.InlineCalendar;
import app.ui.Log2;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * Confirms pinned mark removal from favorites.
 */
class PinnedRemoveDialogListener implements ConfirmDialog.ConfirmCallback {
    final MarkToggleListener markToggleListener;
    final FavoriteStore.MarkInfo mark;

    PinnedRemoveDialogListener(MarkToggleListener markToggleListener, FavoriteStore.MarkInfo mark) {
        this.markToggleListener = markToggleListener;
        this.mark = mark;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int which) {
        if (which == 2) {
            // Both branches need the message's chat and message ids, so without a message nothing
            // is done.
            if (markToggleListener.message == null) return;
            // An id is usable when either of its parts is positive; for example id (0, 0) takes
            // the else branch even on a pinned mark.
            if (mark != null && mark.marked && mark.pinned && (mark.id != null) && ((mark.id.first > 0) || (mark.id.second > 0))) {
                // Failures while looking up the element or removing it are logged and not
                // rethrown.
                try {
                    Element element = CatalogManager.getElement(markToggleListener.config.dialogId, 2);
                    FavoriteStore.removeFromFavorites(element, mark.id.first, mark.id.second, markToggleListener.message.chatId, markToggleListener.message.messageId, "msgs_with_user");
                } catch (Exception e2) {
                    Log2.logException(e2);
                    Log2.error("OUMF", "MarksSubscriber.uiRemoveMark pinned removeFromFav");
                }
            } else {
                InlineCalendar.updateMsgValue(123, markToggleListener.message.chatId, markToggleListener.message.messageId, 0);
                FavoriteStore.removeFavorite(markToggleListener.message.chatId, markToggleListener.message.messageId, "msgs_with_user");
            }
        }
    }
}
