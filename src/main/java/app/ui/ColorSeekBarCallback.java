/*
 * After a seek bar value is accepted, rewrites that component's decimal field plus the owner's hex
 * field and preview through refreshTextViews.
 */
package app.ui;

import android.widget.EditText;

class ColorSeekBarCallback implements ColorPicker.UpdateCallback {
    final ColorSeekBarListener owner;
    final int mode;
    final EditText editText;

    ColorSeekBarCallback(ColorSeekBarListener owner, int mode, EditText editText) {
        this.owner = owner;
        this.mode = mode;
        this.editText = editText;
    }

    @Override
    public void onUpdated() {
        ColorPicker.refreshTextViews(mode, editText, owner.editTextHtmlColor, owner.linearLayout);
    }
}
