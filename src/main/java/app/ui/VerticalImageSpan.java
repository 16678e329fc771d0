/*
 * An ImageSpan that draws its drawable at the span's x with most of its height above the baseline.
 * It copies the paint's font metrics into fm, so the line height follows the text, not the image.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticalImageSpan extends ImageSpan {
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    private boolean customAlign;

    public VerticalImageSpan(Drawable d, boolean customAlign) {
        super(d);
        this.customAlign = customAlign;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // 85% of the drawable's height is placed above the baseline
        canvas.translate(x, (float) (((y - top) - ((int) (((float) b.getBounds().height()) * 0.85f))) + top));
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            fm.ascent = fontMetricsInt.ascent;
            fm.descent = fontMetricsInt.descent;
            fm.top = fontMetricsInt.top;
            fm.leading = fontMetricsInt.leading;
            fm.bottom = fontMetricsInt.bottom;
        }
        // The advance is the bounds' right edge, which equals the width only when the bounds start
        // at 0.
        return rect.right;
    }
}
