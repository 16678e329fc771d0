/*
 * Builds and manages a horizontal row of tab views inside a LinearLayout, which may sit in a
 * HorizontalScrollView. init must run first, because adding tabs and sizing the container do
 * nothing without a container. Each tab comes from a TabIndicatorFactory, gets its tag, and is
 * kept in a list in the same order as the container's children. A single selectedIndex is shared
 * by the tap handler, selectTab and updateColors. layoutTabs measures the visible tabs and sets
 * their widths by layoutMode, and should run again after tabs are added; setTabVisible calls it
 * itself.
 */
package app.filemenu;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;

import app.io.StringUtils;
import app.callbacks.PointProvider;
import app.tabs.TabIndicatorFactory;
import app.ui.Log2;
import ru.talvovan.app_288000025839.BaseActivity;

public class TabBar {

    private BaseActivity activity;
    private LinearLayout container;
    /**
     * Chooses the width rule in layoutTabs: 0 keeps natural widths and pads them out to fill, or
     * scrolls when they overflow; 1 splits the available width equally; any other value scales
     * widths in proportion to fill it.
     */
    private int layoutMode = 0;
    private int selectedColor;
    private int normalColor;
    /**
     * Label that describe() puts at the start of every log line; it is printed as "(null)" while
     * unset.
     */
    private String info = null;

    /**
     * Index into tabs of the highlighted tab, or -1 for none; hidden tabs count too, since tabs
     * holds every added view.
     */
    private int selectedIndex = -1;
    /**
     * Created by the first successful addTabView, so it stays null until then; every reader checks
     * for that.
     */
    private ArrayList<LinearLayout> tabs;
    private HorizontalScrollView scrollView;
    /**
     * When set, its point replaces the activity's screen size as the space available to
     * layoutTabs.
     */
    private PointProvider sizeProvider;

    /**
     * Only the x value is used, as the width the tabs must fit into or fill.
     */
    private Point getAvailableSize() {
        return sizeProvider != null ? sizeProvider.getPoint() : activity.getScreenSize();

    }

    private String describe() {
        return String.format("info=%s",StringUtils.valueOrDefault(info, "(null)"));
    }

    /**
     * Returns -1 for a null view, before any tab exists, or for a view that is not in the list.
     */
    private int indexOfTab(View tab) {
        if (tab != null && this.tabs != null) {

            return this.tabs.indexOf(tab);
        }
        return -1;
    }

    /**
     * Paints every tab, hidden ones included, so the old selection goes back to normalColor in the
     * same pass that gives the new one selectedColor.
     */
    private void updateColors() {

        if (tabs == null) {
            return;
        }
        int size = tabs.size();

        for (int i = 0; i < size; i++) {
            LinearLayout tab = tabs.get(i);
            if (tab != null) {
                tab.setBackgroundColor(i == selectedIndex ? selectedColor : normalColor);
            }

        }
    }

    /**
     * Инициализация TabBar
     *
     * @param info        описание для логов
     * @param activity    активити
     * @param container   контейнер для табов
     * @param scrollView  прокручиваемый канвас
     * @param layoutMode  режим разметки
     * @param selectedBg  цвет активной кнопки
     * @param unselectedBg цвет пассивнойкнопки
     */
    public void init(String info, BaseActivity activity, LinearLayout container, HorizontalScrollView scrollView, int layoutMode, int selectedBg, int unselectedBg) {
        this.info = info;
        this.activity = activity;
        this.container = container;
        this.scrollView = scrollView;
        this.layoutMode = layoutMode;
        this.selectedColor = selectedBg;
        this.normalColor = unselectedBg;
        // Tabs of different heights line up on the bottom edge until layoutTabs gives them all the
        // same height.
        container.setGravity(Gravity.BOTTOM);
        this.container.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Добавление таба
     *
     * @param tag      тэг таба
     * @param listener обработчик нажатий
     * @param factory  фабрика
     */
    public void addTab(String tag, OnClickListener listener, TabIndicatorFactory factory) {

        addTabView(tag, listener, factory, true, true);

    }

    public void addTabView(final String tag, final OnClickListener listener, TabIndicatorFactory factory, boolean isVisible, boolean enabled) {

        // Drops the tab quietly when init has not run or no factory is given.
        if (container == null || factory == null) {
            return;
        }
        // The enabled flag goes to the factory and is also applied to the view below; a null view
        // from the factory adds nothing.
        View checked = factory.create(tag, enabled);
        if (checked != null) {
            {


                // The tag is how selectTabByTag, setTabVisible and getSelectedTag find this tab
                // later.
                checked.setTag(tag);
                checked.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The index is read before selecting, so a second tap on the already
                        // selected tab can be detected.
                        int itemId = indexOfTab(arg0);

                        boolean wasSelected = itemId == selectedIndex;
                        if (arg0 != null) {
                            selectTabByView(arg0);


                        }
                        // The caller's listener fires only when the selection changes; tapping the
                        // current tab just keeps it highlighted.
                        if (!wasSelected) {
                            listener.onClick(arg0);
                        }
                    }
                });
                // The view joins the container before it is recorded, so container children and
                // the tabs list keep the same order.
                container.addView(checked);

                if (tabs == null) {
                    tabs = new ArrayList<LinearLayout>();
                }
                checked.setEnabled(enabled);
                // Hidden tabs still get an index, so indices stay the same when setTabVisible
                // later shows or hides them.
                checked.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                ((ArrayList) tabs).add(checked);
            }
        }
    }

    public String getSelectedTag() {
        // Returns null when nothing is selected, when the list is missing, or when the stored
        // index lies past its end.
        if (selectedIndex < 0) {
            return null;
        }

        if (tabs == null || selectedIndex > tabs.size() - 1) {
            return null;
        }
        LinearLayout result = tabs.get(selectedIndex);
        if (result == null) {
            return null;
        }

        return (String)result.getTag();

    }

    public int getTabCount() {
        return tabs == null ? 0 : tabs.size();
    }

    /**
     * Returns 0 before init; otherwise it measures the container with its current children and
     * reports that height.
     */
    public int getContentHeight() {
        if (container == null) {
            return 0;
        }

        container.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        return container.getMeasuredHeight();
    }

    public View getTab(int index) {

        if (tabs == null) {
            return null;
        }

        if (index < 0 || index > tabs.size() - 1) {
            return null;
        }
        return tabs.get(index);
    }
    /**
     * Works in two passes. The first measures each visible tab and records natural widths in
     * visible order, the tallest height and the total width. The second writes the chosen widths
     * back to the same visible tabs in the same order, so tabSizes entry k always belongs to the
     * k-th visible tab.
     */
    public void layoutTabs() {

        int tabWidth = 0;
        int totalHeight = 0;
        int totalWidth = 0;
        int tabsCount = 0;
        boolean needScroll = false;
        if (tabs != null && tabs.size() > 0) {
            int tabsCountOriginal = tabs.size();
            ArrayList<Integer> tabSizes = new ArrayList<Integer>();
            int maxWidth = 0;
            for (int i = 0; i < tabsCountOriginal; i++) {
                LinearLayout tab = tabs.get(i);

                if (tab == null) {

                    continue;
                }

                if (tab.getVisibility() != View.VISIBLE) {
                    continue;
                }

                // UNSPECIFIED lets each tab report its natural size with no limit from the parent.
                tab.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tabWidth = tab.getMeasuredWidth();
                tabSizes.add(tabWidth);

                if (tabWidth > maxWidth) {
                    maxWidth = tabWidth;
                }

                int height = tab.getMeasuredHeight();

                if (height > totalHeight) {
                    totalHeight = height;
                }
                totalWidth += tabWidth;
                tabsCount++;
            }
            if (tabsCount > 0) {

                int containerWidth = getAvailableSize().x;

                // Only mode 0 can scroll: its tabs keep their natural widths and the container is
                // later widened to their sum. Modes 1 and others always force the sum to the
                // available width.
                if (layoutMode == 0 && containerWidth < totalWidth) {

                    needScroll = true;

                } else {

                    if (layoutMode == 1) {

                        // Example: width 1000 and 3 tabs give em 333 and residual 1, so the sizes
                        // become 334, 333, 333; the first residual tabs get one extra pixel each.
                        int em = containerWidth / tabsCount;

                        int residual = containerWidth - em * tabsCount;

                        for (int i = 0; i < tabsCount; i++) {

                            int temp = em;
                            if (residual > 0) {
                                temp++;
                                residual--;

                            }
                            tabSizes.set(i, temp);
                        }
                    } else if (layoutMode != 0) {
                        int emSum = 0;
                        for (int i = 0; i < tabsCount; i++) {

                            int currentSize = tabSizes.get(i);
                            // Integer scaling rounds each width down. Natural widths 100, 200, 300
                            // (total 600) in a width of 1000 become 166, 333, 500, which sum to
                            // 999.
                            int newSize = currentSize * containerWidth / totalWidth;
                            emSum += newSize;
                            tabSizes.set(i, newSize);

                        }
                        // Each rounded-down width loses less than a pixel, so residual is below
                        // the visible tab count. The loop below hands out single pixels from the
                        // first tab and stops early; in the example the first tab becomes 167.
                        int residual = containerWidth - emSum;

                        if (residual > 0) {

                            for (int i = 0; i < tabsCountOriginal; i++) {

                                int currentValue = tabSizes.get(i);
                                if (residual > 0) {
                                    residual--;
                                    tabSizes.set(i, currentValue + 1);
                                } else {
                                    break;
                                }

                            }

                        }

                    } else if (layoutMode == 0) {

                        // Here the natural widths fit, so the spare width is spread out. Width
                        // 1000 with widths 100, 200, 300 leaves 400, giving em 133 and residual 1,
                        // and the sizes become 234, 333, 433.
                        int residual = containerWidth - totalWidth;
                        int em = 0;
                        if (residual > 0) {

                            em = residual / tabsCount;
                            residual = residual - em * tabsCount;
                        }

                        // When the widths fit exactly, em and residual are both 0 and the natural
                        // widths are kept.
                        if (residual > 0 || em > 0) {

                            for (int i = 0; i < tabsCount; i++) {
                                int currentValue = tabSizes.get(i) + em;

                                if (residual > 0) {
                                    currentValue++;
                                    residual--;
                                }

                                tabSizes.set(i, currentValue);
                            }
                        }

                    }

                }
            }
            int currentTabIndex = 0;
            for (int i = 0; i < tabsCountOriginal; i++) {
                LinearLayout tab = tabs.get(i);
                if (tab == null || tab.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // Existing params are reused so their other settings stay; every tab gets the
                // tallest tab's height.
                LayoutParams params = (LayoutParams) tab.getLayoutParams();
                if (params == null) {

                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                params.height = totalHeight;
                // Weight 0 makes the explicit width final, so the LinearLayout does not share out
                // leftover space.
                params.weight = 0;
                params.width = tabSizes.get(currentTabIndex);
                tab.setLayoutParams(params);
                Log2.info("TABS",String.format("%s > tab_%d : %d x %d",describe(),currentTabIndex, params.height,params.width));
                tab.setGravity(Gravity.CENTER);
                currentTabIndex++;
            }

            if (scrollView != null) {

                // Scrollbars stay visible while the content overflows and fade otherwise.
                scrollView.setScrollbarFadingEnabled(!needScroll);
            }
        } else {
            Log2.warn("TABS",String.format("%s -> no tabs",describe()));
        }
        // END OF TABS LAYOUT


        // UPDATE CONTAINER LAYOUT
        if (container != null) {

            // The container height follows the tallest tab, and becomes 0 when no tab is visible.
            ViewGroup.LayoutParams newParams = container.getLayoutParams();

            if (newParams == null) {
                newParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            }
            newParams.height = totalHeight;


            // On overflow the container is made as wide as all natural widths, so the scroll view
            // has content to scroll; otherwise its width is left unchanged.
            if (layoutMode == 0 && needScroll) {
                newParams.width = totalWidth;
            }

            container.setLayoutParams(newParams);
            Log2.info("TABS",String.format("%s : totalHeight -> %d",describe(),totalHeight));

        }

        // END OF CONTAINER LAYOUT

    }

    /**
     * Removes and forgets every tab and resets the selection; sizes are not recomputed until
     * layoutTabs runs again.
     */
    public void clearTabs() {

        if (container != null) {
            container.removeAllViews();
        }

        if (tabs != null && tabs.size() > 0) {

            tabs.clear();

        }
        selectedIndex = -1;
    }

    /**
     * Selects the first tab whose tag equals the given one; a null tag matches nothing. Unlike a
     * tap, this does not call the tab's listener.
     */
    public void selectTabByTag(String tag) {

        if (tabs == null) {
            return;
        }
        int tabsCount = tabs.size();
        for (int i = 0; i < tabsCount; i++) {
            LinearLayout tab = tabs.get(i);
            if (tab != null) {

                String tabTag = (String) tab.getTag();

                if (tabTag != null && tabTag.equals(tag)) {
                    selectTab(i);
                    return;

                }
            }
        }
    }

    /**
     * Indices out of range, including -1 from a failed lookup, are ignored, and colors are
     * repainted only when the selection really changes.
     */
    public void selectTab(int index) {

        if (tabs == null) {

            return;
        }

        if (index < 0 || index > tabs.size() - 1) {
            return;
        }
        if (selectedIndex != index) {

            selectedIndex = index;

            updateColors();

        }

    }

    /**
     * Used by the tap handler; a view not in the list gives -1, which selectTab ignores.
     */
    private void selectTabByView(View tab) {

        if (tabs == null) {
            return;
        }
        int itemId = tabs.indexOf(tab);
        selectTab(itemId);


    }

    /**
     * Acts on the first tab with a matching tag and re-lays out only when its visibility really
     * changes. GONE tabs take no space, and selectedIndex is left alone even if the selected tab
     * is hidden.
     */
    public void setTabVisible(String tag, boolean visible) {

        if (tabs == null) {
            return;
        }

        int tabsCount = tabs.size();

        for (int i = 0; i < tabsCount; i++) {

            LinearLayout tab = tabs.get(i);
            if (tab != null) {
                String tabTag = (String) tab.getTag();
                if (tabTag != null && tabTag.equals(tag)) {

                    View targetTab = getTab(i);
                    if (targetTab != null) {
                        boolean isVisible = targetTab.getVisibility() == View.VISIBLE;
                        if (isVisible != visible) {
                            targetTab.setVisibility(visible ? View.VISIBLE : View.GONE);
                            layoutTabs();
                        }

                    }
                    return;
                }
            }
        }

    }

}
