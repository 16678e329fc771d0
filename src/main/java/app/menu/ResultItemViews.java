package app.menu;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultItemViews {
    public String tag = null;
    public LinearLayout container = null;
    public ImageView icon = null;
    public TextView title = null;
    public Object payload = null;
}
