/*
 * Shows a list of marks with an empty-state reminder, color and reminder filters, and a search bar
 * that can step through results. onCreate reads an optional boolean extra from the launching
 * intent, looks up each widget and passes them, together with a click listener and that flag, to a
 * MarksPresenter that runs the screen logic. Each later lifecycle event, activity result, new
 * intent, search-mode change and handler message is forwarded to that presenter after the base
 * class has handled it. A warning is logged when the presenter is missing, except for search-mode
 * changes.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.Element;

import app.listeners.ElementClickListener;

import app.filemenu.MarksPresenter;

import app.ui.Log2;

import app.io.StringUtils;

import app.ui.ExtrasHelper;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned near the end of onCreate; each forward below checks it for null first.
     */
    private MarksPresenter controller;

    public static String getMarksTag() {
        return "all_marks";
    }

    @Override
    public String getScreenKey() { return getMarksTag(); }

    @Override
    public void onPrepareUi() {
        super.onPrepareUi();
        setActionBarTitle(StringUtils.titleFor(this, R.string.action_attention_on_name));
        applyActionBar();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A fixed page type reported to BaseActivity for this screen.
     */
    @Override
    public int getPageType() { return 3; }

    @Override
    public void onSearchModeChanged(boolean active) {
	// Search-mode changes that arrive before the presenter exists are dropped.
	if (controller != null) controller.applySearchMode(active);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.other_user_marks_fragment_layout);

        Intent intent = getIntent();
        // False when there is no intent or the extra is absent. It is read only here, so a later
        // intent delivered to onNewIntent does not change this value and goes to the presenter
        // instead.
        boolean tryOpenReminder = intent != null && ExtrasHelper.getBooleanExtraOrDefault(
            intent, "marks_try_open_reminder", false);

        LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
        ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);

        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

	TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
	TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
	LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

	LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
	ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);

        LinearLayout otherUserMarksColorFilterLayout =(LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout otherUserMarksReminderFilterLayout =(LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

	LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
	LinearLayout otherUserMarksSearchNavigationLayout =(LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);

        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);

        LinearLayout otherUserMarksSearchEditLayout =(LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
	ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
	ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
	TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

        LinearLayout oneElementMarksFragmentPreloaderLayout =(LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
	ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

	// The plain search button is hidden before binding, so it starts hidden whatever its layout
	// default; the null check tolerates a layout without it.
	if (otherUserMarksSearchBtn != null) otherUserMarksSearchBtn.setVisibility(View.GONE);

        // Clicks on list elements come back through this listener with the element and its
        // position, and are passed on to openElement.
        controller = new MarksPresenter(
            this,
            new ElementClickListener() {
                @Override
                public void onElementClick(Element element, int position) {
                    openElement(element, position);
                }
            },
            tryOpenReminder
        );

        // The arguments are positional and must follow the parameter order of bindViews. The
        // literal null fills the fifteenth slot, for which no view is looked up here.
        controller.bindViews(
            otherUserMarksBaseLayout,
            otherUserMarksListViewLayout,
            otherUserMarksListView,
            otherUserMarksNoMarksScrollView,
            otherUserMarksNoMarksReminderLayout,
            otherUserMarksNoMarksReminderMessage,
            otherUserMarksNoMarksReminderButtonHide,
            otherUserMarksNoMarksCaptionText,
            otherUserMarksNoMarksCaptionTextInvisible,
            otherUserMarksNoMarksAddMarkLayout,
            otherUserMarksNoMarksTotalLayout,
            otherUserMarksNoMarksDummyBottomLayout,
            otherUserMarksFilterLayout,
            otherUserMarksAddMarkImg,
            null,
            otherUserMarksSendMarkPanel,
            otherUserMarksSearchLayout,
            otherUserMarksSearchNavigationLayout,
            otherUserMarksSearchCloseLay,
            otherUserMarksSearchClose,
            otherUserMarksSearchEditLayout,
            otherUserMarksSearchText,
            otherUserMarksSearchBtn,
            otherUserMarksSearchProgress,
            otherUserMarksSearchBtnDefault,
            otherUserMarksSearchNavigationPrevBtn,
            otherUserMarksSearchNavigationNextBtn,
            otherUserMarksSearchNavigationText,
            otherUserMarksColorFilterLayout,
            otherUserMarksColorFilter,
            otherUserMarksColorFilterImage,
            otherUserMarksSearchBtnLay,
            otherUserMarksSearchBtnFromFilters,
            otherUserMarksReminderFilterLayout,
            otherUserMarksReminderFilter,
            otherUserMarksReminderFilterImage,
            oneElementMarksFragmentPreloaderLayout,
            oneElementMarksFragmentPreloaderImageView
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the presenter gets the same codes and
        // data.
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.handleActivityResult(requestCode, resultCode, data);
        } else {
            Log2.warn("attentionOnRepresentationController", "onActivityResult");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The base call does not replace what getIntent returns, so the presenter receives the new
        // intent directly through this call.
        super.onNewIntent(intent);
        if (controller != null) {
            controller.handleNewIntent(intent);
        } else {
            Log2.warn("attentionOnRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onPause() {
        // Here the base call comes before the presenter in pause, resume, start and stop alike, so
        // each presenter call runs after the activity has changed state.
        super.onPause();
        if (controller != null) {
            controller.pause();
        } else {
            Log2.warn("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.resume();
        } else {
            Log2.warn("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            // Unlike the settings screen, this presenter has start and stop calls that follow the
            // activity's visible lifetime.
            controller.start();
        } else {
            Log2.warn("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.stop();
        } else {
            Log2.warn("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A true result from the base class ends handling; otherwise the presenter decides, and
        // false is returned when it is missing.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            Log2.warn("attentionOnRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public String getActivityName() {
        // A literal name returned to the base class; it does not change if the class is renamed.
        return "AttentionOnActivity";
    }

}
