/*
 * Shows a modal color picker dialog and keeps one RGB color, held in static fields, in step across
 * its controls. showColorPicker resets that state and inflates the layout. It then seeds three
 * 0..255 seek bars, three decimal fields, a hex field, a preview area and a 4x4 grid of preset
 * tiles, and wires listener objects to them. Each listener feeds a new value into
 * setColorComponent or setColorFromHtml, which stores it and then calls back into
 * refreshTextViews, refreshSeekBarAndText or updateAllViews to repaint the other controls. Those
 * refresh methods raise the updating flag, so the listeners their own changes trigger return early
 * instead of looping. The OK, cancel and dismiss handlers report the result to a
 * ColorSelectListener.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.filemenu.FontSettings;
import app.io.StringUtils;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Диалоговое окно для выбора цвета
 */
public class ColorPicker {

    /**
     * Receives the outcome from showColorPicker. OK passes code 0 with the current color. Cancel,
     * or any dismissal not preceded by a button click, passes code 1 with color 0.
     */
    public interface ColorSelectListener
    {
        /**
         * Обрабатываем результат выбора цвета
         * @param code - expected values: 0 - ok, 1 - cancel
         * @param color - selected color
         */
        void onColorSelected(int code, int color);
    }

    /**
     * Called by setColorComponent and setColorFromHtml only after a new value has been accepted
     * and stored in the component fields. Implementations repaint the controls the change did not
     * come from.
     */
    public interface UpdateCallback
    {
        void onUpdated();
    }


    /**
     * Current color components, each kept within 0..255 by setColorComponent's range check or by
     * Color.red/green/blue extraction. Every listener of the open dialog shares them, which is why
     * showColorPicker resets them and drops any previous dialog before building a new one.
     */
    private static int currentRed = 0;
    private static int currentGreen = 0;
    private static int currentBlue = 0;
    /**
     * Reentrancy guard, raised by the refresh methods while they call setText and setProgress, so
     * ColorTextWatcher and ColorSeekBarListener ignore the change events those calls fire. It is
     * cleared in finally blocks, so an exception cannot leave the listeners muted.
     */
    static boolean updating = false;
    /**
     * The single dialog this class tracks. showColorPicker passes the previous one to the dismiss
     * helper before opening a new dialog, and the OK and cancel handlers clear the reference after
     * dismissing.
     */
    private static Dialog dialog = null;
    private static PopupWindow popupWindow = null;
    /**
     * True only after setColorFromRgb has stored all three components of its last input.
     */
    private static boolean valid = false;

    /**
     * Text size for the edit fields. It is computed in showColorPicker before any fitEditTextWidth
     * call, which applies it and measures with it.
     */
    public static float textSize = 0;


    /**
     * Always opaque, because Color.rgb sets alpha to 255; components 255, 128, 0 give 0xFFFF8000.
     */
    private static int getCurrentColor()
    {
        return Color.rgb(currentRed, currentGreen, currentBlue);
    }


    /**
     * Rebuilds linearLayout as four rows of four preset color tiles. Each tile is tagged with its
     * "#RRGGBB" string and given onClickListener, so a listener such as ColorTileClickListener can
     * read the color back from the tag. Tile size derives from the width: a width of 1080 gives
     * tiles 180 px wide and 90 px high. Does nothing for a null layout or context, or for a width
     * of zero or less.
     */
    public static void fillDefaultColors(Context context, LinearLayout linearLayout, int colorPickerDialogWidth, View.OnClickListener onClickListener)
    {
        if (linearLayout == null || context == null)
            return;
        if (colorPickerDialogWidth <= 0)
            return;
        // Clearing first means repeated calls replace the grid instead of appending to it.
        linearLayout.removeAllViews();
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final int tileWidth = colorPickerDialogWidth / 6;
        final int tileHeight = tileWidth / 2;
        final int[] arrayTileLines = {tileWidth, tileWidth, tileWidth, tileWidth};
        // Exactly sixteen entries, one per cell of the 4x4 grid, and t runs from 0 to 15 across
        // the rows, so the list size and the loop bounds have to change together.
        final ArrayList<String> list = new ArrayList<String>();
        list.add("#000000");
        list.add("#808080");
        list.add("#0000FF");
        list.add("#0080FF");
        list.add("#00FFFF");
        list.add("#FF0000");
        list.add("#FF0080");
        list.add("#FF00FF");
        list.add("#008000");
        list.add("#00FF00");
        list.add("#80FF80");
        list.add("#800080");
        list.add("#8000FF");
        list.add("#FFFF00");
        list.add("#FF8080");
        list.add("#FFFFFF");
        // Gap of 3 dp placed to the left of and above every tile.
        int d = TextSizeHelper.dpToPx(3, context);
        for (int i = 0, t = 0; i < 4; i++)
        {
            // создаем новый горизонтальный LinearLayout
            LinearLayout newHLinearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams paramsEx1 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            paramsEx1.width = MATCH_PARENT;
            paramsEx1.height = WRAP_CONTENT;
            newHLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            newHLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
            newHLinearLayout.setLayoutParams(paramsEx1);
            // t is not reset for each row, so row i, column j uses list entry 4 * i + j; for
            // example, row 2, column 1 gets entry 9, "#00FF00".
            for (int j = 0; j < 4; j++, t++)
            {
                // создаем ячейку для плитки цвета
                LinearLayout newVLinearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                // Weight 1 spreads the four cells evenly across the row.
                params.weight = 1;
                newVLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                newVLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
                newVLinearLayout.setLayoutParams(params);
                newVLinearLayout.setPadding(d, d, 0, 0);
                LinearLayout newImageLayout = new LinearLayout(context);
                LinearLayout.LayoutParams paramsEx2 = new LinearLayout.LayoutParams(arrayTileLines[i], tileHeight);
                newImageLayout.setOrientation(LinearLayout.HORIZONTAL);
                newImageLayout.setLayoutParams(paramsEx2);
                int res = R.drawable.color_tile_background;
                Drawable d1 = ResourceUtils.getDrawable(context, res);
                String defColorStr = list.get(t);
                // If the background resource cannot be loaded, the tile gets no background but
                // still carries its tag and click listener.
                if (d1 != null) {
                    // newDrawable().mutate() gives this tile a drawable with its own state, so
                    // setColor tints only this tile and not every drawable loaded from the same
                    // resource. The cast requires the resource to be a gradient (shape) drawable.
                    GradientDrawable d2 = (GradientDrawable) d1.getConstantState().newDrawable().mutate();
                    d2.setColor(Color.parseColor(defColorStr));
                    WebErrorUtils.setBackgroundSafe(newImageLayout, d2);
                }

                newImageLayout.setTag(defColorStr);
                newImageLayout.setOnClickListener(onClickListener);
                newVLinearLayout.addView(newImageLayout);
                newHLinearLayout.addView(newVLinearLayout);
            }
            linearLayout.addView(newHLinearLayout);
        }
    }

    /**
     * Builds the text watcher for one component field. Mode 0, 1 or 2 selects red, green or blue
     * and also decides which seek bar refreshSeekBarAndText moves.
     */
    public static TextWatcher createComponentWatcher(final int mode, final BaseActivity activity, final SeekBar seekBar, final EditText editTextHtmlColor, final LinearLayout linearLayout)
    {
        return new ColorTextWatcher(mode, activity, seekBar, editTextHtmlColor, linearLayout);
    }


    /**
     * Repaints after a seek bar move: it rewrites the decimal field of the given component, the
     * hex field and the preview, and leaves alone the seek bar being dragged. An unknown mode logs
     * a warning and returns without changes, and the finally block still clears updating.
     */
    static void refreshTextViews(int mode, EditText editText, EditText editTextHtmlColor, LinearLayout linearLayout)
    {
        updating = true;
        try {
            int value = -1;
            if (mode == 0) value = currentRed;
            else if (mode == 1) value = currentGreen;
            else if (mode == 2) value = currentBlue;
            else {
                Log2.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }

            try {
                if (editText != null) {
                    // setText resets the caret, so the old position is read first and then
                    // restored, clamped to the new length; caret 3 in "128" becomes 1 once the
                    // text changes to "5".
                    int caret = editText.getSelectionStart();
                    String s = String.valueOf(value);
                    editText.setText(s);

                    if (caret < 0 || caret > s.length()) {
                        caret = s.length();
                    }
                    editText.setSelection(caret);
                }
            } catch (Exception ignored) {
            }

            try {
                if (editTextHtmlColor != null) {
                    int caret = editTextHtmlColor.getSelectionStart();
                    // Uppercase hex without a '#': components 255, 128, 0 give "FF8000".
                    String s = String.format("%02X%02X%02X", currentRed, currentGreen, currentBlue);
                    editTextHtmlColor.setText(s);

                    if (caret < 0 || caret > s.length()) {
                        caret = s.length();
                    }
                    editTextHtmlColor.setSelection(caret);
                }
            } catch (Exception ignored) {
            }
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.rgb(currentRed, currentGreen, currentBlue));

                if (linearLayout.getParent() != null) {
                    View parentView = (View) linearLayout.getParent();
                    parentView.invalidate();
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Repaints after a typed component value: it moves that component's seek bar and rewrites the
     * hex field and preview. The decimal field being edited is not rewritten, so the user's text
     * and caret stay as typed. setProgress fires ColorSeekBarListener, which returns early because
     * updating is set.
     */
    static void refreshSeekBarAndText(int mode, SeekBar seekBar, EditText editTextHtmlColor, LinearLayout linearLayout)
    {
        updating = true;
        try {
            int value = -1;
            if (mode == 0) value = currentRed;
            else if (mode == 1) value = currentGreen;
            else if (mode == 2) value = currentBlue;
            else {
                Log2.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            try
            {
                if (seekBar != null)
                    seekBar.setProgress(value);
            } catch (Exception ignored) { }
            try {
                if (editTextHtmlColor != null)
                {
                    int caret = editTextHtmlColor.getSelectionStart();
                    String s = String.format("%02X%02X%02X", currentRed, currentGreen, currentBlue);
                    editTextHtmlColor.setText(s);

                    if (caret < 0 || caret > s.length())
                        caret = s.length();
                    editTextHtmlColor.setSelection(caret);
                }
            } catch (Exception ignored) { }
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.rgb(currentRed, currentGreen, currentBlue));

                if (linearLayout.getParent() != null)
                {
                    View parentView = (View) linearLayout.getParent();
                    parentView.invalidate();
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Repaints every control after a preset tile is picked, since all three components may have
     * changed. Unlike the other refresh methods, it does not restore caret positions.
     */
    static void updateAllViews(EditText editTextRed, EditText editTextGreen, EditText editTextBlue,
                               SeekBar seekBarRed, SeekBar seekBarGreen, SeekBar seekBarBlue,
                               EditText editTextHtmlColor, LinearLayout linearLayout) {
        updating = true;
        try {
            if (editTextRed != null)
                editTextRed.setText(String.valueOf(currentRed));
            if (editTextGreen != null)
                editTextGreen.setText(String.valueOf(currentGreen));
            if (editTextBlue != null)
                editTextBlue.setText(String.valueOf(currentBlue));
            if (seekBarRed != null)
                seekBarRed.setProgress(currentRed);
            if (seekBarGreen != null)
                seekBarGreen.setProgress(currentGreen);
            if (seekBarBlue != null)
                seekBarBlue.setProgress(currentBlue);
            if (editTextHtmlColor != null)
                editTextHtmlColor.setText(String.format("%02X%02X%02X", currentRed, currentGreen, currentBlue));
            if (linearLayout != null)
                linearLayout.setBackgroundColor(Color.rgb(currentRed, currentGreen, currentBlue));
        } finally {
            updating = false;
        }
    }

    /**
     * setMax(255) makes the progress range match a color component, so the bar's progress equals
     * the component value. The thumb and track are tinted with SRC_IN, which keeps each drawable's
     * shape and replaces its color. Exceptions are swallowed, so a failure after setMax leaves the
     * bar only partly tinted.
     */
    public static void tintSeekBar(SeekBar seekBar, int color)
    {
        if (seekBar == null)
            return;
        try {
            seekBar.setMax(255);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) { }
    }

    /**
     * Splits an ARGB int into the component fields and drops alpha. valid is cleared first and set
     * only after all three components are stored; on an exception, the previous components are put
     * back.
     */
    private static void setColorFromRgb(int color)
    {
        valid = false;
        int lastRed = currentRed;
        int lastGreen = currentGreen;
        int lastBlue = currentBlue;
        try {
            currentRed = Color.red(color);
            currentGreen = Color.green(color);
            currentBlue = Color.blue(color);
            valid = true;
        } catch (Exception e) {
            currentRed = lastRed;
            currentGreen = lastGreen;
            currentBlue = lastBlue;
        }
    }


    /**
     * Установка компонента цвета - 0 - RED, 1 - GREEN, 2 - BLUE
     * @param colorValue - значение цвета
     * @param mode - компонента цвета
     * @param activity - Base Activity
     */
    public static void setColorComponent(int colorValue, int mode, final BaseActivity activity, final UpdateCallback callback)
    {
        // Only modes 0, 1 and 2 are handled; any other mode logs a warning and returns before
        // touching state or calling the callback.
        if ((mode != 0) && (mode != 1) && (mode != 2)) {
            Log2.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", mode));
            return;
        }
        String msg = null;
        try {
            // An accepted value is stored and reported through the callback. Out-of-range values
            // such as -1 or 256 leave the component unchanged and fall through to choose a warning
            // message for that component.
            if ((colorValue >= 0) && (colorValue <= 255))
            {
                if (mode == 0) currentRed = colorValue;
                else if (mode == 1) currentGreen = colorValue;
                else if (mode == 2) currentBlue = colorValue;
                if (callback != null)
                    callback.onUpdated();
                return;
            }
            if (mode == 0)
                msg = "Неправильное значение оттенка красного!";
            else if (mode == 1)
                msg = "Неправильное значение оттенка зеленого!";
            else if (mode == 2)
                msg = "Неправильное значение оттенка синего!";

            Log2.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", colorValue, mode));
        } finally {
            // The warning toast is shown from finally, and only when a message was chosen and the
            // activity is still active. The accepted path returns with msg still null, so it shows
            // nothing.
            if (msg != null)
            {
                if (msg.length() > 0)
                {
                    if (BaseActivity.isActive(activity))
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Accepts any string Color.parseColor accepts, such as "#FF8080", which is stored as 255, 128,
     * 128. parseColor throws on text it cannot parse, such as hex without a '#', and that case is
     * logged and turned into a toast. A successful parse calls the callback after the components
     * are stored, then returns before reaching the toast.
     */
    static void setColorFromHtml(String htmlValue, final BaseActivity activity, final UpdateCallback callback) {
        try {
            int color = Color.parseColor(htmlValue);
            setColorFromRgb(color);
            if (callback != null)
                callback.onUpdated();
            return;
        }
        catch (Exception e)
        {
            Log2.logException(e);
            Log2.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.valueOrDefault(htmlValue, "(null)")));
        }
        if (BaseActivity.isActive(activity))
            Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
    }


    // После вызова метода в editText принудительно устанавливается ширина равная количеству digits
    public static void fitEditTextWidth(EditText editText, int digits, Context context) {
        // The font and the static textSize are applied before measuring, so the paint uses the
        // field's resulting text size. The width is that of digits '9' characters plus left and
        // right padding, for example "999" for a component field. Weight 0 keeps the parent layout
        // from stretching that fixed width.
        if (editText != null) {
            TextSizeHelper.applyFontRecursive(editText, context);
            TextSizeHelper.applyTextSize(editText, textSize);
            Paint paint = new TextPaint();
            paint.setTypeface(TextSizeHelper.getFont(ApplicationCustom.getAppContext()));
            paint.setTextSize(editText.getTextSize());
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < digits; i++)
                s.append("9");
            float width = paint.measureText(s.toString(), 0, s.length()) + editText.getPaddingLeft() + editText.getPaddingRight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 0;
            editText.setLayoutParams(params);
        }
    }


    /**
     * Показать диалоговое окно для выбора цвета
     * @param activity - BaseActivity
     * @param setColor - Выбранный цвет
     * @param listener - Слушатель события выбора цвета
     */
    public static void showColorPicker(BaseActivity activity, int setColor, final ColorSelectListener listener)
    {
        // Resets the shared state and hands any previous popup and dialog to BaseActivity's
        // dismiss helpers, because every listener of the new dialog works on these same static
        // fields.
        currentRed = 0;
        currentGreen = 0;
        currentBlue = 0;
        updating = false;

        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;

        BaseActivity.dismissDialog(dialog);
        dialog = null;

        // A null activity returns after the reset, leaving both the dialog and popup references
        // null.
        if (activity == null) {
            Log2.warn("CPD", "showDialogForReminderDateTimePick no context" );
            return;
        }

        // Seeds the components from the caller's color; the alpha of setColor is dropped.
        setColorFromRgb(setColor);

        popupWindow = null;

        LinearLayout layout = (LinearLayout) BaseActivity.getInflater(activity).inflate(R.layout.color_picker_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // This has to run before the fitEditTextWidth calls below, which apply textSize and
        // measure with it.
        textSize = TextSizeHelper.getMediumTextSizeOr((int) FontSettings.getTextSize());

        // Form the appearance of the form
        {
            // main form
            LinearLayout linearLayoutTopPart = (LinearLayout) layout.findViewById(R.id.colorPickerDialogTopPart);
            NinePatchDrawable bg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
            WebErrorUtils.setBackgroundSafe(linearLayoutTopPart, bg);
            LinearLayout linearLayoutTopContentPart = (LinearLayout) layout.findViewById(R.id.colorPickerDialogCaptionLayout);
            bg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
            WebErrorUtils.setBackgroundSafe(linearLayoutTopContentPart, bg);
            final int d = TextSizeHelper.dpToPx(15, activity);
            linearLayoutTopContentPart.setPadding(0, 0, 0, d);
            LinearLayout linearLayoutBottomContentPart = (LinearLayout) layout.findViewById(R.id.colorPickerDialogMiddlePart);
            bg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            WebErrorUtils.setBackgroundSafe(linearLayoutBottomContentPart, bg);
            final int d2 = TextSizeHelper.dpToPx(10, activity);
            linearLayoutBottomContentPart.setPadding(d2, 0, d2, 0);
            LinearLayout linearLayoutBottomPart = (LinearLayout) layout.findViewById(R.id.colorPickerDialogBottomPart);
            bg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
            WebErrorUtils.setBackgroundSafe(linearLayoutBottomPart, bg);

            // labels
            TextView captionTV  = (TextView) layout.findViewById(R.id.colorPickerDialogCaptionText);
            TextSizeHelper.applyTextStyle(captionTV, activity);
            TextView labelLandscapeTV  = (TextView) layout.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
            TextSizeHelper.applyTextStyle(labelLandscapeTV, activity);
            TextView labelHtmlColorTV  = (TextView) layout.findViewById(R.id.colorPickerDialogHtmlCaptionText);
            TextSizeHelper.applyTextStyle(labelHtmlColorTV, activity);
        }

        LinearLayout layoutDefColors = (LinearLayout) layout.findViewById(R.id.colorPickerDialogDefColorsLayout);
        // The shorter side of the reported activity size becomes the width that fillDefaultColors
        // divides to size the preset tiles.
        Point p = DisplayUtils.getActivitySize(activity);
        int minSide = Math.min(p.x, p.y);
        final LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.colorPickerDialogChosenColorLayout);
        linearLayout.setBackgroundColor(Color.rgb(currentRed, currentGreen, currentBlue));
        final SeekBar seekBarRed = (SeekBar) layout.findViewById(R.id.colorPickerDialogRedSeekBar);
        // tintSeekBar sets the maximum to 255 before setProgress runs, so a component such as 200
        // is not clamped by a smaller maximum.
        ColorPicker.tintSeekBar(seekBarRed, Color.parseColor("#F00000"));
        // The tag "0", "1" or "2" is how ColorSeekBarListener, which all three bars share, tells
        // which component a bar controls.
        seekBarRed.setTag(String.valueOf(0));
        seekBarRed.setProgress(currentRed);
        final SeekBar seekBarGreen = (SeekBar) layout.findViewById(R.id.colorPickerDialogGreenSeekBar);
        ColorPicker.tintSeekBar(seekBarGreen, Color.parseColor("#008000"));
        seekBarGreen.setTag(String.valueOf(1));
        seekBarGreen.setProgress(currentGreen);
        final SeekBar seekBarBlue = (SeekBar) layout.findViewById(R.id.colorPickerDialogBlueSeekBar);
        ColorPicker.tintSeekBar(seekBarBlue, Color.parseColor("#0000CF"));
        seekBarBlue.setTag(String.valueOf(2));
        seekBarBlue.setProgress(currentBlue);

        final EditText editTextHtmlColor = (EditText) layout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        ColorPicker.fitEditTextWidth(editTextHtmlColor, 7, activity);
        editTextHtmlColor.setText(String.format("%02X%02X%02X", currentRed, currentGreen, currentBlue));

        final EditText editTextRed = (EditText) layout.findViewById(R.id.colorPickerDialogRedEdit);
        ColorPicker.fitEditTextWidth(editTextRed, 3, activity);
        // The initial texts and progress values are set before any watcher or seek bar listener is
        // attached, so they trigger no setColorComponent calls.
        editTextRed.setText(String.valueOf(currentRed));
        // Each field gets its own watcher carrying its mode and its matching seek bar; typing
        // updates that component and then the seek bar, hex field and preview.
        editTextRed.addTextChangedListener(createComponentWatcher(0, activity, seekBarRed, editTextHtmlColor, linearLayout));

        final EditText editTextGreen = (EditText) layout.findViewById(R.id.colorPickerDialogGreenEdit);
        ColorPicker.fitEditTextWidth(editTextGreen, 3, activity);
        editTextGreen.setText(String.valueOf(currentGreen));
        editTextGreen.addTextChangedListener(createComponentWatcher(1, activity, seekBarGreen, editTextHtmlColor, linearLayout));

        final EditText editTextBlue = (EditText) layout.findViewById(R.id.colorPickerDialogBlueEdit);
        ColorPicker.fitEditTextWidth(editTextBlue, 3, activity);
        editTextBlue.setText(String.valueOf(currentBlue));
        editTextBlue.addTextChangedListener(createComponentWatcher(2, activity, seekBarBlue, editTextHtmlColor, linearLayout));

        // One listener serves all three bars and holds all three fields, so it can pick the field
        // that matches the bar's tag.
        final ColorSeekBarListener colorSeekBarListener = new ColorSeekBarListener(editTextRed, editTextGreen, editTextBlue, activity, editTextHtmlColor, linearLayout);
        seekBarRed.setOnSeekBarChangeListener(colorSeekBarListener);
        seekBarGreen.setOnSeekBarChangeListener(colorSeekBarListener);
        seekBarBlue.setOnSeekBarChangeListener(colorSeekBarListener);

        // Tile clicks go through ColorTileClickListener, which reads the tile's tag and repaints
        // every control.
        ColorPicker.fillDefaultColors(activity, layoutDefColors, minSide, new ColorTileClickListener(activity, editTextRed, editTextGreen, editTextBlue, seekBarRed, seekBarGreen, seekBarBlue, editTextHtmlColor, linearLayout));

        // A one-element array lets the anonymous handlers share a mutable flag. Each button sets
        // it before dismissing, so onDismiss skips its cancel report when a button has already
        // reported.
        final boolean[] reported = {false};
        ImageButton okBtn = (ImageButton) layout.findViewById(R.id.colorPickerDialogBtnOk);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                reported[0] = true;
                // Code 0 comes with the current components as an opaque color.
                if (listener != null)
                    listener.onColorSelected(0, getCurrentColor());
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        ImageButton cancelBtn = (ImageButton) layout.findViewById(R.id.colorPickerDialogBtnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                reported[0] = true;
                // Code 1 with color 0 signals cancel.
                if (listener != null)
                    listener.onColorSelected(1, 0);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override public void onDismiss(DialogInterface dialogInterface)
            {
                // A dismissal not preceded by a button click is reported as a cancel.
                if (listener != null && !reported[0])
                    listener.onColorSelected(1, 0);
            }
        });

        dialog.show();
    }

}
