package app.filemenu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Shapes drawn in code for badges and buttons: a filled circle (a pill when wider than high) and a rounded rectangle
 * with a border. They have no size of their own and fill the bounds they are given.
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /** The colour of "#RRGGBB" / "#AARRGGBB"; grey for a text that is not a colour. */
    static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    /** A filled circle in the middle of its bounds; a pill (half circles at both ends) when the bounds are wider. */
    public static class CircleIconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        public CircleIconDrawable(int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        public CircleIconDrawable(String color) {
            this(parseColor(color));
        }

        public int getColor() {
            return paint.getColor();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            if (b.width() > b.height()) {
                float r = b.height() / 2f;
                rect.set(b);
                canvas.drawRoundRect(rect, r, r, paint);
            } else {
                float r = b.width() / 2f;
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** A rectangle with rounded corners (a quarter of its height), filled and outlined with a border of borderWidth px. */
    public static class RoundedDrawable extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int borderWidth;
        private final RectF rect = new RectF();

        public RoundedDrawable(int fillColor, int borderColor, int borderWidth) {
            this.borderWidth = Math.max(0, borderWidth);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(fillColor);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(this.borderWidth);
        }

        public RoundedDrawable(String fillColor, String borderColor, int borderWidth) {
            this(parseColor(fillColor), parseColor(borderColor), borderWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            float half = borderWidth / 2f;
            rect.set(b.left + half, b.top + half, b.right - half, b.bottom - half);
            float radius = Math.min(rect.width(), rect.height()) / 4f;
            canvas.drawRoundRect(rect, radius, radius, fill);
            if (borderWidth > 0) {
                canvas.drawRoundRect(rect, radius, radius, border);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            border.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            border.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
