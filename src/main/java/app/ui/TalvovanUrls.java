package app.ui;

/**
 * The server URL helpers under the name some callers use; the URLs themselves are built by {@link ServerUrls}.
 */
public class TalvovanUrls {

    /** The URL with the auth_token placeholder parameter added (filled in by AppLog.prepareUrl). */
    public static String withAuthToken(String url) {
        return ServerUrls.withAuthToken(url);
    }

    /** The URL asking for an element's settings page (placeholders __ITEM_ID__ and __ITEM_TYPE__). */
    public static String getEditSettingsUrl() {
        return ServerUrls.getEditSettingsUrl();
    }
}
