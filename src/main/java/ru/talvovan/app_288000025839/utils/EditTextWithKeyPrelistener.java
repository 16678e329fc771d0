package ru.talvovan.app_288000025839.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that lets a listener see keys before the input method does (the back key that closes the keyboard)
 * and tells LinkTouchMovement whether a tap on a link in its text may open it: only when the field was not being
 * edited when the touch began.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {

    /** Sees a key before the input method; true when it consumed the key. */
    public interface KeyPreListener {
        boolean onKeyPreIme(EditTextWithKeyPrelistener view, int keyCode, KeyEvent event);
    }

    private KeyPreListener keyPreListener;
    private boolean touching = false;
    private boolean linkClickAllowed = true;

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyPreListener(KeyPreListener listener) {
        keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPreIme(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !touching) {
            touching = true;
            // while the text is being edited a tap places the cursor instead of opening a link
            linkClickAllowed = !hasFocus();
        }
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // the movement method has read the state during super.onTouchEvent
            finishTouch();
        }
        return handled;
    }

    /** Whether the current tap may open the link under it. */
    public boolean isLinkClickAllowed() {
        return linkClickAllowed;
    }

    /** The touch gesture is over (LinkTouchMovement calls this when it has dealt with it). */
    public void finishTouch() {
        touching = false;
    }
}
