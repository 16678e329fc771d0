/*
 * Shows a modal dialog where the user may describe why a report is being sent, then hands a text
 * report built from the origin and that description to Log2.sendReport. Only one such dialog is
 * held, in a static field: each call dismisses the previous one first, and the send, cancel and
 * close buttons dismiss it and clear the field. The two short entry points differ only in the
 * subject word shown in the caption and hint. Any exception while building the dialog is logged
 * instead of propagating.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;
import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class SendReportDialog {
    /**
     * Holds the dialog currently open, if any, so that a new call or a button can dismiss it.
     */
    private static Dialog dialog=null;
    /**
     * Text scale taken from the font settings on each call and applied to the input field; because
     * it is public and static, the last call's value stays visible to other code.
     */
    public static float scale;

    public static void showSendReportDialog(
            final androidx.appcompat.app.AppCompatActivity context,
            String origin,
            String subject,
            final boolean sendImmediately,
            final Runnable onSuccess,
            final Runnable onFail
    ){
        try {
            // The previous dialog is dismissed before the null-context check, so even a call
            // without a context closes an open dialog.
            BaseActivity.dismissDialog(dialog);
            dialog=null;

            final String origin_safe=origin;

            final androidx.appcompat.app.AppCompatActivity context_safe=context;
            if(context_safe==null){
                Log2.warn("SRFUD","showDialogForSendReportFromUser no context");
                return;
            }

            LayoutInflater inflater = BaseActivity.getInflater(context_safe);
            View child = inflater.inflate(R.layout.send_report_dialog_layout, null);
            final RelativeLayout sendReportDialogRootLayout = (RelativeLayout) child;

            dialog = DialogFactory.createDialog(context_safe, child);
            // The title bar is turned off because the inflated layout carries its own caption and
            // close button.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int usingTextSize = (int) FontSettings.getTextSize();
            scale =TextSizeHelper.getMediumTextSizeOr(usingTextSize);

            if (true) {
                LinearLayout sendReportDialogTopPart = child.findViewById(R.id.sendReportDialogTopPart);
                WebErrorUtils.setBackgroundSafe(sendReportDialogTopPart,(NinePatchDrawable)ResourceUtils.getDrawable(context_safe,R.mipmap.login_top));
            }
            if (true) {
                // подлежит изменению, если меняется ресурс background
                int bottomPaddingPixel=TextSizeHelper.dpToPx(15,context_safe);
                LinearLayout sendReportDialogCaptionLayout = child.findViewById(R.id.sendReportDialogCaptionLayout);
                WebErrorUtils.setBackgroundSafe(sendReportDialogCaptionLayout,(NinePatchDrawable)ResourceUtils.getDrawable(context_safe,R.mipmap.login_top_content));
                sendReportDialogCaptionLayout.setPadding(0,0,0,bottomPaddingPixel);
            }
            if(true ){
                // подлежит изменению, если меняется ресурс background
                int sidePaddingPixel=TextSizeHelper.dpToPx(10,context_safe);
                LinearLayout sendReportDialogMiddlePart = child.findViewById(R.id.sendReportDialogMiddlePart);
                WebErrorUtils.setBackgroundSafe(sendReportDialogMiddlePart,(NinePatchDrawable)ResourceUtils.getDrawable(context_safe,R.mipmap.login_bottom_content));
                sendReportDialogMiddlePart.setPadding(sidePaddingPixel,0,sidePaddingPixel,0);
            }
            if (true) {
                LinearLayout sendReportDialogBottomPart = child.findViewById(R.id.sendReportDialogBottomPart);
                WebErrorUtils.setBackgroundSafe(sendReportDialogBottomPart,(NinePatchDrawable)ResourceUtils.getDrawable(context_safe,R.mipmap.login_bottom));
            }

            // A null or empty subject falls back to the generic report word, so the caption and
            // hint always name something.
            final String finalSubject= StringUtils.isEmpty(subject)?"отчета":subject;
            TextView sendReportDialogCaptionText=child.findViewById(R.id.sendReportDialogCaptionText);
            TextSizeHelper.applyTextStyle(sendReportDialogCaptionText,context_safe);
            sendReportDialogCaptionText.setText(String.format("Отправка %s",finalSubject));

            TextView sendReportDialogTextInfo=child.findViewById(R.id.sendReportDialogTextInfo);
            TextSizeHelper.applyMediumTextSize(sendReportDialogTextInfo);
            sendReportDialogTextInfo.setVisibility(View.GONE);


            final EditText editText =child.findViewById(R.id.sendReportDialogEditText);
            TextSizeHelper.applyTextStyleRecursive(editText,context_safe,scale);
            // The background is cleared before the text is reset and the message-bubble background
            // is set, so the field ends with that drawable whatever it had before.
            WebErrorUtils.setBackgroundSafe(editText,null);
            editText.setText("");
            WebErrorUtils.setBackgroundSafe(editText,(NinePatchDrawable)ResourceUtils.getDrawable(context_safe,R.drawable.msg_bg_in));
            editText.setHint(String.format("Опишите, пожалуйста, причину отправки %s для разработчиков (необязательно)",finalSubject));

            ImageButton sendReportDialogBtnOk=(ImageButton)child.findViewById(R.id.sendReportDialogBtnOk);
            sendReportDialogBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report starts with a line naming the origin, or (null) when none was
                    // given; the user's text follows on its own line.
                    String report = "\r\n" +
                            "user_report>origin=" + StringUtils.orDefault(origin_safe, "(null)") +
                            "";

                    String edittext_string=null;
                    // Any failure while reading or cleaning the text is ignored and keeps whatever
                    // value was reached, so the report is still sent; a null text is written as
                    // (empty).
                    try {
                        if(editText!=null) {
                            edittext_string = editText.getText().toString();
                        }
                        if(edittext_string!=null) {
                            edittext_string = StringUtils.cleanText(edittext_string);
                            // The cleaned text is capped at 1000 characters with a marker in
                            // front: 1500 characters become the marker plus the first 1000, 1018
                            // characters in all.
                            if (edittext_string.length() > 1000) {
                                edittext_string = "(cut first 1000)>>" + edittext_string.substring(0, 1000);
                            }
                        }
                    }catch(Exception ex){}

                    report += "\r\n" +
                            "user_report>user_text=\r\n"+

                            StringUtils.orDefault(edittext_string,"(empty)") +
                            "\r\n";

                    // The report is tagged with the current session id; sendImmediately and the
                    // success and failure callbacks are passed through, and both callbacks are
                    // null when called from the two wrappers below.
                    Log2.sendReport(
                            context_safe,
                            String.format("report,%s",Log2.getSessionId()), "report",
                            sendImmediately,
                            0,
                            onSuccess,
                            onFail,
                            report);

                    // The keyboard is hidden before dismissal, and the field is cleared so the
                    // next call finds nothing to dismiss.
                    BaseActivity.hideKeyboard(context_safe,editText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;

                }
            });

            // One listener serves both the cancel button and the caption's close button; it closes
            // the dialog without sending anything.
            View.OnClickListener cancelListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.hideKeyboard(context_safe,editText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };

            ImageButton sendReportDialogBtnCancel=(ImageButton)child.findViewById(R.id.sendReportDialogBtnCancel);
            sendReportDialogBtnCancel.setOnClickListener(cancelListener);

            ImageButton sendReportDialogCaptionBtnClose=(ImageButton)child.findViewById(R.id.sendReportDialogCaptionBtnClose);
            sendReportDialogCaptionBtnClose.setOnClickListener(cancelListener);

            // Убирает канты диалога
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // Показать диалог
            dialog.show();




        }catch(Exception ex){
            Log2.logException(ex);
            Log2.warn("SRFUD","showDialogForSendReportFromUser exception");
        }
    }

    public static void showReportDialog(
            final androidx.appcompat.app.AppCompatActivity context,
            String origin,
            final boolean sendImmediately){

        showSendReportDialog(context,origin,"отчета",sendImmediately,null,null);

    }

    /**
     * Opens the same dialog, with the screenshot subject in the caption and hint.
     */
    public static void showScreenshotDialog(
            final androidx.appcompat.app.AppCompatActivity context,
            String origin,
            final boolean sendImmediately){
        showSendReportDialog(context,origin,"снимка экрана",sendImmediately,null,null);
    }
}
