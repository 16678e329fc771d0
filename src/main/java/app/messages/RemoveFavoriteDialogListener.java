package app.messages;

import app.contacts.CatalogManager;
import app.contacts.Element;
import helpers.Log2;
import app.forum.FavoriteStore;
import app.forum.ForumManager;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class RemoveFavoriteDialogListener implements ConfirmDialog.ConfirmCallback {

    final RemoveFavoriteClickListener listener;

    RemoveFavoriteDialogListener(RemoveFavoriteClickListener removeFavoriteClickListener) {
        listener = removeFavoriteClickListener;
    }

    @Override
    public void onConfirm(ConfirmDialog dialog, int result) {
        if (result == 2) {
            if (listener.isFavorite) {
                if (listener.info == null || listener.info.elementId == null) {
                    Log2.error("OFF", "removeFromFav0 dialog no mark info!!!");
                    return;
                }

                try {
                    Element element = CatalogManager.getElement(listener.menu.fragment.catalogId, listener.menu.fragment.elementIndex);
                    FavoriteStore.removeFavorite(
                            element,
                            listener.info.elementId.groupId,
                            listener.info.elementId.itemId,
                            listener.elementId.groupId,
                            listener.elementId.itemId,
                            "feed_msgs");
                } catch (Exception e) {
                    Log2.logException(e);
                    Log2.warn("OFF", "MarksSubscriber.uiRemoveMark removeFromFav0");
                }
            } else {
                if (listener.elementId == null) {
                    return;
                }

                ForumManager.updateForumPosition(listener.elementId.groupId, listener.elementId.itemId, listener.menu.fragment.elementIndex, listener.menu.fragment.catalogId);
                FavoriteStore.markViewed(listener.elementId.groupId, listener.elementId.itemId, "feed_msgs");
            }
        }
    }
}
