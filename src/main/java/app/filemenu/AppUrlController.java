package app.filemenu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.Element;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.AppLinkResolver;
import app.ui.HomepageConfig;
import app.ui.SendReportDialog;
import app.ui.UrlClickHandler;
import app.ui.UrlRouter;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.OwnWebView;

/**
 * Runs one web page in an {@link OwnWebView}: loading (with the auth token for the app's own pages), the error panel
 * with retry / network settings / send log, downloads, file choosers, page messages, the element header and the
 * page's menu options. Used by the in-app web screen and, in homepage mode, by the start page.
 */
public class AppUrlController implements View.OnClickListener {

    /** Gets what the page sends: followed links and JS-bridge messages; true when handled. */
    public interface ResponseListener {
        default boolean handleUrl(String url) {
            return false;
        }

        /** A JSON answer the page posts (e.g. the result of a registration form). */
        default boolean onResponse(String response) {
            return false;
        }
    }

    /** The header's picture. */
    public interface IconProvider {
        Drawable getIcon();
    }

    /** The header's caption and second line. */
    public interface CaptionProvider {
        String getCaption();

        String getSubCaption();
    }

    // page options of the web screen's menu
    private static final int OPTION_INFO = 10026;
    private static final int OPTION_RELOAD = 10027;
    private static final int OPTION_OPEN_IN_BROWSER = 10028;
    private static final int OPTION_COPY_LINK = 10029;

    // messages
    private static final int RM_AUTH_FOR_WEB_URL = 193;
    private static final int RM_RELOAD_WEB_PAGE = 194;
    private static final int RM_SEND_URL_TO_EXTERNAL_BROWSER = 195;

    private static final int REQUEST_FILE_CHOOSER = 5021;
    private static final int REQUEST_DOWNLOAD_PERMISSION = 5022;

    private String startUrl;
    private String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private String title;
    private final String elementName;
    private final String elementAvatarUrl;
    private Element element;
    private final ResponseListener responseListener;
    private final IconProvider iconProvider;
    private final CaptionProvider captionProvider;
    private final boolean elementStatusLikeInActivity;
    private final boolean openInApp;
    private boolean homepageMode = false;

    // page views
    private Activity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private ImageView errorImg;
    private TextView errorCaptionText;
    private TextView errorText;
    private Button btnRetry;
    private Button btnNetSettings;
    private Button btnSendLog;
    private Button btnReload;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private ImageView downloadsClose;
    private View.OnClickListener host;

    // header views
    private TextView titleView;
    private ImageView photoView;
    private ImageView statusView;
    private ImageView draftView;
    private ImageView alarmView;
    private ImageView typingView;
    private View[] extraHeaderViews = new View[0];
    private TextView nameView;
    private TextView exStatusView;

    // state
    private String loadedUrl = null;
    private String currentUrl = null;
    private boolean loading = false;
    private boolean errorShown = false;
    private int errorCode = 0;
    private String errorDescription = null;
    private String errorUrl = null;
    private AlertDialog errorDialog = null;
    private ValueCallback<Uri[]> fileCallback = null;
    private String[] pendingDownload = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loadScheduled = false;
    private boolean forceScheduled = false;
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadScheduled = false;
            boolean force = forceScheduled;
            forceScheduled = false;
            loadTarget(force);
        }
    };

    /**
     * @param startUrl                    the page to open ("" in homepage mode: the configured homepage)
     * @param ownUrls                     further sites counted as the app's own (hosts or URL prefixes, comma separated)
     * @param logTag                      tag of the log lines
     * @param needToken                   the app's own pages get the user's auth token
     * @param showErrorAsDialog           a failed page is reported in a dialog instead of the error panel
     * @param title                       the page's title for the action bar
     * @param elementName                 the element's name for the header
     * @param elementAvatarUrl            the element's picture for the header
     * @param element                     the element the page belongs to, or null
     * @param elementStatusLikeInActivity the header shows the element's second line
     * @param openInApp                   links to other sites stay in this page instead of the browser
     */
    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog,
                            String title, String elementName, String elementAvatarUrl, Element element,
                            ResponseListener responseListener, IconProvider iconProvider, CaptionProvider captionProvider,
                            boolean elementStatusLikeInActivity, boolean openInApp) {
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = StringUtils.isEmpty(logTag) ? "AppUrl" : logTag;
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.elementName = elementName;
        this.elementAvatarUrl = elementAvatarUrl;
        this.element = element;
        this.responseListener = responseListener;
        this.iconProvider = iconProvider;
        this.captionProvider = captionProvider;
        this.elementStatusLikeInActivity = elementStatusLikeInActivity;
        this.openInApp = openInApp;
    }

    /** Homepage mode: no element header, and an empty page address means the organisation's configured homepage. */
    public void setHomepageMode(boolean homepageMode) {
        this.homepageMode = homepageMode;
    }

    //region Views

    /**
     * Takes the page's views (any may be null except the web view) and sets the web view up.
     *
     * @param zoomEnabled the page shows the built-in zoom controls
     * @param host        the fragment or activity showing the page: gets the clicks the controller does not handle,
     *                    and a fragment starts the file chooser so that the result comes back to it
     */
    public void bindViews(Activity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImg,
                          TextView errorCaptionText, TextView errorText, Button btnRetry, Button btnNetSettings,
                          Button btnSendLog, ImageView progressImage, SwipeRefreshLayout swipeRefreshLayout,
                          LinearLayout downloadsLayout, TextView downloadsText, ImageView downloadsClose,
                          boolean zoomEnabled, View.OnClickListener host, Button btnReload) {
        this.activity = activity != null ? activity : findActivity(webView != null ? webView.getContext() : null);
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorImg = errorImg;
        this.errorCaptionText = errorCaptionText;
        this.errorText = errorText;
        this.btnRetry = btnRetry;
        this.btnNetSettings = btnNetSettings;
        this.btnSendLog = btnSendLog;
        this.progressImage = progressImage;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.downloadsClose = downloadsClose;
        this.host = host;
        this.btnReload = btnReload;

        setClickListener(btnRetry);
        setClickListener(btnNetSettings);
        setClickListener(btnSendLog);
        setClickListener(btnReload);
        setClickListener(downloadsText);
        setClickListener(downloadsClose);
        if (downloadsLayout != null) {
            downloadsLayout.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }

        if (webView == null) {
            Log2.warn(logTag, "bindViews: no web view");
            return;
        }
        webView.parentActivity = this.activity;
        webView.initialize();
        if (webView.getSettings() != null) {
            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        }
        webView.setNeedToAutoAddToken(needToken);
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {
            @Override
            public boolean isOurUrl(String url) {
                return isOwnUrl(url);
            }
        });
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {
            @Override
            public boolean processUrl(String link) {
                return processLink(link);
            }
        });
        webView.setPageListener(new PageEvents());
    }

    // the activity a view was inflated in
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void setClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Takes the header views of the web screen's action bar and fills them: caption, picture, second line;
     * presence, draft, alarm and typing marks (and the three unused slots) are hidden, a page has none.
     */
    public void layoutHeader(TextView titleView, ImageView photoView, ImageView statusView, ImageView draftView,
                             ImageView alarmView, ImageView typingView, View extra1, View extra2, View extra3,
                             TextView nameView, TextView exStatusView) {
        this.titleView = titleView;
        this.photoView = photoView;
        this.statusView = statusView;
        this.draftView = draftView;
        this.alarmView = alarmView;
        this.typingView = typingView;
        this.extraHeaderViews = new View[]{extra1, extra2, extra3};
        this.nameView = nameView;
        this.exStatusView = exStatusView;
        if (photoView != null) {
            photoView.setOnClickListener(this);
        }
        applyHeader();
    }

    /** Fills the header again (the element or the page title may have changed). */
    public void refresh() {
        applyHeader();
    }

    private void applyHeader() {
        hide(statusView);
        hide(draftView);
        hide(alarmView);
        hide(typingView);
        for (View view : extraHeaderViews) {
            hide(view);
        }

        String caption = captionProvider != null ? captionProvider.getCaption() : elementName;
        if (StringUtils.isEmpty(caption) && element != null) {
            caption = element.getDisplayName();
        }
        if (StringUtils.isEmpty(caption)) {
            caption = pageTitle();
        }

        if (nameView != null) {
            nameView.setText(StringUtils.orDefault(caption, ""));
        } else if (titleView != null) {
            titleView.setText(pageTitle());
        }

        if (exStatusView != null) {
            String sub = captionProvider != null && elementStatusLikeInActivity ? captionProvider.getSubCaption() : null;
            if (StringUtils.isEmpty(sub)) {
                exStatusView.setVisibility(View.GONE);
            } else {
                exStatusView.setText(sub);
                exStatusView.setVisibility(View.VISIBLE);
            }
        }

        if (photoView != null) {
            Drawable icon = null;
            try {
                if (iconProvider != null) {
                    icon = iconProvider.getIcon();
                } else if (element != null) {
                    icon = Element.createDrawable(element);
                }
            } catch (Exception e) {
                Log2.warn(logTag, "header icon: " + e.getMessage());
            }
            if (icon != null) {
                photoView.setImageDrawable(icon);
                photoView.setVisibility(View.VISIBLE);
            } else {
                photoView.setVisibility(View.GONE);
            }
        }
    }

    // the given title, else the loaded page's own one
    private String pageTitle() {
        if (!StringUtils.isEmpty(title)) {
            return title;
        }
        if (webView != null && !StringUtils.isEmpty(webView.getTitle())) {
            return webView.getTitle();
        }
        return "";
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Whether the page belongs to an element, so the screen shows the element header. */
    public boolean isAvailable() {
        return !homepageMode && (element != null || !StringUtils.isEmpty(elementName));
    }

    //endregion

    //region Loading

    /** Opens the start page. */
    public void start() {
        loadTarget(true);
    }

    /**
     * Sets the page to show: its address ("" in homepage mode: the configured homepage), the sites counted as its
     * own, its title and element. A page other than the loaded one is loaded.
     */
    public void setPage(String url, String ownUrls, String title, Element element) {
        this.startUrl = StringUtils.orDefault(url, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.title = title;
        this.element = element;
        if (webView == null) {
            return;
        }
        String target = resolveTarget();
        if (!StringUtils.isEmpty(target) && !target.equals(loadedUrl)) {
            scheduleLoad(false);
        }
    }

    /** Loads the page again (force) or only when it is not the loaded one; calls in a row load once. */
    public void reload(boolean force) {
        scheduleLoad(force);
    }

    /** The screen is shown again. */
    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
        applyHeader();
    }

    private void scheduleLoad(boolean force) {
        forceScheduled |= force;
        if (!loadScheduled) {
            loadScheduled = true;
            handler.post(loadRunnable);
        }
    }

    // the address to show: the page's own, or in homepage mode the configured one
    private String resolveTarget() {
        String url = startUrl;
        if (StringUtils.isBlank(url) && homepageMode) {
            url = configuredHomepageUrl();
        }
        return StringUtils.isBlank(url) ? "" : StringUtils.normalizeUrl(url);
    }

    private static String configuredHomepageUrl() {
        try {
            if (!HomepageConfig.isExternalUrl()) {
                return "";
            }
            if ("url".equals(HomepageConfig.homepageType) && !StringUtils.isBlank(HomepageConfig.homepageUrl)) {
                return HomepageConfig.homepageUrl;
            }
            Element app = HomepageConfig.getHomepageApp();
            return app != null ? app.getProperty("app_url", "") : "";
        } catch (Exception e) {
            Log2.warn("AppUrl", "homepage url: " + e.getMessage());
            return "";
        }
    }

    private void loadTarget(boolean force) {
        if (webView == null) {
            return;
        }
        String target = resolveTarget();
        if (StringUtils.isEmpty(target)) {
            // nothing to show: no request is made
            Log2.info(logTag, "no page address");
            return;
        }
        if (!force && target.equals(loadedUrl)) {
            return;
        }
        loadedUrl = target;
        hideError();
        Log2.info(logTag, "load " + StringUtils.displayUrl(target));
        // OwnWebView adds the token to the app's own pages
        webView.loadUrl(target);
    }

    // the start page's site, the app's sites and the listed own sites
    private boolean isOwnUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String origin = StringUtils.normalizeOrigin(url);
        if (origin == null) {
            return false;
        }
        String startOrigin = StringUtils.normalizeOrigin(resolveTarget());
        if (origin.equals(startOrigin)) {
            return true;
        }
        if (UrlRouter.isSiteUrl(url)) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        for (String own : ownUrls.split("[,;\\s]+")) {
            if (own.length() == 0) {
                continue;
            }
            if (own.contains("://")) {
                if (url.toLowerCase().startsWith(own.toLowerCase()) && host != null
                        && host.equalsIgnoreCase(Uri.parse(own).getHost())) {
                    return true;
                }
            } else if (host != null) {
                String h = host.toLowerCase();
                String o = own.toLowerCase();
                if (h.equals(o) || h.endsWith("." + o)) {
                    return true;
                }
            }
        }
        return false;
    }

    // a link the page follows: the listener, other apps' schemes and foreign sites are handled here
    private boolean processLink(String link) {
        if (responseListener != null) {
            try {
                if (responseListener.handleUrl(link)) {
                    return true;
                }
            } catch (Exception e) {
                Log2.warn(logTag, "handleUrl: " + e.getMessage());
            }
        }
        String lower = link.toLowerCase();
        boolean web = lower.startsWith("http://") || lower.startsWith("https://");
        if (web && (openInApp || isOwnUrl(link))) {
            return false;
        }
        if (lower.startsWith("about:") || lower.startsWith("javascript:") || lower.startsWith("data:") || lower.startsWith("blob:")) {
            return false;
        }
        openOutside(link);
        return true;
    }

    // the app's link handling (app screens, mail, phone, browser) when there is one, else the system
    private void openOutside(String link) {
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseActivity) {
            UrlClickHandler.dispatchUrl(link, (BaseActivity) activity, webView, 0, 0, false, null, false);
            return;
        }
        startSafe(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private void startSafe(Intent intent) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log2.warn(logTag, "cannot start " + intent + ": " + e.getMessage());
            Toast.makeText(activity, "Нет приложения для этого действия", Toast.LENGTH_SHORT).show();
        }
    }

    // a page message: first as a link/command, then as an answer
    private void dispatchPageMessage(String message) {
        if (responseListener == null || message == null) {
            Log2.info(logTag, "page message without listener");
            return;
        }
        try {
            if (!responseListener.handleUrl(message)) {
                responseListener.onResponse(message);
            }
        } catch (Exception e) {
            Log2.warn(logTag, "page message: " + e.getMessage());
        }
    }

    private class PageEvents implements OwnWebView.PageListener {

        @Override
        public void onPageStarted(String url) {
            currentUrl = url;
            loading = true;
            errorShown = false;
            showProgress(true);
        }

        @Override
        public void onPageFinished(String url) {
            currentUrl = url;
            loading = false;
            showProgress(false);
            if (errorShown) {
                showError();
            } else {
                hideError();
            }
            applyHeader();
        }

        @Override
        public void onPageError(String url, int code, String description) {
            Log2.warn(logTag, String.format("page error %d %s > %s", code, StringUtils.displayUrl(url),
                    StringUtils.orDefault(description, "")));
            errorShown = true;
            errorCode = code;
            errorDescription = description;
            errorUrl = url;
            loading = false;
            showProgress(false);
            showError();
        }

        @Override
        public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType) {
            startDownload(url, userAgent, contentDisposition, mimeType);
        }

        @Override
        public void onPageMessage(String message) {
            dispatchPageMessage(message);
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            return startFileChooser(callback, params);
        }
    }

    private void showProgress(boolean on) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(on);
            return;
        }
        if (progressImage != null) {
            if (on) {
                progressImage.setVisibility(View.VISIBLE);
                RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                progressImage.startAnimation(rotate);
            } else {
                progressImage.clearAnimation();
                progressImage.setVisibility(View.GONE);
            }
        }
    }

    //endregion

    //region Errors

    private String errorCaption() {
        return "Не удалось загрузить страницу";
    }

    private String errorMessage() {
        StringBuilder sb = new StringBuilder();
        if (errorCode >= 400) {
            sb.append(String.format("Сервер ответил ошибкой %d.", errorCode));
        } else {
            sb.append("Проверьте подключение к интернету и повторите попытку.");
        }
        if (!StringUtils.isEmpty(errorDescription)) {
            sb.append("\n").append(errorDescription);
        }
        if (!StringUtils.isEmpty(errorUrl)) {
            sb.append("\n").append(StringUtils.displayUrl(errorUrl));
        }
        return sb.toString();
    }

    private void showError() {
        if (showErrorAsDialog && activity != null && !activity.isFinishing()) {
            showErrorDialog();
            return;
        }
        if (errorLayout == null) {
            return;
        }
        if (errorCaptionText != null) {
            errorCaptionText.setText(errorCaption());
        }
        if (errorText != null) {
            errorText.setText(errorMessage());
        }
        if (errorImg != null) {
            errorImg.setVisibility(View.VISIBLE);
        }
        if (btnNetSettings != null) {
            // settings help with network errors only
            btnNetSettings.setVisibility(errorCode >= 400 ? View.GONE : View.VISIBLE);
        }
        contentView().setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        try {
            errorDialog = new AlertDialog.Builder(activity)
                    .setTitle(errorCaption())
                    .setMessage(errorMessage())
                    .setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reload(true);
                        }
                    })
                    .setNegativeButton("Закрыть", null)
                    .create();
            errorDialog.show();
        } catch (Exception e) {
            Log2.warn(logTag, "error dialog: " + e.getMessage());
        }
    }

    private void hideError() {
        errorShown = false;
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        if (webView != null) {
            contentView().setVisibility(View.VISIBLE);
        }
        if (errorDialog != null) {
            try {
                errorDialog.dismiss();
            } catch (Exception e) {
                Log2.warn(logTag, "error dialog: " + e.getMessage());
            }
            errorDialog = null;
        }
    }

    // the web view, or the pull-to-refresh layout holding it
    private View contentView() {
        return swipeRefreshLayout != null ? swipeRefreshLayout : webView;
    }

    /** Sends the log with this page's state (the screen's own "send log"); true when the dialog was shown. */
    public boolean sendOwnLog() {
        if (!(activity instanceof AppCompatActivity) || activity.isFinishing()) {
            return false;
        }
        SendReportDialog.showReportDialog((AppCompatActivity) activity, describe(), false);
        return true;
    }

    public boolean canSendLogNow() {
        return sendOwnLog();
    }

    //endregion

    //region Downloads and files

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (activity == null || StringUtils.isEmpty(url)) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = new String[]{url, userAgent, contentDisposition, mimeType};
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_DOWNLOAD_PERMISSION);
            return;
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }
            if (!StringUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            String cookies = CookieManager.getInstance().getCookie(url);
            if (!StringUtils.isEmpty(cookies)) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Log2.info(logTag, "download " + StringUtils.displayUrl(url));
            showDownloadsPanel(fileName);
        } catch (Exception e) {
            Log2.warn(logTag, "download failed: " + e.getMessage());
            Toast.makeText(activity, "Не удалось загрузить файл", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDownloadsPanel(String fileName) {
        if (downloadsLayout == null) {
            Toast.makeText(activity, String.format("Загрузка файла «%s» начата", fileName), Toast.LENGTH_SHORT).show();
            return;
        }
        if (downloadsText != null) {
            downloadsText.setText(String.format("Загрузка файла «%s» начата. Открыть загрузки", fileName));
        }
        downloadsLayout.setVisibility(View.VISIBLE);
    }

    private boolean startFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (activity == null) {
            return false;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        Intent intent;
        if (params != null) {
            intent = params.createIntent();
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        try {
            if (host instanceof Fragment && ((Fragment) host).isAdded()) {
                ((Fragment) host).startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            } else {
                activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            }
            return true;
        } catch (Exception e) {
            Log2.warn(logTag, "file chooser: " + e.getMessage());
            fileCallback = null;
            return false;
        }
    }

    /** Delivers the chosen files to the page; true when the result was the page's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) {
            return false;
        }
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return onActivityResult(requestCode, resultCode, data);
    }

    /** Continues a download that waited for the storage permission. */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_DOWNLOAD_PERMISSION || pendingDownload == null) {
            return false;
        }
        String[] download = pendingDownload;
        pendingDownload = null;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload(download[0], download[1], download[2], download[3]);
        } else if (activity != null) {
            Toast.makeText(activity, "Нет разрешения на сохранение файла", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    //endregion

    //region Back, messages, options

    /** Goes back in the page's history; false when there is none. */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean handleBack() {
        return handleBackPressed();
    }

    // whether url is on the site of this page (messages about other pages are not ours)
    private boolean isThisPage(Object obj) {
        if (!(obj instanceof String) || webView == null) {
            return false;
        }
        String origin = StringUtils.normalizeOrigin((String) obj);
        if (origin == null) {
            return false;
        }
        return origin.equals(StringUtils.normalizeOrigin(currentUrl)) || origin.equals(StringUtils.normalizeOrigin(resolveTarget()));
    }

    /**
     * RM_AUTH_FOR_WEB_URL: the page asked for authorisation and there is no token, its origin is loaded as it is;
     * RM_SEND_URL_TO_EXTERNAL_BROWSER: the origin with the token is loaded; RM_RELOAD_WEB_PAGE reloads.
     */
    public boolean handleMessage(Message msg) {
        if (msg == null || webView == null) {
            return false;
        }
        switch (msg.what) {
            case RM_AUTH_FOR_WEB_URL:
            case RM_SEND_URL_TO_EXTERNAL_BROWSER:
                if (!isThisPage(msg.obj)) {
                    return false;
                }
                hideError();
                webView.loadUrl((String) msg.obj);
                return true;
            case RM_RELOAD_WEB_PAGE:
                if (msg.obj != null && !isThisPage(msg.obj)) {
                    return false;
                }
                reload(true);
                return true;
            default:
                return false;
        }
    }

    // the page's address without the token, for the browser and the clipboard
    private String pageUrl() {
        String url = !StringUtils.isEmpty(currentUrl) ? currentUrl : loadedUrl;
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        return removeParam(url, "auth_token");
    }

    private static String removeParam(String url, String name) {
        int query = url.indexOf('?');
        if (query < 0) {
            return url;
        }
        int hash = url.indexOf('#', query);
        String fragment = hash < 0 ? "" : url.substring(hash);
        String head = url.substring(0, query);
        String params = url.substring(query + 1, hash < 0 ? url.length() : hash);
        StringBuilder kept = new StringBuilder();
        for (String pair : params.split("&")) {
            if (pair.length() == 0 || pair.equals(name) || pair.startsWith(name + "=")) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(pair);
        }
        return kept.length() > 0 ? head + "?" + kept + fragment : head + fragment;
    }

    /** Whether the page offers the option (information, reload, open in browser, copy link). */
    public boolean isVisible(int optionId) {
        switch (optionId) {
            case OPTION_INFO:
                return element != null && !homepageMode;
            case OPTION_RELOAD:
                return webView != null;
            case OPTION_OPEN_IN_BROWSER:
            case OPTION_COPY_LINK:
                return pageUrl().length() > 0;
            default:
                return false;
        }
    }

    /** The caption of a page option, or null for other options. */
    public String getCaption(int optionId) {
        switch (optionId) {
            case OPTION_INFO:
                return "Информация";
            case OPTION_RELOAD:
                return "Обновить страницу";
            case OPTION_OPEN_IN_BROWSER:
                return "Открыть в браузере";
            case OPTION_COPY_LINK:
                return "Скопировать ссылку";
            default:
                return null;
        }
    }

    /** Runs a page option; false for other options. */
    public boolean processOption(int optionId) {
        switch (optionId) {
            case OPTION_INFO:
                openElementInfo();
                return true;
            case OPTION_RELOAD:
                reload(true);
                return true;
            case OPTION_OPEN_IN_BROWSER: {
                String url = pageUrl();
                if (url.length() > 0) {
                    startSafe(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
            case OPTION_COPY_LINK: {
                String url = pageUrl();
                if (url.length() > 0 && activity != null) {
                    StringUtils.copyToClipboard(activity, url, "web_app_url");
                    Toast.makeText(activity, "Ссылка скопирована в буфер", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            default:
                return false;
        }
    }

    // the element's information page in the app
    private void openElementInfo() {
        if (element == null || !(activity instanceof BaseActivity)) {
            return;
        }
        String url = UrlRouter.buildPageUrl(element, "info");
        if (url == null) {
            Log2.warn(logTag, "no info page for the element");
            return;
        }
        AppLinkResolver.openInnerLink(url, (BaseActivity) activity, false);
    }

    /** Describes the page for logs and reports. */
    public String describe() {
        return String.format("AppUrlController>tag=%s;homepage=%s;url=%s;loading=%s;error=%s",
                logTag,
                String.valueOf(homepageMode),
                StringUtils.displayUrl(!StringUtils.isEmpty(currentUrl) ? currentUrl : StringUtils.orDefault(loadedUrl, "")),
                String.valueOf(loading),
                errorShown ? String.format("%d %s", errorCode, StringUtils.orDefault(errorDescription, "")) : "none");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == btnRetry || v == btnReload) {
            reload(true);
        } else if (v == btnNetSettings) {
            startSafe(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } else if (v == btnSendLog) {
            sendOwnLog();
        } else if (v == downloadsText) {
            startSafe(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } else if (v == downloadsClose) {
            hide(downloadsLayout);
        } else if (isAvailable() && element != null) {
            // the element header
            openElementInfo();
        } else if (host != null) {
            host.onClick(v);
        }
    }

    //endregion
}
