package app.messages;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.CategoryRef;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.Session;
import app.menu.ListItemData;
import app.ui.ElementInfoCache;
import app.ui.PageKeys;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OtherUserActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The information tab of a user's page: the user's picture, name, position and organization, online state and
 * status text, the buttons to write to the user and to add or move the contact, and the catalog's information
 * items about the user (ElementInfoCache's list info).
 */
public class OtherUserInfoFragment extends InfoFragment {

    /** Option of ElementTabsController that adds the user to the contacts or moves / removes the contact. */
    private static final int ACTION_CONTACT = 10007;

    public OtherUserInfoFragment() {
    }

    /** The screen key of the information about user numId. */
    public static String userInfoTag(int numId) {
        return PageKeys.of(2, numId, PageKeys.INFO);
    }

    private CategoryRef getUser() {
        return element instanceof CategoryRef ? (CategoryRef) element : null;
    }

    private boolean isSelf() {
        return element != null && element.getId() == Session.getUserId();
    }

    @Override
    protected void fillHeader() {
        super.fillHeader();
        CategoryRef user = getUser();
        if (user == null) return;
        // under the name: the position and the organization (or department)
        StringBuilder details = new StringBuilder();
        String position = getContext() != null ? user.getPosition(getContext()) : "";
        if (position != null && position.length() > 0) details.append(position);
        Element org = user.getLinkedElement();
        if (org != null) {
            if (details.length() > 0) details.append(", ");
            details.append(org.getDisplayName());
        }
        showLine(R.id.elementInfoDetailsText, details.toString());
        // the status line: online state and the user's status text
        StringBuilder status = new StringBuilder(StringUtils.orDefault(user.getTitleInfo().text, ""));
        String note = user.getStatusText();
        if (note != null && note.length() > 0) {
            if (status.length() > 0) status.append('\n');
            status.append(note);
        }
        showLine(R.id.elementInfoStatusText, status.toString());
    }

    @Override
    protected void addActions(LinearLayout actions) {
        final BaseActivity activity = getMainActivity();
        if (activity == null || isSelf() || !Session.isLoggedIn()) return;
        final OtherUserActivity page = activity instanceof OtherUserActivity ? (OtherUserActivity) activity : null;
        addButton(actions, "Написать", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page != null && page.userController != null) {
                    page.userController.launchFragment(StringUtils.getString(activity, R.string.action_messages_with_user), null, false);
                } else {
                    BaseActivity.openMessages(activity, element.getId());
                }
            }
        });
        if (page != null && page.userController != null) {
            String caption = page.userController.getActionName(ACTION_CONTACT);
            if (caption != null) {
                addButton(actions, caption, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page.userController.handleAction(ACTION_CONTACT);
                    }
                });
            }
        }
    }

    @Override
    protected ArrayList<? extends ListItemData> getCachedItems() {
        ElementInfoCache.InfoSet info = ElementInfoCache.getListInfo(getUser());
        return info != null ? info.items : null;
    }

    @Override
    protected boolean storeInfo(String json) {
        CategoryRef user = getUser();
        Object info = ElementInfoCache.parseInfoSets(json, true);
        if (user == null || !(info instanceof ElementInfoCache.InfoSet)) return false;
        ElementInfoCache.setListInfo(user, (ElementInfoCache.InfoSet) info);
        return true;
    }

    @Override
    public String getScreenName() {
        return userInfoTag(numId);
    }

    private void showLine(int id, String text) {
        View root = getCachedView();
        TextView view = root != null ? (TextView) root.findViewById(id) : null;
        if (view == null) return;
        view.setText(text != null ? text : "");
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
