package app.messages;

import app.contacts.Element;
import app.job.AppLog;
import app.ui.ExtrasHelper;
import app.ui.PageKeys;

/**
 * The messages tab of a user's page: the chat with the user ({@link AppConfig}, on the user of argument
 * "bundle_param_element"), registered under the dialog's screen key so that a link to this dialog is not opened
 * again while it is shown.
 */
public class MessagesFragment extends AppConfig {

    public MessagesFragment() {
    }

    /** The screen key of the dialog with user numId. */
    public static String dialogTag(int numId) {
        return PageKeys.of(2, numId, PageKeys.DIALOG);
    }

    @Override
    public String getScreenName() {
        AppLog.ElementId id = Element.parseId(ExtrasHelper.getStringOrDefault(getArguments(), "bundle_param_element", ""));
        return id != null && id.second > 0 ? dialogTag(id.second) : super.getScreenName();
    }
}
