/*
 * After a preset tile's color is stored, repaints all three fields, all three seek bars, the hex
 * field and the preview through updateAllViews, using the owner's views.
 */
package app.ui;

class ColorTileCallback implements ColorPicker.UpdateCallback {
    final ColorTileClickListener owner;

    ColorTileCallback(ColorTileClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onUpdated() {
        ColorPicker.updateAllViews(
                owner.editTextRed, owner.editTextGreen, owner.editTextBlue,
                owner.seekBarRed, owner.seekBarGreen, owner.seekBarBlue,
                owner.editTextHtmlColor, owner.linearLayout);
    }
}
