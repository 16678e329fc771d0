/*
 * Validates a name typed in the rename dialog and returns true only for a non-empty name that is
 * not already in the list of sibling names. For a rejected name it shows a toast that explains
 * why.
 */
package app.filemenu;

import android.widget.Toast;

import app.io.StringUtils;
import app.ui.DialogHelper;

import java.util.ArrayList;

class NameAvailabilityChecker implements DialogHelper.NameValidationCallback {

	final RenameListener renameListener;
	final ArrayList<String> existingNames;

	NameAvailabilityChecker(RenameListener renameListener, ArrayList<String> existingNames) {
		this.renameListener = renameListener;
		this.existingNames = existingNames;
	}

	@Override
	public boolean onNewNameEntered(String newName) {
		if (StringUtils.isEmpty(newName)) {
			Toast.makeText(renameListener.listener.fileMenu.activity, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
			return false;
		}
		// List.contains does an exact, case-sensitive match against the sibling names.
		if (existingNames.contains(newName)) {
			Toast.makeText(renameListener.listener.fileMenu.activity, "Данное имя уже занято", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
