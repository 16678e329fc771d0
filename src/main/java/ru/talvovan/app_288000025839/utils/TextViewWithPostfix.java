package ru.talvovan.app_288000025839.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A message text that draws a postfix (the time and the delivery status icon) after its last line, on that
 * line when it fits within the available width, else on a line of its own.
 */
public class TextViewWithPostfix extends TextView {

    private final TextPaint postfixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence postfixText;
    private boolean postfixVisible = false;
    private int maxAvailableWidth = 0;
    private int moreBtnSize = 0;
    private Object correspondingMsgItem;

    private Drawable statusIcon;
    private Drawable sendingIcon;
    private boolean sending = false;
    private int iconWidth = 0;
    private int iconHeight = 0;

    // where the postfix goes, found on measure
    private boolean postfixOnOwnLine = false;
    private int postfixHeight = 0;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Forgets the postfix of the previous row this view showed. */
    public void resetPostfix() {
        postfixText = null;
        postfixVisible = false;
        statusIcon = null;
        sendingIcon = null;
        sending = false;
        iconWidth = 0;
        iconHeight = 0;
        moreBtnSize = 0;
    }

    public void setMaxAvailableWidth(int width) {
        maxAvailableWidth = width;
    }

    /** The list item this view shows. */
    public void setCorrespondingMsgItem(Object item) {
        correspondingMsgItem = item;
    }

    /** Height kept free under the text for the "more" button laid over its bottom. */
    public void setMoreBtnSize(int size) {
        moreBtnSize = Math.max(size, 0);
    }

    public void setPostfixTextSize(int sizePx) {
        postfixPaint.setTextSize(sizePx);
    }

    public void setPostfixTextColor(String color) {
        try {
            postfixPaint.setColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            postfixPaint.setColor(Color.GRAY);
        }
    }

    public void setPostfixText(CharSequence text) {
        postfixText = text;
        postfixVisible = text != null && text.length() > 0;
    }

    /** The status icon, or the sending one while {@code isSending}, drawn after the postfix text. */
    public void setStatusIcons(Drawable status, int width, int height, Drawable sendingDrawable, boolean isSending) {
        statusIcon = status;
        sendingIcon = sendingDrawable;
        sending = isSending;
        iconWidth = Math.max(width, 0);
        iconHeight = Math.max(height, 0);
    }

    public void hidePostfix() {
        postfixVisible = false;
    }

    /** Measures and draws again after the postfix changed. */
    public void refreshPostfix() {
        requestLayout();
        invalidate();
    }

    private Drawable currentIcon() {
        return sending && sendingIcon != null ? sendingIcon : statusIcon;
    }

    private int postfixWidth() {
        if (!postfixVisible) return 0;
        int width = (int) Math.ceil(postfixPaint.measureText(postfixText.toString()));
        if (currentIcon() != null) width += iconWidth;
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        postfixOnOwnLine = false;
        postfixHeight = 0;
        Layout layout = getLayout();
        if (postfixVisible && layout != null) {
            Paint.FontMetricsInt fm = postfixPaint.getFontMetricsInt();
            postfixHeight = Math.max(fm.descent - fm.ascent, currentIcon() != null ? iconHeight : 0);
            int padding = getCompoundPaddingLeft() + getCompoundPaddingRight();
            int limit = maxAvailableWidth > 0 ? maxAvailableWidth : MeasureSpec.getSize(widthMeasureSpec);
            if (limit <= 0) limit = Integer.MAX_VALUE;
            int postfix = postfixWidth();
            int lines = layout.getLineCount();
            int lastLine = lines > 0 ? (int) Math.ceil(layout.getLineWidth(lines - 1)) : 0;
            boolean emptyText = getText() == null || getText().length() == 0;
            if (!emptyText && lastLine + postfix + padding <= limit) {
                width = Math.max(width, Math.min(limit, lastLine + postfix + padding));
            } else {
                postfixOnOwnLine = !emptyText;
                width = Math.max(width, Math.min(limit, postfix + padding));
                height += postfixOnOwnLine ? postfixHeight : Math.max(0, postfixHeight - height);
            }
        }
        height += moreBtnSize;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!postfixVisible || postfixText == null) return;
        int right = getWidth() - getCompoundPaddingRight();
        int bottom = getHeight() - getCompoundPaddingBottom() - moreBtnSize;
        Drawable icon = currentIcon();
        int iconRoom = icon != null ? iconWidth : 0;
        String text = postfixText.toString();
        float textWidth = postfixPaint.measureText(text);
        float x = right - iconRoom - textWidth;
        Paint.FontMetricsInt fm = postfixPaint.getFontMetricsInt();
        float baseline = bottom - fm.descent;
        canvas.drawText(text, x, baseline, postfixPaint);
        if (icon != null && iconWidth > 0 && iconHeight > 0) {
            int top = bottom - iconHeight - Math.max(0, (postfixHeight - iconHeight) / 2);
            int left = right - iconWidth;
            icon.setBounds(left, top, left + iconWidth, top + iconHeight);
            icon.draw(canvas);
        }
    }
}
