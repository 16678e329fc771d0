/*
 * Builds popup menus from rows inflated from a layout, shows them against an anchor view, and
 * tracks every shown popup in a shared static map so top-level menus and submenus can be closed
 * separately. showMenuFull first closes open popups of the same level, recomputes divider flags,
 * builds and measures each row through buildItemView, and fits the popup into the given width and
 * height. It then registers the popup in openPopups and posts the show call to the anchor. Row
 * clicks and the popup's own dismiss listener both call back into dismissMenu or dismissSubmenu,
 * which remove entries from the map and reset the cached size fields.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class PopupMenuHelper {
    /**
     * Result of a PositionProvider; x, y and gravity go unchanged to PopupWindow.showAtLocation.
     */
    static public class PopupPosition {
        public int x, y;
        public int gravity;
    }

    /**
     * Optional hook for showMenuFull; returning null falls back to a drop-down under the anchor.
     */
    public interface PositionProvider {
        PopupPosition computePosition(View anchor, int menuWidth, int menuHeight, int displayWidth, int displayHeight);
    }

    /**
     * Pixel values cached on the first buildItemView call, where -1 means not yet computed;
     * whichever Context comes first fixes them for the rest of the process.
     */
    public static int smallPadding = -1;
    public static int rightMargin = -1;
    public static int verticalMargin= -1;
    /**
     * Size of the last shown top-level menu, written by showMenuFull and set back to -1 when
     * top-level popups are dismissed.
     */
    static public int menuWidth = -1;
    static public int menuHeight = -1;
    /**
     * Same as menuWidth and menuHeight, but for the last submenu.
     */
    public static int submenuWidth = -1;
    public static int submenuHeight = -1;

    /**
     * Record stored per popup in openPopups; isSubmenu decides which dismissal pass removes it.
     * showMenuFull stores the widest row width and the content height before background padding,
     * and leaves anchor null.
     */
    public static class PopupInfo {
        public int width, height;
        public View anchor;
        public boolean isSubmenu;

        public PopupInfo(int width, int height, View anchor, boolean isSubmenu) {
            this.width = width;
            this.height = height;
            this.anchor = anchor;
            this.isSubmenu = isSubmenu;
        }
    }

    /**
     * Data for one row. The four-argument constructor sets every flag false; the nine-argument one
     * has no enabled parameter, so enabled keeps its default of true and highlighted stays false.
     */
    public static class MenuItem2 {
        public View.OnClickListener clickListener;
        public String title, subtitle;
        public boolean hasCheckBox, checked, hasSubmenu, dividerAbove, dividerBelow, startsGroup;
        public boolean enabled = true;
        public boolean highlighted = false;

        public MenuItem2(String title, String subtitle, boolean enabled, View.OnClickListener listener) {
            this.title = title;
            this.subtitle = subtitle;
            this.hasCheckBox = false;
            this.checked = false;
            this.hasSubmenu = false;
            this.dividerAbove = false;
            this.dividerBelow = false;
            this.startsGroup = false;
            this.enabled = enabled;
            this.clickListener = listener;
        }

        public MenuItem2(String title, String subtitle, View.OnClickListener listener) {
            this(title, subtitle, true, listener);
        }

        public MenuItem2(String title, String subtitle, boolean hasCheckBox, boolean checked,
                         boolean hasSubmenu,
                         boolean dividerAbove, boolean dividerBelow, boolean startsGroup, View.OnClickListener listener) {
            this.title = title;
            this.subtitle = subtitle;
            this.hasCheckBox = hasCheckBox;
            this.checked = checked;
            this.hasSubmenu = hasSubmenu;
            this.dividerAbove = dividerAbove;
            this.dividerBelow = dividerBelow;
            this.startsGroup = startsGroup;
            this.clickListener = listener;
        }
    }

    /**
     * Registry of shown popups shared by all calls; dismissal removes a key before dismissing its
     * window.
     */
    public static HashMap<PopupWindow, PopupInfo> openPopups = new HashMap<PopupWindow, PopupInfo>();

    /**
     * Given a popup, it is removed and dismissed only if its recorded level matches isSubmenu; a
     * popup of the other level or one not in the map is left alone. Given null, every popup of the
     * matching level goes. The cached size for the level is reset in every case, even when nothing
     * was found.
     */
    public static void dismissPopups(PopupWindow muteMenu, boolean isSubmenu) {
        try {
            if (muteMenu != null && openPopups != null && openPopups.size() > 0) {
                PopupInfo popupInfo = openPopups.get(muteMenu);
                if (popupInfo != null) {
                    if (popupInfo.isSubmenu == isSubmenu) {
                        // Removal comes before dismiss because dismiss fires the popup's
                        // OnDismissListener, which calls back in with the same popup; the entry is
                        // already gone, so that nested call finds nothing and stops.
                        openPopups.remove(muteMenu);
                        if (muteMenu.isShowing()) muteMenu.dismiss();
                    }
                }
            } else if (openPopups != null && openPopups.size() > 0) {
                synchronized (openPopups) {
                    // Matches are gathered into a set first and removed afterwards, because
                    // removing from a HashMap while iterating its entry set throws
                    // ConcurrentModificationException.
                    HashSet<PopupWindow> toDismiss = new HashSet<PopupWindow>();
                    for (HashMap.Entry<PopupWindow, PopupInfo> entry : openPopups.entrySet()) {
                        if (entry != null && entry.getKey() != null) {
                            PopupInfo popupInfo = entry.getValue();
                            if (popupInfo == null) continue;
                            if (popupInfo.isSubmenu == isSubmenu) {
                                toDismiss.add(entry.getKey());
                            }
                        }
                    }
                    if (toDismiss.size() > 0) {
                        Iterator<PopupWindow> iterator3 = toDismiss.iterator();
                        if (iterator3 != null) {
                            while (iterator3.hasNext()) {
                                PopupWindow popupMenu = iterator3.next();
                                if (popupMenu != null){
                                    openPopups.remove(popupMenu);
                                    if (popupMenu.isShowing()) popupMenu.dismiss();
                                }
                            }
                        }
                    }
                }
            }
            if (isSubmenu) {
                submenuWidth = -1;
                submenuHeight = -1;
            } else {
                menuWidth = -1;
                menuHeight = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passing null closes every submenu and then every top-level menu.
     */
    public static void dismissAllMenus() {
        dismissMenu(null);
    }

    /**
     * Submenus are always closed first, then the given top-level popup, or all of them when null.
     * Passing a submenu popup here matches no top-level entry, so only the submenus close.
     */
    public static void dismissMenu(PopupWindow muteMenu) {
        try {
            dismissSubmenus();
            dismissPopups(muteMenu, false);
        } catch (Exception e) {
        }
    }

    public static void dismissSubmenus() {
        try {
            dismissSubmenu(null);
        } catch (Exception e) {
        }
    }

    public static void dismissSubmenu(PopupWindow muteMenu) {
        try {
            dismissPopups(muteMenu, true);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no inflater is available. title is used only to load the icon, while
     * subtitle is the caption text that is shown. One listener, l, is attached to every part of
     * the row, so a tap anywhere on the row acts the same.
     */
    static public View buildItemView(
            final String title,
            String subtitle,
            final boolean hasCheckBox,
            final boolean checked,
            final boolean hasSubmenu,
            final boolean dividerAbove,
            final boolean dividerBelow,
            final boolean startsGroup,
            final boolean enabled,
            final boolean highlighted,
            final Context context,
            final View.OnClickListener clickListener,
            final PopupWindow menu) {

        // Computed once and then reused by every row and by the size clamps in showMenuFull.
        if (smallPadding < 0) smallPadding = TextSizeHelper.dpToPx(5.0f, context);
        if (rightMargin < 0) rightMargin = TextSizeHelper.dpToPx(15.0f, context);
        if (verticalMargin < 0) verticalMargin = TextSizeHelper.dpToPx(15.0f, context);

        LayoutInflater inflater = BaseActivity.getInflater(context);
        if (inflater == null) return null;
        CheckBox checkBox = null;
        ImageView submenuIcon = null;

        // Disabled and highlighted rows are drawn at half opacity, but a highlighted row that is
        // enabled still runs its listener.
        float alpha = 1.0f;
        if (!enabled || highlighted) alpha = .5f;

        View rowView = inflater.inflate(R.layout.context_menu_item_layout, null);
        rowView.setEnabled(enabled);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.contextMenuItemLayoutIcon);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled rows ignore taps. A highlighted row runs its listener and leaves every
                // popup open. A row with a submenu calls dismissSubmenu with its own popup; for a
                // top-level popup that matches no submenu entry, so the menu stays open. Any other
                // row closes its menu.
                if (enabled) {
                    if (clickListener != null) clickListener.onClick(v);
                    if (!highlighted) {
                        if (hasSubmenu)
                            dismissSubmenu(menu);
                        else
                            dismissMenu(menu);
                    }
                }
            }
        };

        if (iconView != null) {
            // A failed icon load is swallowed, and the icon still gets the click listener below.
            try {
                iconView.setImageDrawable(ResourceUtils.loadDrawable(title));
                iconView.setEnabled(enabled);
                iconView.setAlpha(alpha);
            } catch (Exception e) {
            }
            iconView.setOnClickListener(l);
        }
        TextView titleView = (TextView) rowView.findViewById(R.id.contextMenuItemLayoutCaption);
        // When subtitle is null, the caption keeps its inflated text and gets no listener, enabled
        // state or alpha.
        if (titleView != null && subtitle != null) {
            titleView.setText(subtitle);
            titleView.setOnClickListener(l);
            titleView.setEnabled(enabled);
            titleView.setAlpha(alpha);
        }
        // The checkbox shares the row listener, so tapping it toggles the box, runs the listener
        // and then dismisses like any other part of the row.
        if (hasCheckBox) {
            checkBox = (CheckBox) rowView.findViewById(R.id.contextMenuItemLayoutCheckBox);
            if (checkBox != null) {
                checkBox.setChecked(checked);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnClickListener(l);
                checkBox.setEnabled(enabled);
            }
        }

        if (hasSubmenu) {
            submenuIcon = (ImageView) rowView.findViewById(R.id.contextMenuItemSubmenuIcon);
            if (submenuIcon != null) {
                // newDrawable().mutate() gives this row its own drawable state, so later changes
                // to it do not carry over to other rows that use the same resource.
                submenuIcon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_submenu_arrow").getConstantState().newDrawable().mutate());
                submenuIcon.setVisibility(View.VISIBLE);
                submenuIcon.setOnClickListener(l);
            }
        }
        LinearLayout dividerLayout = (LinearLayout) rowView.findViewById(R.id.contextMenuItemLayoutDividerLayout);
        LinearLayout totalLayout = (LinearLayout) rowView.findViewById(R.id.contextMenuItemLayoutTotalLayout);
        if (dividerLayout != null) dividerLayout.setOnClickListener(l);
        if (totalLayout != null) {
            totalLayout.setOnClickListener(l);
            totalLayout.setEnabled(enabled);
            WebErrorUtils.setBackgroundSafe(totalLayout, ResourceUtils.getDrawable(context, R.color.colorPrimary));
        }

        int padding = smallPadding;
        LayoutHelper.applyRowLayout(dividerLayout, totalLayout, iconView, null, titleView, null, null, submenuIcon, context, startsGroup, dividerAbove, dividerBelow, false, padding, false, false, checkBox);
        return rowView;
    }

    /**
     * Unpacks a MenuItem2 for buildItemView; menu is the popup that the row's clicks will dismiss.
     */
    static public View buildItem(final MenuItem2 menuItem, final Context context, final PopupWindow menu) {
        return buildItemView(menuItem.title, menuItem.subtitle, menuItem.hasCheckBox,
                menuItem.checked,
                menuItem.hasSubmenu,
                menuItem.dividerAbove,
                menuItem.dividerBelow,
                menuItem.startsGroup,
                menuItem.enabled,
                menuItem.highlighted,
                context,
                menuItem.clickListener,
                menu);
    }

    /**
     * Overwrites any divider flags the caller set. For the items A, B and C where B starts a
     * group: A gets below true and above false; at B, A's below is cleared and B gets above false
     * and below true; C gets above true and below false. Null entries are skipped.
     */
    static public void updateDividers(ArrayList<MenuItem2> menuItems) {
        if (menuItems == null || menuItems.size() == 0) return;
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem2 item = menuItems.get(i);
            if (item != null) {
                if (item.startsGroup) {
                    if (i > 0) {
                        MenuItem2 previousItem = menuItems.get(i - 1);
                        if (previousItem != null) {
                            previousItem.dividerBelow = false;
                        }
                    }
                    item.dividerAbove = false;
                } else {
                    item.dividerAbove = (i > 0);
                }
                item.dividerBelow = (i < menuItems.size() - 1);
            }
        }
    }

    /**
     * Passes no dismiss listener and no position hook, so the popup drops down under the anchor.
     */
    static public void showMenu(ArrayList<MenuItem2> menuItems,
                                final Context context,
                                final View anchor,
                                int w,
                                int h,
                                int verticalOffset,
                                int horizontalOffset,
                                final boolean isSubmenu
    ) {
        showMenuFull(menuItems, context, anchor, w, h, verticalOffset, horizontalOffset, isSubmenu, null, null);
    }

    /**
     * w and h bound the popup's size; the offsets and the cached margins take room away from that
     * bound.
     */
    static public void showMenuFull(ArrayList<MenuItem2> menuItems,
                                final Context context,
                                final View anchor,
                                int w,
                                int h,
                                int verticalOffset,
                                int horizontalOffset,
                                final boolean isSubmenu,
                                final PopupWindow.OnDismissListener onDismissListener,
                                PositionProvider positionProvider) {
        // Dismissal runs before the empty and null checks, so even a call with no items closes the
        // open popups of that level, and a top-level call closes every menu.
        if (isSubmenu) {
            dismissSubmenus();
        } else {
            dismissAllMenus();
        }
        if (menuItems == null || menuItems.size() == 0) return;
        if (anchor == null) return;
        int actualWidth = 0;
        updateDividers(menuItems);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final PopupWindow popup = new PopupWindow(context);
        final PopupInfo newPopupInfo = new PopupInfo(-1, -1, null, isSubmenu);
        // Each row gets the new popup as its dismiss target before the popup is registered.
        // actualWidth keeps the widest measured row, and rows that return null are skipped.
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem2 menuItem = menuItems.get(i);
            View menuItemView = buildItem(menuItem, context, popup);
            if (menuItemView == null) continue;
            menuItemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int menuItemWidth = menuItemView.getMeasuredWidth();
            if (menuItemWidth>actualWidth) actualWidth = menuItemWidth;
            layout.addView(menuItemView);
        }
        layout.setLayoutParams(new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(layoutParams);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);

        int desiredHeight;
        // The unpadded content height is kept in measuredHeight for PopupInfo; desiredHeight then
        // gains padding and may be clamped.
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        desiredHeight = layout.getMeasuredHeight();
        final int measuredHeight = desiredHeight;
        if (isSubmenu) {
            submenuHeight = desiredHeight;
        } else {
            menuHeight = desiredHeight;
        }

        // The frame's padding is added to both dimensions so the rows are not covered by the
        // border.
        Drawable backgroundDrawable = ResourceUtils.getDrawable(context, android.R.drawable.dialog_holo_light_frame);
        int resh = 0, resw = 0;
        if (backgroundDrawable != null) {
            Rect rect = new Rect();
            if (backgroundDrawable.getPadding(rect)) {
                resh = Math.abs(rect.top) + Math.abs(rect.bottom);
                resw = Math.abs(rect.left) + Math.abs(rect.right);
            }
        }
        // Example: content 600, padding 20, verticalOffset 100, verticalMargin 40 and h 700. Then
        // 620 + 100 + 40 = 760 exceeds 700, so the height becomes 700 - 100 - 40 = 560 and the
        // scroll view scrolls the remaining rows.
        desiredHeight = desiredHeight + resh;
        int finalDesiredHeight = desiredHeight + verticalOffset;
        if (finalDesiredHeight + verticalMargin > h) {
            desiredHeight = h - verticalOffset - verticalMargin;
        }
        if (isSubmenu) {
            submenuWidth = actualWidth;
        } else {
            menuWidth = actualWidth;
        }
        // Example: widest row 300, padding 16, horizontalOffset 50, rightMargin 40 and w 380. Then
        // 316 + 50 + 40 = 406 exceeds 380, so the width becomes 290. If the clamp gives zero or
        // less, setWidth falls back to WRAP_CONTENT.
        int desiredWidth = actualWidth + resw;
        if (desiredWidth + horizontalOffset + rightMargin > w) {
            desiredWidth = w - horizontalOffset - rightMargin;
        }

        popup.setContentView(scrollView);
        popup.setBackgroundDrawable(backgroundDrawable);
        popup.setWidth((desiredWidth > 0 ? desiredWidth : ViewGroup.LayoutParams.WRAP_CONTENT));
        popup.setHeight(desiredHeight);
        popup.setFocusable(true);
        popup.setClippingEnabled(false);
        // The caller's listener runs first, then this popup is removed from openPopups; for a
        // top-level popup, every submenu is closed as well.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onDismissListener != null) onDismissListener.onDismiss();
                if (isSubmenu) {
                    dismissSubmenu(popup);
                } else {
                    dismissMenu(popup);
                }
            }
        });
        scrollView.forceLayout();
        newPopupInfo.width = actualWidth;
        newPopupInfo.height = measuredHeight;
        // The popup is registered before its show is posted, so dismiss calls made in the meantime
        // can already find it.
        if (openPopups != null) synchronized (openPopups) {
            openPopups.put(popup, newPopupInfo);
        }
        if (positionProvider != null) {
            // The provider receives the clamped size, which may be zero or negative when the width
            // clamp fell below zero.
            final PopupPosition position = positionProvider.computePosition(anchor, desiredWidth, desiredHeight, w, h);
            if (position != null) {
                // Showing is posted to the anchor's message queue instead of done inline, so it
                // runs on the UI thread after the current call returns.
                anchor.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (popup != null && anchor != null) {
                                    popup.showAtLocation(anchor, position.gravity, position.x, position.y);
                                }
                            }
                        }
                );
                return;
            }
        }
        // Used when there is no provider or it returned null: the popup opens as a drop-down
        // attached to the anchor.
        anchor.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (popup != null && anchor != null) {
                            popup.showAsDropDown(anchor);
                        }
                    }
                }
        );
    }
}
