/*
 * Shows the application settings screen. onCreate inflates the layout, looks up each widget by id
 * and hands them all to a SettingsController, along with three callbacks that open the about
 * screen, open the technical info screen and show a pending-items notice. After that the activity
 * keeps no view state of its own: activity results, handler messages, pause and resume are
 * forwarded to the controller, and a warning is logged for most of them when the controller has
 * not been created. The screen identifies itself to BaseActivity through a fixed key, a URL from
 * UrlRouter and an activity name.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.filemenu.SettingsController;

import app.ui.Log2;
import app.job.Session;

import app.io.StringUtils;

import app.ui.UrlRouter;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once in onCreate and null before that, which is why each lifecycle forward checks it
     * first.
     */
    private SettingsController controller;

    /**
     * Static, so other code can get the same key without an instance; getScreenKey returns it
     * unchanged.
     */
    public static String getSettingsTag() {
        return "main:settings";
    }

    @Override
    public String getScreenKey() { return getSettingsTag(); }

    @Override
    public void onPrepareUi() {
        // The base preparation runs first, then the title is set and applyActionBar applies it.
        super.onPrepareUi();
        setActionBarTitle(StringUtils.titleFor(this, R.string.action_application_settings));
        applyActionBar();
    }

    @Override
    public String getScreenUrl() {
        return UrlRouter.settingsUrl();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_application_settings);

        LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
        TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);

        TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);

        CheckBox appSettingSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
        TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);

        TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);

        ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);

        LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);

        ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);

        TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);

	LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
	ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
	TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);

        ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout appSettingsStartPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);

        CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);

        ScrollView appSettingScrollView =(ScrollView) findViewById(R.id.appSettingScrollView);

        Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // Each callback only calls the matching public method of this activity, so what the
        // controller triggers is defined in openAboutScreen, openTechInfoScreen and
        // showPendingNotice.
        controller = new SettingsController(this,
            new SettingsController.AboutAction() {
                @Override
                public void run() {
                    openAboutScreen();
                }
            },
            new SettingsController.TechInfoAction() {
                @Override
                public void run() {
                    openTechInfoScreen();
                }
            },
            new SettingsController.PendingNoticeAction() {
                @Override
                public void run() {
                    showPendingNotice();
                }
            }
        );

        // The arguments are positional, so their order must match the parameter order of
        // bindViews. Swapping two views of the same type would still compile but would wire up the
        // wrong widget.
        controller.bindViews(
            appSettingTotalLayout,
            appSettingsMyInformationCaption,
            appSettingsAppElementSettingsLinkCaption,
            appSettingsStartPageSpinner,
            appSettingsStartPageCaption,
            appSettingsHomePageTotalLayout,
            appSettingsHomePageCheckBox,
            appSettingsHomePageCaption,
            appSettingSilentModeCheckBox,
            appSettingsSilentModeCaption,
            appSettingsSilentModeTextAbout,
            appSettingsSilentModeTextBefore,
            appSettingsSilentModeStart,
            appSettingsSilentModeTextBetween,
            appSettingsSilentModeEnd,
            appSettingsStartTimeText,
            appSettingsStartTimeSpinner,
            appSettingsStartTimeSpinnerImg,
            appSettingsAccountLayout,
            appSettingsTechLayout,
            appSettingsAccountImg,
            appSettingsTechImg,
            appSettingsAboutImg,
            appSettingsAccountText,
            appSettingsTechText,
            appSettingsAboutText,
            appSettingsStartPageSpinnerImg,
            appSettingsStartPageSpinnerLayout,
            appSettingsShowReportDialogCheckBox,
            appSettingsShowReportDialogText,
            appSettingScrollView,
            appSettingsHomePageSpinner,
            appSettingsHomePageSpinnerImg,
            appSettingsHomePageSpinnerLayout,
            appSettingsBlackListLayout,
            appSettingsBlackListImg,
            appSettingsBlackListText
        );
    }

    /**
     * Starts AboutApplicationActivity through startActivityLogged, under its own log tag.
     */
    public void openAboutScreen() {
        Intent intent = new Intent(this, AboutApplicationActivity.class);
        startActivityLogged(this, intent, "asa:about_act");
    }

    public void openTechInfoScreen() {
        Intent intent = new Intent(this, TechInfoActivity.class);
        startActivityLogged(this, intent, "asa:tech_info");
    }

    /**
     * Reads the pending count from Session and shows the unread notice only when the count is
     * positive; a count of zero or less shows nothing.
     */
    public void showPendingNotice() {
        int n = Session.getPendingCount();
        if (n > 0) showUnreadNotice(this, n, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; the controller then gets the same request code,
        // result code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.handleActivityResult(requestCode, resultCode, data);
        } else {
            Log2.warn("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance, and a true result ends handling there, so the
        // controller never sees that message. Without a controller, the message is reported as
        // unhandled.
        if (super.handleMessage(msg)) return true;
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            Log2.warn("applicationSettingsRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void onPause() {
        // The controller is paused before super.onPause, the reverse of the order in onResume, so
        // its pause runs while the activity is still in the resumed state.
        if (controller != null) {
            controller.pause();
        } else {
            Log2.warn("applicationSettingsRepresentationController", "onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the other forwards, this one skips a missing controller without logging a
        // warning.
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onStart() {
        // onStart and onStop only defer to the base class; on this screen the controller gets no
        // start or stop calls.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getActivityName() {
        return "ApplicationSettingsActivity";
    }
}
