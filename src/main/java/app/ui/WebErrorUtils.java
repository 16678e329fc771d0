/*
 * Each getter returns the caller's fallback when the device's SDK level is below the level that
 * added the accessor, and otherwise reads the value from the WebView object.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Helpers for WebView resource classes that call newer APIs
 * only under SDK_INT checks.
 */
public class WebErrorUtils {

    public static String getErrorDescription(WebResourceError errorObj, String fallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return fallback;
        }
        CharSequence description = errorObj.getDescription();
        // A null description also yields the fallback.
        return description != null ? description.toString() : fallback;
    }

    public static String getResponseReason(WebResourceResponse response, String fallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return fallback;
        }
        // Unlike the other getters, a null reason phrase comes back as null, not as the fallback.
        return response.getReasonPhrase();
    }

    public static String getRequestHost(WebResourceRequest request, String fallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return fallback;
        }
        Uri resourceUrl = request.getUrl();
        // A missing URL gives the fallback; a URL without a host gives null from getHost.
        return resourceUrl != null ? resourceUrl.getHost() : fallback;
    }

    public static void setBackgroundSafe(View view, android.graphics.drawable.Drawable drawable) {
        // A null view is ignored; setBackground takes the same path.
        if (view == null) {
            return;
        }
        view.setBackground(drawable);
    }

    public static void setBackground(View view, android.graphics.drawable.Drawable drawable) { setBackgroundSafe(view, drawable); }
}
