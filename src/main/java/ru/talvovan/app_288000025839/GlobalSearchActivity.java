/*
 * Hosts global search as a vertically scrolling pager of tabs, driven by a
 * GlobalSearchTabsController built in onCreate from the launching Intent's extras. The controller
 * owns navigation history and the current title. It calls back through its Listener so that
 * updateActionBar refreshes the subtitle. Back presses, configuration changes and page stepping
 * are forwarded to it. Every forwarding method checks it for null first, because it only exists
 * once onCreate has run.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.filemenu.FontSettings;
import app.filemenu.GlobalSearchTabsController;
import app.job.AppLog;
import app.ui.ExtrasHelper;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.UrlRouter;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000025839.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose string is passed unchanged to the controller as its starting history.
     */
    public final static String GLOBAL_SEARCH_PAGE_HISTORY = "GLOBAL_SEARCH_PAGE_HISTORY";
    /**
     * Intent extra key for an element key, which is parsed with Element.parseKey and looked up in
     * CatalogManager only when valid.
     */
    public final static String GLOBAL_SEARCH_DEFAULT_ELEMENT = "GLOBAL_SEARCH_DEFAULT_ELEMENT";
    public static String getDefaultScreenName(){
        return "main:globalsearch";
    }

    /**
     * Created once in onCreate and left null before that, so every caller guards against null.
     */
    private GlobalSearchTabsController representationController;
    /**
     * Filled lazily by the FragmentManagerProvider on its first call and reused after that.
     */
    FragmentManager fragmentManager = null;

    @Override
    public String getScreenName() {
        return getDefaultScreenName();
    }

    /**
     * Subtitle view, assigned only when the custom action bar is inflated, so the title refresh
     * below is skipped until then.
     */
    private TextView areaNameView = null;
    private String checkboxString = "";
    private String pageHistory = "";
    private ViewPager2 pager = null;

    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // The custom bar is built once per activity; if any of the three base views is still null,
        // the flag stays false and the build is retried on the next call.
        if (!isActionBarInitialized()) {
            if ((actionBarTitleView != null) && (actionBarContainer != null) && (actionBarRoot != null)) {

                LayoutInflater layoutInflater = getInflater(this);

                actionBarTitleView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                View customActionBarTitle = layoutInflater.inflate(R.layout.global_search_action_bar_layout, null);

                ImageButton backButton = customActionBarTitle.findViewById(R.id.globalSearchAppBarBackBtn);
                backButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
                // The button gets a drawable but stays hidden.
                backButton.setVisibility(View.GONE);

                TextView nameView = customActionBarTitle.findViewById(R.id.AppBarGlobalSearchName);
                TextSizeHelper.applyFontRecursive(nameView, this);
                TextSizeHelper.applyTextSize(nameView, FontSettings.getTitleTextSize());
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                nameView.setText("Поиск");

                areaNameView = customActionBarTitle.findViewById(R.id.AppBarGlobalSearchAreaName);
                TextSizeHelper.applyFontRecursive(areaNameView, this);
                TextSizeHelper.applyTextSize(areaNameView, FontSettings.getSubtitleTextSize());

                // Both paddings are 5dp; the container gets only the left one, on top of the
                // root's padding on both sides.
                int padding = TextSizeHelper.dpToPx(5.0F, this);
                int padding2 = TextSizeHelper.dpToPx(5.0F, this);

                actionBarRoot.setPadding(padding, 0, padding2, 0);
                actionBarContainer.addView(customActionBarTitle);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padding, 0, 0, 0);
                setActionBarInitialized(true);
            }
        }

        // Runs on every call, not only at first build, so each controller notification updates the
        // subtitle with its current title.
        if (areaNameView != null) {

            String headerText = "";
            if (representationController != null) {
                headerText = representationController.getTitle();
            } else {
                AppLog.logNullController("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }
            areaNameView.setText(headerText);
        }

        applyActionBar();
    }

    @Override
    public String getPageTitle() {
        return UrlRouter.searchUrl();
    }

    @Override
    public void showPreviousPage() {
        // Jumps to the previous item and straight back without animation, then pops history twice
        // if the position really changed. For example, from item 3 it moves to 2, returns to 3 and
        // pops twice. At item 0, prevItem is clamped to 0, so nothing is popped.
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            int prevItem = currentItem - 1 >= 0 ? currentItem - 1 : 0;
            pager.setCurrentItem(prevItem, false);
            pager.setCurrentItem(currentItem, false);

            if (representationController != null && prevItem != currentItem) {
                representationController.popHistory();
                representationController.popHistory();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The controller gets the first chance at back; default back handling runs only when it
        // returns false or does not exist yet.
        if (representationController == null || !representationController.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (representationController != null)
            representationController.onConfigurationChanged(newConfig);
        else
            AppLog.logNullController("globalSearchRepresentationController", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search_pager);
        Intent intent = getIntent();


        String str = "";

        // The defaults of -1 and empty strings are passed on to the controller whenever the Intent
        // or an extra is missing.
        int type = -1;
        checkboxString = "";
        pageHistory = "";
        Element selectedElement = null;

        Map<Integer, String> selectedCheckboxes = new HashMap<>();

        if (intent != null) {
            type = ExtrasHelper.getIntExtraOrDefault(intent, "global_search_type", -1);
            str = ExtrasHelper.getStringExtraOrDefault(intent, "global_search_string", "");
            checkboxString = ExtrasHelper.getStringExtraOrDefault(intent, "global_checkbox_string", "");

            String elementString = ExtrasHelper.getStringExtraOrDefault(intent, GLOBAL_SEARCH_DEFAULT_ELEMENT, "");
            Element.CountRange countRange = Element.parseKey(elementString);

            // selectedElement stays null unless the parsed key is valid.
            if (Element.isValidKey(countRange)) {
                selectedElement = CatalogManager.getElement(countRange.itemId, countRange.catalogId);
            }

            pageHistory = ExtrasHelper.getStringExtraOrDefault(intent, GLOBAL_SEARCH_PAGE_HISTORY, "");
        }


        pager = null;


        TabLayout globalSearchTabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);
        pager = (ViewPager2) findViewById(R.id.globalSearchViewPager);
        VerticalViewPager.applyVerticalScroll(pager);

        // The width is read from the screen at call time, so it follows rotation. The listener
        // ties controller changes back to updateActionBar.
        representationController = new GlobalSearchTabsController(this
                , new GlobalSearchTabsController.WidthProvider() {
            @Override
            public int getWidth() {
                return getScreenSize().x;
            }
        }
                , new GlobalSearchTabsController.Listener() {
            @Override
            public void onNotify() {
                updateActionBar();
            }
        }
                , new GlobalSearchTabsController.FragmentManagerProvider() {
            @Override
            public FragmentManager get() {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                return fragmentManager;
            }
        }
                , R.id.globalSearchContent
                , type
                , str
                , checkboxString
                , selectedElement
                , pageHistory);
        // Views are bound only after construction; the three leading nulls leave those slots
        // unset, and only the tab layout and pager are supplied.
        representationController.bindViews(null, null, null, globalSearchTabLayout, pager);

    }

    @Override
    public String getLogTag() {
        // Before onCreate has built the controller, this yields "GlobalSearchActivity>no_info".
        String tag = representationController != null ? representationController.getCurrentTag() : "no_info";
        return String.format("GlobalSearchActivity>%s", tag);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

        // Returns early without a bundle or before the controller exists; any exception from the
        // controller call is caught and discarded.
        if (savedInstanceState == null)
            return;

        try {
            if (representationController == null)
                return;

            representationController.saveState(savedInstanceState);
        } catch (Exception ignored) {

        }
    }

}
