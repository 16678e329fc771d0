package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView so that one of its descendants comes into sight (e.g. the field a form check found wrong).
 */
public class ScrollHelper {

    private ScrollHelper() {
    }

    /** Scrolls smoothly to the view's top edge, once the layout is done (works for a just added row too). */
    public static void scrollToView(final ScrollView scrollView, final View view) {
        if (scrollView == null || view == null) {
            return;
        }
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = topInside(scrollView, view);
                if (top < 0) {
                    return;
                }
                View child = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0) : null;
                int maxScroll = child != null ? Math.max(0, child.getHeight() - scrollView.getHeight()) : 0;
                scrollView.smoothScrollTo(0, Math.min(top, maxScroll));
            }
        });
    }

    // the view's top in the ScrollView's content coordinates, -1 when the view is not inside it
    private static int topInside(ScrollView scrollView, View view) {
        ViewParent parent = view.getParent();
        while (parent != null && parent != scrollView) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return -1;
        }
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        try {
            ((ViewGroup) scrollView).offsetDescendantRectToMyCoords(view, rect);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return rect.top;
    }
}
