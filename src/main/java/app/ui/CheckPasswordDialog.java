/*
 * Shows a modal code-entry dialog, passes the typed text to a caller's validator and turns its
 * integer status into staying open, showing an error, or closing. One static Dialog field holds
 * the dialog on screen. Each new call dismisses the previous dialog first, and every close path
 * sets the field back to null. Accepting (status 2) reports onResult(0), while the Cancel button
 * and any other dismissal report onResult(1). The button paths clear the dismiss listener before
 * closing, so a closing dialog reports only one result.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class CheckPasswordDialog {
    /**
     * The dialog currently on screen, or null; shared by the buttons, the dismiss listener and the
     * next call, which dismisses it before building a new one.
     */
    private static Dialog dialog;
    /**
     * Reread from FontSettings on every show, so a changed font setting takes effect the next time
     * the dialog opens.
     */
    private static float textSize;

    /**
     * validate returns 0 to keep the dialog open and hide the error, 1 to show the wrong-code
     * error, and 2 to accept and close. Any other value matches no case, leaving the dialog and
     * error as they were. The argument can be null.
     */
    public static interface PasswordValidator {
        int validate(String enteredPassword);
    }

    /**
     * Receives 0 when the code was accepted and 1 when the dialog was cancelled or dismissed.
     */
    public static interface ActionCallback {
        public void onResult(int actionId);
    }

    /**
     * Both the validator and the callback may be null. With no validator the OK button does
     * nothing, and with no callback the dialog still closes, just without reporting.
     */
    public static void showPasswordDialog(final BaseActivity activity, final PasswordValidator passwordValidator, final ActionCallback callback) {

        // Closing any earlier instance first keeps at most one dialog referenced through the
        // shared static field.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        RelativeLayout dialogView = (RelativeLayout)inflater.inflate(R.layout.check_pwd_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, dialogView);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the nine-patch images set below define the dialog's
        // visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        textSize = FontSettings.getTextSize();
        LinearLayout checkPwdDialogTopPart = (LinearLayout)dialogView.findViewById(R.id.checkPwdDialogTopPart);
        NinePatchDrawable pwdTopPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        WebErrorUtils.setBackgroundSafe(checkPwdDialogTopPart, pwdTopPart);

        // 15 dp converted to pixels, used as bottom padding under the caption so the header image
        // has room below the text.
        int pWh = TextSizeHelper.dpToPx(15, activity);

        LinearLayout checkPwdDialogCaptionLayout = (LinearLayout)dialogView.findViewById(R.id.checkPwdDialogCaptionLayout);
        NinePatchDrawable pwdTopContentMid = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        WebErrorUtils.setBackgroundSafe(checkPwdDialogCaptionLayout, pwdTopContentMid);
        checkPwdDialogCaptionLayout.setPadding(0, 0, 0, pWh);


        // 10 dp side padding in pixels for the middle part that holds the input field.
        int pLR = TextSizeHelper.dpToPx(10, activity);
        LinearLayout pwdLayout = (LinearLayout)dialogView.findViewById(R.id.checkPwdDialogMiddlePart);
        NinePatchDrawable pwdMidPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        WebErrorUtils.setBackgroundSafe(pwdLayout, pwdMidPart);
        pwdLayout.setPadding(pLR, 0, pLR, 0);

        LinearLayout checkPwdDialogBottomPart = (LinearLayout)dialogView.findViewById(R.id.checkPwdDialogBottomPart);
        NinePatchDrawable pwdBottomPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        WebErrorUtils.setBackgroundSafe(checkPwdDialogBottomPart, pwdBottomPart);

        final LinearLayout errorLayout;
        final TextView errorCaption;
        TextView captionText = (TextView)dialogView.findViewById(R.id.checkPwdDialogCaptionText);
        TextSizeHelper.applyFontRecursive(captionText, activity);
        TextSizeHelper.applyTextSize(captionText, textSize);
        captionText.setText("Проверка");
        TextSizeHelper.applyMediumTextSize(dialogView.findViewById(R.id.checkPwdDialogActionText));
        errorLayout = (LinearLayout)dialogView.findViewById(R.id.checkPwdDialogErrorLayout);
        errorCaption = (TextView)dialogView.findViewById(R.id.checkPwdDialogErrorCaption);
        // The error line and the input use the small text size, with the dialog's size truncated
        // to int passed as the alternative.
        float fontSize = TextSizeHelper.getSmallTextSizeOr((int) textSize);
        TextSizeHelper.applyFontRecursive(errorCaption, activity);
        TextSizeHelper.applyTextSize(errorCaption, fontSize);
        errorCaption.setText("Введите код");
        // Hidden at start; only a validator status of 1 makes it visible.
        errorLayout.setVisibility(View.GONE);
        final EditText passwordEdit = (EditText)dialogView.findViewById(R.id.checkPwdDialogPwdEdit);
        TextSizeHelper.applyFontRecursive(passwordEdit, activity);
        TextSizeHelper.applyTextSize(passwordEdit, fontSize);
        // Any edit to the field hides a shown wrong-code error, so the error does not stay up
        // while the user retypes.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                CheckPasswordDialog.showError(false, errorLayout, errorCaption, "");
            }
        });
        ImageButton btnOk = (ImageButton) dialogView.findViewById(R.id.checkPwdDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordValidator == null) {
                    return;
                }
                // Stays null if reading the field throws, so in that case the validator is called
                // with null.
                String pwd = null;
                try {
                    pwd = passwordEdit.getText().toString();
                } catch (Exception ex) {

                }
                int statusValue = passwordValidator.validate(pwd);
                boolean dismissDialog = false;
                switch (statusValue) {
                    case 0: {
                        CheckPasswordDialog.showError(false, errorLayout, errorCaption, "");
                        break;
                    }
                    case 1: {
                        CheckPasswordDialog.showError(true, errorLayout, errorCaption, "Неправильный код");
                        break;
                    }
                    case 2: {
                        dismissDialog = true;
                        CheckPasswordDialog.showError(false, errorLayout, errorCaption, "");
                        break;
                    }
                }
                if (dismissDialog) {
                    if (callback != null) {
                        callback.onResult(0);
                    }

                    BaseActivity.hideKeyboard(activity, passwordEdit);
                    // Removing the dismiss listener first stops it from also firing onResult(1)
                    // right after onResult(0).
                    if (dialog != null) dialog.setOnDismissListener(null);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
        });
        ImageButton btnCancel = (ImageButton) dialogView.findViewById(R.id.checkPwdDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports 1 and closes the same way as acceptance, including removing the
                // dismiss listener so no second report follows.
                CheckPasswordDialog.showError(false, errorLayout, errorCaption, "");
                if (callback != null) {
                    callback.onResult(1);
                }

                BaseActivity.hideKeyboard(activity, passwordEdit);
                if (dialog != null) dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        // Covers dismissals that don't go through the buttons, such as the back key: it reports 1
        // and clears the static field.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(1);
                }
                BaseActivity.hideKeyboard(activity, passwordEdit);
                CheckPasswordDialog.dialog = null;
            }
        });
        dialog.show();
        // Posted to the field's message queue, so the keyboard request runs after show() has
        // returned.
        passwordEdit.post(new Runnable() {
            public void run() {
                BaseActivity.showKeyboard(activity, passwordEdit);
            }
        });
    }

    /**
     * Does nothing if any argument is null. Otherwise it sets the text even when hiding, which is
     * why the clearing calls pass an empty string.
     */
    public static void showError(boolean show, LinearLayout errorLay, TextView errorCaption, String text) {
        if (errorLay != null && errorCaption != null && text != null) {
            errorCaption.setText(text);
            errorLay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
