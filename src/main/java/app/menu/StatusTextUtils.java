/*
 * Maps presence states, given as names or integer codes, to Russian labels and to icon layer
 * strings. The three code-based methods share one table, 1 offline, 2 away, 3 na, 4 dnd, 5
 * offline_all, and send any other code to "online". Labels for away and na take a feminine form
 * when the current session says so.
 */
package app.menu;

import app.job.Session;

public class StatusTextUtils {

    /**
     * Without a session the masculine forms are used.
     */
    public static String statusText(String statusString) {

        boolean isFemale = false;

        if (Session.getCurrent() != null) {
            isFemale = Session.getCurrent().isFemale();
        }

        return statusTextFor(statusString, isFemale);
    }

    /**
     * Null and unlisted names, "offline" included, give "Не в сети" (offline).
     */
    public static String statusTextFor(String statusString, boolean isFemale) {

        String statusText = "Не в сети";

        if (statusString != null) {
            switch (statusString) {
                case "online":
                    statusText = "В сети";
                    break;
                case "away":
                    statusText = isFemale ? "Неактивна" : "Неактивен";
                    break;
                case "na":
                    statusText = isFemale ? "Отошла" : "Отошел";
                    break;
                case "dnd":
                    statusText = "Не беспокоить";
                    break;
                case "offline_all":
                    statusText = "Не в сети везде";
                    break;
            }
        }

        return statusText;
    }

    /**
     * Code 1 maps to "offline", which falls to the default offline label.
     */
    public static String statusTextByCode(int statusCode) {
        String statusString = "online";

        switch (statusCode)
        {
            case 1: statusString = "offline"; break;
            case 2: statusString = "away"; break;
            case 3: statusString = "na"; break;
            case 4: statusString = "dnd"; break;
            case 5: statusString = "offline_all"; break;
        }

        return statusText(statusString);
    }

    public static String statusIconUrl(String statusString, boolean scaledIcon) {
        String scaleSuffix = "";
        if (scaledIcon) scaleSuffix += "_scale=2f";

        String iconUrl = "$user_image;@drawable;vmg_linestatus_online" + scaleSuffix;

        // "offline" and unknown names return early; the unknown icon never gets the scale suffix.
        if (statusString.equals("offline")) return "$user_image;@drawable;vmg_linestatus_offline" + scaleSuffix;
        else if (statusString.equals("away")) iconUrl = iconUrl +";"+ "vmg_linestatus_away*scale=1.5f*ALIGN=BR";
        else if (statusString.equals("na")) iconUrl = iconUrl +";"+ "vmg_linestatus_na*scale=1.5f*ALIGN=BR";
        else if (statusString.equals("dnd")) iconUrl = iconUrl +";"+ "vmg_linestatus_dnd*scale=1.5f*ALIGN=BR";
        else if (statusString.equals("offline_all")) iconUrl = iconUrl +";"+ "vmg_linestatus_unknown";
        else if (statusString.equals("online")) { /* online keeps the base icon */ }
        else return "$user_image;@drawable;vmg_linestatus_unknown";

        return iconUrl;
    }

    public static String statusIconUrlByCode(int statusCode, boolean scaledIcon) {
        String statusString = "online";

        switch (statusCode)
        {
            case 1: statusString = "offline"; break;
            case 2: statusString = "away"; break;
            case 3: statusString = "na"; break;
            case 4: statusString = "dnd"; break;
            case 5: statusString = "offline_all"; break;
        }

        return statusIconUrl(statusString, scaledIcon);
    }

    public static String statusNameByCode(int statusCode) {
        String statusString = "online";

        switch (statusCode)
        {
            case 1: statusString = "offline"; break;
            case 2: statusString = "away"; break;
            case 3: statusString = "na"; break;
            case 4: statusString = "dnd"; break;
            case 5: statusString = "offline_all"; break;
        }

        return statusString;
    }
}
