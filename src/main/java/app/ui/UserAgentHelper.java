/*
 * Sets a connection's User-Agent to its existing or a platform default value with the SampleClient
 * tag appended.
 */
package app.ui;

import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import app.io.StringUtils;
import app.job.AppLog;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * дописывает метку клиента к User-Agent соединения
 */
public class UserAgentHelper {

    /**
     * @param connection       соединение
     */
    public static void applyUserAgent(HttpURLConnection connection) {
        if (connection == null)
            return;

        String userAgent = connection.getRequestProperty("User-Agent");
        String result = null;

        // Falls back to the http.agent system property when the connection has no User-Agent of
        // its own.
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = null;
            try {
                userAgent = System.getProperty("http.agent");
            } catch (Exception ex) {
            }
        }

        // The WebView default is tried only when both earlier sources are empty and the SDK is 17
        // or newer.
        if (StringUtils.isEmpty(userAgent) && AppLog.isSdkAtLeast(17)) {
            try {
                result = WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
            }
            catch (Exception ex) {
            }
        } else
            result = userAgent;

        // A value X becomes X SampleClient.
        connection.setRequestProperty("User-Agent", StringUtils.orDefault(result, "") + " SampleClient");
    }
}
