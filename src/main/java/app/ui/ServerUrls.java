/*
 * Builds URL templates for the app's server requests. Most methods read an override from the
 * "REALTY_URLS" settings in Database or CatalogManager and fall back to a built-in default; in org
 * mode, getHost or a fixed org template changes the result. The string then passes through
 * withAuthToken and withAppName, which use appendQueryParam to add placeholder query parameters.
 * The returned strings still hold double-underscore tokens or format slots, and nothing here fills
 * them in.
 */
package app.ui;

import java.util.Map;

import app.contacts.CatalogManager;
import app.db.AccessControl;
import app.db.Database;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.Session;

/**
 * URL-строки для различных запросов к серверу.
 */
public class ServerUrls {

    /**
     * Each constant is a complete "name=__TOKEN__" pair that is appended as is, so the token
     * itself stays a placeholder in every returned URL.
     */
    public static final String authTokenParam = String.format("%s=%s", "auth_token", "__AUTH_TOKEN__");
    public static final String appNameParam = String.format("%s=%s", "app_name", "__APP_NAME__");
    public static final String runModeParam = String.format("%s=%s", "run_mode", "__RUN_MODE__");

    public static String getCreateChannelUrl() {
        String newUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_new_channel", String.format("https://%s/feeds/create", getHost()));
        return withAppName(appendQueryParam(withAuthToken(newUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getCreateOrgUrl() {
        String newUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_org_in_talvovan", String.format("https://%s/create/company", getHost()));
        return withAppName(appendQueryParam(withAuthToken(newUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getEditSettingsUrl() {
        // The default already has a query, so the auth_token and app_name pairs are joined with
        // "&" after the item placeholders.
        String tmpUrl = Database.getSetting("REALTY_URLS", "url_for_edit_settings", String.format("https://%s/user/can_manage-ctl?item_id=__ITEM_ID__&item_type=__ITEM_TYPE__", getHost()));
        return withAppName(withAuthToken(tmpUrl));
    }

    public static String getElementInfoUrl() {
        // Returned exactly as stored, with no auth_token or app_name appended, unlike most methods
        // here.
        String elementInfoUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_get_element_info", "https://m.portal.example/element-info?minitels=__MINITELS__");
        return elementInfoUrl;
    }

    public static String getAppInfoUrl() {
        String appInfoUrlTemplate = Database.getSetting("REALTY_URLS",
                "talvovan_url_for_get_app_info",
                "https://app.portal.example/api/check-app-version/?platform=__PLATFORM__&app_token=__APP_INFO_TOKEN__");
        // The default already has a query string, so both appended pairs follow the app_token
        // placeholder with "&".
        return withAppName(withAuthToken(appInfoUrlTemplate));
    }

    public static String getCatalogInfoUrl() {
        String catalogInfo = Database.getSetting("REALTY_URLS", "talvovan_url_for_get_catalog_info", "https://m.portal.example/__MINITEL__/catalog-info?hide_department_members_in_head=1");
        return withAppName(withAuthToken(catalogInfo));
    }

    public static String getCatalogMinitelInfoUrl() {
        // Org mode changes only the fallback, to a per-minitel subdomain; a stored setting is used
        // in either mode.
        String minitelInfo =
                Database.getSetting(
                        "REALTY_URLS",
                        "talvovan_url_for_get_catalog_minitel_info",
                        AccessControl.isOrgMode() ?
                                "https://__MINITEL__.m.portal.example/basic-info?minitels=__MINITELS_TO_GET__" :
                                "https://m.portal.example/basic-info?minitels=__MINITELS_TO_GET__"
                );
        return withAppName(withAuthToken(minitelInfo));
    }

    public static String getCatalogStructureUrl() {
        // As with minitel info, org mode moves the default onto the __MINITEL__ subdomain, and the
        // path still carries the minitel too.
        String structure =
                Database.getSetting(
                        "REALTY_URLS",
                        "talvovan_url_for_get_catalog_structure",
                        AccessControl.isOrgMode() ?
                                "https://__MINITEL__.m.portal.example/__MINITEL__/catalog-structure" :
                                "https://m.portal.example/__MINITEL__/catalog-structure"
                );
        return withAppName(withAuthToken(structure));
    }

    public static String getFeedMessagesUrl() {
        String feedMessages = Database.getSetting("REALTY_URLS", "talvovan_url_for_get_feed_messages", "https://m.portal.example/__FEED_MINITEL__/get-feed");
        // Only app_name is appended, with no auth token, so the feed request relies on whatever
        // the __FEED_MINITEL__ path provides.
        return withAppName(feedMessages);
    }

    public static String getSubjectsForPostUrl() {
        // The default template already includes auth_token, so withAuthToken leaves it unchanged
        // when containsParam finds the name.
        String url = Database.getSetting("REALTY_URLS", "url_for_get_subjects_for_post_material",
                String.format("https://%s/util/get.faces?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__&auth_token=__AUTH_TOKEN__",
                        getHost()));
        return withAppName(withAuthToken(url));
    }

    public static String getUnauthorizedContentUrl() {
        // Meant for content without a login: only app_name is appended.
        String url = Database.getSetting("REALTY_URLS", "talvovan_url_for_get_unauthorized_content", "https://m.portal.example/apps/get-default-content?minitel=__CONTENT_MINITEL__");
        return withAppName(url);
    }

    public static String getJoinEntityUrl() {
        String joinUrl = Database.getSetting("REALTY_URLS", "join_talvovan_entity_url", String.format("https://%s/feed/joinAction/__MINITEL__?join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__", getHost()));
        return withAppName(withAuthToken(joinUrl));
    }

    public static String getPostMaterialUrl() {
        String tmpUrl = Database.getSetting("REALTY_URLS", "url_for_post_material", String.format("https://%s/news-create-tpl?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&auth_token=__AUTH_TOKEN__",
                getHost()));
        return withAppName(withAuthToken(tmpUrl));
    }

    public static String getUploadFileUrl() {
        String uploadUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_upload_file", "https://m.portal.example/api/uploadfile");
        return withAppName(withAuthToken(uploadUrl));
    }

    public static String getWebRegistrationUrl() {
        // Only app_name is appended; the area placeholder stays for the caller.
        String url = Database.getSetting("REALTY_URLS", "url_for_web_registration", "https://m.portal.example/registration?area=__AREA__");
        return withAppName(url);
    }

    public static String getSubscribeCommunityUrl() {
        String subscribeCommunityUrl = Database.getSetting("REALTY_URLS",
                "talvovan_subscribe_community",
                "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__");
        // In org mode the stored setting is discarded and a fixed template with
        // org=__INNER_ORG_ID__ is used instead; otherwise the setting or its default applies.
        subscribeCommunityUrl = AccessControl.isOrgMode() ? "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : subscribeCommunityUrl;
        return withAppName(withAuthToken(subscribeCommunityUrl));
    }

    public static String getInviteUsersUrl() {
        // The catalog value is treated as tagged text, and TagParser then picks the invite element
        // from it. The same default covers both a missing catalog value and a missing element.
        String usersFromCatalog = CatalogManager.getSettingValue("RVS_SETTINGS_TYPE",
                "REALTY_URLS",
                "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__");
        String invUsersUrl = TagParser.getElementText(usersFromCatalog,
                "talvovan_invite_users_to_community",
                "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__");
        // Org mode ignores the catalog value entirely and adds the org placeholder.
        invUsersUrl = AccessControl.isOrgMode() ? "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : invUsersUrl;
        return withAppName(withAuthToken(invUsersUrl));
    }

    public static String getLoginUrl() {
        // Equivalent to buildLoginUrl(false), so it may return the registry login form.
        return buildLoginUrl(false);
    }

    public static String buildLoginUrl(boolean redirect) {
        // A String.format template whose %s slots the caller fills: type, srid, handle and pass in
        // this default form.
        String url = "https://m.portal.example/?module=api&action=xml-login-info&type=%s&srid=%s&handle=%s&pass=%s";
        // A redirect always gets the API form. Otherwise, when the API is not allowed, it switches
        // to the registry form, which has five %s slots, with area in the fourth.
        if (!redirect && !AccessControl.isApiAllowed()) {
            String sessionID = Session.sessionId; //no use
            url = "https://adm.backoffice.example/registry/?module=user_login&srid=%s&handle=%s&passwd=%s&area=%s%s";
        }
        // The appended "app_name=__APP_NAME__" has no '%', so it adds no format slot. It is joined
        // with "&" because the template already has a query.
        return withAppName(url);
    }

    public static String getTokenUrl() {
        // Uses %d slots, so the caller must format it with numeric user and session ids.
        String url = Database.getSetting("REALTY_URLS", "token",
                "https://adm.backoffice.example" + "/registry/?module=token&user_id=%d&session_id=%d");
        // Org mode swaps in the token_one_org module, which adds a third %d for the org and
        // ignores the stored setting.
        return withAppName(withAuthToken(AccessControl.isOrgMode() ? "https://adm.backoffice.example" + "/registry/?module=token_one_org&user_id=%d&session_id=%d&org=%d" : url));
    }

    public static String getPasswordRestoreUrl() {
        // Returned without auth_token or app_name; its backto value is already percent-encoded.
        return Database.getSetting("REALTY_URLS", "pwdrestore_url", "https://reg.portal.example/local/recovery?backto=http%3A%2F%2Fportal.example%2F");
    }


    public static String getSendFilesUrl() {
        // Reads the url_for_send_files entry from the catalog's REALTY_URLS setting, with the
        // uploads default when it is absent.
        String url = CatalogManager.getSettingValueFormatted("RVS_SETTINGS_TYPE", "REALTY_URLS", "url_for_send_files",
                "https://uploads.example/?module=mobile_uploadFile&user_id=__USER_ID__&session_id=__SESSION_ID__");
        return withAppName(withAuthToken(url));
    }

    public static String getLogsUrl() {
        // The default is a tagged string, so the tag is parsed in every case and the default path
        // resolves to the same address as the blank fallback.
        String url = CatalogManager.getSettingValue("RVS_SETTINGS_TYPE", "REALTY_URLS", "<logs_url>https://adm.backoffice.example/registry/user_logs.php</logs_url>");
        String res = "";
        if (url != null && url.length() > 0) {
            Map<String, String> info = TagParser.parseTagValues(url);
            res = StringUtils.valueOrDefault(info.get("logs_url"), "");
        }
        // A blank logs_url tag, or a missing tag (mapped to "" by valueOrDefault), falls back to
        // the fixed registry address.
        if (res.trim().length() == 0) {
            res = "https://adm.backoffice.example/registry/user_logs.php";
        }
        // This upgrades http to https; addresses already on https are untouched because "https:"
        // does not contain "http:".
        res = res.replace("http:", "https:");
        return res;
    }

    public static String getSolrSearchUrl() {
        String solrSearch = Database.getSetting("REALTY_URLS", "solrsearch",
                "https://adm.backoffice.example" + "/registry/?module=solrsearch");
        // Org mode replaces the setting with the one-org search module scoped by
        // org=__INNER_ORG_ID__.
        solrSearch = AccessControl.isOrgMode() ? "https://adm.backoffice.example/registry/?module=solrsearchone_org&org=__INNER_ORG_ID__" : solrSearch;
        return withAppName(withAuthToken(solrSearch));
    }

    /**
     * При регистрации проверяет, имеется ли уже пользователь с заданным email
     */
    public static String getCheckUserUrl() {
        // The template ends in "&email=", so the caller appends the address directly; no
        // auth_token is added.
        return ("https://adm.backoffice.example/registry/?module=checkuser&area=portal&" + appNameParam + "&email=").replace("http:", "https:");
    }

    public static String getCityUrl() {
        // Fixed template with no settings lookup, and no app_name appended.
        return "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    /**
     * Skipped when the URL already names app_name, so applying it more than once is harmless.
     */
    public static String withAppName(String url) {
        return appendQueryParam(url, "app_name", appNameParam);
    }

    /**
     * latin selects the region_part endpoint; otherwise the city endpoint is used with old=0.
     */
    public static String getRegionPartUrl(boolean latin) {
        return latin
                ?
                "https://reg.portal.example/local/region_part?region=__REGION_ID__"
                :
                "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0";
    }

    public static String withAuthToken(String url) {
        return appendQueryParam(url, "auth_token", authTokenParam);
    }

    public static String getRegionUrl() {
        return "https://reg.portal.example/local/region?country=__COUNTRY_ID__";
    }

    public static String appendQueryParam(String baseUrl, String paramName, String newParamName) {
        // Null or empty input is returned as is, so a missing setting never turns into a bare
        // "?app_name=..." URL.
        if (baseUrl == null || baseUrl.length() == 0) {
            return baseUrl;
        }
        // Prevents a second copy when a stored template already carries the parameter.
        if (StringUtils.containsParam(baseUrl, paramName)) {
            return baseUrl;
        }
        // "&" is used only when indexOfQuery reports a query start after position 0; otherwise the
        // pair opens the query with "?".
        return String.format("%s%s%s",
                baseUrl,
                StringUtils.indexOfQuery(baseUrl) > 0 ? "&" : "?",
                newParamName);
    }

    public static String getRegisterUserUrl() {
        String url = Database.getSetting("REALTY_URLS", "talvovan_reg_user", "https://reg.portal.example/local/reg?source=mobile&time=__TIME__"
                + "&key=__KEY__&area=__AREA__&is_first=1");
        // Guarantees the URL ends with is_first=1 even when a stored setting leaves it off.
        if (!url.endsWith("&is_first=1")) {
            url += "&is_first=1";
        }
        // Upgrades any http: occurrence to https:, and https: URLs stay as they are.
        url = url.replace("http:", "https:");
        return withAppName(url);
    }

    public static String getCounterUrl() {
        // Returned as stored, with no app_name or auth_token; the __COUNTER_ID__ and __TARGET_ID__
        // placeholders stay for the caller.
        return Database.getSetting("REALTY_URLS", "talvovan_url_for_counter", "https://top-fwz1.mail.ru/tracker?id=__COUNTER_ID__;e=__TARGET_ID__");
    }

    public static String getHost() {
        // In org mode the host itself holds the __INNER_MINITEL__ placeholder, so every
        // getHost-based default needs that token filled as well.
        return AccessControl.isOrgMode() ? "__INNER_MINITEL__.m.portal.example" : "m.portal.example";
    }

    public static String getAddAppUrl() {
        String url = Database.getSetting("REALTY_URLS", "talvovan_add_app",
                "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__");
        // As with community subscription, org mode drops the stored setting and uses a fixed
        // template with the org placeholder.
        url = AccessControl.isOrgMode() ? "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : url;
        return withAppName(withAuthToken(url));
    }

    /** Base of ElementRequestTask's queries (it appends &minitel=... or &talvovan_uniqname=...): the identifier resolve URL. */
    public static String getBaseUrl() { return getIdentifierResolveUrl(); }

    public static String getIdentifierResolveUrl() {
        String identifierResolveUrl = Database.getSetting("REALTY_URLS", "talvovan_identifier_resolve", "https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__");
        // Org mode ignores the stored setting and adds org=__INNER_ORG_ID__. getBaseUrl returns
        // this same result.
        identifierResolveUrl = AccessControl.isOrgMode() ? "https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : identifierResolveUrl;
        return withAppName(withAuthToken(identifierResolveUrl));
    }


    public static String getChangeUniqueNameUrl() {
        String defaultUrl = "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__";
        String url = CatalogManager.getSettingValue("RVS_SETTINGS_TYPE", "REALTY_URLS", defaultUrl);
        String changeUniqueNameUrl = TagParser.getElementText(url, "talvovan_change_community_unique_name", defaultUrl);
        // In org mode the built-in default plus the org parameter is used, ignoring any catalog
        // value.
        changeUniqueNameUrl = AccessControl.isOrgMode() ? defaultUrl + "&org=__INNER_ORG_ID__" : changeUniqueNameUrl;
        return withAppName(withAuthToken(changeUniqueNameUrl));
    }

    public static String getChangeHomepageUrl() {
        // Reads the url_for_change_homepage entry from the catalog's REALTY_URLS setting. The
        // default has no query, so the auth token opens it with "?".
        String url = CatalogManager.getSettingValueFormatted("RVS_SETTINGS_TYPE", "REALTY_URLS", "url_for_change_homepage",
                "https://portal.example/com/application/");
        return withAppName(withAuthToken(url));
    }

    public static String getCreateCommunityUrl() {
        String defaultUrl = "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__";
        String url = CatalogManager.getSettingValue("RVS_SETTINGS_TYPE", "REALTY_URLS", defaultUrl);
        String createCommunityUrl = TagParser.getElementText(url, "talvovan_create_community", defaultUrl);
        // Same scheme as the unique-name URL: org mode always uses the default with the org
        // placeholder appended.
        createCommunityUrl = AccessControl.isOrgMode() ? defaultUrl + "&org=__INNER_ORG_ID__" : createCommunityUrl;
        return withAppName(withAuthToken(createCommunityUrl));
    }

    public static String getAddEditMessageUrl() {
        // The default already has auth_token, so in practice only hide_left_side and app_name are
        // appended.
        String tmpUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_add_edit_message_in_channel", String.format("https://%s/__MINITEL__/news/create?auth_token=__AUTH_TOKEN__&material_id=__MATERIAL_ID__",
                getHost()));
        return withAppName(appendQueryParam(withAuthToken(tmpUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getJoinActionsUrl() {
        // The default has no query string, so auth_token is added with "?" and app_name with "&".
        String joinActionsTmpl = Database.getSetting("REALTY_URLS", "talvovan_entity_join_actions_url", String.format("https://%s/feed/getJoinActions/__MINITEL__", getHost()));
        return withAppName(withAuthToken(joinActionsTmpl));
    }

    public static String getForumCommentPostUrl() {
        // The forum post, comment and delete URLs share one shape: a host-based default path with
        // auth_token and app_name appended.
        String commentPostUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_talvovan_forum_comment_post", String.format("https://%s/wall/comment", getHost()));
        return withAppName(withAuthToken(commentPostUrl));

    }

    public static String getForumMessageDeleteUrl() {
        String messageDeleteUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_talvovan_forum_message_delete", String.format("https://%s/wall/delete", getHost()));
        return withAppName(withAuthToken(messageDeleteUrl));
    }

    public static String getForumMessagePostUrl() {
        String messagePostUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_talvovan_forum_message_post", String.format("https://%s/wall/post", getHost()));
        return withAppName(withAuthToken(messagePostUrl));
    }

    public static String getCanMakeSubgroupsUrl() {
        // The group_id placeholder is already in the query, so both appended pairs use "&".
        String canMakeSubgroupsTmpl = Database.getSetting("REALTY_URLS", "talvovan_url_for_can_make_subgroups", String.format("https://%s/user/can_make_subgroups-ctl?group_id=__ENTITY_ID__", getHost()));
        return withAppName(withAuthToken(canMakeSubgroupsTmpl));
    }

    public static String getChangeNotificationStateUrl() {
        // Default path without a query; both placeholders are appended after "?".
        String changeNotificationStateTmpl = Database.getSetting("REALTY_URLS", "talvovan_url_for_change_notification_state", String.format("https://%s/mitigate", getHost()));
        return withAppName(withAuthToken(changeNotificationStateTmpl));
    }

    public static String getChannelAddMessageActionsUrl() {
        // Lists the actions available in a channel, keyed by the __CHANNEL_MINITEL__ placeholder.
        String url = Database.getSetting("REALTY_URLS", "url_for_channel_add_message_actions", String.format("https://%s/feed/getAvailableActionsInChannel?channel=__CHANNEL_MINITEL__", getHost()));
        return withAppName(withAuthToken(url));
    }

    public static String getChannelMessageActionsUrl() {
        // Keyed by material id and type, both of which stay as placeholders for the caller.
        String url = Database.getSetting("REALTY_URLS", "url_for_channel_message_available_actions", String.format("https://%s/feed/getAvailableActionsWithMaterial?material_id=__MATERIAL_ID__&material_type=__MATERIAL_TYPE__", getHost()));
        return withAppName(withAuthToken(url));
    }

    public static String getCheckViewRightsUrl() {
        // The default path ends in "/?" before response_format, so the appended pairs follow with
        // "&".
        String getCheckViewRightsTmpl = Database.getSetting("REALTY_URLS", "talvovan_url_for_check_view_rights_for_feed", String.format("https://%s/user/can_view-ctl/?response_format=json&channel=__CHANNEL_MINITEL__", getHost()));
        return withAppName(withAuthToken(getCheckViewRightsTmpl));
    }

    public static String getOnlineStatusesUrl() {
        // The __USER_STATUS_GUID__ placeholder stays for the caller; auth_token and app_name are
        // appended after it.
        String onlineTmpl = Database.getSetting("REALTY_URLS", "url_for_communications_online_statuses", String.format("https://%s/user/status?user_guid=__USER_STATUS_GUID__", getHost()));
        return withAppName(withAuthToken(onlineTmpl));
    }

    public static String getComplainUrl() {
        // The default already sets area=portal, and the two appended pairs follow with "&".
        String complainUrlTmpl = Database.getSetting("REALTY_URLS", "complain_url", "https://adm.backoffice.example/registry/?module=complain&area=portal");
        return withAppName(withAuthToken(complainUrlTmpl));
    }

    public static String getCreateChannelInCommunityUrl() {
        // As with the other create pages, hide_left_side=1 is appended unless the stored template
        // already names it.
        String createChannelUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_channel_in_community", String.format("https://%s/feeds/create/com-channel?create_in=__MINITEL__", getHost()));
        return withAppName(appendQueryParam(withAuthToken(createChannelUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getCreateChannelInOrgUrl() {
        // Same as the community variant but for org channels; __MINITEL__ selects where the
        // channel is created.
        String createChannelInOrgUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_channel_in_org", String.format("https://%s/feeds/create/org-channel?create_in=__MINITEL__", getHost()));
        return withAppName(appendQueryParam(withAuthToken(createChannelInOrgUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getCreateInnerChannelUrl() {
        // No create_in placeholder here, so the three pairs form the whole query.
        String createInnerChannelUrl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_channel_inner_org", String.format("https://%s/create/inner-channel", getHost()));
        return withAppName(appendQueryParam(withAuthToken(createInnerChannelUrl), "hide_left_side", "hide_left_side=1"));
    }

    public static String getCreateCommunityInPortalUrl() {
        // Same three appended pairs as the other create pages, starting with "?" on the default
        // path.
        String createCommunityTmpl = Database.getSetting("REALTY_URLS", "talvovan_url_for_create_community_in_talvovan", String.format("https://%s/create/channel", getHost()));
        return withAppName(appendQueryParam(withAuthToken(createCommunityTmpl), "hide_left_side", "hide_left_side=1"));
    }

}
