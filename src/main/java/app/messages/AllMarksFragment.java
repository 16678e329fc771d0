/*
 * Shows the all-marks screen as a fragment whose view is inflated once, cached, and handed to a
 * MarksPresenter that drives its search, filter, list and reminder widgets. newInstance stores the
 * tab name and a reminder flag as strings in the arguments. initViews reads those, plus a view
 * mode and two filter values, from a saved bundle or the arguments, and passes them to the
 * presenter. Lifecycle callbacks and messages reach the presenter once it exists, and create,
 * start and resume events are reported to the hosting activity under the tab name. saveState
 * writes the presenter's current view mode and filters back under the keys initViews reads.
 */
package app.messages;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.filemenu.MarksPresenter;
import app.ui.ExtrasHelper;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.R;

public class AllMarksFragment extends BaseMarksFragment implements View.OnClickListener {

    /**
     * Guards initViews so one inflated root is bound to a presenter only once; it is cleared
     * whenever a new layout is inflated.
     */
    private boolean viewsBound = false;
    /**
     * Read from the bundle in initViews, then used as the key for every notifyTabEvent call and
     * written back by saveState.
     */
    private String tabName;
    /**
     * Created only in initViews, so every forwarding method checks it for null before the first
     * view is built.
     */
    private MarksPresenter presenter;

    /**
     * Fixed tag that getScreenName also returns, so registerScreen in the base class gets this
     * value instead of the class name.
     */
    public static String allMarksTag() {
        return "main:all_marks";
    }

    /**
     * The boolean is stored in its string form, "true" or "false", because initViews reads the key
     * with getStringOrDefault and compares it with String.valueOf(true).
     */
    public static AllMarksFragment newInstance(String tab, boolean needToShow) {
        Bundle extras = new Bundle();
        extras.putString("tab_name", tab);
        extras.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShow));
        AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * A layout is inflated only when no cached view survives. The cache holds the view weakly, so
     * once it has been collected a fresh layout is inflated and bound. When the cached view still
     * exists, removeCachedView clears its old parent's children so it can be returned and attached
     * again without rebinding.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView;
        if (getCachedView() == null) {
            rootView = inflater.inflate(R.layout.all_marks_fragment_layout, viewGroup, false);
            // A fresh root needs fresh bindings, so the guard is cleared before initViews runs.
            viewsBound = false;
            setCachedView(rootView);
            initViews(rootView, savedInstanceState);
        } else {
            removeCachedView();
        }
        // In the first branch this is the view just inflated; in the second it is the reused
        // cached view.
        return getCachedView();
    }

    /**
     * Reads the options, looks up every widget by id and hands them all over in one bindViews
     * call, whose positional arguments must stay in the order MarksPresenter.bindViews declares.
     */
    public void initViews(View root, Bundle savedInstanceState) {
        if (viewsBound)
            return;

        // Returning here leaves viewsBound false, so a later call with a real root can still bind.
        if (root == null) return;

        // Defaults used when there is neither a saved bundle nor arguments: reminder flag off,
        // view mode 1, both filters 0.
        boolean needToShowActivateReminders = false;
        int viewMode = 1;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;
        // A non-null saved bundle replaces the arguments outright, with no merging. saveState
        // writes no reminder flag, so after a restore the flag reads as empty and becomes false,
        // while the tab name and filters come back from the saved values.
        savedInstanceState = getArgumentsOr(savedInstanceState);
        if (savedInstanceState != null) {
            tabName = ExtrasHelper.getStringOrDefault(savedInstanceState, "tab_name", "");
            String needToShow = ExtrasHelper.getStringOrDefault(savedInstanceState, "NEED_TO_SHOW_ACTIVE_REMINDERS", "");
            // Only the exact string "true" turns the flag on; a missing value, an empty one or
            // "false" all give false.
            needToShowActivateReminders = needToShow.equals(String.valueOf(true));
            viewMode = ExtrasHelper.getIntOrDefault(savedInstanceState, "MARKS_VIEW_MODE", 1);
            colorFilterValue = ExtrasHelper.getIntOrDefault(savedInstanceState, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = ExtrasHelper.getIntOrDefault(savedInstanceState, "REMINDER_FILTER_VALUE", 0);
        }

        // Queues request code 3 with no element; the base class sends it on each onStart and
        // cancels it on each onPause.
        addPendingRequest(null, 3);
        LinearLayout alarmsLayout = (LinearLayout) root.findViewById(R.id.allMarksAlarmsLayout);
        ImageView alarmIcon = (ImageView) root.findViewById(R.id.allMarksAlarmImage);
        TextView alarmCaption = (TextView) root.findViewById(R.id.allMarksAlarmCaption);

        RelativeLayout alarmAnimationLayout = (RelativeLayout) root.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = (TextView) root.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout searchLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView searchBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout searchEditLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText searchText = (EditText) root.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout searchBtnDefaultLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView searchBtnDefault = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView searchProgress = (ImageView) root.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout navigationSearchLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView searchNavigationText = (TextView) root.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView searchNavigationNextBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout closeSearchLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView closeSearchBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout dropFiltersLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView dropFiltersImg = (ImageView) root.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout filterLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout colorFilterLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner colorFilter = (Spinner) root.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView colorFilterImg = (ImageView) root.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout remindersFilterLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner remindersFilter = (Spinner) root.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView remindersFilterImg = (ImageView) root.findViewById(R.id.allMarksFragmentReminderFilterImage);

        LinearLayout searchBtnLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout totalMarksListViewLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView totalMarksListView = (ListView) root.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout lastMarksListViewLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView lastMarksExpandableListView = (ExpandableListView) root.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout noMarksTotalLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout noMarksReminderLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView noMarksReminderText = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView hideNoMarksReminder = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);

        TextView noMarksCaption = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout preloaderLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = (ImageView) root.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout marksFavoritesLayout = (LinearLayout)root.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView marksFavoritesButton = (ImageView)root.findViewById(R.id.allMarksFragmentFavoriteImg);

        // getMainActivity gives null when the host is not a BaseActivity. The presenter starts
        // from the mode and filter values read above.
        presenter = new MarksPresenter(getMainActivity(), this, viewMode, needToShowActivateReminders, colorFilterValue, reminderFilterValue);
        presenter.bindViews(alarmsLayout, alarmIcon, alarmCaption,
                alarmAnimationLayout, alarmAnimationCountText,
                searchLayout, searchBtn, searchEditLayout, searchText, searchBtnDefaultLayout, searchBtnDefault,
                searchProgress, navigationSearchLay,searchNavigationText,searchNavigationNextBtn, searchNavigationPrevBtn, closeSearchLay, closeSearchBtn,
                dropFiltersLayout, dropFiltersImg, filterLay, colorFilterLay, colorFilter, colorFilterImg,
                remindersFilterLay, remindersFilter, remindersFilterImg, searchBtnLayout, searchBtnFromFilters,
                totalMarksListViewLayout, totalMarksListView, lastMarksListViewLayout, lastMarksExpandableListView,
                noMarksTotalLay, noMarksReminderLayout, noMarksReminderText, hideNoMarksReminder,
                noMarksCaption,
                preloaderLayout, preloaderImageView,
                marksFavoritesLayout, marksFavoritesButton);

        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "allMarksFragment_create");
        // Set only after binding and the tab event have finished, so an exception in any earlier
        // step leaves the guard open for another attempt.
        viewsBound = true;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * super.onStart has already re-sent the queued requests before the tab event is reported.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The base pause runs first, cancelling requests and dropping the message registry, and then
     * the presenter pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null)
            presenter.onPause();
    }

    @Override
    public String getScreenName() {
        return allMarksTag();
    }

    /**
     * The base class goes first and consumes what-20 messages whose obj equals this fragment's
     * message key. Everything else goes to the presenter, or is reported unhandled while no
     * presenter exists.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        if (presenter != null)
            return presenter.handleMessage(msg);
        else return false;
    }

    /**
     * The base resume restores the memento, registers the screen and re-adds pending runnables
     * before the presenter resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "allMarksFragment_resume");
        if (presenter != null)
            presenter.onResume();
    }

    /**
     * Reached through the base onSaveInstanceState. The view-mode and filter keys are written only
     * when a presenter exists, so a fragment saved before its view was built keeps just the tab
     * name. An exception from the helpers ends saving early without being rethrown.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;
        try {
            ExtrasHelper.putStringValue(outState, "tab_name", tabName);

            if (presenter != null) {
                ExtrasHelper.putIntValue(outState, "MARKS_VIEW_MODE", presenter.getViewMode());
                ExtrasHelper.putIntValue(outState, "COLOR_FILTER_VALUE", presenter.getColorFilterValue());
                ExtrasHelper.putIntValue(outState, "REMINDER_FILTER_VALUE", presenter.getReminderFilterValue());
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing until initViews has created the presenter.
     */
    public void reloadMarks() {
        if (presenter != null)
            presenter.reload();
    }
}
