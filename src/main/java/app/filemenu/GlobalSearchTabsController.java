/*
 * Drives a four-page global search screen (elements, messages, forums, marks) through one of three
 * tab mechanisms, picked by the useViewPager and useCustomTabs flags: a ViewPager2 paired with a
 * TabLayout, a custom TabBar, or a classic TabHost whose tab widths are fitted to the available
 * width. The host builds the controller with its starting state, then calls bindViews, which runs
 * initSearch; that runs initTabs to build the tabs and then shows the initial page. Page switches
 * come from the pager callback, tab clicks or a fragment's text listener, and each one updates
 * currentTitle and tells the host through Listener. In pager mode a stack of visited pages backs
 * goBack, and saveState writes the search type, text, categories, default element and that stack
 * into a Bundle.
 */
package app.filemenu;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.contacts.Element;
import app.db.AccessControl;
import app.io.StringUtils;
import app.menu.SearchPagerAdapter;
import app.menu.SearchPagerAdapter.SearchInfo;
import app.messages.BaseMarksFragment;
import app.messages.SearchResultFragment;
import app.tabs.TabIndicatorFactory;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * Most getters read state that bindViews sets up; before that runs, getSearchType returns 0 in
 * pager mode and getCurrentFragment falls back to a fragment-manager lookup.
 */
public class GlobalSearchTabsController implements View.OnClickListener {
    /**
     * Page 0 title, picked from AccessControl.hasStaffAccess() once, when the class initialises,
     * so a later access change does not alter it.
     */
    public static final String ELEMENTS_TITLE = AccessControl.hasStaffAccess() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";

    private BaseActivity activity = null;
    /**
     * Only consulted when useViewPager is false, except in invalidateTabsWidth, which checks this
     * flag first.
     */
    private boolean useCustomTabs = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScrollView = null;
    private TabBar tabsController = null;
    private TabHost tabHost = null;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Set just before a programmatic setCurrentTabByTag so the TabHost listener skips exactly one
     * launchTab call and then clears the flag.
     */
    private boolean suppressTabChange = false;
    private String currentTitle = ELEMENTS_TITLE;
    /**
     * Localized titles of the tabs added in TabBar or TabHost mode, in insertion order; these
     * titles double as tab tags and are what findTab matches.
     */
    private ArrayList<String> tabTags = new ArrayList<String>();
    /**
     * Filled lazily by getFragmentManager from the provider and cached; once non-null it is never
     * fetched again.
     */
    FragmentManager fragmentManager = null;
    private int containerId = 0;
    /**
     * When true, initTabs, launchTab, goBack, getSearchType and getCurrentFragment all take their
     * ViewPager2 branches.
     */
    private boolean useViewPager = true;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    /**
     * Serialized history passed in by the host; initTabs parses it into pageHistory.
     */
    public String pageHistoryString = null;
    public Element defaultElement = null;
    private String searchString = "";
    private String checkboxString = "";
    private WidthProvider widthProvider = null;
    private Listener listener = null;
    private FragmentManagerProvider fragmentManagerProvider = null;
    /**
     * Page positions visited before the current one, newest on top; stays null until initTabs runs
     * in pager mode.
     */
    private Stack<Integer> pageHistory = null;
    /**
     * Position last reported to the page callback; -1 until initSearch sets it to initialType.
     */
    private int currentPage = -1;
    /**
     * When true, the next onPageSelected pushes the previous page if the position changed; when
     * false, that callback pushes nothing and sets the flag back to true, which is how goBack
     * keeps its own navigation out of the history.
     */
    private boolean skipNextPageHistory = false;
    /**
     * Index 0 to 3 of the page shown first; textForIndex gives the search string only to this
     * page.
     */
    private int initialType = 0;

    public interface WidthProvider {        // интерфейс для получения доступной ширины под вкладки
        int getWidth();
    }
    public interface Listener {     // интерфейс для сигнализации об изменении заголовка или вкладки
        void onNotify();
    }

    public interface FragmentManagerProvider {  // интерфейс для получения фрагментного менеджера host'ом
        FragmentManager get();
    }

    /**
     * Only stores the arguments and touches no view; initSearch later calls length() on
     * searchString and checkboxString, so both must be non-null.
     */
    public GlobalSearchTabsController(BaseActivity activity                             // основная активность
                                      , WidthProvider widthProvider                     // интерфейс для получения доступной ширины под вкладки
                                      , Listener listener                               // интерфейс для оповещения об изменении заголовка или переключении вкладки
                                      , FragmentManagerProvider fragmentManagerProvider // интерфейс для получения фрагментного менеджера host'а
                                      , int containerId                                 // id контейнера для фрагмента
                                      , int initialType                                 // начальный тип страница
                                      , String searchString                             // строка поиска
                                      , String checkboxString                           // строка категрий
                                      , Element defaultElement                          // дефолтный элемент для поиска
                                      , String pageHistoryString                        // история переключений
    ) {
        this.activity = activity;
        this.widthProvider = widthProvider;
        this.listener = listener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialType = initialType;
        this.searchString = searchString;
        this.checkboxString = checkboxString;
        this.defaultElement = defaultElement;
        this.pageHistoryString = pageHistoryString;
    }

    /**
     * Does nothing when no listener was supplied.
     */
    public void notifyChanged() {
        if (listener != null) listener.onNotify();
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so call this only while the history
     * has entries.
     */
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    /**
     * Returns true only when it actually moved to an earlier page. Example: history [0, 2] on page
     * 3 pops 2 with the flag cleared, so the resulting onPageSelected(2) pushes nothing and only
     * re-arms the flag, leaving [0].
     */
    public boolean goBack() {
        if (!useViewPager) return false;
        if (pageHistory == null || pageHistory.size() == 0) return false;
        if (viewPager == null) return false;
        Integer previous;
        skipNextPageHistory = false;
        try {
            // A null entry selects no page; the flag is re-armed so the next page change is
            // recorded again. Any exception falls through to false.
            previous = pageHistory.pop();
            if (previous != null) {
                viewPager.setCurrentItem(previous, true);
                return true;
            } else skipNextPageHistory = true;
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Tab widths depend on the available width, so they are fitted again after rotation or resize.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }

    /**
     * Search text and categories come from the current fragment, not from the constructor values,
     * so they reflect what the user last typed; the search text is "" when no SearchResultFragment
     * is showing.
     */
    public void saveState(Bundle outState) {
        if (outState == null) return;
        ExtrasHelper.putIntValue(outState, "global_search_type", getSearchType());
        ExtrasHelper.putStringValue(outState, "global_search_string", getSearchString());
        ExtrasHelper.putStringValue(outState, "global_checkbox_string", getCheckboxValue(checkboxString));
        if (defaultElement != null) ExtrasHelper.putStringValue(outState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.encode(defaultElement));
        ExtrasHelper.putStringValue(outState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.stackToString(pageHistory));
    }

    public String getTitle() {
        return currentTitle;
    }

    public int getWidth() {
        // Falls back to the activity's screen width when the host supplies no width provider.
        return widthProvider != null ? widthProvider.getWidth() : activity.getScreenSize().x;
    }

    /**
     * Lets the current SearchResultFragment transform the category string; with any other
     * fragment, or none, the argument comes back unchanged.
     */
    public String getCheckboxValue(String checkboxString)
    {
        Fragment fragment = getCurrentFragment();
        return (fragment == null || !(fragment instanceof SearchResultFragment)) ? checkboxString : ((SearchResultFragment)fragment).transformCheckbox(checkboxString);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Only the TabHost path computes widths here; in TabBar mode it defers to TabBar.layoutTabs,
     * and it logs a warning when the needed controller or host is missing, as happens in pager
     * mode where tabsController stays null.
     */
    private void invalidateTabsWidth() {
        Log2.debug("GSRC", ">tabs:gsearch");
        if (useCustomTabs) {
            if (tabsController != null) tabsController.layoutTabs();
            else Log2.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
        } else if (tabHost == null) Log2.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
        else {
            TabWidget tabWidget = tabHost.getTabWidget();
            int count = tabWidget.getTabCount();
            ArrayList<Integer> arrList = new ArrayList<Integer>();
            int maxWidth = 0;
            int maxHeight = 0;

            int totalWidth = 0;
            // First pass gathers each tab's measured width, plus the largest width, the largest
            // height and the sum of widths; a missing child counts as width 0 so list indices stay
            // aligned with tab indices.
            for (int i = 0; i < count; i++) {
                int nd = 0;
                View v = tabWidget.getChildAt(i);
                if (v != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
                    v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    nd = v.getMeasuredWidth();
                    int hd = v.getMeasuredHeight();
                    if (nd > maxWidth) maxWidth = nd;
                    if (hd > maxHeight) maxHeight = hd;
                    totalWidth += nd;
                }
                Log2.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, nd));
                arrList.add(nd);
            }
            // The tallest tab plus 10dp becomes the height for every tab.
            maxHeight += TextSizeHelper.dpToPx(10, activity);

            int screenWidth = getWidth();
            Log2.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxWidth));
            Log2.debug("GSRC", String.format(">tabs:gsearch screen - %d", screenWidth));
            Log2.debug("GSRC", String.format(">tabs:gsearch total - %d", totalWidth));

            // A positive totalWidth implies at least one tab, so count is non-zero in the
            // divisions below.
            if (screenWidth != totalWidth && totalWidth > 0) // если суммарная ширина не совпадает с доступной - подгоним
            {
                float averageWidth = screenWidth / (float)count;
                Log2.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int)averageWidth));

                // If even the widest tab fits in an equal share, every tab just gets the average;
                // otherwise widths are scaled by screen/total. Example: screen 300 with tabs 60,
                // 80, 100 gives average 100, not below the max of 100, so each tab becomes 100.
                boolean shouldScale = averageWidth < maxWidth; // false - все маленькие и надо просто всем расширить
                int nt = 0;
                for (int i = 0; i < count; i++) {
                    float nd = (float)arrList.get(i);
                    // Scaling example: screen 200 with tabs 60, 80, 100 (total 240) gives 50, 66
                    // and 83 after truncation, summing to 199.
                    int nt1 = (int)(shouldScale ? nd*screenWidth/totalWidth : averageWidth);
                    nt += nt1;
                    arrList.set(i, nt1);
                }
                // Adds count-1 for the divider pixels. In the scaling example left becomes 1 + 2 =
                // 3; in the equal-share example it becomes 0 + 2 = 2.
                int left = screenWidth - nt;
                left += (count-1); // мы передаем веса, а веса - пропорции, так что надо суммарно дать на сколько хотим увеличить + сколько у нас табов разделителей
                if (left > 0) {
                    float leftSplit = left / (float)count;
                    int onePart = (int) leftSplit;
                    int spaceLeft = left;
                    // Each tab gets onePart, and the remainder goes one pixel each to the first
                    // tabs. Example: left 3 over 3 tabs gives 51, 67, 84; left 2 over 3 gives
                    // onePart 0 with remainder 2, so 101, 101, 100.
                    left -= count * onePart;
                    Log2.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", spaceLeft, onePart, left));
                    for (int i = 0; i < count; i++) {
                        int nd = arrList.get(i) + onePart;
                        if (left > 0) {
                            nd++;
                            left--;
                        }
                        Log2.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, nd));
                        arrList.set(i, nd);
                    }
                }
            }

            // The final pixel widths become layout weights and their sum becomes the weightSum, so
            // each tab takes a share in proportion to its computed width.
            int totalWeight = 0;
            for (int i = 0; i < count; i++) {
                View v = tabWidget.getChildAt(i);
                if (v != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                    int nd = arrList.get(i);
                    lp.weight = nd;
                    totalWeight += nd;
                    Log2.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, nd));
                    lp.height = maxHeight;
                    v.setLayoutParams(lp);
                }
            }
            tabWidget.setWeightSum(totalWeight);
        }
    }

    /**
     * TabHost mode only; returns silently while the activity is inactive. The tab tag is the
     * localized title, the same string launchTab and findTab compare against.
     */
    private void addTab(int textLabel, String imageLabel) {
        if (!BaseActivity.isActive(activity)) return;
        if (tabHost == null) Log2.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        else {
            String title = activity.getString(textLabel);
            TabHost.TabSpec spec = tabHost.newTabSpec(title); // tag
            Drawable d = ResourceUtils.loadDrawable(imageLabel);
            // Works on a mutated copy so changes to this tab's icon do not leak into other users
            // of the same drawable state.
            d = d.getConstantState().newDrawable().mutate();

            LayoutInflater inflater = BaseActivity.getInflater(activity);
            View tabIndicator = inflater.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false); // attachToRoot
            final TextView tv = (TextView) tabIndicator.findViewById(R.id.tabIndicatorText);
            tv.setVisibility(View.GONE);
            final ImageView image = (ImageView) tabIndicator.findViewById(R.id.tabIndicatorImg);
            TextSizeHelper.setImageSize(image, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageDrawable(d);
            spec.setIndicator(tabIndicator);
            // The TabHost content is just the placeholder frame; the real fragments go into
            // containerId through launchTab.
            spec.setContent(android.R.id.tabcontent);
            tabHost.addTab(spec);
            tabTags.add(title);
            // для разделителя
            int currentTabCount = tabHost.getTabWidget().getTabCount();
            // The newest tab is always the last child, and it gets the background that draws the
            // separator.
            tabHost.getTabWidget().getChildAt(currentTabCount - 1).setBackgroundResource(R.drawable.search_tab_background);

        }
    }

    /**
     * Hands the current fragment, which may be null, to BaseMarksFragment.describeFragment.
     */
    public String getCurrentTag() {
        return BaseMarksFragment.describeFragment(getCurrentFragment());
    }

    /**
     * In pager mode returns the adapter item at the current position; any failure, including a
     * failed cast to SearchResultFragment, yields null. If the pager or adapter is not set yet, it
     * falls back to looking up the fragment in containerId.
     */
    private Fragment getCurrentFragment() {
        Fragment res = null;
        if (useViewPager) {
            if (viewPager != null && pagerAdapter != null) {
                try {
                    return (SearchResultFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        // Called for its side effect of caching the manager in the field read below.
        getFragmentManager();
        if (fragmentManager != null) // на всякий случай проверка
            res = fragmentManager.findFragmentById(containerId);
        return res;
    }

    /**
     * Returns "" when the current fragment is not a SearchResultFragment or does not exist.
     */
    public String getSearchString() {
        String res = "";
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof SearchResultFragment)
            res = ((SearchResultFragment)fragment).getSearchString();
        return res;
    }

    /**
     * Pager mode reports the page position, or 0 before a pager is bound; otherwise it asks the
     * fragment in the container and returns -1 when there is none.
     */
    public int getSearchType() {
        int res = -1;
        if (useViewPager) {
            if (viewPager != null) res = viewPager.getCurrentItem();
            else res = 0;
        } else {
            getFragmentManager();
            if (fragmentManager != null) // на всякий случай проверка
            {
                Fragment fragment = fragmentManager.findFragmentById(containerId);
                if (fragment != null && fragment instanceof SearchResultFragment)
                    res = ((SearchResultFragment) fragment).getSearchType();
            }
        }
        return res;
    }

    /**
     * Index 0 and any unknown index map to the elements title; these titles are the tab tags that
     * launchTab turns back into types.
     */
    public String getTabTitle(int index) {
        int resId;
        switch (index) {
            case 1: resId = R.string.action_global_search_messages; break;
            case 2: resId = R.string.action_global_search_forums; break;
            case 3: resId = R.string.action_global_search_marks; break;
            default: resId = R.string.action_global_search_elements;
        }
        return activity.getString(resId);
    }

    /**
     * The provider is consulted only until it returns a non-null manager.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null)
            fragmentManager = fragmentManagerProvider.get();
        return fragmentManager;
    }

    /**
     * Builds exactly one tab mechanism: pager mode wins, then the custom TabBar, then the TabHost.
     */
    private void initTabs() {
        if (useViewPager) {
            if (viewPager != null && tabLayout != null) {
                // The default element id is formatted as id, a colon, then catalog id, so id 12 in
                // catalog 3 gives "12:3"; launchTab uses the same format.
                String dEId = "";
                if (defaultElement != null)
                    dEId = String.format("%d%s%d", defaultElement.getId(), ':', defaultElement.getCatalogId());
                // Only the initialType page receives the search text, and only the elements page
                // receives the category string.
                SearchInfo elements_info = new SearchInfo(textForIndex(0, searchString), checkboxString, dEId, "elements_search");
                SearchInfo messages_info = new SearchInfo(textForIndex(1, searchString), "", dEId, "messages_search");
                SearchInfo forums_info = new SearchInfo(textForIndex(2, searchString), "", dEId, "forums_search");
                SearchInfo marks_info = new SearchInfo(textForIndex(3, searchString), "", dEId, "marks_search");
                ArrayList<SearchInfo> infos = new ArrayList<SearchInfo>();
                infos.add(elements_info);
                infos.add(messages_info);
                infos.add(forums_info);
                infos.add(marks_info);
                // The order of tags must match infos and the 0 to 3 indices used by getTagForType
                // and getTypeForTag.
                ArrayList<String> tags = new ArrayList<String>();
                tags.add("elements_search");
                tags.add("messages_search");
                tags.add("forums_search");
                tags.add("marks_search");
                // The adapter uses the activity's own fragment manager and lifecycle, not the
                // manager from the provider.
                pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, tags, infos);
                viewPager.setAdapter(pagerAdapter);
                // With four pages the limit is 3, which keeps every page alive so switching does
                // not recreate fragments.
                if (infos.size() > 1)
                    viewPager.setOffscreenPageLimit(infos.size() - 1);

                TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {

                    }
                });
                mediator.attach();
                boolean addCurrent = true;
                pageHistory = StringUtils.parseStack(pageHistoryString);
                if (pageHistory == null || pageHistory.size() == 0) {
                    addCurrent = true;
                    pageHistory = new Stack<Integer>();
                } else addCurrent = pageHistory.lastIndexOf(initialType) != pageHistory.size()-1;
                if (!addCurrent) pageHistory.pop();
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Pushes the page being left only when the flag is armed and the position
                        // really changed; because initSearch sets currentPage to initialType
                        // first, selecting the initial page records nothing.
                        if (skipNextPageHistory && currentPage != position) pageHistory.push(currentPage);
                        else skipNextPageHistory = true;
                        currentPage = position;
                        onPageChanged(position);
                    }
                });
                // Armed after registration so the first real page change is recorded.
                skipNextPageHistory = true;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                tabLayout.setLayoutParams(params);
                // The mediator created one tab per adapter page on attach; their texts are filled
                // from the adapter titles here.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
                }
            }
        }
        else if (useCustomTabs) {
            // Makes the custom strip visible, since this mode draws its tabs there.
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScrollView != null) tabsScrollView.setVisibility(View.VISIBLE);
            tabsController = new TabBar();

            int colorBack = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
            int colorLine = ResourceUtils.getColor(activity, R.color.colorPrimary);
            int borderDp = 1;
            // Border width is in dp, with the search panel colour as background and the primary
            // colour for the line.
            tabsController.init("search_tabs", activity, tabsContainer, tabsScrollView, borderDp, colorBack, colorLine);

            // The clicked view's tag carries the tab title, which launchTab maps to a search type;
            // untagged views are ignored.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    String tab = (String)v.getTag();
                    if (tab == null) return;
                    launchTab(tab, 0, null, false);
                }
            };
            // Maps a tab title to its icon; an unknown title leaves the icon suffix empty, and an
            // inactive activity yields no indicator.
            TabIndicatorFactory indicatorFactory = new TabIndicatorFactory() {
                @Override
                public LinearLayout create(String tab, boolean active) {
                    if (tab == null) return null;
                    if (!BaseActivity.isActive(activity)) return null;
                    String iconName = null;
                    if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_elements)))
                        iconName = "vmg_search_contacts";
                    else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_messages)))
                        iconName = "vmg_search_messages";
                    else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
                        iconName = "vmg_search_forums";
                    else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
                        iconName = "vmg_search_marks";
                    Drawable d = ResourceUtils.loadDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconName, ""));
                    d = d.getConstantState().newDrawable().mutate();

                    LayoutInflater inflater = BaseActivity.getInflater(activity);
                    View tabIndicator = inflater.inflate(R.layout.custom_tab_indicator, null, false); // attachToRoot
                    final TextView tv = (TextView) tabIndicator.findViewById(R.id.tabIndicatorText);
                    tv.setVisibility(View.GONE);
                    final ImageView image = (ImageView) tabIndicator.findViewById(R.id.tabIndicatorImg);
                    TextSizeHelper.setImageSize(image, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImageDrawable(d);
                    final LinearLayout layout = new LinearLayout(activity);
                    layout.addView(tabIndicator);
                    return layout;
                }
            };

            // Stops before any tab is added if the activity is no longer active, leaving the bar
            // empty.
            if (!BaseActivity.isActive(activity)) return;
            String title = StringUtils.getString(activity, R.string.action_global_search_elements);
            // Tabs are added in type order 0 to 3, and tabTags mirrors that order so findTab can
            // match titles later.
            tabsController.addTab(title, onClickListener, indicatorFactory);
            tabTags.add(title);
            title = StringUtils.getString(activity, R.string.action_global_search_messages);
            tabsController.addTab(title, onClickListener, indicatorFactory);
            tabTags.add(title);
            title = StringUtils.getString(activity, R.string.action_global_search_forums);
            tabsController.addTab(title, onClickListener, indicatorFactory);
            tabTags.add(title);
            title = StringUtils.getString(activity, R.string.action_global_search_marks);
            tabsController.addTab(title, onClickListener, indicatorFactory);
            tabTags.add(title);
            tabsController.layoutTabs();
            // Selects the first tab visually; initSearch then launches the initialType tab's
            // fragment.
            tabsController.selectTab(0);
        } else {
            // Hides the custom strip because the TabHost draws its own widget.
            if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
            if (tabsScrollView != null) tabsScrollView.setVisibility(View.GONE);
            if (tabHost != null) {
                // TabHost.setup must run before tabs are added when the host is not inside a
                // TabActivity.
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background); // чтобы остался разделитель между вкладками

                addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

                // Runs after all four tabs exist, since the width fitting measures every child.
                invalidateTabsWidth(); // для подгонки ширины

                // User tab changes launch the matching fragment; a change made by
                // onSearchTabChanged sets suppressTabChange first, so that one callback is
                // skipped.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        if (!suppressTabChange) launchTab(tabId, 0, null, false);
                        else suppressTabChange = false;
                    }
                });
            } else Log2.warn("GSA",
                    "GlobalSearchActivity.initTabs !!! no tab host !!!");
        }
    }

    /**
     * Any type outside 0 to 3 falls back to the elements tag.
     */
    public static String getTagForType(int type) {
        switch (type) {
            case 0: return "elements_search";
            case 1: return "messages_search";
            case 2: return "forums_search";
            case 3: return "marks_search";
        }
        return "elements_search";
    }

    /**
     * Positions outside 0 to 3 keep the previous title but still notify the listener.
     */
    public void onPageChanged(int newPosition) {
        switch (newPosition) {
            case 1: currentTitle = "В переписках"; break;
            case 2: currentTitle = "В каналах"; break;
            case 3: currentTitle = "В пометках"; break;
            case 0: currentTitle = ELEMENTS_TITLE; break;
        }
        notifyChanged();
    }

    /**
     * The views belonging to the unused modes may be null, but in pager mode viewPager must be
     * non-null, because initSearch calls setCurrentItem on it directly.
     */
    public void bindViews(TabHost tabHost
                          , LinearLayout tabsContainer
                          , HorizontalScrollView tabsScrollView
                          , TabLayout tabLayout
                          , ViewPager2 viewPager
    ) {
        this.tabHost = tabHost;
        this.tabsContainer = tabsContainer;
        this.tabsScrollView = tabsScrollView;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        initSearch();
    }

    /**
     * Returns the string only for the initial page and "" for every other index.
     */
    private String textForIndex(int index, String string) {
        String res = "";
        if (index == initialType) res = string;
        return res;
    }

    /**
     * Inverse of getTagForType, with an extra services tag mapped to -10; null and unknown tags
     * give -1.
     */
    public static int getTypeForTag(String tag) {
        int res = -1;
        if (tag != null) {
            switch (tag) {
                case "elements_search": res = 0; break;
                case "messages_search": res = 1; break;
                case "forums_search": res = 2; break;
                case "marks_search": res = 3; break;
                case "services_search": res = -10; break;
            }
        }
        return res;
    }

    /**
     * Returns the stored title equal to tag, or "" when tag is null, empty or not among the added
     * tabs.
     */
    private String findTab(String tag) {
        if (tag != null && tag.length() > 0) {
            for (int i = 0; i < tabTags.size(); i++) {
                String tab1 = tabTags.get(i);
                if (tag.equals(tab1)) return tab1;
            }
        }
        return "";
    }

    /**
     * The tag here is a localized tab title. Pager mode updates only the title; the other modes
     * also move the visible tab to match. This method itself never notifies the listener.
     */
    public void onSearchTabChanged(String tag) {
        if (useViewPager) {
            if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = ELEMENTS_TITLE;
            } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages)))
                currentTitle = "В переписках";
            else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
                currentTitle = "В каналах";
            else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
                currentTitle = "В пометках";
        } else if (tabHost == null) {
            Log2.warn("GSA", "GlobalSearchActivity.invalidateTabByFragment name=" + StringUtils.orDefault(tag, "(null)") + " !!! no tab host !!!");
        } else {
            final String cur = StringUtils.orDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            // The visible tab changes only when the current tag is not a prefix of the new one; an
            // empty current tag matches everything, so nothing switches.
            if (tag != null && !tag.startsWith(cur)) {
                String newTag = findTab(tag);
                if (newTag.length() > 0) {
                    if (!useCustomTabs) {
                        // Keeps the TabHost listener from relaunching the fragment that is already
                        // being shown.
                        suppressTabChange = true;
                        tabHost.setCurrentTabByTag(newTag);
                    } else {
                        if (tabsController != null) tabsController.selectTabByTag(newTag);
                    }
                }
            }
            if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements)))
                currentTitle = ELEMENTS_TITLE;
            else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages)))
                currentTitle = "В переписках";
            else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums)))
                currentTitle = "В каналах";
            else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks)))
                currentTitle = "В пометках";
        }
    }

    /**
     * Tabs must exist before the initial page is selected. Only non-empty strings go into args,
     * which the non-pager path passes to launchTab along with isInitial true.
     */
    private void initSearch() {
        initTabs();
        HashMap<String, String> args = new HashMap<String, String>();
        if (searchString.length() > 0) args.put("search_fragment_search_string", searchString);
        if (checkboxString.length() > 0) args.put("search_fragment_checkbox_string", checkboxString);
        if (useViewPager) {
            currentPage = initialType;
            // currentPage is set before setCurrentItem so the page callback sees no change and
            // records nothing in the history.
            viewPager.setCurrentItem(currentPage, true);
        } else launchTab(getTabTitle(initialType), 0, args, true);
    }

    /**
     * Synchronized on the controller. The tab title is mapped to a type 0 to 3, and any other
     * title gives -1.
     */
    synchronized public void launchTab(String tab, int animKind, HashMap<String, String> args, boolean isInitial) {
        int type = -1;
        if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) type = 0;
        else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) type = 1;
        else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) type = 2;
        else if (tab.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) type = 3;
        Bundle extras = new Bundle();
        if (useViewPager) {
            if (viewPager != null && pagerAdapter != null) {
                // Unknown titles are ignored in pager mode.
                if (type >= 0) {
                    ExtrasHelper.putIntValue(extras, "search_fragment_type", type);
                    if (defaultElement != null)
                        ExtrasHelper.putStringValue(extras, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getId(), ':', defaultElement.getCatalogId()));
                    if (args != null) {
                        for (Map.Entry<String, String> entry : args.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            ExtrasHelper.putStringValue(extras, key, value);
                        }
                    }

                    // Prefers the adapter's cached fragment and asks it to create one only if none
                    // is cached; the extras reach the fragment through setSavedState rather than
                    // setArguments.
                    BaseMarksFragment fragment = (BaseMarksFragment) pagerAdapter.getCachedItem(type);
                    if (fragment == null)
                        fragment = (BaseMarksFragment) pagerAdapter.getItem(type);
                    if (fragment != null) fragment.setSavedState(extras);
                    // Jumps without animation; the page callback then records history and updates
                    // the title.
                    viewPager.setCurrentItem(type, false);
                    // Sets the title from the tab title right away instead of waiting for the page
                    // callback.
                    onSearchTabChanged(tab);
                }
            }
        } else
        try {
            // If the provider gives no manager, the next line throws, and the catch below logs it.
            getFragmentManager();
            Fragment oldFragment = fragmentManager.findFragmentById(containerId);
            final boolean hadOldFragment = oldFragment != null;
            boolean fragmentPopped = false;
            // A fragment already registered under this tab's tag is reused and reattached;
            // otherwise a new SearchResultFragment is made for known types, so an unknown type
            // with no existing fragment does nothing.
            Fragment newFragment  = fragmentManager.findFragmentByTag(tab);
            fragmentPopped = newFragment != null;
            if (!fragmentPopped) {
                if (type == 0 || type == 1 || type == 2 || type == 3) newFragment = new SearchResultFragment();
            }

            if (newFragment != null) {
                // The fragment reports text changes back as tab titles, which keeps the tab and
                // title in sync, and its action triggers notifyChanged; both are ignored once the
                // activity is inactive.
                if (newFragment instanceof BaseMarksFragment) {
                    ((BaseMarksFragment)newFragment).setTextListener(new BaseMarksFragment.TextListener() {
                        @Override
                        public void onText(String value) {
                            if (BaseActivity.isActive(activity))
                                onSearchTabChanged(value);
                        }
                    });
                    ((BaseMarksFragment)newFragment).setAction(new BaseMarksFragment.Action() {
                        @Override
                        public void perform() {
                            if (BaseActivity.isActive(activity))
                                notifyChanged();
                        }
                    });
                }
            }

            // Arguments are rebuilt on every launch with the type, default element and any extra
            // strings.
            if (newFragment != null) {
                ExtrasHelper.putIntValue(extras, "search_fragment_type", type);
                if (defaultElement != null)
                    ExtrasHelper.putStringValue(extras, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getId(),':',defaultElement.getCatalogId()));
                if (args != null) {
                    for (Map.Entry<String, String> entry : args.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        ExtrasHelper.putStringValue(extras, key, value);
                    }
                }
                newFragment.setArguments(extras);
            }
            if (newFragment != null)
            {
                // Detaches the currently shown fragment and either adds the new one under the
                // tab's tag or reattaches the reused one.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (hadOldFragment) {
                    ft.detach(oldFragment);
                }
                if (!fragmentPopped) {
                    ft.add(containerId, newFragment, tab);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    ft.attach(newFragment);
                }
                ft.setTransitionStyle(BaseActivity.getTransitionAnimation(tab, isInitial));
                ft.commit();
                // Runs the transaction now so that later findFragmentById calls, such as in
                // getSearchType, already see the new fragment.
                fragmentManager.executePendingTransactions();
            }

        } catch (Exception exp) {
            // Failures are logged and not rethrown, so the caller cannot tell that the tab did not
            // switch.
            Log2.logException(exp);
            Log2.warn("GSA", "launchFragment exception " + exp.getMessage());
        }
    }
}
