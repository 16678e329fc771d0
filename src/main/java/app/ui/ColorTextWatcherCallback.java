/*
 * After a typed value is accepted, moves the owner's seek bar and rewrites the hex field and
 * preview.
 */
package app.ui;

class ColorTextWatcherCallback implements ColorPicker.UpdateCallback {
    final ColorTextWatcher owner;

    ColorTextWatcherCallback(ColorTextWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onUpdated() {
        ColorPicker.refreshSeekBarAndText(owner.mode, owner.seekBar, owner.editTextHtmlColor, owner.linearLayout);
    }
}
