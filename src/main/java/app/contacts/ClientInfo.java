/*
 * Holds mutable static tags and builds fixed-prefix upper and lower tags with an optional suffix.
 * App and SDK tags are returned only when AccessControl allows; otherwise they come back empty.
 */
package app.contacts;

import app.db.AccessControl;
import app.io.StringUtils;

public class ClientInfo
{
    public static String sdkTag = "";
    public static String appTag = "";
    public static String suffix = "";

    public static String getUpperTag() {
        return "CLIENTAPP" + StringUtils.getOrDefault(suffix, "");
    }
    public static String getLowerTag() {
        return "clientapp" + StringUtils.getOrDefault(suffix, "");
    }
    public static String getAppTag() {
        return AccessControl.isAllowed() ? appTag : "";
    }
    public static String getSdkTag() {
        return AccessControl.isAllowed() ? sdkTag : "";
    }
}
