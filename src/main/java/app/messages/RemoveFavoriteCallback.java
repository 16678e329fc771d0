/*
 * Carries out a confirmed removal of a pinned message from favourites. If the listener holds a
 * mark with a positive id, the mark is removed for the owner's user element together with the
 * message ids. Otherwise the message's saved value is reset to 0 and its favourite entry is
 * removed directly.
 */
package app.messages;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.forum.InlineCalendar;
import app.ui.Log2;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class RemoveFavoriteCallback implements ConfirmDialog.ConfirmCallback {
    final RemoveFavoriteListener removeListener;

    RemoveFavoriteCallback(RemoveFavoriteListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int result) {
        // Only result 2 acts; any other dialog result changes nothing.
        if (result == 2) {
            if ((removeListener.markInfo != null) && (removeListener.markInfo.element != null) &&
                    ((removeListener.markInfo.element.first > 0) || (removeListener.markInfo.element.second > 0))) {
                // Exceptions thrown while removing the mark are logged and not rethrown, so they
                // do not escape the dialog callback.
                try {
                    Element user = CatalogManager.getElement(removeListener.menu.config.ownerId, 2);
                    FavoriteStore.removeMark(user, removeListener.markInfo.element.first, removeListener.markInfo.element.second,
                            removeListener.spec.primaryId, removeListener.spec.secondaryId, "msgs_with_user");
                } catch (Exception e) {
                    Log2.logException(e);
                    Log2.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                }
            } else {
                // Without message ids there is nothing to clear.
                if (removeListener.spec == null) return;
                InlineCalendar.updateMsgValue(123, removeListener.spec.primaryId, removeListener.spec.secondaryId, 0);
                FavoriteStore.removeFavorite(removeListener.spec.primaryId, removeListener.spec.secondaryId, "msgs_with_user");
            }
        }
    }

}
