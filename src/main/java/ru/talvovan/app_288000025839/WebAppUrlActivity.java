/*
 * Shows a web page inside this screen and hands nearly all of the page's behaviour to an
 * AppUrlController. onCreate reads its settings from the bundle returned by getStateBundle, using
 * built-in defaults for anything missing. It resolves an optional catalog element from a
 * "catalog:element" id string, then builds the controller with an auth listener, an icon provider
 * and a caption provider, binds the layout's views to it and starts it. Lifecycle callbacks,
 * messages, back presses, permission and activity results and option clicks are passed on to the
 * controller, with a warning logged when it is null. Four menu options get their visible, active
 * and selectable states from one another. saveInstanceParams writes the same keys that onCreate
 * reads.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.Element;
import app.contacts.ElementRegistry;

import app.filemenu.AppUrlController;
import app.filemenu.ElementTabsController;
import app.filemenu.FontSettings;

import app.job.AppLog;
import app.ui.Log2;
import app.job.Session;

import app.io.StringUtils;

import app.ui.AvatarCache;
import app.ui.ExtrasHelper;
import app.ui.MessageBus;
import app.ui.NameFormatter;
import app.ui.NewsParser;
import app.ui.TextSizeHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000025839.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {
    private AppUrlController appUrlController;
    private  String title;
    private  String  startUrl;
    private String logTag;
    /**
     * Passed unchanged to the controller. It defaults to the empty string, not null, whether or
     * not a bundle is present.
     */
    private String ownUrls;
    private boolean  needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    private Element element;
    private boolean  backIsArrow;
    private boolean  registerUser;
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;
    /**
     * Reset to false again in onCreate before the bundle is read.
     */
    private boolean openInApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_web_app_url, null));

        // Built-in defaults. They stay in effect when there is no bundle at all, and the string
        // parameters fall back to them when a key is missing.
        this.title = "Яндекс";
        this.startUrl = "https://www.yandex.ru";
        this.logTag = "WebApp";
        this.ownUrls = "";
        this.needToken = false;
        this.showErrorAsDialog = false;
        this.elementName = null;
        this.elementAvatarUrl = null;
        this.element = null;
        this.backIsArrow = false;
        this.registerUser = false;
        this.elementCaptionsLikeInActivity = false;
        this.elementStatusLikeInActivity = false;
        this.openInApp = false;

        Bundle b= getStateBundle(savedInstanceState);
        if(b!=null){
            this.title = ExtrasHelper.getStringOrDefault(b, "web_app_title_param", this.title);
            this.startUrl = ExtrasHelper.getStringOrDefault(b, "web_app_start_url_param", this.startUrl);
            this.logTag = ExtrasHelper.getStringOrDefault(b, "web_app_tag_for_log_param", this.logTag);
            this.ownUrls = ExtrasHelper.getStringOrDefault(b, "web_app_own_urls_param", "");
            // Without a bundle needToken stays false. With a bundle that lacks this key it becomes
            // true, so the two cases behave differently.
            this.needToken = ExtrasHelper.getBooleanOrDefault(b, "web_app_need_token_param", true);
            this.showErrorAsDialog = ExtrasHelper.getBooleanOrDefault(b, "web_app_show_error_as_dialog_param", false);
            this.elementName = ExtrasHelper.getStringOrDefault(b, "web_app_element_name_param", null);
            this.elementAvatarUrl = ExtrasHelper.getStringOrDefault(b, "web_app_element_avatar_url_param", null);
            // Expected as "catalogId:elementId", for example "5:42". The string is only used here
            // to resolve the element and is not kept.
            String elementIds = ExtrasHelper.getStringOrDefault(b, "web_app_element_ids_param", null);
            this.backIsArrow = ExtrasHelper.getBooleanOrDefault(b, "web_app_back_is_arrow_param", false);

            this.elementCaptionsLikeInActivity =ExtrasHelper.getBooleanOrDefault(b, "web_app_element_captions_like_in_activity" ,false);
            this.elementStatusLikeInActivity =ExtrasHelper.getBooleanOrDefault(b, "web_app_element_status_like_in_activity" ,false);
            this.openInApp =ExtrasHelper.getBooleanOrDefault(b, "web_app_open_in_app" ,false);

            // parseElement returns null for empty, malformed or unknown ids. The name and avatar
            // URL from the bundle are written onto the resolved element even when they are null.
            this.element = this.parseElement(elementIds);
            if(this.element!=null){
                this.element.setName(this.elementName);
                this.element.setAvatarUrl(this.elementAvatarUrl);
            }
            this.registerUser = ExtrasHelper.getBooleanOrDefault(b, "web_app_register_user_param", false );
        }
        // Copies the flag into the inherited registerUserFlag, so the base activity sees it.
        // Without a bundle it is false.
        this.registerUserFlag = this.registerUser;

        // Null-checked, unlike the other views looked up below, which are used directly and so
        // must exist in the layout.
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.webAppUrlLoadingProgressBar);
        if(progressBar!=null){
            progressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView)findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);
        Button btnReload = (Button)findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = (OwnWebView)findViewById(R.id.webAppUrlWebView);

        ScrollView webErrorLayout = (ScrollView)findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView)findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView)findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView)findViewById(R.id.webAppUrlWebErrorText);
        Button webBtnRetry = (Button)findViewById(R.id.webAppUrlWebBtnRetry);
        Button webBtnNetSettings = (Button)findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button webBtnSendLog = (Button)findViewById(R.id.webAppUrlWebBtnSendLog);

        LinearLayout goToDownloadsLayout = (LinearLayout)findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = (TextView)findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = (ImageView)findViewById(R.id.webAppUrlGoToDownloadsClose);

        // The error panel starts hidden. It is bound to the controller below together with its
        // retry, network-settings and send-log buttons.
        webErrorLayout.setVisibility(View.GONE);

        // The listener and providers are created first because the controller constructor takes
        // them.
        AppUrlController.ResponseListener responseListener = this.createAuthListener();
        AppUrlController.IconProvider iconProvider = this.createIconProvider();
        AppUrlController.CaptionProvider captionProvider =this.createCaptionProvider(this.elementCaptionsLikeInActivity);
        this.appUrlController = new AppUrlController(this.startUrl,
                                                     this.ownUrls,
                                                     this.logTag,
                                                     this.needToken,
                                                     this.showErrorAsDialog,
                                                     this.title,
                                                     this.elementName,
                                                     this.elementAvatarUrl,
                                                     this.element,
                                                     responseListener,
                                                     iconProvider,
                                                     captionProvider,
                this.elementStatusLikeInActivity,this.openInApp);


        // Views are bound before start() so that the controller already holds the web view and the
        // error, progress, refresh and downloads views when it begins.
        this.appUrlController.bindViews(this,
                webView,
                webErrorLayout,
                webErrorImg,
                webErrorCaptionText,
                webErrorText,
                webBtnRetry,
                webBtnNetSettings,
                webBtnSendLog,
                progressImageView,
                swipeRefreshLayout,
                goToDownloadsLayout,
                goToDownloadsText,
                goToDownloadsClose,
                false,
                this,
                btnReload);

        this.appUrlController.start();
    }

    // Handles "auth" requests from the page: reloads the start page's origin, with a token when one is available.
    public AppUrlController.ResponseListener createAuthListener(){
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean handleUrl(String url) {
                // An empty message is not an auth request, so it is reported as unhandled.
                if (StringUtils.isEmpty(url)) {
                    return false;
                }
                // The page sends a JSON object, for example {"action":"Auth","origin":"..."}. The
                // action is compared case-insensitively, so "Auth" matches "auth".
                url = StringUtils.trim(url);
                try {
                    JSONObject jsonObject = new JSONObject(url);
                    String action = NewsParser.optString(jsonObject, "action", null);
                    if (action == null || !action.toLowerCase().equals("auth")) {
                        return false;
                    }
                    // Without an origin the code falls through to the final return false, so the
                    // request counts as unhandled.
                    String callbackUrl = NewsParser.optString(jsonObject, "origin", null);
                    if (callbackUrl != null) {
                        callbackUrl = StringUtils.normalizeOrigin(callbackUrl);
                        String startOrigin = StringUtils.normalizeOrigin(WebAppUrlActivity.this.startUrl);
                        // The request is accepted only when the normalized origin equals the
                        // normalized origin of startUrl. A null result from either normalization
                        // rejects it.
                        if (callbackUrl == null || startOrigin == null || !callbackUrl.equals(startOrigin)) {
                            return false;
                        }

                        String authToken;

                        if (Session.isLoggedIn()) {
                            authToken = AppLog.getToken();
                        } else {
                            authToken = AppLog.getToken();
                        }
                        // With no token, message 193 is sent with the bare origin. Otherwise
                        // message 195 is sent with the origin plus an auth_token query parameter.
                        if (authToken == null) {
                            MessageBus.send(193, 0, 0, callbackUrl);
                        } else {
                            String newUrl = StringUtils.appendQueryParam(callbackUrl, "auth_token", authToken);
                            MessageBus.send(195, 0, 0, newUrl);
                        }
                        // true tells the controller that this listener consumed the request.
                        return true;
                    }
                } catch (Exception ex) {
                }
                // Also reached when the text is not valid JSON, because the parse exception is
                // caught above.
                return false;
            }
        };
    };

    public Element getElement(){
        return this.element;
    }

    /**
     * Builds a key from the two ids. For example, (3, 17) gives "app_url_activity:elem=3:17".
     */
    public static String buildElementKey(int groupId, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", groupId, elementId);
    }

    /**
     * A null element maps to ids -1 and -1, so every activity without an element produces the same
     * key, "app_url_activity:elem=-1:-1".
     */
    public static String elementKey(Element element) {
        int groupId = -1;
        int elementId = -1;
        if (element != null) {
            groupId = element.getCatalogId();
            elementId = element.getId();
        }
        return buildElementKey(groupId, elementId);
    }

    @Override
    public String currentElementKey() {
        return elementKey(this.element);
    }

    private boolean useElementCaption(){
        return false;
    }

    /**
     * The fields are read each time getIcon is called, not when the provider is created. The
     * element's own drawable is tried first, then the cached avatar for elementAvatarUrl, and null
     * is returned if both fail.
     */
    public AppUrlController.IconProvider createIconProvider(){
        return new AppUrlController.IconProvider() {
            @Override
            public Drawable getIcon() {
                Drawable icon = null;
                if(WebAppUrlActivity.this.element!=null){
                    icon = Element.createDrawable(WebAppUrlActivity.this.element);
                }
                if(icon==null){
                    icon = AvatarCache.getAvatarDrawable(WebAppUrlActivity.this.elementAvatarUrl);
                }
                return icon;
            }
        };
    }
    /**
     * like picks between two caption styles. true takes the caption and sub-caption from
     * ElementTabsController for the current element. false uses the element name and no
     * sub-caption.
     */
    public AppUrlController.CaptionProvider createCaptionProvider(boolean like){
       if(like){
            return new AppUrlController.CaptionProvider() {
                @Override
                public String getCaption() {
                    return ElementTabsController.getElementTitle(WebAppUrlActivity.this.element);
                }

                @Override
                public String getSubCaption() {
                    return ElementTabsController.getTitleInfo(WebAppUrlActivity.this.element).title;
                }
            };
        }else{
            return new AppUrlController.CaptionProvider() {
                @Override
                public String getCaption() {
                    // Without an element the caption is the name passed in the bundle. With an
                    // element, useElementCaption() returns false, so NameFormatter supplies the
                    // name.
                    String elementTitle = WebAppUrlActivity.this.elementName;
                    if (WebAppUrlActivity.this.element != null) {
                        if(WebAppUrlActivity.this.useElementCaption()){
                            elementTitle = WebAppUrlActivity.this.element.getDisplayName();

                        }else {
                            elementTitle = NameFormatter.getName(WebAppUrlActivity.this.element);
                        }
                    }
                    return elementTitle;
                }

                @Override
                public String getSubCaption() {
                    return null;
                }
            };
        }
    }

    /**
     * Traced with "5:42": the part before ':' gives catalog 5, and the rest "42" gives element 42,
     * which is looked up in that catalog. A non-positive or unparsable id, or an unknown catalog,
     * returns null.
     */
    public Element parseElement(String elementIds){
        if(elementIds==null||elementIds.length()==0){
            return null;
        }
        StringUtils.Tokenizer t = new StringUtils.Tokenizer(elementIds);
        int catalogId = t.nextInt(':', 0);
        if(catalogId<=0){
            return null;
        }
        ElementRegistry cat = CatalogManager.getCatalog(catalogId);
        if(cat==null){
            return null;
        }
        String elementIdStr = t.rest();
        int elementId = StringUtils.parseIntOrDefault(elementIdStr, 0);
        if(elementId<=0){
            return null;
        }
        // The result can still be null if the catalog has no element with this id.
        Element element = cat.get(elementId);
        return element;

    }

    /**
     * The controller's caption wins when it is non-null. Otherwise the base activity supplies the
     * caption.
     */
    @Override
    public String getOptionCaption(int optionId) {
        if (this.appUrlController != null) {
            String caption = this.appUrlController.getCaption(optionId);
            if (caption != null) {
                return caption;
            }
        } else {
            Log2.warn("appUrlController", "webappurlactivity.getOptionCaptionById");
        }
        return super.getOptionCaption(optionId);
    }

    /**
     * Of the four option ids, only 10026 depends on the element: it needs one that is a
     * CategoryRef. Every other id is allowed.
     */
    public boolean isOptionAllowedForElement(int optionId){
        switch (optionId){
            case 10026:{
                if(this.element==null || !(this.element instanceof CategoryRef)){
                    return false;
                }
                return true;
            }
            case 10027:
            case 10028:
            case 10029:{
                return true;
            }
        }
        return true;
    }

    /**
     * Matches on both catalog id and element id. It returns false when no element was resolved.
     */
    public boolean isCurrentElement(int groupId, int elementId) {
        if (this.element == null) {
            return false;
        }
        return this.element.getCatalogId() == groupId && this.element.getId() == elementId;
    }

    /** Same as {@link #isCurrentElement}. */
    public boolean isSameElement(int groupId, int elementId) {
        return isCurrentElement(groupId, elementId);
    }

    /**
     * The four ids form a priority chain, and only the first visible one is shown. For example, if
     * 10027 and 10029 are visible, 10027 is shown and 10029 is not. Any other id gives false.
     */
    public boolean canShowOption(int optionId){
        if (!isOptionVisible(optionId)) {
            return false;
        }

        switch (optionId) {
            case 10026:
                return true;
            case 10027:
                return !isOptionVisible(10026);
            case 10028:
                return !isOptionVisible(10026) && !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10026) && !isOptionVisible(10027) && !isOptionVisible(10028);
        }
        return false;
    }

    /**
     * An option is active when a later id in the chain is visible. For example, 10026 is active if
     * 10029 is visible. 10029 and any other id are never active.
     */
    public boolean isOptionActive(int optionId) {
        switch (optionId) {
            case 10026:
                return isOptionVisible(10027) || isOptionVisible(10028) || isOptionVisible(10029);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029);
            case 10028:
                return isOptionVisible(10029);
        }
        return false;
    }

    /**
     * 10026 is never selectable. 10027 needs 10026 visible, and 10028 needs 10026 or 10027
     * visible. 10029 is unselectable only when 10028 is visible and 10026 and 10027 are not.
     */
    public boolean isOptionSelectable(int optionId) {
        switch (optionId) {
            case 10027:
                return isOptionVisible(10026);
            case 10028:
                return isOptionVisible(10026) || isOptionVisible(10027);
            case 10029:
                return !(!isOptionVisible(10026) && !isOptionVisible(10027) && isOptionVisible(10028));
        }
        return false;
    }

    @Override
    public String getBackIconName() {
        if (this.backIsArrow) {
            return "@drawable;vmg_ic_arrow_back";
        } else {
            return "@drawable;vmg_app_close";
        }
    }

    /**
     * The base activity gets the first chance. The controller only sees messages the base did not
     * handle.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.appUrlController != null) {
            return this.appUrlController.handleMessage(msg);
        }
        Log2.warn("appUrlController", "webAct.handleMessage");
        return false;
    }

    /**
     * The custom header is built once, while isActionBarInitialized() is false. Every later call
     * skips straight to refresh().
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (isActionBarInitialized()) {
        } else {
            // The element layout is used only when the controller reports an element and the base
            // action bar views exist. Otherwise layoutHeader receives null for the photo, status,
            // animation and text views.
            boolean jobOrOrg = isElementAvailable();
            ImageView userPhoto = null;
            ImageView userStatus = null;
            ImageView draftStatus = null;

            ImageView alarmAnimation = null;
            ImageView typingAnimation = null;

            TextView userName = null;
            TextView userExStatus = null;
            if (jobOrOrg && this.actionBarTitleView != null && this.actionBarContainer != null && actionBarRoot!=null) {
                this.actionBarTitleView.setVisibility(View.GONE);
                // Old action bar content is removed before the element layout is inflated into it,
                // so the container holds exactly one copy.
                this.actionBarContainer.removeAllViews();
                View userLayout = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout userClickableLayout= (LinearLayout)userLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftLayout= (LinearLayout)userLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightLayout= (LinearLayout)userLayout.findViewById(R.id.AppBarUserRightLayout);

                ImageButton backArrow = (ImageButton)userLayout.findViewById(R.id.AppBarBackBtn);
                // The layout's own back button is hidden in this header.
                backArrow.setVisibility(View.GONE);

                userPhoto = (ImageView)userLayout.findViewById(R.id.AppBarUserPhoto);
                userStatus = (ImageView)userLayout.findViewById(R.id.AppBarUserStatus);
                draftStatus = (ImageView)userLayout.findViewById(R.id.AppBarUserDraftImg);

                alarmAnimation = (ImageView)userLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                typingAnimation = (ImageView)userLayout.findViewById(R.id.AppBarUserTypingAnimation);
                typingAnimation.setVisibility(View.GONE);


                userName = (TextView)userLayout.findViewById(R.id.AppBarUserName);
                TextSizeHelper.applyFontRecursive(userName, this);
                TextSizeHelper.applyTextSize(userName, FontSettings.getNameSize());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // Taps on the name go to the controller, which acts as the click listener here and
                // for the left and right areas below.
                userName.setOnClickListener(this.appUrlController);

                userExStatus = (TextView)userLayout.findViewById(R.id.AppBarUserExStatus);
                TextSizeHelper.applyFontRecursive(userExStatus, this);
                TextSizeHelper.applyTextSize(userExStatus, FontSettings.getSubtitleTextSize());

                // 5 dp is converted to pixels for the current screen and used as the horizontal
                // padding of the root and the left padding of the container.
                int focusLineRightPaddingDp = 5;
                int focusLineRightPaddingPx = TextSizeHelper.dpToPx(focusLineRightPaddingDp, this);

                actionBarRoot.setPadding(focusLineRightPaddingPx, 0, focusLineRightPaddingPx, 0);

                if(userLeftLayout!=null){
                    userLeftLayout.setOnClickListener(this.appUrlController);
                    // The left and right areas keep their click listener but start hidden.
                    userLeftLayout.setVisibility(View.GONE);
                }

                if(userRightLayout!=null){
                    userRightLayout.setOnClickListener(this.appUrlController);
                    userRightLayout.setVisibility(View.GONE);
                }
                this.actionBarContainer.addView(userLayout);
                this.actionBarContainer.setVisibility(View.VISIBLE);
                this.actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                this.actionBarContainer.setPadding( focusLineRightPaddingPx, 0, 0, 0);
            }

            if(this.appUrlController!=null){
                this.appUrlController.layoutHeader(this.actionBarTitleView, userPhoto, userStatus, draftStatus, alarmAnimation,typingAnimation, null, null,null,userName, userExStatus);
            }else {
                Log2.warn("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }
            // Marked as done even when the controller is null, so the header is not built again on
            // later calls.
            setActionBarInitialized(true);
        }
        // Runs on every call, so the controller updates its header contents each time the action
        // bar is invalidated.
        if(this.appUrlController!=null){
            this.appUrlController.refresh();
        }else {
            Log2.warn("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }
        if (this.actionBarContainer != null) {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }

    /**
     * Decides whether the element-style header is built. It is false while the controller is null.
     */
    public boolean isElementAvailable() {
        if (this.appUrlController != null) {
            return this.appUrlController.isAvailable();
        }
        Log2.warn("appUrlController", "webAct.elementAvailable");
        return false;
    }

    /**
     * An option is visible if either the controller or the base activity says so. The four
     * option-state methods above build on this result.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        if(this.appUrlController!=null){
            boolean inherited = this.appUrlController.isVisible(optionId);
            if(!inherited){
                inherited = super.isOptionVisible(optionId);
            }
            return inherited;
        }
        Log2.warn("appUrlController", "webappurlactivity.isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    /**
     * The base activity handles the result first, then the controller always receives it as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(this.appUrlController!=null){
            this.appUrlController.handleActivityResult(requestCode, resultCode, data);
        }else{
            Log2.warn("appUrlController", "webAct.onActivityResult");
        }
    }
    /**
     * If the controller reports that it consumed the back press, the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if(this.appUrlController!=null){
            if(this.appUrlController.handleBack()){
                return;
            }
        }else{
            Log2.warn("appUrlController", "webAct.onBackPressed");
        }
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {

    }

    /**
     * The base activity sees the permission result first, then the controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(this.appUrlController!=null){
            this.appUrlController.handlePermissionResult(requestCode, permissions, grantResults);
        }else{
            Log2.warn("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.appUrlController!=null){
            this.appUrlController.resume();
        }
    }

    /**
     * Null strings are stored as "", so a null element name or avatar URL comes back as "" after a
     * restore rather than null. The element ids use the same "catalog:element" form that
     * parseElement reads, and are written only when an element exists.
     */
    @Override
    public void saveInstanceParams(Bundle outState) {
        if (outState == null) {
            return;
        }
        try {
            ExtrasHelper.putStringValue(outState, "web_app_title_param", StringUtils.valueOrDefault( this.title,""));
            ExtrasHelper.putStringValue(outState, "web_app_start_url_param", StringUtils.valueOrDefault( this.startUrl,""));
            ExtrasHelper.putStringValue(outState, "web_app_tag_for_log_param", StringUtils.valueOrDefault( this.logTag,""));
            ExtrasHelper.putStringValue(outState, "web_app_own_urls_param", StringUtils.valueOrDefault( this.ownUrls,""));
            ExtrasHelper.putBooleanValue(outState, "web_app_need_token_param", this.needToken);
            ExtrasHelper.putBooleanValue(outState, "web_app_show_error_as_dialog_param", this.showErrorAsDialog);
            ExtrasHelper.putStringValue(outState, "web_app_element_name_param", StringUtils.valueOrDefault( this.elementName,""));
            ExtrasHelper.putStringValue(outState, "web_app_element_avatar_url_param", StringUtils.valueOrDefault( this.elementAvatarUrl,""));
            if(this.element!=null){
                ExtrasHelper.putStringValue(outState, "web_app_element_ids_param", String.format("%d:%d",this.element.getCatalogId(),this.element.getId()));
            }
            ExtrasHelper.putBooleanValue(outState, "web_app_back_is_arrow_param", this.backIsArrow);
            ExtrasHelper.putBooleanValue(outState, "web_app_register_user_param", this.registerUser);

            ExtrasHelper.putBooleanValue(outState, "web_app_element_captions_like_in_activity" ,this.elementCaptionsLikeInActivity);
            ExtrasHelper.putBooleanValue(outState, "web_app_element_status_like_in_activity" ,this.elementStatusLikeInActivity);
            ExtrasHelper.putBooleanValue(outState, "web_app_open_in_app", this.openInApp);
        }catch (Exception ex){

        }
    }

    /**
     * For the four chained ids, the menu model is built from the computed visible, allowed,
     * selectable and active states. All other ids go to the base activity.
     */
    @Override
    public MenuItemModel getOptionItem(int optionId) {
        switch (optionId){
            case 10026:
            case 10027:
            case 10028:
            case 10029:{
                boolean visible = canShowOption(optionId);
                boolean allowed = isOptionAllowedForElement(optionId);
                boolean canSelect = isOptionSelectable(optionId);
                boolean active = isOptionActive(optionId);
                MenuItemModel model = createOptionItem(optionId, visible, canSelect, active, null, null,false, false, false, allowed);
                return model;
            }
        }
        return super.getOptionItem(optionId);
    }

    /**
     * The ids are appended in chain order. A null list is ignored, and nothing checks whether the
     * ids are already in the list.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> ids) {
        if(ids==null){
            return;
        }
        ids.add(10026);
        ids.add(10027);
        ids.add(10028);
        ids.add(10029);
    }

    /**
     * Without a controller, sending a log is refused.
     */
    @Override
    public boolean canSendLog() {
        if (this.appUrlController!=null) {
            return this.appUrlController.canSendLogNow();
        }else {
            Log2.warn("appUrlController", "webAct.ownSendLog");
            return false;
        }
    }

    /**
     * Builds one line with each setting as key=value. Null strings print as "(null)", and the
     * element prints as "catalog:element" or "no_element".
     */
    @Override
    public String getLogDescription() {
        String element = "no_element";
        if (this.element != null) {
            element = String.format("element=%d:%d", this.element.getCatalogId(), this.element.getId());
        }
        String result =  String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.valueOrDefault(title, "(null)"),
                StringUtils.valueOrDefault(startUrl, "(null)"),
                String.valueOf(this.needToken),
                String.valueOf(this.showErrorAsDialog),
                StringUtils.valueOrDefault(elementName, "(null)"),
                StringUtils.valueOrDefault(elementAvatarUrl, "(null)"),
                element,
                String.valueOf(this.backIsArrow),
                String.valueOf(this.registerUser),
                String.valueOf(this.elementCaptionsLikeInActivity),
                String.valueOf(this.elementStatusLikeInActivity)
        );
        return result;
    }

    /**
     * The controller gets the click first. The base activity handles it only if the controller did
     * not.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean inherited = false;
        if (this.appUrlController!=null) {
            inherited = this.appUrlController.processOption(optionId);
        }else {
            Log2.warn("appUrlController", "webappurlactivity.processOptionClick");
        }

        if(!inherited){
            inherited = super.processOptionClick(optionId);
        }
        return inherited;
    }
}
