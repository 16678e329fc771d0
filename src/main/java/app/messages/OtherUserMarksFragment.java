/*
 * Hosts a marks screen for one element inside the other-user screen and hands almost all of its
 * work to an ElementMarksController. newInstance packs launch parameters into the argument Bundle.
 * onCreateView inflates and caches the layout, then initAllViews reads those parameters, builds
 * the controller with callbacks back into this fragment, and binds every view to it. Lifecycle,
 * permission, activity-result, message and back calls are forwarded to the controller, each behind
 * a null check that logs a warning when initAllViews has not yet created it. saveState and
 * onRestoreState carry the element key and folder across recreation and copy restored values into
 * both the fields and the controller.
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

import app.menu.ElementParams;
import app.filemenu.ElementMarksController;
import app.contacts.Element;
import app.job.AppLog;
import app.ui.Log2;
import app.job.AppLog.ElementId;
import app.io.StringUtils;
import app.ui.ExtrasHelper;
import app.ui.ExtrasHelper.ExtraResult;
import app.listeners.ElementClickListener;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OtherUserActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025839.utils.FlowLayout;

public class OtherUserMarksFragment
        extends BaseMarksFragment
        implements View.OnClickListener {

    /**
     * Guards initAllViews against running twice on the same inflated view; onCreateView resets it
     * to false before each fresh inflation.
     */
    private boolean viewsInitialized = false;

    /**
     * Element whose marks are shown, parsed from the "bundle_param_element" key; -1 until
     * initAllViews or onRestoreState sets it.
     */
    private int numId = -1;
    private int serId = -1;
    /**
     * Folder requested at launch or restored; the folder actually open is read from the controller
     * by getCurrentFolderId.
     */
    private int folderId = -1;

    /**
     * Identify the mark the list should start at; all stay -1 when the launch arguments do not
     * supply them.
     */
    private int startSerId = -1,
            startNumId = -1,
            startIncrementId = -1;

    /**
     * Created only in initAllViews, so every forwarding method below must tolerate null until the
     * view has been created.
     */
    private ElementMarksController marksController = null;

    /**
     * Builds the screen key from the two ids, e.g. serId 5 and numId 12 give "5:12=marks".
     */
    public static String formatMarkKey(int serId, int numId) {
        return String.format("%d:%d=marks", serId, numId);
    }

    /**
     * With null args the fragment still gets an empty Bundle, so initAllViews falls back to its
     * defaults, -1 for the ints and empty strings for the text values.
     */
    public static OtherUserMarksFragment newInstance(ElementParams.Args args) {
        Bundle args_b = new Bundle();

        // Each key written here must match the key initAllViews reads with ExtrasHelper, or the
        // value falls back to its default.
        if (args != null) {
            args_b.putString("bundle_param_element", args.elementKey);
            args_b.putString("marks_try_open_reminder", args.reminderToOpen);
            args_b.putString("marks_search_string", args.marksSearchString);
            args_b.putInt("marks_folder_id", args.marksFolderId);

            args_b.putInt("start_mark_increment_id", args.startMarkIncrementId);
            args_b.putInt("start_mark_ser_id", args.startMarkSerId);
            args_b.putInt("start_mark_num_id", args.startMarkNumId);
        }


        OtherUserMarksFragment frag = new OtherUserMarksFragment();
        frag.setArguments(args_b);
        return frag;
    }

    /**
     * Asks the controller rather than the folderId field, so the result follows folder changes
     * made after launch; before initAllViews it is -1.
     */
    public int getCurrentFolderId() {
        if(marksController != null)
            return marksController.getFolderId();
        return -1;
    }

    public int getNumId() {
        return numId;
    }

    /**
     * Reads the launch or saved parameters, builds the controller and binds the layout's views to
     * it. The method returns early when already initialized or when v is null, in which case
     * marksController may stay null.
     */
    public void initAllViews(View v, Bundle savedInstanceState) {
        Bundle intent = null;

        Log2.debug("MARKSTEST", "initAllViews ->");
        if(viewsInitialized)
            return;

        if(v == null)
            return;

        // Resetting to -1 first means values left from an earlier initialization never survive
        // when the bundle lacks a key.
        numId = -1;
        serId = -1;
        folderId = -1;

        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        ElementId startElementId = null;
        boolean tryOpenReminder = false;
        String search = "";

        // Either source may yield null; then every id stays -1 and the controller is built with
        // those defaults.
        intent = getArgumentsOr(savedInstanceState);
        if (intent != null) {
            String ss = ExtrasHelper.getStringOrDefault(intent, "bundle_param_element", "");
            // The key string holds both ids; its first part becomes serId and its second numId,
            // the same order Element.makeKey takes in saveState.
            ElementId num = Element.parseId(ss);
            serId = num.first;
            numId = num.second;

            tryOpenReminder = ExtrasHelper.getBooleanOrDefault(intent,"marks_try_open_reminder", false);
            search = ExtrasHelper.getStringOrDefault(intent,"marks_search_string", "");
            folderId = ExtrasHelper.getIntOrDefault(intent,"marks_folder_id", -1);

            startSerId = ExtrasHelper.getIntOrDefault(intent, "start_mark_ser_id", -1);
            startNumId = ExtrasHelper.getIntOrDefault(intent, "start_mark_num_id", -1);
            // A start element is built only when both ids are non-negative, e.g. ser 4 and num 0
            // gives an id, while a missing ser (-1) leaves startElementId null.
            if (startSerId >= 0 && startNumId >= 0) {
                startElementId = new ElementId(startSerId, startNumId);
            }
            // Read separately from the start element, so an increment id can be passed even when
            // no start element is built.
            startIncrementId = ExtrasHelper.getIntOrDefault(intent, "start_mark_increment_id", -1);
        }

        // The value 18 passed here is also the request code used for the storage permission
        // request below, and onRequestPermissionsResult hands requestCode back to the controller
        // unchanged.
        marksController = new ElementMarksController(getMainActivity(), this,
                numId, serId, folderId, startElementId, startIncrementId,
                tryOpenReminder, search, 18, new ElementClickListener() {
            @Override
            public void onElementClick(Element element, int pos) {
                // Clicks with no element are ignored; others are queued through addPendingRequest
                // with code 3.
                if(element != null) {
                    addPendingRequest(element, 3);
                }
            }
        }, new ElementMarksController.PermissionRequester() {
            @Override
            public void requestPermission() {
                // Requested through the fragment so the result arrives in this fragment's
                // onRequestPermissionsResult, which forwards it to the controller.
                String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                requestPermissions(permissions, 18);
            }
        }, new ElementMarksController.RetryListener() {
            @Override
            public void retry() {
                // Retrying re-sends whatever text the search box holds now to notifyTextListener.
                notifyTextListener(getSearchText());
            }
        }, new ElementMarksController.ScreenSizeProvider() {
            @Override
            public Point provideScreenSize() {
                return getScreenSize();
            }
        }, new ElementMarksController.ElementOpenListener() {
            // The parameters shadow the fragment's fields, so the fields are reached through
            // OtherUserMarksFragment.this in the comparison below.
            @Override
            public void onElementOpen(int serId, int numId) {
                // Opening the element this screen already belongs to switches the other-user
                // activity to its info fragment instead of opening the element again.
                if(OtherUserMarksFragment.this.serId == serId && OtherUserMarksFragment.this.numId == numId) {
                    BaseActivity activity = getMainActivity();
                    // Only done when the host is an OtherUserActivity with a non-null
                    // userController; otherwise opening the same element does nothing.
                    if(activity != null && activity instanceof OtherUserActivity && ((OtherUserActivity)getMainActivity()).userController != null)
                        ((OtherUserActivity)getMainActivity()).userController.launchFragment(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
                }
                else {
                    // Any other element is opened through BaseActivity, with the arguments in the
                    // order numId then serId.
                    BaseActivity.openElement(getMainActivity(), numId, serId);
                }
            }
        });

        Log2.debug("MARKSTEST", "initAllViews findViewById>");

        // All views are looked up from the inflated view v, which must be the
        // other_user_marks_fragment_layout inflated in onCreateView.
        LinearLayout alarmsLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = (ImageView) v.findViewById(R.id.otherUserMarksAlarmImage);
        TextView alarmCaption= (TextView) v.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = (TextView) v.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout baseLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout filterLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = (ImageView)v.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout colorFilterLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner)v.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = (ImageView)v.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner)v.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView)v.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView)v.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout searchLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = (ImageView)v.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout searchEditLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = (EditText)v.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgress = (ImageView)v.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = (ImageView)v.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = (TextView) v.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = (ImageView)v.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView noMarksScrollView = (ScrollView)v.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksNoMarksTotalLayout);

        LinearLayout noMarksCaptionTopLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = (TextView)v.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = (TextView)v.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = (TextView)v.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = (TextView)v.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);

        LinearLayout noMarksDummyBottomLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = (TextView)v.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout listViewLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView listView = (ListView)v.findViewById(R.id.otherUserMarksListView);

        LinearLayout sendMarkPanel = (LinearLayout)v.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner dummySpinner = (Spinner)v.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton flagButton = (ImageButton)v.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton reminderButton = (ImageButton)v.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout sendNewMarkTextLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener sendNewMarkText = (EditTextWithKeyPrelistener) v.findViewById(R.id.otherUserMarksMarkText);
        ImageView menuImg = (ImageView)v.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout sendButtonLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView sendButton = (ImageView)v.findViewById(R.id.otherUserMarksBtnSend);

        TextView sendMarkPanelReminderText = (TextView)v.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView sendAttachmentsScrollView = (ScrollView)v.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendAttachmentsPanel = (FlowLayout)v.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView addMarkImg = (ImageView)v.findViewById(R.id.otherUserMarksAddMarkImg);

        // These two ids carry a different prefix from the rest but are looked up in the same
        // inflated view.
        LinearLayout preloaderLayout = (LinearLayout)v.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImage = (ImageView)v.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout favoriteLayout = (LinearLayout)v.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView favoriteImg = (ImageView)v.findViewById(R.id.otherUserMarksFavoriteImg);


        // bindViews takes its views by position and many neighbours share a type, so a swapped
        // argument would still compile; the order must match the controller's parameter list
        // exactly.
        marksController.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText,
                baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg,
                colorFilterLayout, colorFilter, colorFilterImage,
                reminderFilterLayout, reminderFilter, reminderFilterImage,
                searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
                searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText,
                searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLayout, searchClose,
                noMarksScrollView, noMarksTotalLayout,
                noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText,
                noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
                listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView,
                sendMarkPanel, dummySpinner, flagButton, reminderButton,
                sendNewMarkTextLayout, sendNewMarkText, menuImg,
                sendButtonLayout, sendButton,
                sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null,
                addMarkImg,
                preloaderLayout, preloaderImage,
                favoriteLayout, favoriteImg);

        Log2.debug("MARKSTEST", "initAllViews setViews<");
        // Set only after bindViews returns, so a failure during construction or binding leaves the
        // flag false.
        viewsInitialized = true;

        Log2.debug("MARKSTEST", "initAllViews <");
    }

    /**
     * A no-op until initAllViews has created the controller.
     */
    public void refreshController() {
        if(marksController != null)
            marksController.refresh();
    }

    public void showCreateFolderDialog() {
        if(marksController != null)
            marksController.showCreateFolder();
        else
            Log2.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
    }

    @Override
    public void onClick(View view) {
    }
    /**
     * super runs first, then the controller is paused; the same order is used in onResume, onStart
     * and onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(marksController != null)
            marksController.pause();
        else
            Log2.warn("elementMarksRepresentationController", "user.onPause");
    }

    /**
     * The result goes straight to the controller, which receives the same request code it was
     * given at construction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(marksController != null)
            marksController.onPermissionsResult(requestCode, permissions, grantResults);
        else
            Log2.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
    }

    @Override
    public void onResume() {

        super.onResume();
        if(marksController != null)
            marksController.resume();
        else
            Log2.warn("elementMarksRepresentationController", "user.onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        if(marksController != null)
            marksController.start();
        else
            Log2.warn("elementMarksRepresentationController", "user.onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(marksController != null)
            marksController.stop();
        else
            Log2.warn("elementMarksRepresentationController", "user.onStop");
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight) {
        super.onKeyboardHidden(keyboardHeight);
    }

    /**
     * Stores only the element key and the folder now open; any exception while writing is caught
     * and dropped, so saving never throws to the caller.
     */
    @Override
    public void saveState(Bundle args) {
        if (args == null)
            return;
        try{
            // Element.makeKey is called even when the ids are still -1, so the key written then
            // comes from those defaults.
            ExtrasHelper.putStringValue(args, "bundle_param_element", Element.makeKey(serId, numId));

            ExtrasHelper.putIntValue(args, "marks_folder_id", getCurrentFolderId());
        }
        catch (Exception e)
        { }
    }

    /**
     * Each value is applied only when its key is present in the bundle, so a partial bundle leaves
     * the other settings unchanged.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // The default rebuilds the current key when both ids are set, so probing an absent key
        // would not reset them.
        String defValue = "";
        if (numId >= 0 && serId >= 0)
            defValue = Element.makeKey(serId, numId);
        ExtraResult r = ExtrasHelper.probeString(savedInstanceState, "bundle_param_element", defValue);
        if (r != null && r.found) {
            ElementId num = Element.parseId(r.value);
            serId = num.first;
            numId = num.second;
            // The controller's public ids are updated as well because getScreenName reads them
            // from the controller, not from this fragment.
            if(marksController != null) {
                marksController.serId = serId;
                marksController.numId = numId;
            }
        }
        ExtraResult r2 = ExtrasHelper.probeBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if(r2 != null && r2.found) {
            boolean tryOpenReminder = r2.flag;
            if(marksController != null) {
                marksController.setTryOpenReminder(tryOpenReminder);
            }
        }
        ExtraResult r3 = ExtrasHelper.probeString(savedInstanceState, "marks_search_string", "");
        if(r3 != null && r3.found) {
            String search = r3.value;
            if(marksController != null) {
                marksController.setSearchString(search);
            }
        }
        // Defaults to the current folderId, so an absent key keeps the folder already chosen.
        ExtraResult r4 = ExtrasHelper.probeInt(savedInstanceState, "marks_folder_id", folderId);
        if(r4 != null && r4.found) {
            folderId = r4.intValue;
            if(marksController != null) {
                marksController.folderId = folderId;
            }
        }
    }

    /**
     * Falls back to an empty name and logs a warning when the controller has not been created.
     */
    @Override
    public String getScreenName() {
        if(marksController != null)
            return formatMarkKey(marksController.serId, marksController.numId);
        else {
            Log2.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
            return "";
        }
    }

    /**
     * Uses this fragment's fields, e.g. serId 5 and numId 12 give "OtherUserMarksFragment>5:12".
     */
    @Override
    public String describe() {
        String num = String.format("%d:%d", serId, numId);
        return String.format("OtherUserMarksFragment>%s", num);
    }

    /**
     * When the controller's handleBack reports true, that result is returned and
     * super.shouldRefresh is not consulted.
     */
    @Override
    public boolean shouldRefresh() {
        if(marksController!=null) {
            if (marksController.handleBack()) {
                return true;
            }
        }
        else
        Log2.warn("elementMarksRepresentationController", "user.handleBackPressed");

        return super.shouldRefresh();
    }

    /**
     * Returns the controller's answer, or false when there is no controller yet.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(marksController!=null) {
            return marksController.handleMessage(msg);
        }
        else
            Log2.warn("elementMarksRepresentationController", "user.handleMessage");
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if(marksController != null)
            marksController.activityResult(requestCode, resultCode, imageReturnedIntent);
        else
            Log2.warn("elementMarksRepresentationController", "user.onActivityResult");
    }

    /**
     * Loading changes before initAllViews are dropped without a warning, unlike the other
     * forwarding methods.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        if(marksController != null)
            marksController.setLoading(isLoading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh view is inflated only when none is cached; viewsInitialized is cleared before
        // initAllViews so its guard does not skip the new view.
        if (getCachedView() == null) {
            View v = inflater.inflate(R.layout.other_user_marks_fragment_layout,
                    container, false);
            viewsInitialized = false;
            setCachedView(v);

            initAllViews(v, savedInstanceState);

        } else {
            removeCachedView();
        }

        return getCachedView();
    }

    /**
     * Passes markId to the controller's changeFilters; logs a warning when no controller exists.
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        if(marksController != null)
            marksController.changeFilters(markId);
        else
            Log2.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
    }

    /**
     * Returns the field, which stays -1 until initAllViews or onRestoreState sets it.
     */
    public int getSerId() {
        return serId;
    }
}
