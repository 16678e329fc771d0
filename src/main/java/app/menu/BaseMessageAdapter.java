package app.menu;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;

/**
 * Base of the list adapters of messages, forum posts and services: keeps the context and the row layout;
 * the subclasses give the items and their views.
 */
public abstract class BaseMessageAdapter extends BaseAdapter {

    protected final Context context;
    /** Layout of one row. */
    protected final int layoutRes;
    /** Image URLs the rows' texts show and that are still being loaded. */
    protected final HashSet<String> pendingImageUrls = new HashSet<String>();

    public BaseMessageAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Rows without ids of their own are known by their position. */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
