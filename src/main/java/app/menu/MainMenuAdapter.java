/*
 * Adapts the main menu tree to an expandable list: groups are the MenuItem2 list, and children are
 * each group's children list. Group and child rows inflate the same layout and cache its views in
 * a ViewHolder kept in the row's tag. Only group rows look up the dropdown arrow. bindItem fills a
 * row in order: badge, tick, icon, alarm icon, caption and arrow, then hands the views to
 * LayoutHelper.applyRowFull. Rows that show notification or attention counts are registered with
 * IconAnimations under keys 333 and 111, and selectedItems mirrors which targets are currently
 * registered as active for each key.
 */
package app.menu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.ui.IconAnimations;
import app.ui.LayoutHelper;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.ViewHolderData;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.MainMenuActivity;
import ru.talvovan.app_288000025839.R;

public class MainMenuAdapter extends BaseExpandableListAdapter {

    /**
     * Views of one row, found once when it is inflated. itemExtra and itemState are created by
     * bindItem on first use and reused on later binds of the same row.
     */
    public static final class ViewHolder {
        public LinearLayout  dividerLayout;
        public LinearLayout  bottomDividerLayout;
        public LinearLayout  mainLayout;
        public LinearLayout  dummyCaptionLayout;
        public TextView      captionView;
        public ImageView     icon;
        public ImageView     checkIcon;
        public ImageView     alarmIcon;
        public ImageView     dropdownIcon;
        public TabViewHolder itemBinding;
        public ResultItemViews   itemExtra;
        public RelativeLayout    newEventsLayout;
        public TextView          newEventsText;
        public ViewHolderData    itemState;
    }

    MenuCallback callback;
    View.OnClickListener     clickListener;
    View.OnTouchListener     touchListener;
    MainMenuActivity.MenuClickListener menuListener;
    public interface MenuCallback { }

    private BaseActivity activity;
    private LayoutInflater inflater;
    private List<MenuItem2> items;

    /**
     * Maps an animation key (333 or 111 in this adapter) to the objects currently marked active
     * under it. Each registerTarget call in bindItem is paired with an updateSelection call that
     * uses the same key and flag.
     */
    public HashMap<Integer, HashSet<Object>> selectedItems = new HashMap<Integer, HashSet<Object>>();
    /**
     * Adds v to the set for key when valid is true and removes it otherwise. A missing set is
     * created and put back even on removal, so a key can map to an empty set. A null v or a null
     * map does nothing.
     */
    private void updateSelection(Object v, int key, boolean valid) {
        if(v == null) {
            return;
        }
        HashSet<Object> selectedViews;
        HashMap<Integer, HashSet<Object>> theMap = selectedItems;
        if(theMap == null) {
            return;
        }
        // Holds the map's lock while the set for key is read, changed and stored back, so
        // concurrent updates to one key do not interleave.
        synchronized(theMap) {
            selectedViews = selectedItems.get(key);
            if(selectedViews == null) {
                selectedViews = new HashSet<Object>();
            }
            if(valid) {
                selectedViews.add(v);
            }
            else {
                selectedViews.remove(v);
            }
            selectedItems.put(key, selectedViews);
        }
    }

    public MainMenuAdapter(BaseActivity activity, List<MenuItem2> items,
                    View.OnClickListener clickListener,
                    View.OnTouchListener touchListener,
                    MainMenuActivity.MenuClickListener mcl, MainMenuAdapter.MenuCallback callback)
    {
        this.activity = activity;
        this.items = items;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.menuListener  = mcl;
        // The inflater is fetched once and reused for every group and child row.
        this.inflater      = BaseActivity.getInflater(activity);
        this.callback      = callback;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        MenuItem2 mi = (MenuItem2) getGroup(groupPosition);
        // Ids come straight from MenuItem2.id, and a missing group gives 0. Because hasStableIds
        // returns true, each id must stay with its item across data changes.
        return (mi == null) ? 0 : mi.id;
    }
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        MenuItem2 groupItem = (MenuItem2) getGroup(groupPosition);
        // A missing group gives 0 before the child is looked up. A missing child also gives 0.
        if(groupItem == null) { return 0; }
        MenuItem2 childItem = (MenuItem2) getChild(groupPosition, childPosition);
        return (childItem == null) ? 0 : childItem.id;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * A null item counts as enabled. Otherwise an expanded row reads expandedChildren and a
     * collapsed one reads enabled; for example, an expanded item with expandedChildren false is
     * not enabled.
     */
    public boolean isItemEnabled(MenuItem2 mItem, boolean isItemExpanded)
    {
        if(mItem == null) { return true; }
        return (isItemExpanded ? mItem.expandedChildren : mItem.enabled);
    }

    /**
     * isGroup and isExpanded decide whether the alternate fields are used and how the arrow is
     * drawn. Child rows pass false for both, so they never use the alternate fields.
     */
    public void bindItem(MenuItem2 mItem, ViewHolder holder, boolean isGroup, boolean isExpanded, int groupPosition)
    {
        ImageView primaryIcon = holder.icon;
        View primaryLayout    = holder.mainLayout;
        if (primaryLayout != null)
            primaryLayout.setTag(mItem);

        // The arrow is shown only for items that have a children list and pass isItemEnabled. For
        // example, a collapsed group with enabled true gets the arrow at rotation 0.
        boolean hasExpansion = mItem.children != null && isItemEnabled(mItem, isExpanded);
        // An expanded, enabled group whose expandedChildren is false is drawn with alternateTitle,
        // alternateSubtitle and alternateIconOn instead of its normal fields.
        boolean useAltRow = isGroup && isExpanded && mItem.children != null && mItem.enabled && !mItem.expandedChildren;

        if (holder.itemState == null) {
            holder.itemState = new ViewHolderData();
        }

        // Records the key, the activity and the icon view in the row's reused state object, which
        // is then registered with IconAnimations under key 333.
        ViewHolderData itemData = holder.itemState;
        itemData.label = mItem.key;
        itemData.state = activity;
        itemData.view  = primaryIcon;

        // Three menu keys get live counts: the notifications entry, the user's own attention marks
        // and all attention marks.
        boolean isTalvovanNotif =  mItem.key != null && mItem.key.equals("talvovan_notifications");
        boolean selfAlarms   = mItem.key != null && mItem.key.equals("my_attention_on");
        boolean globalAlarms = mItem.key != null && mItem.key.equals("attention_on");

        boolean elementHasAlarms = false;
        boolean showDefaultIcon = false;
        int menuNotifIconCode = 333;

        // The badge section runs only when the row layout provides both the badge layout and its
        // text.
        if(holder.newEventsLayout != null && holder.newEventsText != null) {
            /* Create element if not */
            if(holder.itemExtra == null) {
                holder.itemExtra = new ResultItemViews();
            }

            holder.itemExtra.container = holder.newEventsLayout;
            holder.itemExtra.title     = holder.newEventsText;
            holder.itemExtra.tag       = mItem.key;
            holder.itemExtra.payload   = activity;

            // For the notifications key the activity's notification count decides. For the two
            // attention keys the matching Element count decides. Every other key leaves
            // elementHasAlarms false.
            if(isTalvovanNotif) {
                elementHasAlarms = (activity.getNotificationsCount() > 0);
            }
            else if((selfAlarms || globalAlarms)) {
                int countToShow = selfAlarms ? Element.getMyAttentionCount() : Element.getAttentionCount();
                if(countToShow > 0) {
                    elementHasAlarms = true;
                }
            }

            if(elementHasAlarms) {
                TextSizeHelper.applyFontRecursive(holder.newEventsText, activity);
                holder.newEventsText.setIncludeFontPadding(false);
                // The badge text is five sixths of the configured size; a setting of 18 gives 15.
                TextSizeHelper.applyTextSize(holder.newEventsText, FontSettings.getTextSize() * 5.0f / 6.0f);
                TextSizeHelper.setDefaultPadding(holder.newEventsText, activity);
                int key = 333;
                IconAnimations.registerTarget(key, holder.itemExtra, true, "mainMenuItem", null);
                updateSelection(holder.itemExtra,  key, true);
            }
            else {
                int key = 333;
                IconAnimations.registerTarget(key, holder.itemExtra, false, "mainMenuItem", null);
                updateSelection(holder.itemExtra, key, false);
                // Without alarms the badge is unregistered, dropped from the selection set and
                // hidden.
                holder.newEventsLayout.setVisibility(View.GONE);
            }
        }
        /*---------------------------------------------------------------------------------*/

        /* view default icon or flag icon */
        boolean isMarked = useAltRow ? mItem.alternateIconOn : mItem.marked;
        // A marked row (alternateIconOn on alternate rows, marked otherwise) shows the tick. The
        // tick drawable is loaded only when it will be visible.
        if(holder.checkIcon != null) {
            if(isMarked)
                holder.checkIcon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
            holder.checkIcon.setVisibility(isMarked ? View.VISIBLE : View.GONE);
        }

        // The icon section needs both the main icon and the alarm icon; a layout lacking either
        // skips it entirely.
        if(holder.icon != null && holder.alarmIcon != null) {
            boolean hasIcon = (mItem.subtitle != null && mItem.subtitle.length() > 0);
            if(useAltRow) {
                hasIcon = (mItem.alternateSubtitle != null && mItem.alternateSubtitle.length() > 0);
            }

            String primarySrc;

            // The subtitle holds a drawable spec that is passed to loadDrawable. Without one, a
            // blank placeholder is used, and the icon is later made INVISIBLE so it keeps its
            // space.
            if (hasIcon) {
                primarySrc = useAltRow ? mItem.alternateSubtitle : mItem.subtitle;
            } else {
                primarySrc = "@drawable;vmg_empty_scale=2f";
            }

            // With pending notifications, an important count above 0 shows the item's own drawable
            // and registers itemState as animated. Otherwise the yellow warning icon is shown and
            // the target is unregistered. With no notifications, whatever ViewHolderData sits in
            // the icon's tag is unregistered and the default icon is used.
            if(isTalvovanNotif) {
                if(activity.getNotificationsCount() > 0) {
                    showDefaultIcon = false;
                    int warningCount = BaseActivity.getImportantNotificationsCount();
                    if(warningCount > 0) {
                        Drawable warningDraw = ResourceUtils.loadDrawable(primarySrc);
                        holder.icon.setImageDrawable(warningDraw);
                        IconAnimations.registerTarget(menuNotifIconCode, holder.itemState, true, "mainMenuItemTalvovanNotif", null);
                        updateSelection(holder.itemState, menuNotifIconCode, true);
                    }
                    else {
                        IconAnimations.registerTarget(menuNotifIconCode, holder.itemState, false, "mainMenuItemTalvovanNotif", null);
                        updateSelection(holder.itemState, menuNotifIconCode, false);
                        holder.icon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }
                }
                else {
                    ViewHolderData itemState = (ViewHolderData)holder.icon.getTag();
                    if(itemState != null) {
                        IconAnimations.registerTarget(menuNotifIconCode, itemState, false, "mainMenuItemTalvovanNotif", null);
                        updateSelection(itemState, menuNotifIconCode, false);
                    }
                    showDefaultIcon = true;
                }
                holder.icon.setVisibility(View.VISIBLE);
            }
            else {
                // Other keys always register itemState as inactive under 333 and remove it from
                // selectedItems. This keeps a row reused from the notifications entry from staying
                // marked.
                int mainMenuItemCode = 333;
                IconAnimations.registerTarget(mainMenuItemCode, holder.itemState, false, "mainMenuItem", null);
                updateSelection(holder.itemState, mainMenuItemCode, false);
                showDefaultIcon = true;
            }

            // otherCondition starts true for every key except the attention keys. Attention keys
            // with a zero count also fall into it below.
            boolean isElementInList = (selfAlarms || globalAlarms);
            boolean otherCondition  = !isElementInList;

            if(isElementInList) {
                int eventsToShow = selfAlarms ? Element.getMyAttentionCount() : Element.getAttentionCount();
                if(eventsToShow > 0) {
                    holder.alarmIcon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm_scale=2f"));
                    int alarmIconCode = 111;
                    // The alarm icon is made visible only when registerTarget returns a
                    // non-negative result; otherwise its visibility is left as it was. The flag
                    // icon replaces the primary icon either way.
                    if(IconAnimations.registerTarget(alarmIconCode, holder.alarmIcon, true, "mainMenuItemMarks", null) >= 0) {
                        updateSelection(holder.alarmIcon, alarmIconCode, true);
                        holder.alarmIcon.setVisibility(View.VISIBLE);
                    }
                    holder.icon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"));
                    showDefaultIcon = false;
                }
                else {
                    otherCondition = true;
                }
            }

            if(otherCondition) {
                int alarmIconCode = 111;
                // Pivot and rotation are reset only when registerTarget returns exactly 0. The
                // alarm icon is hidden in every case.
                if (IconAnimations.registerTarget(alarmIconCode, holder.alarmIcon, false, "mainMenuItemDropAlarms", null) == 0) {
                    updateSelection(holder.alarmIcon, alarmIconCode, false);
                    holder.alarmIcon.setPivotX(0f);
                    holder.alarmIcon.setPivotY(0f);
                    holder.alarmIcon.setRotation(0f);
                }
                holder.alarmIcon.setVisibility(View.GONE);
            }

            // fall back to the item's own icon
            if (showDefaultIcon) {
                primaryIcon.setImageDrawable(ResourceUtils.loadDrawable(primarySrc));
                primaryIcon.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }
        /*---------------------------------------------------------------------------------*/


        if(holder.captionView != null)
        {
            // Normal rows use getTitle, which prefers the attached Element's display name over the
            // stored title.
            String titleStr = useAltRow ? mItem.alternateTitle : mItem.getTitle();
            holder.captionView.setText(titleStr);
        }

        if (holder.bottomDividerLayout != null)
        {
            holder.bottomDividerLayout.setVisibility(View.GONE);
        }

        if(holder.dropdownIcon != null)
        {
            if(hasExpansion) {
                // The drawable is copied from its constant state and mutated, so this row gets its
                // own instance instead of sharing state with other users of the same resource.
                Drawable arrowDraw = ResourceUtils.loadDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();
                holder.dropdownIcon.setImageDrawable(arrowDraw);
                // The icon is measured so its pivot can sit at its centre, for example (12, 12)
                // for a 24x24 arrow. A rotation of 180 for expanded groups then flips it in place.
                holder.dropdownIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.dropdownIcon.setPivotX((float) holder.dropdownIcon.getMeasuredWidth() * 0.5f);
                holder.dropdownIcon.setPivotY((float) holder.dropdownIcon.getMeasuredHeight() * 0.5f);
                holder.dropdownIcon.setRotation(isExpanded ? 180f : 0f);
                holder.dropdownIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.dropdownIcon.setVisibility(View.GONE);
            }
        }

        LinearLayout interactiveLayout = null;
        if(holder.dummyCaptionLayout != null)
        {
            holder.dummyCaptionLayout.setVisibility(View.GONE);
        }

        // The hidden dummy caption layout and the tick icon are passed to applyRowFull only for
        // marked rows; unmarked rows pass null for both.
        if(useAltRow ? mItem.alternateIconOn : mItem.marked) {
            interactiveLayout = holder.dummyCaptionLayout;
        }

        ImageView markSource = null;
        if (useAltRow ? mItem.alternateIconOn : mItem.marked) {
            markSource = holder.checkIcon;
        }

        LayoutHelper.applyRowFull(holder.dividerLayout, holder.mainLayout, holder.icon, holder.alarmIcon,holder.captionView,
                interactiveLayout, markSource,
                holder.dropdownIcon, activity,
        mItem.visible, mItem.checkable, mItem.collapsible, false);
    }

    /**
     * Copies the group's children into a new list on every call. Returns null when the group has
     * no children or when childPosition is out of range, in which case the exception is swallowed.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        MenuItem2 mi = (MenuItem2) getGroup(groupPosition);
        if (getChildrenCount(groupPosition) == 0) {
            return null;
        }

        ArrayList<MenuItem2> raw = new ArrayList<MenuItem2>();
        raw.addAll(mi.children);
        try
        {
          return raw.get(childPosition);
        }
        catch(Exception ex) {}
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final MenuItem2 item = (MenuItem2)getChild(groupPosition, childPosition);
        if(item == null) {
            // A missing child returns the recycled view unchanged, which may be null.
            return convertView;
        }

        ViewHolder holder;

        if (convertView == null)
        {
            // Child rows do not look up the dropdown icon, so holder.dropdownIcon stays null and
            // bindItem skips the arrow for them.
            convertView = inflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            holder = new ViewHolder();
            TextView captionView = (TextView)convertView.findViewById(R.id.mainMenuItemCaption);
            ImageView ico        = (ImageView)convertView.findViewById(R.id.mainMenuItemIcon);
            ImageView alarmIcon  = (ImageView)convertView.findViewById(R.id.mainMenuItemAlarmIcon);
            ImageView checkIcon  = (ImageView)convertView.findViewById(R.id.mainMenuItemCheckImg);
            LinearLayout dummyCap = (LinearLayout) convertView.findViewById(R.id.mainMenuItemDummyCaptionLayout);
            LinearLayout mainLayout = (LinearLayout)convertView.findViewById(R.id.mainMenuItemMainLayout);
            LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.mainMenuItemDividerLayout);
            LinearLayout bottomDivider = (LinearLayout) convertView.findViewById(R.id.mainMenuItemBottomDividerLayout);
            RelativeLayout newEventsLayout = (RelativeLayout) convertView.findViewById(R.id.mainMenuItemNewEventsLayout);
            TextView       newEventsText   = (TextView) convertView.findViewById(R.id.mainMenuItemNewEventsText);
            holder.dividerLayout         = dividerLayout;
            holder.bottomDividerLayout   = bottomDivider;
            holder.mainLayout = mainLayout;
            holder.captionView  = captionView;
            holder.icon   = ico;
            holder.checkIcon = checkIcon;
            holder.dummyCaptionLayout = dummyCap;
            holder.alarmIcon     = alarmIcon;
            holder.newEventsLayout = newEventsLayout;
            holder.newEventsText = newEventsText;

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // isExpanded is false here, so hasExpansion reads the child's enabled flag and useAltRow
        // is always false.
        bindItem(item, holder, false, false, -1);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        MenuItem2 group = (MenuItem2) getGroup(groupPosition);
        // Both a missing group and a group without a children list count as 0 children.
        return (group == null || group.children == null) ? 0 : group.children.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        if(items == null)
            return null;
        // An out-of-range position gives null instead of throwing, and callers treat null as an
        // empty slot.
        return ((groupPosition < 0 || groupPosition >= items.size()) ? null : items.get(groupPosition));
    }

    @Override
    public int getGroupCount()
    {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final MenuItem2 item = (MenuItem2) getGroup(groupPosition);
        if(item == null) {
            return convertView;
        }

        ViewHolder holder;
        View view;
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            holder = new ViewHolder();
            TextView captionView = (TextView)view.findViewById(R.id.mainMenuItemCaption);
            ImageView ico        = (ImageView)view.findViewById(R.id.mainMenuItemIcon);
            ImageView alarmIcon  = (ImageView)view.findViewById(R.id.mainMenuItemAlarmIcon);
            ImageView checkIcon  = (ImageView)view.findViewById(R.id.mainMenuItemCheckImg);
            LinearLayout dummyCap = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);
            LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.mainMenuItemMainLayout);
            LinearLayout dividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
            LinearLayout bottomDivider = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);
            RelativeLayout newEventsLayout = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
            TextView       newEventsText   = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);
            // Only group rows carry the dropdown arrow.
            ImageView dropdownIcon = (ImageView)view.findViewById(R.id.mainMenuItemDropdownImage);
            holder.dividerLayout         = dividerLayout;
            holder.bottomDividerLayout   = bottomDivider;
            holder.mainLayout   = mainLayout;
            holder.captionView  = captionView;
            holder.icon         = ico;
            holder.checkIcon = checkIcon;
            holder.dummyCaptionLayout = dummyCap;
            holder.alarmIcon     = alarmIcon;
            holder.newEventsLayout = newEventsLayout;
            holder.newEventsText = newEventsText;
            holder.dropdownIcon  = dropdownIcon;

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // isExpanded is passed through so bindItem can rotate the arrow and pick the alternate
        // fields for expanded groups.
        bindItem(item, holder, true, isExpanded, groupPosition);
        return view;
    }
}
