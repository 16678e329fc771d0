/*
 * Shows a login/password dialog for WebDAV access and reports the result to a callback as (0,
 * login, password) or (1, null, null). One static Dialog field holds the instance on screen.
 * showDialog and dismiss both close any existing dialog first, and the button and dismiss paths
 * reset the field. OK and Cancel share one click listener that tells them apart by the "ok" view
 * tag, and OK refuses to close while either field is empty. The login field gets the keyboard
 * through KeyboardShowListener once the dialog shows.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class WebDavCredentialsDialog {
    public static interface CredentialsCallback {
        public void onResult(int result, String login, String password);
    }

    /**
     * The dialog on screen or null; shared by the click listener, the dismiss listener and the
     * next showDialog call.
     */
    private static Dialog dialog = null;
    /**
     * Also called at the start of showDialog, so a new dialog replaces any old one.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }
    /**
     * A null activity returns after closing the previous dialog, without showing anything. A null
     * callback still lets the buttons close the dialog.
     */
    public static void showDialog(final BaseActivity activity, final CredentialsCallback callback) {
        dismiss();
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View dialogView = inflater.inflate(R.layout.webdav_enter_credentials_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, dialogView);
        // Touching outside closes the dialog through the dismiss listener below rather than the
        // click listener, so no result reaches the callback in that case.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topLayout = (LinearLayout)dialogView.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        NinePatchDrawable lsTopPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        WebErrorUtils.setBackgroundSafe(topLayout, lsTopPart);

        int pWh = TextSizeHelper.dpToPx(15, activity);
        LinearLayout captionLayout = (LinearLayout)dialogView.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        NinePatchDrawable lsTopContentMid = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        WebErrorUtils.setBackgroundSafe(captionLayout, lsTopContentMid);
        captionLayout.setPadding(0, 0, 0, pWh);

        TextView captionText = (TextView) dialogView.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        TextSizeHelper.applyMediumTextSize(captionText);


        final EditText loginText = (EditText)dialogView.findViewById(R.id.webdavEnterCredentialsLoginText);
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);

        TextSizeHelper.applyMediumTextSize(loginText);

        final EditText passwordText = (EditText)dialogView.findViewById(R.id.webdavEnterCredentialsPasswordText);
        passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        TextSizeHelper.applyMediumTextSize(passwordText);



        int pLR = TextSizeHelper.dpToPx(10, activity);
        LinearLayout middleLayout = (LinearLayout)dialogView.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        NinePatchDrawable lsMidPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        WebErrorUtils.setBackgroundSafe(middleLayout, lsMidPart);
        middleLayout.setPadding(pLR, 0, pLR, 0);

        LinearLayout bottomLayout = (LinearLayout)dialogView.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        NinePatchDrawable lsBottomPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        WebErrorUtils.setBackgroundSafe(bottomLayout, lsBottomPart);

        final ImageView btnOk = (ImageView )dialogView.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // Only OK carries a tag, and Cancel's missing tag makes the shared listener treat it as a
        // cancel.
        btnOk.setTag("ok");
        final ImageView btnCancel = (ImageView )dialogView.findViewById(R.id.webdavEnterCredentialsBtnCancel);


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                int res;
                // The tag is cast to String, so each view given this listener needs a String tag
                // or none.
                String tag = (String) v.getTag();
                String login = null;
                String password = null;
                // An empty login or password shows a toast and returns early, leaving the dialog
                // open and the callback uncalled. The login is checked first, so with both fields
                // empty only the login message appears.
                if (tag != null && tag.equals("ok")) {
                    res = 0;
                    login = loginText.getText().toString();
                    if (StringUtils.isEmpty(login)) {
                        Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        password = passwordText.getText().toString();
                        if (StringUtils.isEmpty(password)) {
                            Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    // Cancel reports 1 with both strings null.
                    res = 1;
                }
                if (callback != null) {
                    callback.onResult(res, login, password);
                }
                // Both fields have the keyboard hidden, since either may hold focus.
                BaseActivity.hideKeyboard(activity, loginText);
                BaseActivity.hideKeyboard(activity, passwordText);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        btnOk.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        dialog.setOnShowListener(new KeyboardShowListener(loginText, activity));



        // A Dialog keeps a single dismiss listener, so this one, which would report a cancel and
        // notify the activity, is overwritten by the next call and never runs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.onDialogDismissed();
                if (callback != null) {
                    callback.onResult(1, null, null);

                }
            }
        });

        // replaces the dismiss listener set above
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Acts only while the static field still points at the dismissed dialog, so a late
                // dismissal of an older dialog cannot clear a newer one.
                if (dialog == dialogInterface) {
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
        });

        // A transparent window background lets the nine-patch parts set the visible edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

    }


}
