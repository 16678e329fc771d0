/*
 * Groups one row's container, icon and title views with a tag and an untyped payload; every field
 * starts null.
 */
package app.menu;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultItemViews {
    public String tag = null;
    public ViewGroup container = null;
    public ImageView icon = null;
    public TextView title = null;
    public Object payload = null;
}
