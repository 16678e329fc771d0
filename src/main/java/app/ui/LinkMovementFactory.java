package app.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000025839.BaseActivity;

/**
 * Movement methods for texts with links: taps on a link open it through UrlClickHandler; or, with a callback,
 * every tap and long press on the text is handed to the callback, which finds the link itself.
 */
public class LinkMovementFactory {

    /** A tap or long press on a text. */
    public static class TouchInfo {
        /** Where the finger is on the screen. */
        public float x;
        public float y;
        /** Where the finger is in the text view. */
        public float rawX;
        public float rawY;
        public TextView textView;
        public Spannable spannable;
    }

    public interface Callback {
        /** A tap ({@code isLong} false) or a long press on the text. */
        void onTouch(TouchInfo touchInfo, boolean isLong);
    }

    /** Taps on a link open it in the activity (the app's own links inside the app). */
    public static MovementMethod create(final BaseActivity activity) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP || activity == null) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                URLSpan span = findSpan(widget, buffer, event.getX(), event.getY());
                if (span == null) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                UrlClickHandler.openUrl(span.getURL(), activity, widget, (int) event.getRawX(), (int) event.getRawY(), false);
                return true;
            }
        };
    }

    /** Every tap and long press on the text goes to {@code callback}. */
    public static MovementMethod create(BaseActivity activity, Callback callback) {
        return new TouchMovement(callback);
    }

    /** The link under the point (view coordinates) of the text, or null. */
    public static URLSpan findSpan(TextView widget, Spannable buffer, float viewX, float viewY) {
        Layout layout = widget.getLayout();
        if (layout == null) return null;
        int x = (int) viewX - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) viewY - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[spans.length - 1] : null;
    }

    /** Tells taps from long presses (held past the long press timeout without moving away). */
    private static class TouchMovement extends LinkMovementMethod {
        private final Callback callback;
        private TouchInfo pending;
        private boolean longFired;
        private Runnable longPress;

        TouchMovement(Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
            if (callback == null) return super.onTouchEvent(widget, buffer, event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelLongPress(widget);
                    pending = touchOf(widget, buffer, event);
                    longFired = false;
                    longPress = new Runnable() {
                        @Override
                        public void run() {
                            if (pending != null) {
                                longFired = true;
                                callback.onTouch(pending, true);
                            }
                        }
                    };
                    widget.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (pending != null) {
                        int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
                        if (Math.abs(event.getX() - pending.rawX) > slop || Math.abs(event.getY() - pending.rawY) > slop) {
                            cancelLongPress(widget);
                            pending = null;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    cancelLongPress(widget);
                    if (pending != null && !longFired) {
                        TouchInfo touch = pending;
                        pending = null;
                        callback.onTouch(touch, false);
                    }
                    pending = null;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress(widget);
                    pending = null;
                    return true;
                default:
                    return super.onTouchEvent(widget, buffer, event);
            }
        }

        private void cancelLongPress(TextView widget) {
            if (longPress != null) {
                widget.removeCallbacks(longPress);
                longPress = null;
            }
        }

        private static TouchInfo touchOf(TextView widget, Spannable buffer, MotionEvent event) {
            TouchInfo touch = new TouchInfo();
            touch.x = event.getRawX();
            touch.y = event.getRawY();
            touch.rawX = event.getX();
            touch.rawY = event.getY();
            touch.textView = widget;
            touch.spannable = buffer;
            return touch;
        }
    }
}
