/*
 * Turns a tapped link into an action. handleClick decides whether a tap shows a two-item popup
 * menu (open or copy) or opens at once, and works out which text the copy item puts on the
 * clipboard. Both routes reach dispatchUrl through openUrl. dispatchUrl tries, in order, the
 * send-log URL, file-info links, image links, app and repost prefixes, mailto, tel, id lookups,
 * WebDAV paths and in-app links. Only if none of these takes the URL does it open a web-app screen
 * or an external VIEW intent, so the order of the checks decides which handler wins.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.io.ImageUrlUtils;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ImgViewerActivity;
import ru.talvovan.app_288000025839.WebAppUrlActivity;

/**
 * Holder of static click helpers with no fields; every value comes from the arguments or the
 * activity.
 */
public class UrlClickHandler {

    /**
     * Returns true on every path, even when the anchor, activity or url is null and nothing
     * happens, so the result cannot tell a caller whether the tap was acted on. x and y are the
     * tap point, later used to place the menu.
     */
    public static boolean handleClick(String url, BaseActivity activity, View anchorView, int x, int y) {
        if (anchorView != null && activity != null && url != null) {
            // WebDAV paths are checked first and bypass the menu. A negative storage index means
            // no single storage setting matched, so all settings are searched. When
            // resolvePublicPath returns null, the tap falls through to the link handling below.
            if (RootPaths.isEnabled()) {
                RootPaths.PathMatch pathMatch = RootPaths.matchPath(url);
                if (pathMatch.matched) {
                    String path = pathMatch.path;
                    int storageIndex = pathMatch.storageIndex;
                    if (storageIndex < 0) {
                        Log2.info("UCPC", String.format("click webdav =\"%s\" check all settings", path));
                        ActivityResultUtils.openWebDav(path, activity.getWebDavSession(), anchorView, x, y, true);
                        return true;
                    }

                    String publicPath = RootPaths.resolvePublicPath(path, storageIndex);
                    if (publicPath != null) {
                        Log2.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", publicPath, Integer.valueOf(pathMatch.storageIndex)));
                        ActivityResultUtils.openWebDavSetting(publicPath, pathMatch.storageIndex, activity.getWebDavSession(), anchorView, x, y, true);
                        return true;
                    }
                }
            }

            // the send-log url is opened directly, without the menu
            boolean handled = url.equals(StringUtils.getSendLogUrl());
            // Only the send-log URL turns the menu off here; later checks turn it off for more
            // prefixes.
            boolean needUrlOpenDialog = !handled;
            String urlToCopy;
            // A file-info URL is claimed only when the returned copy text is non-empty. Whenever
            // the condition fails, the else branch overwrites the assignment made inside it, so
            // urlToCopy becomes the raw url.
            if (!handled && (urlToCopy = FileInfoLinks.isFileInfoUrl(url)) != null && urlToCopy.length() > 0) {
                handled = true;
            } else {
                urlToCopy = url;
            }

            if (!handled) {
                // For an image link the copy text is the stored image address. The element is
                // found from the ids in the key and its img_url_<index> tag is read, falling back
                // to an empty string when the tag is absent. If the element's data is not found,
                // the info part is stripped from the URL instead.
                String key = ImageUrlUtils.extractInfo(url);
                if (key != null) {
                    AppLog.ElementId elementId = ImageUrlUtils.parseIds(key);
                    int imageIndex = ImageUrlUtils.parseImageIndex(key);
                    String data = activity.findElementData(elementId);
                    if (data != null) {
                        urlToCopy = TagParser.getElementText(data, "img_url_" + String.valueOf(imageIndex), "");
                    } else {
                        urlToCopy = ImageUrlUtils.stripInfo(url);
                    }
                    handled = true;
                }
            }

            if (!handled) {
                // A local URL copies its resolved form rather than the raw link.
                String localUrl = BaseActivity.resolveLocalUrl(url);
                if (localUrl != null) {
                    urlToCopy = localUrl;
                    handled = true;
                }
            }

            // Repost and localbuf links skip the menu even if an earlier step chose copy text, and
            // go straight to openUrl. Both prefixes are tested on the raw url, not on the copy
            // text.
            if (url.startsWith("TalvovanRepostPrefix")) {
                handled = true;
                needUrlOpenDialog = false;
            }

            if (url.startsWith("localbuf://")) {
                handled = true;
                needUrlOpenDialog = false;
            }

            // Any link no step above claimed is copied exactly as tapped.
            if (!url.startsWith("mailto:") && !url.startsWith("tel:") && !handled) {
                urlToCopy = url;
            }

            if (!needUrlOpenDialog) {
                // Passes ignorePage false so dispatchUrl runs its full chain, with no anchor and
                // -1 coordinates.
                openUrl(url, activity, (View) null, -1, -1, false);
                return true;
            }

            ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList();
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                public void onClick(View view) {
                    UrlClickHandler.openUrl(url, activity, (View) null, -1, -1, false);
                }
            }));
            // Held in a final variable because the anonymous listener needs an effectively final
            // value and urlToCopy is reassigned above.
            final String linkToCopy = urlToCopy;
            menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                public void onClick(View view) {
                    // A negative result from copyToClipboard counts as failure; toast duration 1
                    // is Toast.LENGTH_LONG.
                    boolean copied = StringUtils.copyToClipboard(activity, linkToCopy, "some_url") >= 0;
                    Toast.makeText(activity, copied ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", 1).show();
                }
            }));
            Point screenSize = activity.getScreenSize();
            // The menu gets the whole screen size and zero offsets; the position provider below
            // sets the placement from the tap point.
            PopupMenuHelper.showMenuFull(menuItems, activity, anchorView, screenSize.x, screenSize.y, 0, 0, false, new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    // Message 184 is posted each time the popup closes, whether after a choice or
                    // a plain dismissal.
                    MessageBus.send(184);
                }
            }, new PopupMenuHelper.PositionProvider() {
                public PopupMenuHelper.PopupPosition computePosition(View anchor, int menuWidth, int menuHeight, int screenWidth, int screenHeight) {
                    // place the menu at the click point, shifted to stay inside the screen
                    int posX = x;
                    int posY = y;
                    int winX = posX;
                    // Example: with x = 900, a 300-pixel-wide menu and a 1080-pixel screen, 900 +
                    // 300 exceeds 1080, so the menu moves left to 780. A menu wider than the
                    // screen gets a negative x.
                    if (posX + menuWidth > screenWidth) {
                        winX = screenWidth - menuWidth;
                    }

                    int winY = posY;
                    if (posY + menuHeight > screenHeight) {
                        winY = screenHeight - menuHeight;
                    }

                    PopupMenuHelper.PopupPosition result = new PopupMenuHelper.PopupPosition();
                    // Gravity 0 is Gravity.NO_GRAVITY.
                    result.gravity = 0;
                    result.x = winX;
                    result.y = winY;
                    return result;
                }
            });
        }

        return true;
    }

    /**
     * Opens with no title and as a non-global link.
     */
    public static boolean openUrl(String url, BaseActivity activity, View anchor, int x, int y, boolean ignorePage) {
        return dispatchUrl(url, activity, anchor, x, y, ignorePage, (String) null, false);
    }

    /**
     * Returns false only when activity or url is null; every other path returns true, even when
     * parsing fails or no activity starts. With ignorePage true, the special prefixes, image
     * handling and the final in-app or external opening are all skipped, leaving only the WebDAV
     * match. title and isGlobalUrl matter only in the last step.
     */
    public static boolean dispatchUrl(String url, BaseActivity activity, View anchor, int x, int y, boolean ignorePage, String title, boolean isGlobalUrl) {
        String urlToOpen = url;
        String postfix = "";
        if (activity != null && url != null) {
            Intent intent;
            // The send-log URL only logs an event here; nothing is opened.
            if (!ignorePage && url.equals(StringUtils.getSendLogUrl())) {
                activity.logEvent("defSendLogInnerUrl");
                return true;
            }

            Log2.debug("UCPC", String.format("clicked -> %s", url));
            // A true result from startFileInfoRequest means it took the link, so dispatch stops.
            if (!ignorePage && FileInfoLinks.startFileInfoRequest(url)) {
                return true;
            }

            if (!ignorePage) {
                String imageKey = ImageUrlUtils.extractInfo(url);
                if (imageKey != null) {
                    AppLog.ElementId elementId = ImageUrlUtils.parseIds(imageKey);
                    int idx = ImageUrlUtils.parseImageIndex(imageKey);
                    String imageData = activity.findElementData(elementId);
                    if (imageData != null) {
                        // open all images of the element in the viewer, starting at the clicked one
                        int imgCount = TagParser.getIntTag(imageData, "img_count", -1);
                        intent = new Intent(activity, ImgViewerActivity.class);
                        ExtrasHelper.putIntExtraValue(intent, "img_count_param", imgCount);
                        ExtrasHelper.putIntExtraValue(intent, "img_index_param", idx);

                        for (int i = 0; i < imgCount; ++i) {
                            ExtrasHelper.putStringExtraValue(intent, "img_url_prefix_" + String.valueOf(i),
                                    TagParser.getElementText(imageData, "img_url_" + String.valueOf(i), ""));
                            String urlType = TagParser.getElementText(imageData, "img_url_type_" + String.valueOf(i), "url");
                            ExtrasHelper.putStringExtraValue(intent, "img_url_type_" + String.valueOf(i), urlType);
                        }

                        BaseActivity.startActivityLogged(activity, intent, String.format("%s:imgView -> %s", "UCPC", url));
                        return true;
                    }

                    // When the element data is not found, the info part is removed and the
                    // stripped URL goes on through the checks that follow.
                    urlToOpen = ImageUrlUtils.stripInfo(url);
                }

                if (urlToOpen.startsWith("TalvovanAppUrlPrefix")) {
                    BaseActivity.openAppUrl(urlToOpen, activity);
                    return true;
                }

                StringUtils.Tokenizer urlTokenizer;
                // The tokenizer reads serId, numId, forumSerId and forumNumId in that order, split
                // by ":", "->" and ":", each defaulting to -1. If any of them is negative, nothing
                // opens but true is still returned. buildRepostIntent takes numId before serId.
                if (urlToOpen.startsWith("TalvovanRepostPrefix")) {
                    urlTokenizer = new StringUtils.Tokenizer(urlToOpen);
                    urlTokenizer.skipPrefix("TalvovanRepostPrefix:");
                    int serId = urlTokenizer.nextInt(":", -1);
                    int numId = urlTokenizer.nextInt("->", -1);
                    int forumSerId = urlTokenizer.nextInt(":", -1);
                    int forumNumId = urlTokenizer.readNumber(-1);
                    if (serId >= 0 && numId >= 0 && forumSerId >= 0 && forumNumId >= 0) {
                        intent = BaseActivity.buildRepostIntent(activity, numId, serId, false, "", forumSerId, forumNumId);
                        if (intent != null) {
                            BaseActivity.startActivityLogged(activity, intent, String.format("%s:repost_url -> %s", "UCPC", urlToOpen));
                        }
                    }

                    return true;
                }

                if (urlToOpen.startsWith("TalvovanRepostForumInfoPrefix")) {
                    urlTokenizer = new StringUtils.Tokenizer(urlToOpen);
                    urlTokenizer.skipPrefix("TalvovanRepostForumInfoPrefix:");
                    int serId = urlTokenizer.nextInt(":", -1);
                    // serId is read in the statement before, so readNumber takes the next number;
                    // openElement receives that number first and serId second.
                    BaseActivity.openElement(activity, urlTokenizer.readNumber(-1), serId);
                    return true;
                }

                // localbuf links are claimed here with no further action.
                if (urlToOpen.startsWith("localbuf://")) {
                    return true;
                }

                if (urlToOpen.startsWith("mailto:")) {
                    // ACTION_SENDTO with the mailto URI lets the system pick the mail app.
                    BaseActivity.startActivityLogged(activity, new Intent("android.intent.action.SENDTO", Uri.parse(urlToOpen)), String.format("%s:mailto -> %s", "UCPC", urlToOpen));
                    return true;
                }

                if (urlToOpen.startsWith("tel:")) {
                    Log2.info("UCPC", String.format("click link phone =\"%s\"", urlToOpen));
                    // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the call
                    // permission is missing. 121 is the request code that the activity's
                    // permission callback receives.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != 0) {
                        // remember the number and ask for the permission first
                        activity.pendingCallNumber = urlToOpen;
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 121);
                        return true;
                    }

                    // ACTION_CALL dials at once without showing the dialer, which is why it needs
                    // the permission.
                    intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse(urlToOpen));
                    BaseActivity.startActivityLogged(activity, intent, String.format("%s:phone_link -> %s", "UCPC", urlToOpen));
                    return true;
                }

                boolean isMinitelUrl = StringUtils.isMinitelUrl(urlToOpen);
                // The second check runs only when isMinitelUrl is false, so at most one flag is
                // true.
                boolean isTalvovanIdUrl = isMinitelUrl ? false : StringUtils.isTalvovanIdUrl(urlToOpen);
                if (isMinitelUrl || isTalvovanIdUrl) {
                    // the id after the first character is resolved by a background request
                    String talvovanId = urlToOpen.substring(1);
                    try {
                        if (isMinitelUrl) {
                            // Example: if the text after the first character is "a b", URLEncoder
                            // yields "a+b" and the postfix becomes "&minitel=a+b". If encoding
                            // throws, postfix stays empty and no request is started.
                            postfix = "&minitel=" + URLEncoder.encode(talvovanId, "utf8");
                        } else {
                            postfix = "&talvovan_uniqname=" + URLEncoder.encode(talvovanId, "utf8");
                        }
                    } catch (Exception e) {
                        Log2.logException(e);
                        Log2.warn("UCPC", "talvovan id error for " + urlToOpen);
                    }

                    if (postfix.length() > 0) {
                        new ElementRequestTask(activity, postfix).execute(new Void[0]);
                    } else {
                        Log2.warn("UCPC", "url postfix empty for " + urlToOpen);
                    }

                    return true;
                }
            }

            // This WebDAV check runs even with ignorePage true. It uses urlToOpen, which may
            // already have its image info stripped, and passes on the caller's anchor, x, y and
            // ignorePage.
            if (RootPaths.isEnabled()) {
                RootPaths.PathMatch pathMatch = RootPaths.matchPath(urlToOpen);
                if (pathMatch.matched) {
                    String path = pathMatch.path;
                    int storageIndex = pathMatch.storageIndex;
                    if (storageIndex < 0) {
                        Log2.info("UCPC", String.format("click webdav =\"%s\" check all settings", path));
                        ActivityResultUtils.openWebDav(path, activity.getWebDavSession(), anchor, x, y, ignorePage);
                        return true;
                    }

                    String publicPath = RootPaths.resolvePublicPath(path, storageIndex);
                    if (publicPath != null) {
                        Log2.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", publicPath, Integer.valueOf(pathMatch.storageIndex)));
                        ActivityResultUtils.openWebDavSetting(publicPath, pathMatch.storageIndex, activity.getWebDavSession(), anchor, x, y, ignorePage);
                        return true;
                    }
                }
            }

            if (!ignorePage) {
                String urlToTest = StringUtils.resolveUrl(urlToOpen);
                // A negative result from dispatchInnerLink means no in-app screen took the link,
                // so it is normalised and sent to one of the two targets below.
                if (AppLinkResolver.dispatchInnerLink(urlToTest, activity, true, title, isGlobalUrl, false) < 0) {
                    urlToTest = StringUtils.buildUrl(StringUtils.normalizeUrl(urlToTest));
                    String logMessage;
                    if (isGlobalUrl) {
                        // Global links open in WebAppUrlActivity with auth_token and then
                        // run_mode=app appended. The log message holds the URL without these
                        // parameters, so the token stays out of the log.
                        String testUrl = StringUtils.appendParam(StringUtils.normalizeUrl(urlToTest), "auth_token", AppLog.getAuthToken());
                        String authToken = StringUtils.appendParam(testUrl, "run_mode", "app");
                        intent = new Intent(activity, WebAppUrlActivity.class);
                        ExtrasHelper.putStringExtraValue(intent, "web_app_title_param", StringUtils.getDefaultTitle(title, "Приложение"));
                        ExtrasHelper.putStringExtraValue(intent, "web_app_start_url_param", authToken);
                        ExtrasHelper.putBooleanExtraValue(intent, "web_app_back_is_arrow_param", false);
                        logMessage = String.format("%s:homepage_url_click=%s", "UCPC", urlToTest);
                    } else {
                        // Other links go to whichever app handles ACTION_VIEW for the URI.
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(urlToTest));
                        logMessage = String.format("%s:external_url -> %s", "UCPC", urlToTest);
                    }

                    BaseActivity.startActivityLogged(activity, intent, logMessage);
                }
            }

            return true;
        } else {
            // The reason names whichever of activity and url is null, and both can appear.
            StringBuilder reason = new StringBuilder("");
            if (activity == null) {
                reason.append("act=null ");
            }

            if (url == null) {
                reason.append("url=null ");
            }

            Log2.error("UCPC", String.format("! no click, reason > %s", reason.toString().trim()));
            return false;
        }
    }
}
