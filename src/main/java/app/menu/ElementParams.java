package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.Element;
import app.messages.ForumFragment;
import app.messages.InfoFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserInfoFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserMessagesFragment;
import app.messages.OtherUserPublicFilesFragment;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The pager adapter of a user's or element's page (ElementTabsController): one fragment per page key (messages, feed,
 * public files, marks, reminders, info), made from the Args the controller keeps per page, and the views of the tabs.
 */
public class ElementParams extends FragmentStateAdapter {

    /** The start parameters of one page, by the page key (tabKey) they are for. */
    public static class Args {
        public String elementKey;
        public String tabKey;
        public boolean fromPush;

        // messages_tab
        public String messagesSearchString;
        public boolean needToScrollTypeMsg;
        public int scrollToMsgSerId = -1;
        public int scrollToMsgNumId = -1;
        public boolean scrollFromMark;

        // feed_tab
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumMsgRootSerId = -1;
        public int forumMsgRootNumId = -1;
        public String forumsSearchString;

        // marks_tab
        public String reminderToOpen;
        public String marksSearchString;
        public int marksFolderId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;

        // public_files_tab
        public int folderMode = 1;
        public Element folderElement;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;

        public Args() {
        }
    }

    /** The height of the tab bar for the tabs createTabView makes. */
    public int tabBarHeight;

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean userElement;
    private boolean hasPublicFiles;
    private boolean hasFeed;
    private final boolean showTitles;
    private final HashMap<Integer, Args> paramsByTab;
    private final ArrayList<String> pageKeys;

    /**
     * The pages of element pageKeys (userElement: a user's page); showTitles puts the tab's name under its icon;
     * paramsByTab: the Args by page index, shared with the controller.
     */
    public ElementParams(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean userElement,
                         boolean hasPublicFiles, boolean hasFeed, boolean showTitles, HashMap<Integer, Args> paramsByTab,
                         ArrayList<String> pageKeys) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.userElement = userElement;
        this.hasPublicFiles = hasPublicFiles;
        this.hasFeed = hasFeed;
        this.showTitles = showTitles;
        this.paramsByTab = paramsByTab != null ? paramsByTab : new HashMap<Integer, Args>();
        this.pageKeys = pageKeys != null ? pageKeys : new ArrayList<String>();
        this.tabBarHeight = dp(showTitles ? 56 : 44);
    }

    @Override
    public int getItemCount() {
        return pageKeys.size();
    }

    /** The fragment of page position, with its Args (or just the element when there are none). */
    @Override
    public Fragment createFragment(int position) {
        String key = position >= 0 && position < pageKeys.size() ? pageKeys.get(position) : "";
        Args args = paramsByTab.get(position);
        if (args != null && !key.equals(args.tabKey)) {
            // the pages moved since: the Args kept for this page's key
            args = null;
            for (Args a : paramsByTab.values()) if (key.equals(a.tabKey)) args = a;
        }
        if (args == null) {
            args = new Args();
            args.tabKey = key;
            args.elementKey = activity != null ? activity.currentElementKey() : null;
        }
        Fragment fragment;
        if ("marks_tab".equals(key)) {
            return userElement ? OtherUserMarksFragment.newInstance(args) : OneElementMarksFragment.newInstance(args);
        } else if ("public_files_tab".equals(key)) {
            return OtherUserPublicFilesFragment.newInstance(args, args.folderMode);
        } else if ("feed_tab".equals(key)) {
            fragment = new ForumFragment();
        } else if ("info_tab".equals(key)) {
            fragment = userElement ? new OtherUserInfoFragment() : new InfoFragment();
        } else if ("reminders_tab".equals(key)) {
            fragment = new OtherUserMessagesFragment();
        } else {
            fragment = userElement ? new MessagesFragment() : new OneElementMessagesFragment();
        }
        fragment.setArguments(toBundle(args));
        return fragment;
    }

    /** The extras of the messages, feed and info pages, as ElementTabsController passes them without the pager. */
    private static Bundle toBundle(Args args) {
        Bundle b = new Bundle();
        if (args.elementKey != null) b.putString("bundle_param_element", args.elementKey);
        b.putString("bundle_param_from_push", String.valueOf(args.fromPush));
        if ("messages_tab".equals(args.tabKey)) {
            if (args.messagesSearchString != null) b.putString("messages_start_search_string", args.messagesSearchString);
            b.putString("need_to_scroll_type_msg", String.valueOf(args.needToScrollTypeMsg));
            if (args.scrollToMsgSerId > 0 || args.scrollToMsgNumId > 0) {
                b.putString("msg_to_scroll_to_on_start", Element.makeKey(args.scrollToMsgSerId, args.scrollToMsgNumId));
            }
            b.putString("scroll_to_msg_from_mark", String.valueOf(args.scrollFromMark));
        } else if ("feed_tab".equals(args.tabKey)) {
            b.putString("forum_msg_ser_id", String.valueOf(args.forumMsgSerId));
            b.putString("forum_msg_num_id", String.valueOf(args.forumMsgNumId));
            b.putString("forum_msg_root_ser_id", String.valueOf(args.forumMsgRootSerId));
            b.putString("forum_msg_root_num_id", String.valueOf(args.forumMsgRootNumId));
            if (args.forumsSearchString != null) b.putString("forums_start_search_string", args.forumsSearchString);
            b.putString("scroll_to_msg_from_corresponding_mark", String.valueOf(args.scrollFromMark));
        }
        return b;
    }

    /** The fragment already made for page position (FragmentStateAdapter tags it "f" + item id), or null. */
    public Fragment findFragment(int position) {
        if (fragmentManager == null || position < 0 || position >= pageKeys.size()) return null;
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /** Keeps the Args for the page of their tabKey, for the fragment made next for it. */
    public void addArgs(Args args) {
        if (args == null || args.tabKey == null) return;
        int index = pageKeys.indexOf(args.tabKey);
        if (index >= 0) paramsByTab.put(index, args);
    }

    public void setFeedEnabled(boolean enabled) {
        hasFeed = enabled;
    }

    /** The visible pages, in order (the controller's page keys are replaced by them). */
    public void setTabs(ArrayList<String> keys) {
        if (keys == null || keys == pageKeys) return;
        ArrayList<String> copy = new ArrayList<>(keys);
        if (!hasFeed) copy.remove("feed_tab");
        if (!hasPublicFiles) copy.remove("public_files_tab");
        pageKeys.clear();
        pageKeys.addAll(copy);
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    /** The pages were set again: the fragments are made anew for them. */
    public void refreshTabs() {
        notifyDataSetChanged();
    }

    /** Item ids follow the page keys, so that a page keeps its fragment when others come and go. */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= pageKeys.size()) return RecyclerView.NO_ID;
        return pageKeys.get(position).hashCode() & 0x7fffffffL;
    }

    @Override
    public boolean containsItem(long itemId) {
        for (String key : pageKeys) {
            if ((key.hashCode() & 0x7fffffffL) == itemId) return true;
        }
        return false;
    }

    /**
     * The view of the tab of tabKey: its icon (an organisation's common files for foreignOrg) with the counter badge
     * and the alarm clock ElementTabsController shows on it (tab_indicator_with_number) and, unless compact, its
     * name; a tab without a page (enabled false) is dimmed.
     */
    public View createTabView(String tabKey, boolean foreignOrg, boolean enabled) {
        Context context = activity;
        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabBarHeight));
        View indicator = BaseActivity.getInflater(context).inflate(R.layout.tab_indicator_with_number, tab, false);
        ImageView icon = (ImageView) indicator.findViewById(R.id.tabWithNumberIndicatorImg);
        if (icon != null) {
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty;" + tabIcon(tabKey, foreignOrg)));
            icon.setAlpha(enabled ? 1.0f : 0.3f);
            ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
            iconParams.width = dp(28);
            iconParams.height = dp(28);
            icon.setLayoutParams(iconParams);
        }
        tab.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (showTitles) {
            TextView title = new TextView(context);
            title.setText(tabTitle(tabKey));
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            title.setSingleLine(true);
            title.setAlpha(enabled ? 1.0f : 0.5f);
            tab.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        tab.setEnabled(enabled);
        return tab;
    }

    private String tabIcon(String tabKey, boolean foreignOrg) {
        if ("messages_tab".equals(tabKey)) return "vmg_new_messages";
        if ("feed_tab".equals(tabKey)) return "vmg_forums_white";
        if ("public_files_tab".equals(tabKey)) {
            return foreignOrg ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
        }
        if ("marks_tab".equals(tabKey)) return "vmg_flag_important";
        if ("reminders_tab".equals(tabKey)) return "vmg_alarm";
        if ("info_tab".equals(tabKey)) return "vmg_tabs_info";
        return "vmg_empty";
    }

    private String tabTitle(String tabKey) {
        if (activity == null) return "";
        int res;
        if ("messages_tab".equals(tabKey)) res = R.string.element_tabs_messages;
        else if ("feed_tab".equals(tabKey)) res = R.string.element_tabs_feed;
        else if ("public_files_tab".equals(tabKey)) res = R.string.element_tabs_files;
        else if ("marks_tab".equals(tabKey)) res = R.string.element_tabs_marks;
        else if ("reminders_tab".equals(tabKey)) res = R.string.action_reminders_with_user;
        else if ("info_tab".equals(tabKey)) res = R.string.element_tabs_info;
        else return "";
        return activity.getString(res);
    }

    private int dp(int value) {
        float density = activity != null ? activity.getResources().getDisplayMetrics().density : 1f;
        return (int) (value * density + 0.5f);
    }
}
