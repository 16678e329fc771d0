package ru.talvovan.app_288000025839;

import app.filemenu.ElementTabsController;

/**
 * The page of an element other than a user (a group, an organization, a channel, a service): its channel, its
 * files, the marks about it and the information about it, and its actions (membership, subscription, reading).
 * Started on the tab named by extra "one_element_start_fragment".
 */
public class OneElementActivity extends ElementPageActivity {

    /** The options of the page's menu (ElementTabsController's actions of an element). */
    private static final int[] OPTION_IDS = {10027, 10028, 10029, 10030, 10031, 10023, 10024, 10025, 10026};

    /** The tabs and actions of the page. */
    public ElementTabsController pageController;

    @Override
    protected boolean isUserPage() {
        return false;
    }

    @Override
    protected String getStartTabExtra() {
        return "one_element_start_fragment";
    }

    @Override
    protected String getHistoryExtra() {
        return "ONE_ELEMENT_PAGER_HISTORY_TAG";
    }

    @Override
    protected int[] getOptionIds() {
        return OPTION_IDS;
    }

    @Override
    protected void onControllerCreated(ElementTabsController controller) {
        pageController = controller;
    }

    /** Whether this page is of element serId:numId. */
    public boolean isElementOption(int serId, int numId) {
        return isPageOf(serId, numId);
    }

    /** Whether the element's files are shown now. */
    public boolean isPublicFilesFragmentShown() {
        return isFilesTabShown();
    }
}
