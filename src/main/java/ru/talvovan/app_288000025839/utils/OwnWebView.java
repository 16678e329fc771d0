package ru.talvovan.app_288000025839.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.io.StringUtils;
import app.job.AppLog;
import app.ui.Log2;
import app.ui.UrlRouter;
import app.ui.WebErrorUtils;

/**
 * The app's WebView: JavaScript and storage on, the app's User-Agent mark, the auth token added to the app's own
 * pages, link clicks offered to the app first, and page events (progress, errors, downloads, page messages) reported.
 */
public class OwnWebView extends WebView {

    private static final String TAG = "OwnWebView";

    /** The name under which pages reach the app: {@code TalvovanApp.postMessage(json)}. */
    public static final String JS_BRIDGE_NAME = "TalvovanApp";

    /** Decides which pages are the app's own (they get the token and may talk to the app). */
    public interface UrlCheckerInterface {
        default boolean isOurUrl(String url) {
            return UrlRouter.isSiteUrl(url);
        }
    }

    /** Gets a link the user follows; true when the app has handled it and the view must not load it. */
    public interface UrlProcessedInterface {
        boolean processUrl(String link);
    }

    /** Page events; every method runs on the main thread. */
    public interface PageListener {
        default void onPageStarted(String url) { }

        default void onPageFinished(String url) { }

        default void onProgress(int percent) { }

        /** The main page failed: a network error (code < 0) or an HTTP status (code >= 400). */
        default void onPageError(String url, int code, String description) { }

        default void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType) { }

        /** A message the page sent through the JS bridge (only from the app's own pages). */
        default void onPageMessage(String message) { }

        /** The page asks for files (an input of type file); true when the chooser was started. */
        default boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            return false;
        }
    }

    /** The activity the view works for (opens links and choosers). */
    public Activity parentActivity;

    private UrlCheckerInterface urlChecker = new UrlCheckerInterface() { };
    private UrlProcessedInterface urlProcessed;
    private PageListener pageListener;
    private boolean needToAutoAddToken = false;
    private boolean initialized = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets up settings, clients and the JS bridge; later calls do nothing. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        WebSettings settings = getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            String userAgent = settings.getUserAgentString();
            if (userAgent == null || !userAgent.endsWith(" SampleClient")) {
                settings.setUserAgentString(StringUtils.orDefault(userAgent, "") + " SampleClient");
            }
        }

        setWebViewClient(new OwnClient());
        setWebChromeClient(new OwnChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (pageListener != null) {
                    pageListener.onDownloadRequested(url, userAgent, contentDisposition, mimeType);
                }
            }
        });
        addJavascriptInterface(new Bridge(), JS_BRIDGE_NAME);
    }

    public void setOurUrlCheckerInterface(UrlCheckerInterface checker) {
        this.urlChecker = checker != null ? checker : new UrlCheckerInterface() { };
    }

    public void setUrlProcessedInterface(UrlProcessedInterface processed) {
        this.urlProcessed = processed;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    /** When on, the app's own pages are loaded with the user's auth token. */
    public void setNeedToAutoAddToken(boolean need) {
        this.needToAutoAddToken = need;
    }

    public boolean isOurUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            return urlChecker.isOurUrl(url);
        } catch (Exception e) {
            Log2.warn(TAG, "isOurUrl failed: " + e.getMessage());
            return false;
        }
    }

    /** {@code url} with the auth token when the token is to be added, the page is ours and a token exists. */
    public String withToken(String url) {
        if (!needToAutoAddToken || StringUtils.isEmpty(url) || StringUtils.containsParam(url, "auth_token")) {
            return url;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return url;
        }
        if (!isOurUrl(url)) {
            return url;
        }
        String token = AppLog.getToken();
        if (token == null) {
            return url;
        }
        return StringUtils.appendParam(url, "auth_token", token);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(withToken(url));
    }

    // whether a link the page follows stays in this view
    private boolean overrideLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        if (urlProcessed != null) {
            try {
                if (urlProcessed.processUrl(url)) {
                    return true;
                }
            } catch (Exception e) {
                Log2.warn(TAG, "processUrl failed: " + e.getMessage());
            }
        }
        String withToken = withToken(url);
        if (!withToken.equals(url)) {
            view.loadUrl(withToken);
            return true;
        }
        return false;
    }

    private class OwnClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null) {
                return false;
            }
            // sub-frames load by themselves
            if (!request.isForMainFrame()) {
                return false;
            }
            return overrideLoading(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (pageListener != null) {
                pageListener.onPageStarted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (pageListener != null) {
                pageListener.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request == null || !request.isForMainFrame() || pageListener == null) {
                return;
            }
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null ? error.getErrorCode() : ERROR_UNKNOWN;
            String description = error != null ? WebErrorUtils.getErrorDescription(error, "") : "";
            pageListener.onPageError(String.valueOf(request.getUrl()), code, description);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // newer systems report through the WebResourceRequest variant
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || pageListener == null) {
                return;
            }
            pageListener.onPageError(failingUrl, errorCode, description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request == null || !request.isForMainFrame() || errorResponse == null || pageListener == null) {
                return;
            }
            pageListener.onPageError(String.valueOf(request.getUrl()), errorResponse.getStatusCode(),
                    WebErrorUtils.getResponseReason(errorResponse, ""));
        }
    }

    private class OwnChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (pageListener != null) {
                pageListener.onProgress(newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (pageListener != null && pageListener.onShowFileChooser(filePathCallback, fileChooserParams)) {
                return true;
            }
            return false;
        }
    }

    /** What pages call as {@code TalvovanApp.postMessage(text)}; runs on a WebView thread. */
    private class Bridge {

        @JavascriptInterface
        public void postMessage(final String message) {
            deliver(message);
        }

        @JavascriptInterface
        public void onResponse(final String response) {
            deliver(response);
        }

        private void deliver(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // only the app's own pages may talk to the app
                    if (pageListener == null || !isOurUrl(getUrl())) {
                        Log2.warn(TAG, "page message ignored from " + StringUtils.displayUrl(getUrl()));
                        return;
                    }
                    pageListener.onPageMessage(message);
                }
            });
        }
    }
}
