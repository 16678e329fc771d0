/*
 * Turns typing in one decimal component field into a color change. onTextChanged keeps the latest
 * text, and afterTextChanged parses it with -1 as the default, a value setColorComponent rejects
 * with a warning. An accepted value is followed by refreshSeekBarAndText through
 * ColorTextWatcherCallback.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;

class ColorTextWatcher implements TextWatcher {
    final int mode;
    final BaseActivity activity;
    final SeekBar seekBar;
    final EditText editTextHtmlColor;
    final LinearLayout linearLayout;

    ColorTextWatcher(int i, BaseActivity baseActivity, SeekBar seekBar2, EditText et, LinearLayout ll) {
        mode = i;
        activity = baseActivity;
        seekBar = seekBar2;
        editTextHtmlColor = et;
        linearLayout = ll;
        lastText = "";
    }

    private String lastText;

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void onTextChanged(CharSequence s, int start, int before, int count) { lastText = s.toString(); }

    public void afterTextChanged(Editable s) {
        // Skipped while a refresh method is writing the field, so a programmatic setText does not
        // feed back into the color.
        if (ColorPicker.updating)
            return;
        int defaultVal = -1;
        ColorPicker.setColorComponent(StringUtils.parseIntOrDefault(lastText, defaultVal), mode, activity,new ColorTextWatcherCallback(this));
    }
}
