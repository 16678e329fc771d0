package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

/**
 * The items of the popup menus of the files (a user's files tab, the files screen): rows with an icon and a title,
 * a check mark for a checkable item that is on, and items whose children (a submenu) fold out under them.
 * Holds a list of items for a list view and builds the rows of popups.
 */
public class MenuAdapter extends BaseAdapter {

    /** One row of a menu; depth is the action id its click listener switches on. */
    public static class Item {
        public String name;
        public int depth;
        public boolean checkable;
        public boolean checked;
        public String iconName;
        /** The element the item is for (the owner of the files it opens), or null. */
        public Element badge;
        /** Layout marks set by the menu that shows the item: a row follows in the same group, a divider below it, the first row of a submenu. */
        public boolean hasSiblingBelow;
        public boolean isMidRow;
        public boolean isFirstRow;
        /** The submenu folded out under the item, or null. */
        public ArrayList<Item> children;
        public boolean expanded;

        public Item(String name, int depth, boolean checkable, String iconName) {
            this.name = name != null ? name : "";
            this.depth = depth;
            this.checkable = checkable;
            this.iconName = iconName;
        }

        public boolean hasChildren() {
            return children != null && !children.isEmpty();
        }

        @Override
        public String toString() {
            return String.format("menu item %d \"%s\"", depth, name);
        }
    }

    /** A submenu folded out (more: true) or in; height is the height of its rows. */
    public interface OnToggleListener {
        void onToggle(int height, boolean more);
    }

    private final Context context;
    private final ArrayList<Item> items;
    private final View.OnClickListener clickListener;

    public MenuAdapter(Context context, ArrayList<Item> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<Item>();
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Item item = (Item) getItem(position);
        return item != null ? item.depth : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSimpleView(context, (Item) getItem(position), clickListener);
    }

    //-------------------------------------
    //	Rows
    //-------------------------------------

    /** The row of an item: its icon and title, a check mark when checked; the view's tag is the item. */
    public static View createSimpleView(Context context, Item item, View.OnClickListener listener) {
        if (context == null || item == null) return null;
        int pad = TextSizeHelper.dpToPx(8, context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, item.isFirstRow ? pad * 2 : pad, pad * 2, pad);

        int iconSize = TextSizeHelper.dpToPx(28, context);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable drawable = item.iconName != null && item.iconName.length() > 0 ? ResourceUtils.loadDrawable(item.iconName) : null;
        if (drawable != null) {
            icon.setImageDrawable(drawable);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = pad;
        row.addView(icon, iconParams);

        TextView title = new TextView(context);
        title.setText(item.name);
        title.setTextColor(Color.WHITE);
        TextSizeHelper.applyTextSize(title, FontSettings.getTextSize());
        row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (item.checkable || item.hasChildren()) {
            TextView mark = new TextView(context);
            mark.setTextColor(Color.WHITE);
            TextSizeHelper.applyTextSize(mark, FontSettings.getTextSize());
            if (item.hasChildren()) {
                mark.setText(item.expanded ? "\u25B2" : "\u25BC");
            } else {
                mark.setText(item.checked ? "\u2713" : "");
            }
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            markParams.leftMargin = pad * 2;
            row.addView(mark, markParams);
        }

        row.setTag(item);
        if (listener != null) row.setOnClickListener(listener);
        if (!item.isMidRow) return row;

        // a divider under the row
        LinearLayout framed = new LinearLayout(context);
        framed.setOrientation(LinearLayout.VERTICAL);
        framed.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setBackgroundColor(Color.argb(80, 255, 255, 255));
        framed.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, TextSizeHelper.dpToPx(0.5f, context))));
        framed.setTag(item);
        return framed;
    }

    /**
     * The view of an item with its submenu: a click on the item folds the submenu out or in (telling toggleListener
     * the submenu's height); a click on a submenu row goes to listener. Without children it is the simple row.
     * indent: the left indent of the submenu rows, in px.
     */
    public static View createView(Context context, final Item item, View.OnClickListener listener,
                                  final OnToggleListener toggleListener, int indent) {
        if (context == null || item == null) return null;
        if (!item.hasChildren()) return createSimpleView(context, item, listener);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout submenu = new LinearLayout(context);
        submenu.setOrientation(LinearLayout.VERTICAL);
        submenu.setPadding(indent, 0, 0, 0);
        for (Item child : item.children) {
            View childView = createSimpleView(context, child, listener);
            if (childView != null) submenu.addView(childView);
        }
        submenu.setVisibility(item.expanded ? View.VISIBLE : View.GONE);

        final View[] header = new View[1];
        final Context ctx = context;
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.expanded = !item.expanded;
                submenu.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
                if (header[0] instanceof ViewGroup) {
                    updateFoldMark((ViewGroup) header[0], item.expanded);
                }
                submenu.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (toggleListener != null) toggleListener.onToggle(submenu.getMeasuredHeight(), item.expanded);
            }
        };
        header[0] = createSimpleView(ctx, item, toggle);
        root.addView(header[0]);
        root.addView(submenu);
        root.setTag(item);
        return root;
    }

    /** Turns the fold mark (the last text of the item's row) up or down. */
    private static void updateFoldMark(ViewGroup row, boolean expanded) {
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            View child = row.getChildAt(i);
            if (child instanceof ViewGroup) {
                updateFoldMark((ViewGroup) child, expanded);
                return;
            }
            if (child instanceof TextView) {
                ((TextView) child).setText(expanded ? "\u25B2" : "\u25BC");
                return;
            }
        }
    }
}
