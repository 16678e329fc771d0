package ru.talvovan.app_288000025839.utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.contacts.Element;
import app.db.Database;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.MessageBus;
import app.ui.ServerUrls;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.WebAppUrlActivity;

/**
 * The current user's own lists kept on the device: the blacklist (ids of the users whose messages are hidden),
 * stored as the comma-separated preference "blacklist_ids"; and the complaint form of the portal.
 */
public class UserUtils {

    static final String PREF_BLACKLIST = "blacklist_ids";

    /** The blacklisted users' ids (catalog 2), as last read by refresh(). */
    public static volatile HashSet<Integer> blacklistIds = new HashSet<>();

    /** Reads the current user's blacklist again and tells the screens (RM_USER_BLACKLIST_CHANGED). */
    public static void refresh() {
        HashSet<Integer> ids = new HashSet<>();
        String stored = Database.Preferences.getString(PREF_BLACKLIST, "");
        if (stored != null) {
            for (String part : stored.split(",")) {
                int id = StringUtils.parseInt(part.trim(), 0);
                if (id > 0) ids.add(id);
            }
        }
        blacklistIds = ids;
        MessageBus.send(153, ids.size(), 0, null);
    }

    /** Whether the user (its id in catalog 2) is in the current user's blacklist. */
    public static boolean isBlacklisted(int userId) {
        HashSet<Integer> ids = blacklistIds;
        return ids != null && ids.contains(userId);
    }

    /** How many times the user is listed: 1 when blacklisted, else 0. */
    public static int getBlacklistCount(int userId) {
        return isBlacklisted(userId) ? 1 : 0;
    }

    /** What the blacklist can do with the user: 0 add, 1 remove, -1 nothing (no such user, or the current user). */
    public static int getBlacklistAction(int userId) {
        if (userId <= 0 || userId == Session.getCurrentUserId()) {
            return -1;
        }
        return isBlacklisted(userId) ? 1 : 0;
    }

    /** Adds the user to the blacklist or removes it, then tells the screens. */
    public static void setBlacklisted(int userId, boolean blacklisted) {
        if (userId <= 0) {
            return;
        }
        HashSet<Integer> ids = new HashSet<>(blacklistIds);
        boolean changed = blacklisted ? ids.add(userId) : ids.remove(userId);
        if (changed) {
            store(ids);
        }
    }

    /** Empties the blacklist. */
    public static void clearBlacklist() {
        store(new HashSet<Integer>());
    }

    private static void store(HashSet<Integer> ids) {
        ArrayList<Integer> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (Integer id : sorted) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        Database.Preferences.putString(PREF_BLACKLIST, sb.toString());
        refresh();
    }

    /**
     * Opens the complaint form of the portal about an element (a user, or one of its messages when messageRef is
     * given: "serial:number"); source says where the complaint comes from (e.g. "ms_user"). backIsArrow: the form's
     * back button returns to the screen it was opened from.
     */
    public static void openComplaint(BaseActivity activity, Element element, boolean backIsArrow, String messageRef,
                                     String source) {
        if (element == null || !BaseActivity.isActive(activity)) {
            return;
        }
        String url = AppLog.resolveUrl(ServerUrls.getComplainUrl());
        url = StringUtils.addParam(url, "minitel", element.getKey());
        if (!StringUtils.isEmpty(source)) {
            url = StringUtils.addParam(url, "source", source);
        }
        if (!StringUtils.isEmpty(messageRef)) {
            url = StringUtils.addParam(url, "message", messageRef);
        }
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", "Жалоба");
        intent.putExtra("web_app_start_url_param", url);
        intent.putExtra("web_app_tag_for_log_param", "complain");
        intent.putExtra("web_app_element_ids_param", element.getKey());
        intent.putExtra("web_app_element_name_param", element.getDisplayName());
        intent.putExtra("web_app_back_is_arrow_param", backIsArrow);
        BaseActivity.startActivityLogged(activity, intent, "uu:complain " + element.getKey());
    }
}
