/*
 * Shows and manages the marks of one element. bindViews reads the element key, folder id, search
 * string, reminder flag and starting mark from the arguments or saved state, and builds an
 * ElementMarksController from them plus a set of callbacks. It then looks up the layout's views
 * and hands them all to that controller. The fragment lifecycle, permission results, activity
 * results and messages are forwarded to the controller. Because the controller only exists after
 * onCreateView has called bindViews, a forwarded call that arrives earlier just logs a null
 * controller. saveState and onRestoreState keep the element key and folder id across recreation.
 */
package app.messages;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.filemenu.ElementMarksController;
import app.contacts.Element;
import app.job.AppLog;
import app.listeners.ElementClickListener;
import app.menu.ElementParams;
import app.io.StringUtils;
import app.ui.ExtrasHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OneElementActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025839.utils.FlowLayout;

public class OneElementMarksFragment extends BaseMarksFragment implements View.OnClickListener {
    // Controller of the element's marks list and its views
    private ElementMarksController controller;

    /**
     * Stops bindViews from building a second controller for the same view; onCreateView sets it
     * back to false before binding a freshly inflated layout.
     */
    private boolean viewsBound = false;

    /**
     * -1 means "not set"; series and number come from the parsed element key, and folderId is
     * passed to the controller and may later be overwritten by onRestoreState.
     */
    private int elementNumber = -1, elementSeries = -1, folderId = -1;
    /**
     * The starting mark is used only when both series and number ids are non-negative; the
     * increment id is passed to the controller separately either way.
     */
    private int startSerId = -1, startNumId = -1, startIncrementId = -1;

    /**
     * A public no-argument constructor lets the Android framework recreate the fragment, which
     * then gets its state back from the argument Bundle rather than from constructor parameters.
     */
    public OneElementMarksFragment() {
        super();
    }

    /**
     * Builds the screen name from series and number; for example series 3 and number 17 give
     * "3:17=marks".
     */
    public static String makeActivityInfo(int series, int number) {
        return String.format("%d:%d=marks", series, number);
    }

    /**
     * Copies the navigation arguments into the Bundle keys that bindViews reads back. With null
     * args the Bundle stays empty, so bindViews falls back to its defaults for every value.
     */
    public static OneElementMarksFragment newInstance(ElementParams.Args args) {
        Bundle args1 = new Bundle();
        if (args != null) {
            args1.putString("bundle_param_element", args.elementKey);
            args1.putString("marks_try_open_reminder", args.reminderToOpen);
            args1.putString("marks_search_string", args.marksSearchString);
            args1.putInt("marks_folder_id", args.marksFolderId);
            args1.putInt("start_mark_increment_id", args.startMarkIncrementId);
            args1.putInt("start_mark_ser_id", args.startMarkSerId);
            args1.putInt("start_mark_num_id", args.startMarkNumId);
        }
        // The Bundle is attached with setArguments before returning, so the framework keeps it if
        // it recreates the fragment.
        final OneElementMarksFragment f = new OneElementMarksFragment();
        f.setArguments(args1);
        return f;
    }

    //region Bind views (and process its initial state...)
    public void bindViews(final View v, final Bundle savedInstance) {
        // A second call on an already bound fragment, or a call with no view, returns without
        // touching the controller.
        if (viewsBound) return;
        if (v == null) return;

        // Reset first so that values from an earlier binding are not reused when the Bundle lacks
        // some keys or is null.
        elementNumber = -1;
        elementSeries = -1;
        folderId = -1;
        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        boolean openTryReminder = false;
        String searchString = "";
        {
            // When b is null every id stays -1, the search string stays empty, the reminder flag
            // stays false and no starting mark is built; the controller is still created with
            // those values.
            Bundle b = getArgumentsOr(savedInstance);
            // Prepare data structure for views...
            AppLog.ElementId startMarkId = null;
            if (b != null) {
                String element = ExtrasHelper.getStringOrDefault(b, "bundle_param_element", "");
                // The parsed id's first part is the series and its second part is the number;
                // saveState rebuilds the key as makeKey(series, number) in the same order.
                AppLog.ElementId elementId = Element.parseId(element);
                elementSeries = elementId.first;
                elementNumber = elementId.second;
                openTryReminder = ExtrasHelper.getBooleanOrDefault(b, "marks_try_open_reminder", false);
                searchString = ExtrasHelper.getStringOrDefault(b, "marks_search_string", "");
                // This local shadows the field, so the next line copies it into this.folderId
                // explicitly.
                int folderId = ExtrasHelper.getIntOrDefault(b, "marks_folder_id", -1);
                this.folderId = folderId;
                this.startSerId = ExtrasHelper.getIntOrDefault(b, "start_mark_ser_id", -1);
                this.startNumId = ExtrasHelper.getIntOrDefault(b, "start_mark_num_id", -1);
                // Both ids must be non-negative; for example ser 2 and num 5 give ElementId(2, 5),
                // while ser 2 and num -1 leave startMarkId null.
                if (startSerId >= 0 && startNumId >= 0) {
                    startMarkId = new AppLog.ElementId(startSerId, startNumId);
                }
                startIncrementId = ExtrasHelper.getIntOrDefault(b, "start_mark_increment_id", -1);
            }
            // The controller receives the element ids, the starting position and a set of
            // callbacks for clicks, permission requests, search, screen size and element opening,
            // so it can reach back into this fragment and its activity.
            controller = new ElementMarksController(
                    getMainActivity(),
                    OneElementMarksFragment.this,
                    elementNumber,
                    elementSeries,
                    folderId,
                    startMarkId,
                    startIncrementId,
                    openTryReminder,
                    searchString,
                    15,
                    new ElementClickListener() {
                        @Override
                        public void onElementClick(final Element element, int flagsMask) {
                            // A null element is ignored; any other clicked element is queued with
                            // addPendingRequest using code 3.
                            if (element == null) return;
                            addPendingRequest(element, 3);
                        }
                    },
                    new ElementMarksController.PermissionRequester() {
                        @Override
                        public void requestPermission() {
                            // The system delivers the answer to onRequestPermissionsResult below,
                            // which passes it back to the controller.
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    15);
                        }
                    },
                    new ElementMarksController.SearchAction() {
                        @Override
                        public void perform() {
                            // Passes the current search text to the text listener each time the
                            // controller triggers a search.
                            notifyTextListener(getSearchText());
                        }
                    }, new ElementMarksController.ScreenSizeProvider() {
                @Override
                public Point provideScreenSize() {
                    // The controller asks for the screen size through this callback instead of
                    // measuring it itself.
                    return getScreenSize();
                }
            }, new ElementMarksController.ElementOpenListener() {
                @Override
                public void onElementOpen(final int series, final int number) {
                    // Opening this fragment's own element switches the page inside
                    // OneElementActivity to the element-info fragment instead of opening a new
                    // screen; any other element is opened through BaseActivity.
                    if (elementSeries == series && elementNumber == number) {
                        final BaseActivity activity = getMainActivity();
                        // If the activity is null, is of another type, or has no pageController,
                        // the request is dropped without any action.
                        if (activity != null && activity instanceof OneElementActivity && ((OneElementActivity) getMainActivity()).pageController != null)
                            ((OneElementActivity) getMainActivity()).pageController.launchFragment(
                                    StringUtils.getString(activity, R.string.action_element_info), null, false);
                    } else {
                        // openElement takes the number before the series, the reverse of the
                        // callback's parameter order.
                        BaseActivity.openElement(getMainActivity(), number, series);
                    }
                }
            });
        }
        // Each view is looked up by id in the inflated layout; an id the layout lacks yields null,
        // and that null is passed on to the controller as it is.
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView otherUserMarksAlarmImage = (ImageView) v.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = (TextView) v.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) v.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout otherUserMarksFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = (ImageView) v.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) v.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) v.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout otherUserMarksSearchLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView otherUserMarksSearchBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) v.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = (ImageView) v.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView) v.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) v.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView otherUserMarksListView = (ListView) v.findViewById(R.id.otherUserMarksListView);
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) v.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = (Spinner) v.findViewById(R.id.otherUserMarksDummySpinner);
        final ImageButton otherUserMarksBtnFlag = (ImageButton) v.findViewById(R.id.otherUserMarksBtnFlag);
        final ImageButton otherUserMarksBtnReminder = (ImageButton) v.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) v.findViewById(R.id.otherUserMarksMarkText);
        ImageView otherUserMarksMenuImg = (ImageView) v.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView) v.findViewById(R.id.otherUserMarksBtnSend);
        TextView otherUserMarksSendMarkPanelReminderText = (TextView) v.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) v.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        final ImageView otherUserMarksAddMarkImg = (ImageView) v.findViewById(R.id.otherUserMarksAddMarkImg);
        final LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) v.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        final ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) v.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        final LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFavoriteLayout);
        // The views are passed to controller.bindViews below strictly by position, so the order
        // must match that method's parameter list; one slot is filled with a plain null.
        final ImageView otherUserMarksFavoriteImg = (ImageView) v.findViewById(R.id.otherUserMarksFavoriteImg);
        // Set fields values...
        controller.bindViews(
                otherUserMarksAlarmsLayout,
                otherUserMarksAlarmImage,
                otherUserMarksAlarmCaption,
                otherUserMarksAlarmAnimationLayout,
                otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout,
                otherUserMarksFilterLayout,
                otherUserMarksDropFiltersImgLayout,
                otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout,
                otherUserMarksColorFilter,
                otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout,
                otherUserMarksReminderFilter,
                otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay,
                otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout,
                otherUserMarksSearchBtn,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefaultLayout,
                otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchNavigationText,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay,
                otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksAddMarkAddText,
                otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout,
                otherUserMarksListViewUpFolderLayout,
                otherUserMarksListViewCopyCutLayout,
                otherUserMarksListView,
                otherUserMarksSendMarkPanel,
                otherUserMarksDummySpinner,
                otherUserMarksBtnFlag,
                otherUserMarksBtnReminder,
                otherUserMarksMarkTextLayout,
                otherUserMarksMarkText,
                otherUserMarksMenuImg,
                otherUserMarksBtnSendLayout,
                otherUserMarksBtnSend,
                otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView,
                otherUserMarksSendAttachmentsPanel,
                null,
                otherUserMarksAddMarkImg,
                oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout,
                otherUserMarksFavoriteImg
        );
        // Set only after the controller has its views; if anything above throws, the flag stays
        // false and a later call binds again.
        viewsBound = true;
    }
    //endregion

    public void showCreateFolderDialog() {
        // Before onCreateView has bound the views there is no controller, so the request is only
        // logged.
        if (controller != null)
            controller.showCreateFolderDialog();
        else AppLog.logNullController("elementMarksRepresentationController", "showCreateFolderDialog");
    }

    @Override
    public void onPause() {
        // super runs first so the base fragment has paused before the controller pauses its own
        // work.
        super.onPause();
        if (controller != null)
            controller.onPause();
        else
            AppLog.logNullController("elementMarksRepresentationController", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The controller gets the result of the storage permission request it started through the
        // PermissionRequester callback.
        if (controller != null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            AppLog.logNullController("elementMarksRepresentationController", "onRequestPermissionsResult");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the controller after the base fragment; without a controller the call is only
        // logged.
        if (controller != null) controller.onResume();
        else
            AppLog.logNullController("elementMarksRepresentationController", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start, stop, pause and resume callbacks all follow the same pattern: super first,
        // then the controller, or a log line if none exists.
        if (controller != null)
            controller.onStart();
        else
            AppLog.logNullController("elementMarksRepresentationController", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null)
            controller.onStop();
        else
            AppLog.logNullController("elementMarksRepresentationController", "onStop");
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight) {
        // Only defers to the base class; no controller state depends on keyboard changes here.
        super.onKeyboardHidden(keyboardHeight);
    }

    @Override
    public void saveState(final Bundle b) {
        // A null Bundle is skipped. Only the element key and folder id are stored, and any
        // exception while writing is caught so saving never throws to the caller.
        if (b == null) return;
        try {
            ExtrasHelper.putStringValue(b, "bundle_param_element", Element.makeKey(elementSeries, elementNumber));
            // getFolderId takes the value from the controller, so this stores -1 when no
            // controller exists.
            ExtrasHelper.putIntValue(b, "marks_folder_id", getFolderId());
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRestoreState(final Bundle b) {
        super.onRestoreState(b);
        if (b == null) return;
        // Element
        final String defElement = elementNumber >= 0 && elementSeries >= 0 ? Element.makeKey(elementSeries, elementNumber) : "";
        ExtrasHelper.ExtraResult r = ExtrasHelper.probeString(b, "bundle_param_element", defElement);
        // Values apply only when the key is present. The controller's serId and numId are then
        // updated directly, so getScreenName reports the restored element.
        if (r != null && r.found) {
            AppLog.ElementId ei = Element.parseId(r.value);
            elementSeries = ei.first;
            elementNumber = ei.second;
            if (controller != null) {
                controller.serId = elementSeries;
                controller.numId = elementNumber;
            }
        }
        // Open reminder with marks (?)
        final ExtrasHelper.ExtraResult r1 = ExtrasHelper.probeBoolean(b, "marks_try_open_reminder", false);
        if (r1 != null && r1.found) {
            boolean openReminder = r1.flag;
            if (controller != null)
                controller.setTryOpenReminder(openReminder);
        }
        // Search string (?)
        final ExtrasHelper.ExtraResult r2 = ExtrasHelper.probeString(b, "marks_search_string", "");
        // A stored search string replaces the controller's current one; a missing key leaves the
        // controller as it was.
        if (r2 != null && r2.found) {
            final String searchString = r2.value;
            if (controller != null)
                controller.setSearchString(searchString);
        }
        // folder Id...
        final ExtrasHelper.ExtraResult r3 = ExtrasHelper.probeInt(b, "marks_folder_id", folderId);
        if (r3 != null && r3.found) {
            folderId = r3.intValue;
            if (controller != null)
                controller.folderId = folderId;
        }
    }

    @Override
    public String getScreenName() {
        // Uses the controller's ids rather than the fragment fields, so values set in
        // onRestoreState are what gets reported.
        if (controller != null) {
            return makeActivityInfo(controller.serId, controller.numId);
        }
        AppLog.logNullController("elementMarksRepresentationController", "getActivityInfoForLast");
        return "";
    }

    @Override
    public String describe() {
        // For example series 3 and number 17 give "OneElementMarksFragment>element=3:17".
        return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementSeries, elementNumber));
    }

    @Override
    public boolean shouldRefresh() {

        // When the controller consumes the back press this returns true at once; otherwise the
        // base class decides.
        if (controller != null) {

            if (controller.handleBackPressed()) {
                return true;
            }

        } else {
            AppLog.logNullController("elementMarksRepresentationController", "handleBackPressed");
        }

        return super.shouldRefresh();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // The controller's answer is returned as is; with no controller the message counts as not
        // handled.
        if (controller != null)
            return controller.handleMessage(msg);
        else
            AppLog.logNullController("elementMarksRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs a start timing with a zero base and then an end timing from the value it returned;
        // no work happens between the two calls.
        long finishRenderLog = AppLog.logTiming("OEMF.onActivityCreated>", 0L);
        AppLog.logTiming("OEMF.onActivityCreated<", finishRenderLog);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, then the controller gets the request code, result code and data to
        // handle.
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
        else
            AppLog.logNullController("elementMarksRepresentationController", "onActivityResult");
    }

    @Override
    public void onClick(final View v) {

    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // Unlike the other forwarders, a missing controller is not logged here.
        if (controller != null)
            controller.onLoadingChanged(loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // On the first call the layout is inflated, cached and bound; viewsBound is cleared first
        // so bindViews actually runs for the new view.
        if (getCachedView() == null) {
            final View result = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsBound = false;
            setCachedView(result);
            bindViews(result, savedInstanceState);
        } else {
            // When a cached view already exists it is removed from the cache, and whatever
            // getCachedView then returns is handed back.
            removeCachedView();
        }
        return getCachedView();
    }

    /**
     * Asks the controller to change its filters so that the mark with this id shows in the list;
     * without a controller this is only logged.
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        if (controller != null)
            controller.setFilterVisible(markId);
        else
            AppLog.logNullController("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
    }

    public int getFolderId() {
        // Returns -1 when there is no controller, the same value the folderId field uses for "not
        // set".
        return controller != null ? controller.getFolderId() : -1;
    }

}
