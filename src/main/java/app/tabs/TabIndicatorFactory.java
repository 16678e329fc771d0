package app.tabs;

import android.widget.LinearLayout;

/**
 * Makes the view of a tab of a TabBar: the tab named by its tag, drawn as selected (bright) or not (dimmed).
 */
public interface TabIndicatorFactory {

    /** The tab's view (its tag is set by the TabBar), or null when it cannot be made now. */
    LinearLayout create(String tag, boolean selected);
}
