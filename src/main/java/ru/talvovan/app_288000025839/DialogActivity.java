/*
 * Shows one custom confirm dialog at a time, either directly over a calling activity through
 * showDialog or inside this activity's own AlertDialog built in onCreate. Static fields hold the
 * current dialog, its ConfirmDialog description, the result callback, the hosting DialogActivity
 * and an animation task table, so only one dialog's state exists at once, and showDialog calls
 * closeDialog first to end any previous one. A button click reports its map key to the callback's
 * onResult, while closing or cancelling reports -1. Error dialogs can show a "send report" link
 * whose click runs SendLogsClickListener, and setSendLogsState swaps the link and its image when
 * that report succeeds or fails.
 */
package ru.talvovan.app_288000025839;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.filemenu.SettingsController;
import app.ui.DialogFactory;
import app.ui.Log2;
import app.ui.IconAnimations;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;
import app.ui.DisplayUtils;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, android.view.View.OnClickListener {

    /**
     * Description of the dialog now shown; set to null once a result is delivered through
     * closeDialog or a showDialog button.
     */
    private static ConfirmDialog dialogInfo;
    /**
     * Result callback for the current dialog. Handlers copy it to a local and null the static
     * before invoking it, so a callback that opens another dialog keeps that new state and does
     * not get a second -1 result.
     */
    private static ConfirmDialog.ConfirmCallback dialogListener;
    /**
     * Set in onCreate and cleared in onDestroy; cancelDialog and onClick use it to finish the
     * hosting activity.
     */
    private static DialogActivity activeActivity;
    /**
     * The dialog on screen, from either showDialog or onCreate; both paths share this one slot.
     */
    private static Dialog activeDialog;
    /**
     * Animation task table for the send-report loader, created lazily in showDialog and handed to
     * clearTargets on close or dismiss.
     */
    private static HashMap<Integer, HashSet<Object>> logsTasks = null;

    /**
     * Reports -1 and finishes the hosting DialogActivity. It returns at once when no
     * DialogActivity is active, so a dialog opened through showDialog is not touched here.
     */
    public static void cancelDialog() {
        if (activeActivity == null)
            return;
        if (dialogListener != null) {
            dialogListener.onResult(dialogInfo, -1);
        }
        if (activeActivity != null) {
            activeActivity.finish();
            activeActivity = null;
        }
    }

    /**
     * Copies the dialog, info and listener into locals, dismisses the dialog, then clears the
     * animations and all static state before calling the listener. The listener gets -1 only if a
     * dialog was actually showing, so a call with nothing open reports nothing.
     */
    public static void closeDialog() {
        final Dialog closed = activeDialog;
        final ConfirmDialog resultInfo = dialogInfo;
        final ConfirmDialog.ConfirmCallback resultListener = dialogListener;
        if (closed != null) {
            dismissDialog(closed);
        }
        clearTargets(logsTasks, "closeDlg");
        logsTasks = null;
        activeDialog = null;
        dialogInfo = null;
        dialogListener = null;
        if (closed != null && resultListener != null) {
            resultListener.onResult(resultInfo, -1);
        }
    }

    /**
     * Returns the theme attribute as whole pixels, or 0 when the theme does not define it; for
     * example, a 24dp value at density 3.0 gives 72.
     */
    private static int resolveDimensionAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Builds the dialog from the shared layout, wires its caption, message, optional "do not show
     * again" box, report link and generated buttons, then shows it. The context must still be
     * active; otherwise it logs and returns after closing the previous dialog, and the new
     * listener is never stored or called. info is read without a null check.
     */
    public static void showDialog(final AppCompatActivity context, final ConfirmDialog info, ConfirmDialog.ConfirmCallback listener, final boolean isError) {
        // Ends any previous dialog first, which reports -1 to its own listener before the new one
        // is stored.
        closeDialog();
        if (!BaseActivity.isActive(context)) {
            Log2.error("DIALOG", "no activity/finishing!!!");
            return;
        }
        // Stored before the views are built because the click handlers below read these statics
        // rather than the parameters.
        dialogInfo = info;
        dialogListener = listener;
        LayoutInflater factory = getInflater(context);
        View dialogView = factory.inflate(R.layout.activity_dialog_layout, null);

        // выставим стиль на само диалоговое окно...
        final LinearLayout mainLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopLayout);
        final LinearLayout mainCaptionLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopCaptionLayout);
        final LinearLayout mainMiddleLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogMiddlePartLayout);
        final LinearLayout mainBottomLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogBottomLayout);

        // установим стиль по умолчанию для всех лэйаутов и бэкграундов в диалоге
        final int MAIN_PADDING_DP = 15;
        WebErrorUtils.setBackgroundSafe( mainLay, (NinePatchDrawable)ResourceUtils.getDrawable(context, R.mipmap.login_top));
        // 15dp is used as bottom padding under the caption and as side padding for the middle
        // part.
        final int mainCaptionLayPadding = TextSizeHelper.dpToPx(MAIN_PADDING_DP, context);
        WebErrorUtils.setBackgroundSafe( mainCaptionLay, (NinePatchDrawable)ResourceUtils.getDrawable(context, R.mipmap.login_top_content));
        mainCaptionLay.setPadding(0,0,0, mainCaptionLayPadding);
        final int mainMiddleLayPadding = TextSizeHelper.dpToPx(MAIN_PADDING_DP, context);
        WebErrorUtils.setBackgroundSafe( mainMiddleLay, (NinePatchDrawable)ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content));
        mainMiddleLay.setPadding(mainMiddleLayPadding,0,mainMiddleLayPadding,0);
        WebErrorUtils.setBackgroundSafe( mainBottomLay, (NinePatchDrawable)ResourceUtils.getDrawable(context, R.mipmap.login_bottom));

        // установим текст заголовка:
        TextView captionText = (TextView) dialogView.findViewById(R.id.globalDialogCaptionText);
        if (captionText != null) {
            TextSizeHelper.applyMediumTextSize(captionText);
            captionText.setText(dialogInfo.caption);
        }

        // lay & checkbox "больше не показывать"
        LinearLayout doNotShowAgainLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox doNotShowAgainCheckbox = (CheckBox) dialogView.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if (doNotShowAgainLay != null) {
            // When hasDoNotShowAgain is false, the whole row is set to GONE and the checkbox gets
            // no listener.
            final boolean canAsk = dialogInfo.hasDoNotShowAgain();
            if (canAsk) {
                TextSizeHelper.applyMediumTextSize(doNotShowAgainCheckbox);
                doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialogInfo != null) {
                            // Writes the negation of the checkbox, so ticking it stores false
                            // under the dialog's settings section and key.
                            PreferenceStore.setFlag(dialogInfo.getSettingsSection(), dialogInfo.getSettingsKey(), !doNotShowAgainCheckbox.isChecked(), true);
                        }
                    }
                });
            }
            doNotShowAgainLay.setVisibility(canAsk ? View.VISIBLE : View.GONE);
        }
        // The caption's size in pixels is reused later as the pixel text size of the generated
        // buttons.
        float textSize = captionText.getTextSize();
        final TextView msgText = (TextView) dialogView.findViewById(R.id.globalDialogMsgText);
        if (msgText != null) {
            TextSizeHelper.applyMediumTextSize(msgText);
            msgText.setText(dialogInfo.message);
            // Lets a long message scroll inside its TextView instead of stretching the dialog.
            msgText.setMovementMethod( new ScrollingMovementMethod() );
        }

        // обработка: "отправить отчет" для ошибочных окон
        final String errorInfo = (isError) ? ((dialogInfo != null) ? String.format("\"%s\" -> \"%s\"",dialogInfo.caption, dialogInfo.message) : "(empty)") : null;
        if (isError) { Log2.warn("ERRORDLG", errorInfo); }
        final TextView sendLogsTextView = (TextView) dialogView.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendLogsImgLay = (RelativeLayout) dialogView.findViewById(R.id.globalDialogSendLogsImgLay);
        final ImageView sendLogsImgView = (ImageView) dialogView.findViewById(R.id.globalDialogSendLogsImg);

        if (sendLogsTextView != null) {
            TextSizeHelper.applyMediumTextSize(sendLogsTextView);
            sendLogsTextView.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // The link's measured height sizes the square loader image, so the icon matches one
            // line of the link text.
            final int size = sendLogsTextView.getMeasuredHeight();

            // начальная инициализация анимации и установка картинки
            final Drawable drawableL = ResourceUtils.loadDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
            WebErrorUtils.setBackgroundSafe(sendLogsImgView, drawableL);

            ResourceUtils.setFixedSize(sendLogsImgView, size, size);

            // зарегистрировать глобально
            IconAnimations.registerTarget(444,sendLogsImgView,true,"sendLogsProgress",null);

            //в этом окне своя таблица анимаций
            if (logsTasks == null) { logsTasks = new HashMap<>(); }

            // лоадер
            startAnimation(444, sendLogsImgView, true, logsTasks);
        }

        if (sendLogsImgLay != null) {
            // The image container starts hidden; setSendLogsState shows it after a successful
            // send.
            sendLogsImgLay.setVisibility(View.GONE); // прячем
        }
        if (sendLogsTextView != null) {
            // The link is shown only for error dialogs when SettingsController enables the report
            // dialog.
            sendLogsTextView.setVisibility(isError && SettingsController.isReportDialogEnabled() ? View.VISIBLE : View.GONE);
            sendLogsTextView.setText(Html.fromHtml("<u>Отправить отчет</u>"));

            // обработчик клика отправки отчета
            sendLogsTextView.setOnClickListener(new SendLogsClickListener(context, errorInfo, sendLogsTextView, sendLogsImgLay));
        }

        // кнопка закрытия диалогового окна
        ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.globalDialogCaptionBtnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The close button goes through closeDialog, so the listener receives -1.
                closeDialog();
            }
        });

        // набиваем кнопки (если они есть)
        LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogButtonsLayout);

        // Using the shorter screen side keeps the width the same in portrait and landscape. For
        // 1080x1920 px at density 3 with a 72px preferred padding: 1080 - 2*75 - 72 = 858.
        Point displaySize = DisplayUtils.getScreenSize(context);
        int dialogMaxWidth = Math.min(displaySize.x, displaySize.y);
        dialogMaxWidth -= 2 * TextSizeHelper.dpToPx(25f, context);
        dialogMaxWidth -= resolveDimensionAttr(context, R.attr.dialogPreferredPadding);

        HashMap<Integer, String> dialogButtons = dialogInfo.getButtons();
        if ((dialogButtons != null) && (dialogButtons.size() > 0) && (buttonsLayout != null)) {
            float deltaWidth = dialogButtons.size();
            // Each button first gets an equal share; two buttons in 858px get 429 each.
            int maxButtonWidth = dialogMaxWidth / dialogButtons.size();

            // The default gap; it is replaced below when the buttons end up narrower than their
            // share.
            int deltaX = TextSizeHelper.dpToPx(10f, context);

            // добавляем их в заданном количестве
            List<TextView> arrButtons = new ArrayList<>();
            int newButW = 0;
            // Buttons appear in HashMap iteration order, which does not follow the order the
            // entries were added.
            for( Map.Entry<Integer, String> entry : dialogButtons.entrySet() )
            {
                Integer key = entry.getKey();
                String value = entry.getValue();

                TextView button = new TextView(context);
                Drawable foundDrawIn = ResourceUtils.getDrawable(context, R.drawable.dialog_btn_rounded);
                // When the rounded drawable is missing, the button keeps its default background
                // and text size.
                if ( foundDrawIn != null )
                {
                    WebErrorUtils.setBackgroundSafe( button, foundDrawIn );
                    button.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );

                    // A mutated copy of the background is needed so this button's color does not
                    // recolor other buttons that share the resource; the cast expects a
                    // GradientDrawable.
                    Drawable backgroundDraw = ((Drawable)button.getBackground()).getConstantState().newDrawable().mutate();
                    ((GradientDrawable)backgroundDraw).setColor( ConfirmDialog.getButtonColor(key) );
                    WebErrorUtils.setBackgroundSafe( button, backgroundDraw );
                }
                button.setGravity(Gravity.CENTER);
                int newButPadW = TextSizeHelper.dpToPx(15f, context);
                int newButPadH = TextSizeHelper.dpToPx(5f, context);
                button.setText(value);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setIncludeFontPadding(false);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                // The map key becomes the view id, which the click handler returns as the result.
                button.setId(key);
                button.setPadding( newButPadW, newButPadH, newButPadW, newButPadH );

                ViewGroup.LayoutParams p = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.width = maxButtonWidth;
                button.setLayoutParams(p);
                button.measure( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                // newButW tracks the widest natural width among all buttons.
                newButW = button.getMeasuredWidth() > newButW ? button.getMeasuredWidth() : newButW;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves info and listener, dismisses, clears the statics, then reports the
                        // button id. Without a listener it falls back to closeDialog, which
                        // reports nothing here because dialogListener is null.
                        if ((view instanceof TextView) && (dialogListener != null)) {
                            final ConfirmDialog resultInfo = dialogInfo;
                            final ConfirmDialog.ConfirmCallback resultListener = dialogListener;
                            dismissDialog(activeDialog);
                            activeDialog = null;
                            dialogInfo = null;
                            dialogListener = null;
                            resultListener.onResult(resultInfo, ((TextView) view).getId());
                        } else {
                            closeDialog();
                        }
                    }
                });
                buttonsLayout.addView(button);
                arrButtons.add(button);
            }
            // When even the widest button fits its equal share, all buttons shrink to a shared
            // width and the leftover space becomes gaps.
            if ( newButW < maxButtonWidth )
            {
                // Harmonic mean of the widest natural width and the equal share, so it lies
                // between them. With 200 and 429: 200*2*429/629 = 272.
                int newsmallbutW = newButW * 2 * maxButtonWidth / (newButW + maxButtonWidth);
                int butVolume = newsmallbutW * arrButtons.size();
                int availSpace = dialogMaxWidth - butVolume;

                // The free space is split into one more gap than there are buttons. Two buttons of
                // 272 in 858 leave 314, so each gap is 104.
                deltaX = availSpace / (arrButtons.size() + 1);

                for ( int i = 0; i < arrButtons.size(); i ++ )
                {
                    TextView btn = arrButtons.get(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    params.width = newsmallbutW;
                    // The first button gets a full gap on its left and the last a full gap on its
                    // right, and inner sides get half a gap each, so neighbors share one full gap.
                    // A single button gets a full gap on both sides. For two buttons the margins
                    // are 104/52 and 52/104, which fills 856 of 858 px.
                    params.setMargins( i == 0 ? deltaX : deltaX - deltaX/2, 0, i < dialogButtons.size() - 1 ? deltaX/2 : deltaX, 0);
                    btn.setLayoutParams( params );
                }
            }
        }

        dialogView.postInvalidate();
        Dialog builder = DialogFactory.createDialog(context, dialogView);
        Window w = builder.getWindow();
        // A transparent window lets the nine-patch backgrounds set the visible shape of the
        // dialog.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // прозрачный фон окна

        // Taps outside do not close it; a back press still cancels and goes through closeDialog.
        builder.setCanceledOnTouchOutside(false);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogArg) {
                // Any cancel is routed through closeDialog, so the listener gets -1 and the
                // statics are cleared.
                closeDialog();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogArg) {
                // Clears the loader animations on any dismissal, not only those that go through
                // closeDialog.
                clearTargets(logsTasks,"da.onDismiss dialog");
                logsTasks = null;
            }
        });

        builder.show();
        // Assigned only after show, so closeDialog sees no dialog until this point.
        activeDialog = builder;
    }

    /**
     * Success hides the link and shows the image container; failure makes the link visible again
     * and hides the image.
     */
    static public void setSendLogsState(boolean success, TextView sendLogsTextView, RelativeLayout sendLogsImgLay) {
        if (sendLogsTextView != null) {
            sendLogsTextView.setVisibility( (success) ? View.GONE : View.VISIBLE );
        }
        if (sendLogsImgLay != null) {
            sendLogsImgLay.setVisibility( (success) ? View.VISIBLE : View.GONE );
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelDialog();
    }

    /**
     * Handles both the close button and the Buttons built in onCreate. A Button reports its id and
     * finishes the activity; the close ImageButton is not a Button, so it goes through
     * cancelDialog and reports -1.
     */
    public void onClick(View view) {
        if ((view instanceof Button) && (dialogListener != null)) {
            dialogListener.onResult(dialogInfo, ((Button) view).getId());
            if (activeActivity != null) {
                activeActivity.finish();
                activeActivity = null;
            }
        } else {
            cancelDialog();
        }
    }

    /**
     * Builds an AlertDialog from the static dialogInfo, which must already be set; when it is
     * null, the activity shows nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeActivity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        setTitle("");

        if (dialogInfo != null) {
            builder.setTitle(dialogInfo.caption);

            LayoutInflater inflater = getInflater(DialogActivity.this);
            View dialogView = inflater.inflate(R.layout.activity_dialog_layout, null);
            builder.setView(dialogView);

            // выставим стиль на само диалоговое окно...
            final LinearLayout mainLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopLayout);
            final LinearLayout mainCaptionLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogTopCaptionLayout);
            final LinearLayout mainMiddleLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogMiddlePartLayout);
            final LinearLayout mainBottomLay = (LinearLayout) dialogView.findViewById(R.id.globalDialogBottomLayout);

            // установим стиль по умолчанию для всех лэйаутов и бэкграундов в диалоге
            final int MAIN_PADDING_DP = 15;
            WebErrorUtils.setBackgroundSafe( mainLay, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top));
            final int mainCaptionLayPadding = TextSizeHelper.dpToPx(MAIN_PADDING_DP, this);
            WebErrorUtils.setBackgroundSafe( mainCaptionLay, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
            mainCaptionLay.setPadding(0,0,0, mainCaptionLayPadding);
            final int mainMiddleLayPadding = TextSizeHelper.dpToPx(MAIN_PADDING_DP, this);
            WebErrorUtils.setBackgroundSafe( mainMiddleLay, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content));
            mainMiddleLay.setPadding(mainMiddleLayPadding,0,mainMiddleLayPadding,0);
            WebErrorUtils.setBackgroundSafe( mainBottomLay, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom));


            final TextView msgText = (TextView) dialogView.findViewById(R.id.globalDialogMsgText);
            if (msgText != null) {
                TextSizeHelper.applyMediumTextSize(msgText);
                msgText.setText(dialogInfo.message);
            }

            // кнопка закрытия диалогового окна
            ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.globalDialogCaptionBtnClose);
            closeButton.setOnClickListener(this);

            LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.globalDialogButtonsLayout);

            HashMap<Integer, String> dialogButtons = dialogInfo.getButtons();
            if ((dialogButtons != null) && (buttonsLayout != null)) {
                for (Map.Entry<Integer, String> entry : dialogButtons.entrySet()) {
                    Integer key = entry.getKey();
                    String value = entry.getValue();

                    Button button = new Button(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Weight 1 with zero width makes the buttons share the row equally.
                    params.weight = 1;
                    params.width = 0;
                    button.setLayoutParams(params);
                    button.setText(value);
                    // The map key becomes the id that onClick reports.
                    button.setId(key);
                    button.setOnClickListener(this);
                    buttonsLayout.addView(button);
                }
            }

            Dialog dialog = builder.create(); // создаем AlertDialog
            activeDialog = dialog;
            // A cancel reaches onCancel and then cancelDialog, which reports -1 and finishes the
            // activity.
            dialog.setOnCancelListener(this);
            dialog.show();
        }
    }

    /**
     * activeActivity is cleared first, so a later cancelDialog returns early. Because activeDialog
     * is shared, this also dismisses a dialog opened through showDialog.
     */
    @Override
    protected void onDestroy() {
        activeActivity = null;
        dismissDialog(activeDialog);
        activeDialog = null;
        super.onDestroy();
    }
}
