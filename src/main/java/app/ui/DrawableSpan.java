/*
 * Draws an image span whose vertical offset is computed from the paint's font metrics.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import android.text.style.ImageSpan;

public class DrawableSpan extends ImageSpan {
    private int marginLeft = 0;
    private int marginTop = 0;

    public DrawableSpan(Drawable b, String source) {
        super(b, source);
    }

    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // Example: with bottom 100, drawable bottom 40, descent 8 and ascent -32, the offset is
        // 100-40-8+40/4 = 62, using integer division.
        canvas.translate(x, (float) ((bottom - d.getBounds().bottom) - paint.getFontMetricsInt().descent + ((paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent) / 4)));
        d.draw(canvas);
        canvas.restore();
    }
}
