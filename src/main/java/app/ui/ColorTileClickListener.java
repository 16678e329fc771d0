/*
 * Handles clicks on the preset tiles built by fillDefaultColors. It reads the clicked view's tag,
 * the "#RRGGBB" string that fillDefaultColors stored there, and passes it to setColorFromHtml with
 * a ColorTileCallback. That callback repaints all controls once the color is stored. A null view,
 * or a missing or empty tag, only logs a warning.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000025839.BaseActivity;

class ColorTileClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final EditText editTextRed;
    final EditText editTextGreen;
    final EditText editTextBlue;
    final SeekBar seekBarRed;
    final SeekBar seekBarGreen;
    final SeekBar seekBarBlue;
    final EditText editTextHtmlColor;
    final LinearLayout linearLayout;

    ColorTileClickListener(BaseActivity baseActivity, EditText red, EditText green, EditText blue, SeekBar sbRed, SeekBar sbGreen, SeekBar sbBlue, EditText htmlColor, LinearLayout ll) {
        activity = baseActivity;
        editTextRed = red;
        editTextGreen = green;
        editTextBlue = blue;
        seekBarRed = sbRed;
        seekBarGreen = sbGreen;
        seekBarBlue = sbBlue;
        editTextHtmlColor = htmlColor;
        linearLayout = ll;
    }

    public void onClick(View view) {
        if (view == null) {
            Log2.warn("CPD", "color view is null");
            return;
        }
        // The cast requires the tag to be a String, which is how fillDefaultColors sets it.
        String htmlColor = (String) view.getTag();
        if (htmlColor == null || htmlColor.length() == 0) {
            Log2.warn("CPD", "color view tag is null/empty");
            return;
        }
        ColorPicker.setColorFromHtml(htmlColor, activity, new ColorTileCallback(this));
    }
}
