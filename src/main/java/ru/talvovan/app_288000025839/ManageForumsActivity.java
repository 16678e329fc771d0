/*
 * Shows the screen for adding a channel and passes its views to a ManageForumsView controller,
 * which then runs the lists, the search and the loading state. The activity inflates the layout,
 * binds the views once, and sends preloader visibility and any messages the base class leaves
 * unhandled to that controller. It also supplies the add action, which opens
 * WebAddTalvovanOrgCommunityActivity on the server's create-channel page.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.filemenu.ManageForumsView;

import app.job.AppLog;

import app.ui.ServerUrls;
import app.ui.ExtrasHelper;
import app.ui.TextSizeHelper;

/**
 * Окно "Добавить канал"
 */
public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate. Until then setPreloaderVisible does nothing, and handleMessage logs the
     * missing controller and returns false.
     */
    private ManageForumsView forumsController;

    @Override
    public void setupScreen() {
        super.setupScreen();
        setActionBarTitle("Добавить канал");
        updateActionBar();
    }

    @Override
    public void setPreloaderVisible(boolean preloaderVisible) {
        if (forumsController != null) {
            forumsController.setLoading(preloaderVisible);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (forumsController != null) {
            return forumsController.handleMessage(msg);
        }
        AppLog.logNullController("manageForumsRepresentationController", "handleMessage");
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflated root is kept so later lookups can search it directly. Once it is the
        // content view, findViewById on the activity searches the same tree.
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View rootView = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(rootView);

        LinearLayout addBtnLayout = (LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);
        TextView addBtnPlusText = (TextView)findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaptionText = (TextView)findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableForumsListView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentForumsSearchListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout = (LinearLayout) rootView.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout) rootView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) rootView.findViewById(R.id.manageForumsNothingAvailableCaption);
        LinearLayout searchBtnLayout = (LinearLayout) rootView.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchImg = (ImageView) rootView.findViewById(R.id.manageForumsImgSearch);
        EditText searchText = (EditText) rootView.findViewById(R.id.manageForumsSearchText);
        ImageView textClearImage = (ImageView) rootView.findViewById(R.id.manageForumsSearchTextClearImage);

        LinearLayout preloaderLayout = (LinearLayout) rootView.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView imgPreloader = (ImageView) rootView.findViewById(R.id.manageForumsActivityPreloaderImageView);

        TextSizeHelper.applyMediumTextSize(addBtnPlusText);
        TextSizeHelper.applyMediumTextSize(addBtnCaptionText);
        TextSizeHelper.applyMediumTextSize(nothingAvailableCaption);
        TextSizeHelper.applyMediumTextSize(searchText);

        forumsController = new ManageForumsView(this, new ManageForumsView.AddListener() {
            @Override
            public void onAddRequested() {
                // The web screen is set up only through extras: a title, the resolved start URL, a
                // log tag, an empty own-URL value, no token, no error dialog, and a back arrow.
                String urlCreateChannel = AppLog.resolveUrl(ServerUrls.getCreateChannelUrl());
                Intent webIntent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                ExtrasHelper.putStringExtraValue(webIntent, "web_app_title_param", "Создать новый канал");
                ExtrasHelper.putStringExtraValue(webIntent, "web_app_start_url_param", urlCreateChannel);
                ExtrasHelper.putStringExtraValue(webIntent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                ExtrasHelper.putStringExtraValue(webIntent, "web_app_own_urls_param", "");
                ExtrasHelper.putBooleanExtraValue(webIntent, "web_app_need_token_param", false);
                ExtrasHelper.putBooleanExtraValue(webIntent, "web_app_show_error_as_dialog_param", false);
                ExtrasHelper.putStringExtraValue(webIntent, "web_app_back_is_arrow_param", "true");
                startActivityLogged(ManageForumsActivity.this, webIntent, "mfa:onAddNewClick>createNewChannel");
            }
        });
        // Runs after setContentView, because every view passed here comes from lookups in the
        // inflated tree.
        forumsController.bindViews(addBtnLayout, addBtnPlusText, addBtnCaptionText, availableForumsListView, currentForumsSearchListView, searchText, textClearImage, nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout, searchBtnLayout, searchImg, preloaderLayout, imgPreloader);

    }

    @Override
    public String getLogTag() {
        return "ManageForumsActivity";
    }

    @Override
    public void onClick(View view) {
    }
}
