/*
 * A URL span that only paints its text in the paint's link color and skips the base method.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class LinkColorSpan extends URLSpan {
    public LinkColorSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
    }
}
