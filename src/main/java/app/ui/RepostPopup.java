/*
 * Shows comment text, rendered from HTML, in a themed dialog at a given vertical offset. Because
 * popupDialog is a single static field, showing a popup first dismisses the previous one, so at
 * most one is open.
 */
package app.ui;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class RepostPopup {
    private static Dialog popupDialog;

    public static void dismissRepostPopup() {
        BaseActivity.dismissDialog(popupDialog);
        popupDialog = null;
    }

    public static void showRepostPopup(BaseActivity context, String comment, int yOffset) {
        // Runs before the input check, so a call with a null or empty comment still closes the
        // current popup.
        dismissRepostPopup();
        if (context != null && comment != null && comment.length() != 0) {
            View layout = BaseActivity.getInflater(context).inflate(R.layout.repost_popup_dialog_layout, null);
            popupDialog = DialogFactory.createDialogWithTheme(context, R.style.MenuDialogTheme, layout);
            Dialog dialog = popupDialog;
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(1);
            LinearLayout layoutMenu = (LinearLayout) layout.findViewById(R.id.repostPopupDialogLayout);
            TextView textView = (TextView) layout.findViewById(R.id.repostPopupDialogTextView);
            TextSizeHelper.applyFontRecursive(textView, context);
            TextSizeHelper.applyTextSize(textView, FontSettings.getTextSize());
            textView.setText(Html.fromHtml(comment));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // 51 is top|left, so x and y are offsets from the top-left corner.
            lp.gravity = 51;
            lp.x = (TextSizeHelper.dpToPx(10.0f, context) + ResourceUtils.getScreenSize().leftMargin);
            lp.y = yOffset;
            // The width runs from x to 10dp short of the screen's right edge, leaving a 10dp
            // margin on each side beyond the left margin.
            lp.width = (context.getScreenSize().x - lp.x) - TextSizeHelper.dpToPx(10.0f, context);
            window.setAttributes(lp);
            // Clearing flag 2 (dim behind) leaves the screen behind the popup undimmed.
            window.clearFlags(2);
            dialog.show();
        }
    }
}
