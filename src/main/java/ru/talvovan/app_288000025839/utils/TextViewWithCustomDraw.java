package ru.talvovan.app_288000025839.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that can draw its text with an outline (a stroke of another colour under the glyphs), for captions
 * laid over a picture or a coloured background.
 */
public class TextViewWithCustomDraw extends AppCompatTextView {

    private float outlineWidth = 0f;
    private int outlineColor = 0;
    private boolean drawingOutline = false;

    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the outline: its width in pixels (0 = none) and colour. */
    public void setOutline(float widthPx, int color) {
        outlineWidth = Math.max(0f, widthPx);
        outlineColor = color;
        invalidate();
    }

    public float getOutlineWidth() {
        return outlineWidth;
    }

    @Override
    public void invalidate() {
        // the colour swap while drawing the outline must not schedule another pass
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth <= 0f) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        ColorStateList textColors = getTextColors();
        drawingOutline = true;
        try {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(outlineWidth);
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
            setTextColor(textColors);
        } finally {
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
