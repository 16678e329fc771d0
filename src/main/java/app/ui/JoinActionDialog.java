/*
 * Shows one modal dialog that confirms joining or leaving, with an optional subscription checkbox,
 * and reports the choice through ConfirmListener. The dialog is held in a static field, so showing
 * a new one first dismisses any open one, and each button path ends in dismissDialog, which clears
 * that field. The layout parts get nine-patch backgrounds and text sizes from the font settings.
 * The window is made transparent and full width before it is shown.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;
import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class JoinActionDialog {
    /**
     * Holds at most one open dialog for the whole app; each call to showJoinDialog replaces it.
     */
    private static Dialog dialog;
    private static float textSize = 0;

    public static void dismissDialog() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void showJoinDialog(final androidx.appcompat.app.AppCompatActivity c, String text, boolean isJoin, boolean isSub, final ConfirmListener listener) {
        try {
            // The previous dialog is dismissed before the input is checked, so even a rejected
            // call closes it.
            dismissDialog();

            if (c == null || StringUtils.isEmpty(text)) {
                Log2.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
                return;
            }

            RelativeLayout dialogView = (RelativeLayout)BaseActivity.getInflater(c).inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.createDialog(c,dialogView);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The text size is recomputed on every show from the current font settings and used
            // for the description and the checkbox.
            textSize = TextSizeHelper.getMediumTextSizeOr((int) FontSettings.getTextSize());

            final LinearLayout topPart = (LinearLayout)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            WebErrorUtils.setBackgroundSafe(topPart, (NinePatchDrawable)ResourceUtils.getDrawable(c,R.mipmap.login_top));

            // top
            int caption_layout_bottom_padding = TextSizeHelper.dpToPx(15,c);
            LinearLayout captionLayout = (LinearLayout)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            WebErrorUtils.setBackgroundSafe(captionLayout,(NinePatchDrawable)ResourceUtils.getDrawable(c,R.mipmap.login_top_content));
            captionLayout.setPadding(0, 0, 0, caption_layout_bottom_padding);

            // middle
            int middle_part_view_both_side_padding = TextSizeHelper.dpToPx(10,c);
            LinearLayout middlePart = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            WebErrorUtils.setBackgroundSafe(middlePart,(NinePatchDrawable)ResourceUtils.getDrawable(c,R.mipmap.login_bottom_content));
            middlePart.setPadding(middle_part_view_both_side_padding, 0, middle_part_view_both_side_padding, 0);

            // bottom
            LinearLayout bottomPart = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            WebErrorUtils.setBackgroundSafe(bottomPart, (NinePatchDrawable)ResourceUtils.getDrawable(c,R.mipmap.login_bottom));

            final TextView captionText = (TextView)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            TextSizeHelper.applyTextStyle(captionText,c);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);
            captionText.setText(isJoin ? "Вступить" : "Покинуть");

            final TextView txtWhatToJoin = (TextView)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            TextSizeHelper.applyTextStyleRecursive(txtWhatToJoin,c,textSize);
            txtWhatToJoin.setText(text);

            // The checkbox is shown only when isJoin and isSub differ, that is when joining while
            // not subscribed or leaving while subscribed. For example, isJoin true with isSub true
            // hides it.
            final boolean isVisibleSubscription = isJoin && !isSub || !isJoin && isSub;
            final LinearLayout subscriptionLayout = (LinearLayout)dialogView.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            subscriptionLayout.setVisibility(isVisibleSubscription ? View.VISIBLE : View.GONE);

            final CheckBox subscriptionCheckBox = (CheckBox) dialogView.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            TextSizeHelper.applyFontRecursive(subscriptionCheckBox,c);
            TextSizeHelper.applyTextSize(subscriptionCheckBox,textSize);
            subscriptionCheckBox.setText(isJoin ? "Подписаться на канал" : "Оставить подписку на канал");
            // When the checkbox is hidden it still holds isSub from this call, so OK then passes
            // isSub through unchanged.
            subscriptionCheckBox.setChecked(isSub);

            // OK button
            ImageButton btnOk = (ImageButton)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != listener) {
                        boolean needJoinToSub = isSub;
                        if(null != subscriptionCheckBox) {
                            needJoinToSub = subscriptionCheckBox.isChecked();
                        }
                        listener.onConfirm(needJoinToSub);
                    }
                    // The dialog closes after the listener runs, and also when there is no
                    // listener.
                    dismissDialog();
                }
            });

            // Cancel button
            View.OnClickListener cancelBtnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            };

            ImageButton cancelBtn = (ImageButton)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            cancelBtn.setOnClickListener(cancelBtnClick);

            ImageButton closeBtn = (ImageButton)dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            closeBtn.setOnClickListener(cancelBtnClick);

            // Final position for dialog
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        } catch (Exception ex) {
            Log2.logException(ex);
            Log2.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
        }
    }

    public interface ConfirmListener {
        void onConfirm(boolean needSubscribe);
    }
}
