package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.io.StringUtils;

/**
 * Small input dialogs of the WebDAV file screens: the name of a new folder, a new name for a file or folder, and
 * the choice what to do when a pasted item's name is already taken.
 */
public class DialogHelper {

    /** Checks or takes a name typed in the dialog; false keeps the dialog open. */
    public interface NameValidationCallback {
        boolean onNewNameEntered(String newName);
    }

    /** Gets the name typed for a new folder. */
    public interface FolderNameCallback {
        void onFolderNameChosen(String folderName);
    }

    /** Gets the choice of {@link #showChoiceDialog}: CHOICE_REPLACE, CHOICE_RENAME or CHOICE_CANCEL. */
    public interface ChoiceCallback {
        void onChoice(int which);
    }

    public static final int CHOICE_REPLACE = 0;
    public static final int CHOICE_RENAME = 1;
    public static final int CHOICE_CANCEL = -1;

    /** Asks whether to replace the item of the same name, to keep both (the new one renamed) or to cancel. */
    public static void showChoiceDialog(Activity activity, String caption, String message, final ChoiceCallback callback) {
        if (!isUsable(activity)) {
            return;
        }
        final String[] choices = {"Заменить", "Сохранить оба (переименовать)"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // a list dialog has no room for a message: it goes into the title
        builder.setTitle(StringUtils.isEmpty(message) ? caption : String.format("%s. %s", caption, message));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onChoice(which == 0 ? CHOICE_REPLACE : CHOICE_RENAME);
                }
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onChoice(CHOICE_CANCEL);
                }
            }
        });
        builder.show();
    }

    /** Asks for the name of a new folder inside currentDir (shown to the user); defaultName prefills the field. */
    public static void showFolderDialog(Activity activity, String currentDir, final FolderNameCallback callback, String defaultName) {
        if (!isUsable(activity)) {
            return;
        }
        String message = StringUtils.isEmpty(currentDir) ? "Имя новой папки" : String.format("Новая папка в \"%s\"", currentDir);
        showInputDialog(activity, "Создать папку", message, StringUtils.orDefault(defaultName, ""), new NameValidationCallback() {
            @Override
            public boolean onNewNameEntered(String newName) {
                if (callback != null) {
                    callback.onFolderNameChosen(StringUtils.trim(newName));
                }
                return true;
            }
        });
    }

    /**
     * Asks for a new name, prefilled with name. validator checks the name first (it shows its own message and
     * returns false to keep the dialog open); then onConfirm takes it.
     */
    public static void showNameDialog(Activity activity, String message, String name, final NameValidationCallback validator,
                                      final NameValidationCallback onConfirm) {
        if (!isUsable(activity)) {
            return;
        }
        showInputDialog(activity, "Переименовать", message, StringUtils.orDefault(name, ""), new NameValidationCallback() {
            @Override
            public boolean onNewNameEntered(String newName) {
                String value = StringUtils.trim(newName);
                if (validator != null && !validator.onNewNameEntered(value)) {
                    return false;
                }
                return onConfirm == null || onConfirm.onNewNameEntered(value);
            }
        });
    }

    // a dialog with one text field; OK passes the text to onOk, which decides whether the dialog closes
    private static void showInputDialog(Activity activity, String caption, String message, String text,
                                        final NameValidationCallback onOk) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(text);
        input.setSelection(input.getText().length());

        LinearLayout container = new LinearLayout(activity);
        int padding = TextSizeHelper.dpToPx(20f, activity);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(caption)
                .setMessage(message)
                .setView(container)
                .setPositiveButton("OK", null)
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // the OK button is taken over so that a rejected name keeps the dialog open
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onOk == null || onOk.onNewNameEntered(input.getText().toString())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
