package app.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a counter badge (a tab's or a list row's) that IconAnimations blinks: the badge, its count
 * text and an optional icon; key names the counter shown, payload is what it is counted for.
 */
public class TabViewHolder {
    public String key = null;
    /** The badge layout; lists put the counted element into its tag. */
    public View badgeView = null;
    public TextView countView = null;
    public ImageView leftIcon = null;
    /** The activity (also the Context for the count's font) or the element the counter belongs to. */
    public Object payload = null;
}
