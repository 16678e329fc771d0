package app.menu;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.filemenu.GlobalSearchTabsController;
import app.messages.SearchResultFragment;

import ru.talvovan.app_288000025839.R;

/**
 * Pages of the global search (GlobalSearchTabsController): one SearchResultFragment per tab tag
 * (elements / messages / forums / marks), started with the tab's SearchInfo.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** What a page starts with: its query, the checked categories, the element to search in ("a:b") and its tag. */
    public static class SearchInfo {
        public String searchString;
        public String checkboxString;
        public String defaultElementId;
        public String tag;

        public SearchInfo(String searchString, String checkboxString, String defaultElementId, String tag) {
            this.searchString = searchString != null ? searchString : "";
            this.checkboxString = checkboxString != null ? checkboxString : "";
            this.defaultElementId = defaultElementId != null ? defaultElementId : "";
            this.tag = tag;
        }
    }

    private final FragmentManager fragmentManager;
    private final Context context;
    private final ArrayList<String> tags;
    private final ArrayList<SearchInfo> infos;
    // the latest page made for each position
    private final HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    // pages made by getItem that the pager has not taken yet
    private final HashMap<Integer, Fragment> pending = new HashMap<Integer, Fragment>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, Context context,
                              ArrayList<String> tags, ArrayList<SearchInfo> infos) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.tags = tags != null ? tags : new ArrayList<String>();
        this.infos = infos != null ? infos : new ArrayList<SearchInfo>();
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    private String getTag(int position) {
        return position >= 0 && position < tags.size() ? tags.get(position) : null;
    }

    private Fragment newFragment(int position) {
        String tag = getTag(position);
        int type = GlobalSearchTabsController.getTypeForTag(tag);
        if (type < 0) type = position;
        SearchInfo info = position < infos.size() ? infos.get(position) : null;
        if (info == null) info = new SearchInfo("", "", "", tag);
        return SearchResultFragment.newInstance(type, info.searchString, info.checkboxString, info.defaultElementId, tag);
    }

    /** The pager asks for a page: the one getItem made for it if any, else a new one. */
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = pending.remove(position);
        if (fragment == null) fragment = newFragment(position);
        fragments.put(position, fragment);
        return fragment;
    }

    /** The page at position if it exists: shown by the pager (also one the fragment manager restored) or waiting. */
    public Fragment getCachedItem(int position) {
        Fragment fragment = pending.get(position);
        if (fragment != null) return fragment;
        fragment = fragments.get(position);
        // a page the pager dropped (beyond the offscreen limit) is destroyed; it makes a new one when needed
        if (fragment != null && fragment.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) return fragment;
        if (position < 0 || position >= getItemCount() || fragmentManager == null) return null;
        // FragmentStateAdapter adds its pages with the tag "f" + item id
        fragment = fragmentManager.findFragmentByTag("f" + getItemId(position));
        if (fragment != null) fragments.put(position, fragment);
        return fragment;
    }

    /** The page at position; when there is none, a new one that the pager takes when it shows the position. */
    public Fragment getItem(int position) {
        Fragment fragment = getCachedItem(position);
        if (fragment == null && position >= 0 && position < getItemCount()) {
            fragment = newFragment(position);
            pending.put(position, fragment);
        }
        return fragment;
    }

    /** The tab's name. */
    public CharSequence getPageTitle(int position) {
        int resId;
        switch (GlobalSearchTabsController.getTypeForTag(getTag(position))) {
            case 1: resId = R.string.action_global_search_messages; break;
            case 2: resId = R.string.action_global_search_forums; break;
            case 3: resId = R.string.action_global_search_marks; break;
            default: resId = R.string.action_global_search_elements; break;
        }
        return context != null ? context.getString(resId) : "";
    }
}
