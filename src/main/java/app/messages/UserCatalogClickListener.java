/*
 * Starts the users catalogue screen from the contact context menu, logging the launch under a
 * fixed label.
 */
package app.messages;

import android.content.Intent;
import android.view.View;

import app.db.AccessControl;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.UsersCatalogActivity;

// Context menu listener for opening users catalogue.
class UserCatalogClickListener implements View.OnClickListener {
	final ContactContextMenuListener menuListener;

	UserCatalogClickListener(ContactContextMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	/**
	 * The menu adds this entry when the catalogue is enabled, but a locked catalogue still blocks
	 * the click here. The launch goes through startActivityLogged with a label joined from two
	 * fixed strings.
	 */
	@Override
	public void onClick(View v) {
		if (AccessControl.isCatalogueLocked()) return;
		Intent i = new Intent((ContactsMainMenuActivity) menuListener.fragment.getMainActivity(), UsersCatalogActivity.class);
		BaseActivity.startActivityLogged((ContactsMainMenuActivity) menuListener.fragment.getMainActivity(), i, "cmma:userCatalogueMenuItemClick>" + "app_catalogue");
	}
}
