/*
 * Carries out the favourites removal once the confirm dialog returns; it acts only on result 2 and
 * ignores any other result. Favourite items are removed through FavoriteStore.removeFromFavorites,
 * using both the mark's id pair and the message's id pair. Other items first update the forum
 * position and then call removeFavorite.
 */
package app.messages;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.ui.Log2;
import app.forum.FavoriteStore;
import app.forum.ForumManager;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class RemoveFavoriteDialogListener implements ConfirmDialog.ConfirmCallback {

    final RemoveFavoriteClickListener listener;

    RemoveFavoriteDialogListener(RemoveFavoriteClickListener removeFavoriteClickListener) {
        listener = removeFavoriteClickListener;
    }

    @Override
    public void onResult(ConfirmDialog dialog, int result) {
        if (result == 2) {
            if (listener.isFavorite) {
                if (listener.info == null || listener.info.elementId == null) {
                    Log2.error("OFF", "removeFromFav0 dialog no mark info!!!");
                    return;
                }

                // Errors from the catalog lookup or the removal are logged and swallowed, so the
                // dialog closes without further feedback.
                try {
                    Element element = CatalogManager.getElement(listener.menu.fragment.catalogId, listener.menu.fragment.elementIndex);
                    FavoriteStore.removeFromFavorites(
                            element,
                            listener.info.elementId.first,
                            listener.info.elementId.second,
                            listener.elementId.first,
                            listener.elementId.second,
                            "feed_msgs");
                } catch (Exception e) {
                    Log2.logException(e);
                    Log2.warn("OFF", "MarksSubscriber.uiRemoveMark removeFromFav0");
                }
            } else {
                // Without an element id, neither the position update nor the removal has a target,
                // so nothing happens.
                if (listener.elementId == null) {
                    return;
                }

                ForumManager.updateForumPosition(listener.elementId.first, listener.elementId.second, listener.menu.fragment.elementIndex, listener.menu.fragment.catalogId);
                FavoriteStore.removeFavorite(listener.elementId.first, listener.elementId.second, "feed_msgs");
            }
        }
    }
}
