/*
 * Builds and shows the popup menu for a contact row, using the user and group ids stored in the
 * clicked view's tag. Each entry wraps a small listener that keeps this object, so those listeners
 * reach the fragment and its activity through it. Which entries appear depends on whether the row
 * is the signed-in user, whether the contact has a forum, and whether root paths and the catalogue
 * are enabled.
 */
package app.messages;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.AccessControl;
import app.job.Session;
import app.io.StringUtils;
import app.ui.PopupMenuHelper;
import app.ui.RootPaths;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

// Context menu listener for contact list items.
class ContactContextMenuListener implements View.OnClickListener {
	final ContactListFragment fragment;

	ContactContextMenuListener(ContactListFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * A missing view or tag, or a user id below zero, ends the call without showing a menu.
	 */
	@Override
	public void onClick(View anchor) {
		if (anchor == null || anchor.getTag() == null) return;
		// The tag holds the user id and the group id separated by ';'.
		StringUtils.Tokenizer tk = new StringUtils.Tokenizer(anchor.getTag().toString());
		// With a tag of "15;3" the user id is 15 and the group id 3.
		int userId = tk.nextInt(";", -1);
		int groupId = tk.nextInt(";", -1);
		if (userId < 0) return;

		// Either lookup may yield null; the menu is still built, and each listener given the
		// contact element checks it for null before acting.
		Element element = CatalogManager.getElement(userId, 2);
		Element group = CatalogManager.getElement(groupId, -1);
		// Used only to switch the menu labels between the own-profile and other-user resource
		// strings.
		boolean isSelf = userId == Session.getUserId();

		ArrayList<PopupMenuHelper.MenuItem2> items = new ArrayList<>();
		items.add(new PopupMenuHelper.MenuItem2(
			"@drawable;vmg_empty;vmg_context_menu_info",
			StringUtils.getString(isSelf ? R.string.action_show_my_user_info : R.string.action_show_user_info),
			new ShowUserInfoClickListener(this, element, userId)));
		items.add(new PopupMenuHelper.MenuItem2(
			"@drawable;vmg_empty;vmg_new_messages",
			StringUtils.getString(isSelf ? R.string.action_my_messages_name : R.string.action_messages_name),
			new ShowUserMessagesClickListener(this, element)));
		// The forum entry needs a non-null element that reports a forum; the info, messages and
		// marks entries are always added.
		if (element != null && element.hasForum()) {
			items.add(new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_forums_white",
				StringUtils.getString(isSelf ? R.string.action_show_my_user_forum : R.string.action_show_user_forum),
				new ShowUserForumClickListener(this, element)));
		}
		items.add(new PopupMenuHelper.MenuItem2(
			"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
			StringUtils.getString(isSelf ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
			new ShowUserMarksClickListener(this, element, userId)));

		boolean rootPathsEnabled = RootPaths.isEnabled();
		// Other users get the common-files and user-files pair, while the signed-in user gets a
		// single own-files entry instead; startsGroup marks the first entry of each such block.
		if (rootPathsEnabled && userId != Session.getUserId()) {
			PopupMenuHelper.MenuItem2 commonFiles = new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
				"Общие файлы с пользователем",
				new CommonFilesClickListener(this, element));
			commonFiles.dividerAbove = false;
			commonFiles.startsGroup = true;
			items.add(commonFiles);
			items.add(new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_context_menu_files_of_user",
				"Файлы пользователя",
				new UserFilesClickListener(this, element)));
		}
		if (rootPathsEnabled && userId == Session.getUserId()) {
			PopupMenuHelper.MenuItem2 myFiles = new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_context_menu_files_of_user",
				"Мои файлы",
				new MyFilesClickListener(this, element));
			myFiles.dividerAbove = false;
			myFiles.startsGroup = true;
			items.add(myFiles);
		}
		// Move and delete test the same condition, so whenever delete is added movedListAdded is
		// already true and delete gets a divider rather than starting its own group.
		boolean movedListAdded = false;
		if (userId != Session.getUserId()) {
			PopupMenuHelper.MenuItem2 moveItem = new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_context_menu_move_from",
				StringUtils.getString(R.string.action_move_user_to_group_name),
				new MoveUserClickListener(this, element, group));
			moveItem.dividerAbove = false;
			moveItem.startsGroup = true;
			items.add(moveItem);
			movedListAdded = true;
		}
		if (userId != Session.getUserId()) {
			PopupMenuHelper.MenuItem2 deleteItem = new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_context_menu_delete",
				StringUtils.getString(R.string.action_remove_user_from_contacts),
				new DeleteUserClickListener(this, element, group));
			deleteItem.dividerAbove = movedListAdded;
			deleteItem.startsGroup = !movedListAdded;
			items.add(deleteItem);
		}
		// The catalogue entry is not tied to any contact and is added whenever the catalogue is
		// enabled, even on the signed-in user's row.
		if (AccessControl.isCatalogueEnabled()) {
			PopupMenuHelper.MenuItem2 catalogueItem = new PopupMenuHelper.MenuItem2(
				"@drawable;vmg_empty;vmg_com_app_icon_inverted",
				"Справочник и добавление контактов",
				new UserCatalogClickListener(this));
			catalogueItem.dividerAbove = false;
			catalogueItem.startsGroup = true;
			items.add(catalogueItem);
		}

		// The activity's screen size and its top and bottom insets are given to the menu helper
		// along with the anchor view.
		BaseActivity activity = fragment.getMainActivity();
		Point offset = activity.getScreenSize();
		PopupMenuHelper.showMenu(items, activity, anchor, offset.x, offset.y, activity.getTopInset(), activity.getBottomInset(), false);
	}
}
