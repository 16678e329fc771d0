package ru.talvovan.app_288000025839;

import app.filemenu.ElementTabsController;

/**
 * The page of a user (catalog 2): the messages with the user, the user's channel, the files shared with the user,
 * the marks and the information about the user, and the user's actions (contacts, complaint, black list).
 * Started on the tab named by extra "user_activity".
 */
public class OtherUserActivity extends ElementPageActivity {

    /** The options of the page's menu (ElementTabsController's actions of a user). */
    private static final int[] OPTION_IDS = {10007, 10014, 10015, 10016, 10017, 10018, 10019, 10010, 10011, 10012,
            10013, 10020, 10021};

    /** The tabs and actions of the page. */
    public ElementTabsController userController;

    @Override
    protected boolean isUserPage() {
        return true;
    }

    @Override
    protected String getStartTabExtra() {
        return "user_activity";
    }

    @Override
    protected String getHistoryExtra() {
        return "USER_PAGER_HISTORY_TAG";
    }

    @Override
    protected int[] getOptionIds() {
        return OPTION_IDS;
    }

    @Override
    protected void onControllerCreated(ElementTabsController controller) {
        userController = controller;
    }

    /** Whether this page is of user serId:numId (serId 2). */
    public boolean isOptionForElement(int serId, int numId) {
        return isPageOf(serId, numId);
    }

    /** Whether the files shared with the user are shown now. */
    public boolean isTargetFragmentShown() {
        return isFilesTabShown();
    }
}
