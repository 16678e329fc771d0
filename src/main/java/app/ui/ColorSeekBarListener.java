/*
 * Turns seek bar moves into color changes for the dialog. One instance serves all three bars: the
 * bar's tag (0, 1 or 2) chooses the component and the matching decimal field. The progress value
 * goes to setColorComponent together with a ColorSeekBarCallback, which repaints the other views
 * once the value is stored.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;

class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final EditText editTextRed;
    final EditText editTextGreen;
    final EditText editTextBlue;
    final BaseActivity activity;
    final EditText editTextHtmlColor;
    final LinearLayout linearLayout;

    ColorSeekBarListener(EditText red, EditText green, EditText blue, BaseActivity baseActivity, EditText htmlColor, LinearLayout ll) {
        editTextRed = red;
        editTextGreen = green;
        editTextBlue = blue;
        activity = baseActivity;
        editTextHtmlColor = htmlColor;
        linearLayout = ll;
    }

    public void onProgressChanged(SeekBar seekBar, int rgbColorDigit, boolean fromUser) {
        // Changes made by the refresh methods themselves arrive with updating set and are ignored,
        // which stops a refresh from re-entering setColorComponent.
        if (ColorPicker.updating)
            return;
        if (seekBar == null)
            return;
        int mode = StringUtils.getIntTag(seekBar, -1);
        if (mode < 0)
            return;
        EditText editText = null;
        if (mode == 0) editText = editTextRed;
        else if (mode == 1) editText = editTextGreen;
        else if (mode == 2) editText = editTextBlue;
        ColorPicker.setColorComponent(rgbColorDigit, mode, activity,new ColorSeekBarCallback(this, mode, editText));
    }
    public void onStartTrackingTouch(SeekBar arg0) { }
    public void onStopTrackingTouch(SeekBar arg0) { }
}
