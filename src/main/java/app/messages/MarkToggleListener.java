/*
 * Toggles a chat message in or out of favourites. If InlineCalendar.hasValue reports the message
 * already pinned, it asks for confirmation and hands removal to PinnedRemoveDialogListener.
 * Otherwise it saves the message record, then either attaches the message to a mark already found
 * for it or creates a new mark whose info JSON comes from ShareLinkHelper. A current session user
 * is required; without one only a toast is shown.
 */
package app.messages;

import android.view.View;
import android.widget.Toast;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.forum.InlineCalendar;
import app.job.AppLog;
import app.job.Session;
import app.menu.MessageItem;
import app.ui.ShareLinkHelper;

import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class MarkToggleListener implements View.OnClickListener {
    final MessageItem message;
    final boolean enabled;
    final AppConfig config;

    MarkToggleListener(AppConfig config, boolean enabled, MessageItem message) {
        this.config = config;
        this.enabled = enabled;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // A disabled listener or a missing message makes the click a no-op.
        if (!enabled) return;
        if (message == null) return;
        boolean pinned = InlineCalendar.hasValue(123, message.chatId, message.messageId);
        if (Session.getCurrentUser() == null) {
            Toast.makeText(config.getContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
        } else {
            String marker = Session.getCurrentUser().getLogin();
            String reference = Element.makeKey(2, config.ownerId);
            // Outgoing messages get type 2 and incoming ones type 1; type 2 also sets isContact to
            // true for a newly created mark below.
            int markerType = (message.outgoing) ? 2 : 1;
            int markerId = message.textId;
            String previewText = message.getPreviewText();
            // The mark is looked up before branching, so the removal dialog and the attach path
            // work from the same mark details.
            FavoriteStore.MarkInfo info = FavoriteStore.findMark(new FavoriteStore.MessageMarkQuery(
                    new AppLog.ElementId(message.chatId, message.messageId), "msgs_with_user"
            ));
            if (pinned) {
                ConfirmDialog dialog = new ConfirmDialog("Переписка",
                        "Убрать из избранного?", 2, -1);
                DialogActivity.showDialog(config.getBaseActivity(), dialog,
                        new PinnedRemoveDialogListener(this, info), false);
            } else {
                // The record is saved before any mark is attached or added, with value 1, the
                // current login as marker and the owner's element key as reference.
                InlineCalendar.saveMsgParamRecord(123, message.chatId, message.messageId,
                        1, marker, reference,
                        markerId, markerType, previewText);
                Element user = CatalogManager.getElement(config.ownerId, 2);
                AppLog.ElementId chatElement = new AppLog.ElementId(message.chatId, message.messageId);
                // A mark that exists, was found and has an element only gets this message attached
                // to it; otherwise a new mark is created with the message text as its notes.
                if (info != null && info.found && info.element != null) {
                    AppLog.ElementId markInfo = info.element;
                    FavoriteStore.attachMark(user, markInfo.first, markInfo.second, true, chatElement, null, "msgs_with_user", null, null);
                } else {
                    if (message == null) return;
                    String title = "Пометка";
                    String value = "";
                    String tab = "msgs_with_user";
                    String path = "";
                    boolean isContact = (markerType == 2) ? true : false;
                    boolean cloudMark = user.isCloud();
                    String notes = message.text;
                    String info2 = ShareLinkHelper.buildJson(title, value, tab, path, isContact, chatElement, null, null, markerId, 0);
                    FavoriteStore.addMark(user, notes, null, null, null, info2, true, tab, chatElement, null);
                }
            }
        }
    }
}
