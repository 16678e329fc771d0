package ru.talvovan.app_288000025839.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The TextView type that the about screen's layout names for its captions. */
public class TextViewWithCustomDraw extends AppCompatTextView {

    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
