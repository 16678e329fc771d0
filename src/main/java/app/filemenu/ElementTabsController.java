/*
 * Drives the tab strip, header and menu actions of a screen that shows one catalog Element, which
 * is either a user (catalog 2, handled as a CategoryRef) or another kind such as a channel or
 * service. Tabs come from one of three mechanisms chosen by the usePager and useCustomTabs flags:
 * a ViewPager2 with a TabLayout whose pages are keyed by strings such as "messages_tab", a TabBar
 * of custom indicators, or a classic TabHost. launchFragment maps a localized action string to a
 * page key or fragment class and switches to it, while refresh, gated by setReady, redraws the
 * header and each tab's badge or icon and rebuilds the tabs when the element gains or loses its
 * forum. Menu items go through canHandleAction, getActionName and handleAction over the same
 * numeric ids, and handleMessage narrows bus messages to those about this element before
 * refreshing. Callers construct the controller, call bindHeaderViews and setupTabs, then
 * setReady(true), since refresh does nothing before that.
 */
package app.filemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.ContactManager;
import app.contacts.ContactsSync;
import app.contacts.Element;
import app.db.AccessControl;
import app.forum.ForumCache;
import app.forum.ForumManager;
import app.forum.ForumsReadingModeCache;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.job.StatusRequest;
import app.menu.ElementParams;
import app.menu.MenuAdapter;
import app.menu.TabViewHolder;
import app.messages.BaseMarksFragment;
import app.messages.ChannelsFragment;
import app.messages.ForumFragment;
import app.messages.InfoFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserInfoFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserMessagesFragment;
import app.messages.OtherUserPublicFilesFragment;
import app.tabs.TabIndicatorFactory;
import app.ui.AddToContactsDialog;
import app.ui.ExtrasHelper;
import app.ui.IconAnimations;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.MoveContactsDialog;
import app.ui.NameFormatter;
import app.ui.PageKeys;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;
import app.ui.RootPaths;
import app.ui.SubscribeHelper;
import app.ui.TagLabel;
import app.ui.TaskScheduler;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.OneElementActivity;
import ru.talvovan.app_288000025839.OtherUserActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;
import ru.talvovan.app_288000025839.utils.UserUtils;

/**
 * Implements View.OnClickListener only to pass each click on to the clickListener given to the
 * constructor; all tab clicks use their own listeners created in setupTabs and
 * setTabClickListener.
 */
public class ElementTabsController implements View.OnClickListener {
    // region fields
    private static final String TAG = "OERC";

    /**
     * Supplies the FragmentManager on demand; getFragmentManager asks it only while the cached
     * fragmentManager field is still null, so it is called at most once per non-null result.
     */
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    /**
     * Supplies the width that updateTabWidths spreads over the TabHost tabs; without one, the
     * activity's screen width is used.
     */
    public interface IntSupplier {
        int get();
    }

    /**
     * Predicate used on the non-pager paths to tell which page is showing (feed, messages, marks,
     * info) and whether marking everything read is available.
     */
    public interface BooleanCondition {
        boolean test();
    }

    /**
     * Answers canHandleAction for the page-switch menu ids 10014/10027, 10015/10028, 10018/10030
     * and 10019/10031; it receives the menu id itself as featureId.
     */
    public interface TabEnabledChecker {
        boolean isEnabled(int featureId);
    }

    // UI references
    private boolean useCustomTabs = true;
    /**
     * Cached manager for the non-pager path, filled lazily by getFragmentManager and reused by
     * launchFragment and getFragment.
     */
    FragmentManager fragmentManager = null;
    /**
     * Host views of the TabBar; setupTabs makes them visible for custom tabs and hides them when
     * it falls back to the TabHost.
     */
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    /**
     * Button shown only for a channel the user is a member of; setupActionButton styles it once
     * and then toggles its visibility on each call.
     */
    private LinearLayout actionButtonLayout = null;
    private TextView actionButton = null;
    /**
     * The header views below stay null until bindHeaderViews; updateHeader skips all work while
     * any image or text view it uses is null, so refresh before binding leaves the header
     * untouched.
     */
    private LinearLayout headerContainer;
    private ImageView avatarImage;
    private ImageView pictureImage;
    private ImageView subImage;
    private ImageView alarmImage;
    private ImageView typingImage;
    private LinearLayout titleContainer;
    private LinearLayout subtitleContainer;
    private LinearLayout badgeContainer;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Banner under the header driven by updateHeaderBanner: infoBar is shown or hidden, infoText
     * receives the text and infoLayout is resized to the tab bar height.
     */
    private LinearLayout infoBar;
    private EditText infoText;
    private LinearLayout infoLayout;
    /**
     * Localized titles of tabs added to the TabBar or TabHost, in insertion order; indexOf on this
     * list is used as the tab position by getTabView, so each add must append here in the same
     * order the tab is added.
     */
    private ArrayList<String> tabNames = new ArrayList<>();
    /**
     * Created by setupTabs on the custom-tabs path; getTabView, selectTab and updateTabWidths read
     * it and treat null as no tabs.
     */
    private TabBar tabsHelper;
    /**
     * Set by selectTab just before a programmatic TabHost switch so the tab change listener skips
     * launchFragment; the listener clears it on that one change.
     */
    private boolean ignoreTabChange = false;
    /**
     * Guards the one-time styling and click wiring in setupActionButton.
     */
    private boolean actionButtonReady = false;
    /**
     * Holder and views of the unread badge on the messages tab; updateMessagesTab re-fetches the
     * views from the tab each time and passes the holder to IconAnimations as animation target
     * 333.
     */
    private TabViewHolder messagesBadge = null;
    private RelativeLayout messagesBadgeLayout = null;
    private TextView messagesBadgeText = null;
    /**
     * Holder and views of the unread badge on the feed tab, refreshed by updateForumTab the same
     * way as the messages badge.
     */
    private TabViewHolder forumBadge = null;
    private RelativeLayout forumBadgeLayout = null;
    private TextView forumBadgeText = null;
    /**
     * Classic tab host used only when neither the pager nor the custom TabBar is in use;
     * addTabInternal, updateTabWidths and selectTab check it for null and log a warning.
     */
    private TabHost tabHost;

    // Pager-based tab fields
    private boolean usePager = true;
    /**
     * Pager whose page positions follow pageKeys; getCurrentTabName turns its current item back
     * into a key.
     */
    private ViewPager2 pager;
    /**
     * Tab strip whose order follows tabKeys, which may list tabs that have no page; such tabs get
     * no click listener and keep the primary colour in updateTabColors.
     */
    private TabLayout tabLayout;
    /**
     * Created on the first pager setupTabs call; later calls reuse it and only change its visible
     * tabs and feed flag.
     */
    private ElementParams pagerAdapter;
    private int pagerStartIndex;
    /**
     * Per-tab fragment arguments handed to the adapter when it is created.
     */
    private HashMap<Integer, ElementParams.Args> paramsByTab;
    /**
     * Keys of all tabs in strip order; indexOf on it gives the TabLayout position used by the tab
     * decorating methods.
     */
    private ArrayList<String> tabKeys;
    /**
     * Keys of the pages that exist, in pager order; refresh removes or inserts "feed_tab" when the
     * element's forum appears or vanishes, and launchFragment uses indexOf on it as the pager
     * position.
     */
    private ArrayList<String> pageKeys;
    /**
     * Serialized page history parsed into backStack on the first pager setup; saveInstanceState
     * writes the stack back with StringUtils.formatStack.
     */
    private String backStackTag;
    /**
     * Positions of previously shown pages; onPageSelected pushes the page being left and
     * onBackPressed pops it to go back.
     */
    private Stack<Integer> backStack;
    /**
     * Page position last reported by onPageSelected, or set by launchFragment with notify; -1
     * until either happens.
     */
    private int currentPosition = -1;
    /**
     * When true the next onPageSelected pushes the old position onto backStack; when false that
     * one switch is not recorded and the flag is set back to true. launchFragment with notify and
     * onBackPressed clear it so their own switches stay out of the history.
     */
    private boolean pageSwitchPending;

    // Common fields
    private BaseActivity activity;
    /**
     * Element shown on this screen; most methods return early or fall back to a default when it is
     * null.
     */
    private Element element;
    /**
     * Opaque object passed along to IconAnimations.registerTarget and to layoutHeader.
     */
    private Object payload;
    /**
     * refresh returns at once until setReady(true) has been called.
     */
    private boolean ready;
    /**
     * Appended to tab titles to form fragment tags and prefixed to log lines; findTabName also
     * accepts a tab title followed by exactly this value.
     */
    private String prefix;
    /**
     * Container id that launchFragment fills on the non-pager path.
     */
    private int containerId;
    /**
     * Whether a public files tab exists; canHandleAction, handleAction, updateTabIcon and the tab
     * click logic do nothing special for files without it.
     */
    private boolean hasPublicFiles;
    /**
     * Whether the element has a forum, so a feed page exists; refresh re-reads it from
     * element.hasForum() and rebuilds the tabs when it changes.
     */
    private boolean hasFeed;
    /**
     * Folder mode last drawn on the public files tab icon, stored by updateTabIcon; -1 means none
     * yet, and launchFragment and the files tab click fall back to it when no mode is requested.
     */
    private int forcedFolderMode = -1;
    /**
     * Element whose files were last opened on the public files page; reused as the folder whenever
     * a request names none.
     */
    private Element lastFolderElement = null;
    /**
     * Folder popup currently shown from the public files tab; the dismiss listener sets it back to
     * null.
     */
    private PopupWindow popup = null;
    /**
     * Receives the clicks that onClick forwards.
     */
    private View.OnClickListener clickListener;
    /**
     * Source for getFragmentManager on the non-pager path.
     */
    private FragmentManagerProvider fragmentManagerProvider;
    /**
     * Width source for updateTabWidths.
     */
    private IntSupplier widthSupplier;
    /**
     * Tells isFeedTabActive whether the feed is showing when usePager is false.
     */
    private BooleanCondition feedCondition;
    /**
     * Backs isFeatureEnabled for the page-switch menu ids.
     */
    private TabEnabledChecker featureChecker;
    /**
     * Backs isMarkAllReadAvailable for menu ids 10012 and 10025.
     */
    private BooleanCondition markAllReadCondition;
    /**
     * Tells isMessagesTabActive whether messages are showing when usePager is false.
     */
    private BooleanCondition messagesCondition;
    /**
     * Tells isMarksTabActive whether marks are showing when usePager is false.
     */
    private BooleanCondition marksCondition;
    /**
     * Tells isInfoTabActive, and isPublicFilesTabActive too, the answer when usePager is false.
     */
    private BooleanCondition infoCondition;

    // Update timer fields
    Runnable timerRunnable = null;
    /**
     * Checked by timerRunnable at run time so a task already queued when timers were switched off
     * does nothing.
     */
    boolean timerEnabled = true;
    /**
     * True while timerRunnable is queued; cleared when it runs or is cancelled.
     */
    boolean timerScheduled = false;
    /**
     * Update point the queued task was scheduled for, compared in setUpdateTimer to avoid
     * rescheduling for the same point.
     */
    int timerPoint = 0;
    // endregion fields

    // region constructor
    public ElementTabsController(
            BaseActivity activity,
            TabHost tabHost,
            Element element,
            String prefix,
            int containerId,
            LinearLayout tabsContainer,
            HorizontalScrollView tabsScroll,
            LinearLayout actionButtonLayout,
            TextView actionButton,
            View.OnClickListener clickListener,
            FragmentManagerProvider fragmentManagerProvider,
            IntSupplier widthSupplier,
            BooleanCondition feedCondition,
            TabEnabledChecker featureChecker,
            BooleanCondition markAllReadCondition,
            BooleanCondition messagesCondition,
            BooleanCondition marksCondition,
            BooleanCondition infoCondition,
            Object payload,
            ViewPager2 pager,
            TabLayout tabLayout,
            int pagerStartIndex,
            HashMap<Integer, ElementParams.Args> paramsByTab,
            ArrayList<String> tabKeys,
            ArrayList<String> pageKeys,
            String backStackTag,
            boolean hasPublicFiles,
            boolean hasFeed,
            LinearLayout infoBar,
            EditText infoText,
            LinearLayout infoLayout)
    {
        // The constructor only stores references; no view is touched until setupTabs,
        // bindHeaderViews or refresh run.
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.prefix = prefix;
        this.containerId = containerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.actionButtonLayout = actionButtonLayout;
        this.actionButton = actionButton;
        this.clickListener = clickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthSupplier = widthSupplier;
        this.feedCondition = feedCondition;
        this.featureChecker = featureChecker;
        this.markAllReadCondition = markAllReadCondition;
        this.messagesCondition = messagesCondition;
        this.marksCondition = marksCondition;
        this.infoCondition = infoCondition;
        // refresh stays a no-op until setReady(true) is called.
        this.ready = false;
        this.payload = payload;
        this.pager = pager;
        this.tabLayout = tabLayout;
        this.pagerStartIndex = pagerStartIndex;
        this.paramsByTab = paramsByTab;
        this.tabKeys = tabKeys;
        this.pageKeys = pageKeys;
        this.backStackTag = backStackTag;
        this.hasPublicFiles = hasPublicFiles;
        this.hasFeed = hasFeed;
        this.infoBar = infoBar;
        this.infoText = infoText;
        this.infoLayout = infoLayout;
    }
    // endregion constructor

    private void addIconTab(String title, String iconName) {
        // Adds a TabHost tab whose icon is drawn at full opacity.
        addTabInternal(title, iconName, true);
    }

    // kind 2 is a user
    public static boolean isUserElement(Element e) {
        // Null is never a user; callers that get true cast the element to CategoryRef.
        if (e == null)
            return false;
        return e.getCatalogId() == 2;
    }

    /**
     * Adds one TabHost tab with an icon-only indicator sized to half the screen size reported by
     * ResourceUtils; signalSelection picks alpha 1.0 against 0.3 for a dimmed tab. The title is
     * both the tab tag and the entry appended to tabNames, which keeps the two aligned.
     */
    private void addTabInternal(String title, String iconName, boolean signalSelection) {
        if (tabHost != null) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
            // The loaded drawable is copied through its constant state and mutated so changes made
            // to this tab's copy do not reach other users of the same drawable.
            Drawable indicatorDr = ResourceUtils.loadDrawable(iconName).getConstantState().newDrawable().mutate();
            View tabIndicator = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
            View textV = tabIndicator.findViewById(R.id.tabIndicatorText);
            if (textV != null) {
                // The indicator shows only the icon, so its text view is hidden.
                textV.setVisibility(View.GONE);
            }

            ImageView indicatorImg = (ImageView) tabIndicator.findViewById(R.id.tabIndicatorImg);
            TextSizeHelper.setImageSize(indicatorImg, (int) (ResourceUtils.getScreenSize().width * 0.5F), (int) (ResourceUtils.getScreenSize().height * 0.5F));
            indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
            float alpha = signalSelection ? 1.0f : 0.3f;
            indicatorImg.setAlpha(alpha);
            indicatorImg.setImageDrawable(indicatorDr);

            tabSpec.setIndicator(tabIndicator);

            // The tab content is the shared tabcontent frame; fragments are placed by
            // launchFragment, not by the TabHost.
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            tabNames.add(title);

            // The tab just added is the last child of the TabWidget, so its position is the tab
            // count minus one.
            int pos = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(pos).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(pos).setEnabled(true);
        } else {
            Log2.warn(TAG, prefix + "addTab !!! no tab host !!!");
        }
    }

    /**
     * Fills the header icons for e and returns the size they were fixed to. min_width and
     * min_height come in as the avatar's measured size and grow to the picture's measured size
     * where that is larger, e.g. an avatar of 40x40 and a picture of 48x36 give 48x40. The alarm
     * and typing icons are registered with IconAnimations under ids 111 and 222, and the returned
     * value decides whether each icon is set up and shown.
     */
    public static Point layoutHeader(Element e, ImageView typingImage, ImageView pictureImage, ImageView subImage, ImageView avatarImage, ImageView alarmImage, int min_width, int min_height, Object payload) {
        boolean userElem = isUserElement(e);
        if (!userElem)
        {
            // Only users can show typing, so the typing icon is hidden for any other element.
            typingImage.setVisibility(View.GONE);
        }
        // Online state and typing are read only for users, which keeps the CategoryRef casts below
        // behind isUserElement.
        boolean isOnline = userElem && ((CategoryRef) e).isOnline();

        // Users show their avatar by name, other elements a drawable loaded from their title
        // string.
        pictureImage.setImageDrawable(ResourceUtils.loadDrawable((userElem ? ((CategoryRef) e).getAvatarName() : e.getTitle()).toString()));
        pictureImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The sub-image overlay appears only for an online user and is hidden otherwise.
        if (isOnline) {
            subImage.setImageDrawable(ResourceUtils.loadDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            subImage.setVisibility(View.VISIBLE);
        } else {
            subImage.setVisibility(View.GONE);
        }

        // The picture's measured size can enlarge the minimum size passed in, never shrink it.
        int height = pictureImage.getMeasuredHeight();
        int width = pictureImage.getMeasuredWidth();
        if (height > min_height)
            min_height = height;
        if (width > min_width)
            min_width = width;
        // The product is zero when either side is zero, so nothing is fixed until both dimensions
        // are known; then avatar, picture and overlay all share one size.
        if (min_height * min_width != 0)
        {
            ResourceUtils.setFixedSize(avatarImage, min_width, min_height);
            ResourceUtils.setFixedSize(pictureImage, min_width, min_height);
            ResourceUtils.setFixedSize(subImage, min_width, min_height);
        }
        pictureImage.setVisibility(View.VISIBLE);

        // counter 3 holds the alarms
        boolean hasAlarms = e.getCounter(3) > 0;

        // With alarms, a negative result from registerTarget leaves the alarm icon as it was; zero
        // starts the animation on the current image and shows it; a positive result first loads
        // the alarm drawable and sizes it from getRelativeSize(0.33333334F) before animating.
        if (hasAlarms) {
            int animType = IconAnimations.registerTarget(111, alarmImage, true, "oneElementAppBarAlarm", payload);
            if (animType >= 0) {
                if (animType > 0) {
                    alarmImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
                    int iconHeight = (int) ResourceUtils.getRelativeSize(0.33333334F, false);
                    int iconWidth = (int) ResourceUtils.getRelativeSize(0.33333334F, true);
                    if (iconHeight * iconWidth != 0)
                        ResourceUtils.setFixedSize(alarmImage, iconWidth, iconHeight);
                }
                BaseActivity.startAlarmAnimation(alarmImage);
                alarmImage.setVisibility(View.VISIBLE);
            }
        } else {
            // Without alarms, a result of 0 resets the pivot and rotation the animation may have
            // left before the icon is hidden.
            if (IconAnimations.registerTarget(111, alarmImage, false, "oneElementAppBarAlarm", payload) == 0) {
                alarmImage.setPivotX(0.0F);
                alarmImage.setPivotY(0.0F);
                alarmImage.setRotation(0.0F);
            }
            alarmImage.setVisibility(View.GONE);
        }

        boolean hasTyping = userElem && ((CategoryRef) e).hasTyping();

        // With typing, only a positive result loads, sizes and shows the pencil icon; zero or
        // negative leaves the icon's visibility as it was.
        if (hasTyping) {
            int animType = IconAnimations.registerTarget(222, typingImage, true, "oneElementAppBarTyping", payload);
            if (animType > 0) {
                typingImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_pencil"));
                int iconHeight = (int) ResourceUtils.getRelativeSize(0.33333334F, false);
                int iconWidth = (int) ResourceUtils.getRelativeSize(0.33333334F, true);
                if (iconHeight * iconWidth != 0)
                    ResourceUtils.setFixedSize(typingImage, iconWidth, iconHeight);
                typingImage.setVisibility(View.VISIBLE);
            }
        } else {
            // Without typing, a result of 0 clears the horizontal offset the typing animation may
            // have left.
            if (IconAnimations.registerTarget(222, typingImage, false, "oneElementAppBarTyping", payload) == 0) {
                typingImage.setTranslationX(0.0F);
            }
            typingImage.setVisibility(View.GONE);
        }

        // The returned x is used by updateHeader as the title container width.
        return new Point(min_width, min_height);
    }

    /**
     * Checks the runtime type (CategoryRef), unlike isUserElement which checks catalog id 2; both
     * tests are used in different places below.
     */
    private boolean isUserElementInstance() {
        if (element == null) {
            return false;
        }
        return element instanceof CategoryRef;
    }

    private boolean isFeatureEnabled(int buttonIndex) {
        // Without a checker every feature reads as disabled.
        if (featureChecker != null) {
            return featureChecker.isEnabled(buttonIndex);
        }
        return false;
    }

    /**
     * With hasTimers true, lazily creates timerRunnable and schedules it whenever updatePoint is
     * non-zero and either nothing is queued or the point changed; with false, cancels and forgets
     * the task and resets the state. Example: with point 125 already queued, a second call with
     * 125 does nothing, while a call with 185 schedules again.
     */
    private void setUpdateTimer(boolean hasTimers, int updatePoint) {
        timerEnabled = hasTimers;
        if (hasTimers) {
            if (timerRunnable == null) {
                timerScheduled = false;
                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Guards a run that was queued before timers were switched off.
                        if (!timerEnabled) {
                            return;
                        }

                        if (element != null) {
                            // Cleared before the message is sent so the refresh it triggers can
                            // queue the next tick through updateHeader.
                            timerScheduled = false;
                            // Message 9 with the element reaches handleMessage, which refreshes
                            // when the element is a user.
                            MessageBus.send(9, 0, 1, element);
                        }
                    }
                };
            }

            if (updatePoint != 0 && (!timerScheduled || updatePoint != timerPoint)) {
                // calcTimerPoint gives the current second in x and the target second in y.
                Point pt = calcTimerPoint(updatePoint);
                int then = pt.x;
                int ct = pt.y;
                timerScheduled = true;
                timerPoint = updatePoint;
                // Passes the target time first and the current time second, both in whole epoch
                // seconds.
                TaskScheduler.scheduleAt(timerRunnable, ct, then);
            }
        } else {
            // Cancelling before dropping the reference keeps a queued run from firing after timers
            // are off.
            if (timerRunnable != null) {
                TaskScheduler.cancelTask(timerRunnable);
            }
            timerRunnable = null;
            timerScheduled = false;
            timerPoint = 0;
        }
    }

    /**
     * Builds the header subtitle and its count. Non-users get their detailed name with count 0;
     * users get their own TitleInfo, except that a user with no userInfo or an active one yields
     * empty text while the session is logged out. The count becomes the update point for
     * setUpdateTimer.
     */
    public static CategoryRef.TitleInfo getTitleInfo(Element e) {
        if (e == null) {
            return new CategoryRef.TitleInfo("", 0);
        }
        if (isUserElement(e)) {
            CategoryRef category = (CategoryRef) e;
            boolean className;
            // className is true unless userInfo exists and reports inactive.
            if (category.userInfo != null && !category.userInfo.isActive()) {
                className = false;
            } else {
                className = true;
            }
            if (className && !Session.isLoggedIn()) {
                return new CategoryRef.TitleInfo("", 0);
            }
            return category.getTitleInfo();
        }

        return new CategoryRef.TitleInfo(NameFormatter.getDetailedName(e), 0);
    }

    /**
     * Users are titled by name and everything else by NameFormatter's short name; null gives an
     * empty title.
     */
    public static String getElementTitle(Element e) {
        if (e == null)
            return "";

        return isUserElement(e) ? e.getName() : NameFormatter.getShortName(e);
    }

    private int getScreenWidth() {
        // A supplied width wins over the activity's screen width.
        if (widthSupplier != null) {
            return widthSupplier.get();
        }
        return activity.getScreenSize().x;
    }

    // x: current time in seconds, y: time of the next tick aligned to the same second of the minute as updatePoint
    private Point calcTimerPoint(int updatePoint) {
        // Works in whole epoch seconds. A non-positive updatePoint means one second from now.
        // Otherwise delay counts the seconds until the clock second equals updatePoint's second,
        // using a full 60 when they already match. Example: now ends at second 50 and updatePoint
        // is 125 (second 5): 5 is not above 50, so delay is 5 - 50 + 60 = 15 and the tick falls at
        // now + 16.
        int now = (int) (System.currentTimeMillis() / 1000L);
        if (updatePoint <= 0) {
            return new Point(now, now + 1);
        }
        int nowSecond = now % 60;
        int pointSecond = updatePoint % 60;
        int delay = pointSecond > nowSecond ? pointSecond - nowSecond : pointSecond - nowSecond + 60;
        return new Point(now, now + 1 + delay);
    }

    /**
     * Builds one entry of the public files folder menu for depth 0 to 5, or null when it does not
     * apply. Depth 0 (shared files) and 1 (ref's files) need ref whose id differs from
     * Session.getSelfType(); 2 is ref's parent and 3 the current user's parent, each only when
     * BaseActivity.isAllowedElement accepts it; 4 is ContactManager's current user and 5 the
     * session's own files. item.badge carries the owner and item.depth the depth, which the click
     * handler turns into a folder mode.
     */
    public static MenuAdapter.Item buildFilesMenuItem(int depth, CategoryRef ref) {
        Element owner = ref;
        String name = "";
        boolean commonFiles = false;
        switch (depth) {
            case 0:
                // An id equal to Session.getSelfType() marks the user's own page, which has no
                // shared or per-user entry.
                if (ref != null && ref.getId() != Session.getSelfType()) {
                    name = String.format("Общие файлы с \"%s\"", getElementTitle(ref));
                    commonFiles = true;
                } else {
                    owner = null;
                }
                break;
            case 1:
                if (ref != null && ref.getId() != Session.getSelfType()) {
                    name = String.format("Файлы \"%s\"", getElementTitle(ref));
                } else {
                    owner = null;
                }
                break;
            case 2:
                // The assignment inside the condition moves owner to ref's parent; when any test
                // fails the else branch resets owner to null.
                if (ref != null && ref.getId() != Session.getSelfType() && (owner = ref.parent) != null
                        && BaseActivity.isAllowedElement(owner.getId(), owner.getCatalogId())) {
                    name = String.format("Файлы отдела \"%s\"", owner.getName());
                } else {
                    owner = null;
                }
                break;
            case 3: {
                CategoryRef user = Session.getCurrentUserRef();
                // Same department lookup as depth 2, but for the session's current user rather
                // than ref.
                if (user != null && (owner = user.parent) != null
                        && BaseActivity.isAllowedElement(owner.getId(), owner.getCatalogId())) {
                    name = String.format("Файлы отдела \"%s\"", owner.getName());
                } else {
                    owner = null;
                }
                break;
            }
            case 4:
                owner = ContactManager.getCurrentUser();
                if (owner != null) {
                    // The wording is picked by AccessControl.isOrganization and isCommunity: one
                    // word when neither holds, the other when either does.
                    name = String.format("Файлы %s \"%s\"",
                            !AccessControl.isOrganization() && !AccessControl.isCommunity() ? "организации" : "сообщества",
                            owner.getName());
                }
                break;
            case 5:
                owner = Session.getCurrentUserRef();
                if (owner != null) {
                    name = "Мои файлы";
                }
                break;
            default:
                owner = null;
                break;
        }
        // Every case that does not apply leaves name empty, so this single check produces the null
        // result.
        if (name.length() == 0)
            return null;

        // Only the shared-files entry (depth 0) gets the common-files icon; the others get the
        // plain files icon.
        String iconName = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;",
                commonFiles ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
        MenuAdapter.Item item = new MenuAdapter.Item(name, depth, false, iconName);
        // The badge carries the owner element; the click handler encodes it as the folder to open.
        item.badge = owner;
        return item;
    }

    /**
     * Builds the layered drawable spec for the marks tab icon as semicolon-separated parts: an
     * empty base layer, a checkmark, a star that is the enabled variant when favorite, an optional
     * clock and a flag. A negative alarmCounter gives the empty clock, 0 the coloured clock, and a
     * positive count no clock layer here, while updateMarksTab shows its separate alarm image in
     * that case. A flag above 0 takes its icon from ElementMarksController.flagIconName, otherwise
     * a default flag is used.
     */
    public static String buildIndicatorSpec(boolean favorite, int alarmCounter, int flag) {
        // %s on a float prints Float.toString, so 0.64F becomes 0.64 followed by the literal f.
        StringBuilder indicatorSpec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64F, 1.0F));
        indicatorSpec.append(";");
        indicatorSpec.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55F, 0.9919999F));
        indicatorSpec.append(";");
        String starName = String.format("vmg_marks_favorite_star%s", favorite ? "_enabled" : "");
        // %% in these formats yields a literal percent sign in the offsets.
        indicatorSpec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", starName, 3.2F, 2.048F));
        boolean hasAlarms = alarmCounter >= 0;
        boolean showClock = alarmCounter <= 0;
        if (showClock) {
            String clockName = hasAlarms ? "vmg_clock_color" : "vmg_clock_empty";
            indicatorSpec.append(";");
            indicatorSpec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", clockName, 3.0F, 1.92F));
        }

        String flagName = (flag > 0 ? ElementMarksController.flagIconName(flag, false) : "vmg_tabs_flag");
        String flagSpec = "@drawable;" + flagName + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0F, 2.56F);
        return indicatorSpec.append(";").append(flagSpec).toString();
    }

    /**
     * Maps a text to a stored tab title: a title itself, or a title followed by exactly prefix,
     * matches; null, empty or any other text gives "". Example: with prefix "_u" and a tab "Info",
     * both "Info" and "Info_u" return "Info" while "Info_x" returns "". The first match in
     * insertion order wins.
     */
    private String findTabName(String actionStringOrKey) {
        if (actionStringOrKey == null || actionStringOrKey.length() <= 0)
            return "";

        for (int i = 0; i < tabNames.size(); ++i) {
            String tagView = tabNames.get(i);
            boolean sameTag = actionStringOrKey.equals(tagView);
            if (!sameTag && actionStringOrKey.startsWith(tagView)
                    && actionStringOrKey.substring(tagView.length()).equals(prefix))
                sameTag = true;

            if (sameTag)
                return tagView;
        }

        return "";
    }

    private View getTabView(int index) {
        // With custom tabs the TabBar answers even if the TabHost exists.
        if (useCustomTabs) {
            if (tabsHelper == null) {
                return null;
            }
            return tabsHelper.getTab(index);
        }

        if (tabHost == null) {
            return null;
        }
        // Any exception from the TabWidget lookup is turned into a null view.
        try {
            return tabHost.getTabWidget().getChildAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    private void notifyPageFragmentChanged() {
        // Called from onPageSelected after currentPosition is updated; getCurrentFragment may
        // create the page's fragment through the adapter if none exists yet.
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof BaseMarksFragment) {
            ((BaseMarksFragment) fragment).onReady();
        }
    }

    /**
     * Redraws the info tab icon as a layered spec: the info glyph, plus a live marker for a user
     * with hasLive, and a plus badge for a user who is not a contact or for a service the user is
     * not a member of. The tab view is found by key in pager mode or by localized title in
     * tabNames otherwise, and nothing happens when that view has no tab-with-number layout.
     */
    private void invalidateInfoTab() {
        View v = null;
        if (usePager) {
            if (tabLayout != null) {
                // A missing key gives index -1, for which getTabAt returns null and the method
                // stops.
                int index = tabKeys.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    v = tab.getCustomView();
                }
            }
        } else if (tabHost != null) {
            int resId = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
            v = getTabView(tabNames.indexOf(activity.getResources().getString(resId)));
        } else {
            Log2.warn(TAG, "invalidateInfoTab !!! no tab host !!!");
        }
        if (v == null || v.findViewById(R.id.tabWithNumberLayout) == null)
            return;

        ImageView indicatorImg = (ImageView) v.findViewById(R.id.tabWithNumberIndicatorImg);
        TextSizeHelper.dpToPx(5.0F, activity);
        int circleSize = ResourceUtils.getScreenSize().height;
        if (indicatorImg != null) {
            String contactScale = String.format("scaleXY=%sf|%sf", String.valueOf(1.32F), String.valueOf(1.1F));
            StringBuilder replacement = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s",
                    String.valueOf(0.8333333F), contactScale));
            if (isUserElement(element)) {
                if (element != null) {
                    if (((CategoryRef) element).hasLive()) {
                        replacement.append(";");
                        replacement.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4F)));
                    }
                    if (!((CategoryRef) element).isContact()) {
                        replacement.append(";");
                        replacement.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
                    }
                }
            } else if (Element.isService(element) && !HistoryLoader.isMember(element)) {
                replacement.append(";");
                replacement.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
            }

            // Sized to 0.6 of the screen width (0.5 x 1.2) and half the height from
            // ResourceUtils.getScreenSize, wider than the plain tab icons.
            TextSizeHelper.setImageSize(indicatorImg,
                    (int) (ResourceUtils.getScreenSize().width * 0.5F * 1.2F),
                    (int) (ResourceUtils.getScreenSize().height * 0.5F * 1.0F));
            indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
            indicatorImg.setImageDrawable(ResourceUtils.loadDrawable(replacement.toString()));
        }
    }

    private void invalidateExtraTab() {
    }

    /**
     * Colours each tab: the tab whose key equals the current page key gets colorTabSelected and
     * every other tab, including tabs with no page, gets colorPrimary. Tabs and pages are matched
     * by key, not position, because tabKeys can list tabs that pageKeys lacks. Example: tabKeys
     * [messages_tab, feed_tab, info_tab], pageKeys [messages_tab, info_tab] and page 1 shown
     * highlight the tab at position 2.
     */
    private void updateTabColors() {
        if (pager == null || tabLayout == null) {
            return;
        }
        int tabsCount = tabLayout.getTabCount();
        int pageIndex = pager.getCurrentItem();
        String pageKey = pageKeys.get(pageIndex);
        for (int index = 0; index < tabsCount; ++index) {
            String tabKey = tabKeys.get(index);
            boolean enabled = tabKey.equals(pageKey);

            TabLayout.Tab tab = tabLayout.getTabAt(index);
            View view = tab == null ? null : tab.getCustomView();
            if (view != null) {
                boolean exists = pageKeys.contains(tabKey);
                int colorId = !exists ? R.color.colorPrimary : (enabled ? R.color.colorTabSelected : R.color.colorPrimary);
                view.setBackgroundColor(ResourceUtils.getColor(activity, colorId));
            }
        }
    }

    /**
     * Gives a pager tab its click behaviour. Tabs whose key has no page lose any listener.
     * Ordinary tabs jump to the page with their key, looked up again at click time since refresh
     * can reorder pageKeys. The public files tab of a user element, when hasPublicFiles, instead
     * reopens the files page with the last folder when another page is shown, or pops up a folder
     * menu under the tab when the files page is already shown.
     */
    private void setTabClickListener(final String tabKey, TabLayout.Tab tab) {
        final View tabView = tab.getCustomView();
        if (tabView == null) {
            return;
        }

        if (tabKey == null || pageKeys == null || !pageKeys.contains(tabKey)) {
            tabView.setOnClickListener(null);
            return;
        }

        boolean defaultClick = !(hasPublicFiles && isUserElementInstance() && tabKey.equals("public_files_tab"));
        if (defaultClick) {
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read at click time, so a page removed since setup makes the
                    // click do nothing.
                    int newIndex = pageKeys.indexOf(tabKey);
                    if (newIndex < 0) {
                        return;
                    }
                    try {
                        // Any exception from setCurrentItem is ignored.
                        pager.setCurrentItem(newIndex);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }

        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With RootPaths disabled the files tab ignores clicks.
                if (!RootPaths.isEnabled()) {
                    return;
                }
                final String tag = StringUtils.getString(activity, R.string.action_public_files_with_user);
                CategoryRef ref = isUserElementInstance() ? (CategoryRef) element : null;
                boolean hasRef = ref != null;
                boolean isOwn = hasRef && ref.getId() == Session.getSelfType();
                String causeTab = getCurrentTabName();
                // Coming from another page: the mode falls back from forcedFolderMode to 7 for the
                // own page or 2 otherwise, and the folder from lastFolderElement to the element
                // itself, before launchFragment opens the files page.
                if (pager != null && causeTab != null && !causeTab.equals("public_files_tab")) {
                    HashMap<String, String> map = new HashMap<>();
                    int folderMode = forcedFolderMode;
                    if (folderMode < 0) {
                        folderMode = isOwn ? 7 : 2;
                    }
                    Element folderElement = lastFolderElement;
                    if (folderElement == null) {
                        folderElement = element;
                    }
                    String fileElementInfo = Element.encode(folderElement);
                    map.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                    map.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", fileElementInfo);
                    // updateTabIcon also records the mode in forcedFolderMode, so the next visit
                    // reuses it.
                    updateTabIcon(folderMode);
                    lastFolderElement = folderElement;
                    launchFragment(tag, map, false);
                    return;
                }
                // Only a user element can offer the folder popup.
                if (!hasRef) {
                    return;
                }
                // Any previous popup is dismissed first so only one is shown at a time.
                BaseActivity.dismissPopup(popup);
                popup = null;
                ScrollView scroll = new ScrollView(activity);
                scroll.setScrollbarFadingEnabled(false);
                scroll.setFillViewport(true);

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);

                // Each menu row carries its MenuAdapter.Item as view tag; depth 0 to 5 maps to
                // folder modes 2 to 7 (mode = depth + 2), the numbers launchFragment and
                // updateTabIcon use. Example: a tap on the department entry (depth 2) opens mode 4
                // with that department as the folder.
                View.OnClickListener itemClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Object obj = view.getTag();
                            if (obj != null && obj instanceof MenuAdapter.Item) {
                                MenuAdapter.Item item = (MenuAdapter.Item) obj;
                                int mode = -1;
                                Element badge = item.badge;
                                switch (item.depth) {
                                    case 0:
                                        mode = 2;
                                        break;
                                    case 1:
                                        mode = 3;
                                        break;
                                    case 2:
                                        mode = 4;
                                        break;
                                    case 3:
                                        mode = 5;
                                        break;
                                    case 4:
                                        mode = 6;
                                        break;
                                    case 5:
                                        mode = 7;
                                        break;
                                }
                                if (mode >= 0) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    if (badge != null)
                                        map.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.encode(badge));
                                    updateTabIcon(mode);
                                    // The chosen owner, possibly null, becomes the remembered
                                    // folder for later visits.
                                    lastFolderElement = badge;
                                    launchFragment(tag, map, false);
                                }
                            }
                        }
                        popup.dismiss();
                    }
                };

                // The popup width is the widest measured row. On the own page the own-files entry
                // comes first; otherwise it is added last, after the shared, user, department, own
                // department and root entries.
                int width;
                boolean firstAssigned;
                MenuAdapter.Item item;
                // The assignment inside the condition keeps the built item for adding when it is
                // not null.
                if (isOwn && (item = buildFilesMenuItem(5, ref)) != null) {
                    width = measureAndAddView(activity, root, item, itemClick);
                    if (width <= 0)
                        width = 0;
                    firstAssigned = true;
                } else {
                    width = 0;
                    firstAssigned = false;
                }

                item = buildFilesMenuItem(0, ref);
                if (item != null) {
                    int w = measureAndAddView(activity, root, item, itemClick);
                    if (w > width)
                        width = w;
                }
                item = buildFilesMenuItem(1, ref);
                if (item != null) {
                    int w = measureAndAddView(activity, root, item, itemClick);
                    if (w > width)
                        width = w;
                }

                Element groupElement = null;
                // The department element is kept so the current user's department can be left out
                // when it is the same.
                item = buildFilesMenuItem(2, ref);
                if (item != null) {
                    groupElement = item.badge;
                    int w = measureAndAddView(activity, root, item, itemClick);
                    if (w > width)
                        width = w;
                }
                item = buildFilesMenuItem(3, ref);
                // the own department is skipped when it is the same as the user's one
                if (item != null && (groupElement == null || !groupElement.equals(item.badge))) {
                    int w = measureAndAddView(activity, root, item, itemClick);
                    if (w > width)
                        width = w;
                }
                item = buildFilesMenuItem(4, ref);
                if (item != null) {
                    int w = measureAndAddView(activity, root, item, itemClick);
                    if (w > width)
                        width = w;
                }
                if (!firstAssigned) {
                    item = buildFilesMenuItem(5, ref);
                    if (item != null) {
                        int w = measureAndAddView(activity, root, item, itemClick);
                        if (w > width)
                            width = w;
                    }
                }

                // The scroll view and the inner list both take the widest row's width.
                scroll.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

                root.setLayoutParams(new LinearLayoutCompat.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

                scroll.addView(root);

                popup = new PopupWindow(activity);
                popup.setContentView(scroll);
                popup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                // With no rows the width is 0, which falls back to WRAP_CONTENT.
                popup.setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setFocusable(true);
                popup.setClippingEnabled(false);
                // Clearing the field on dismiss lets the next click start a fresh popup.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popup = null;
                    }
                });
                scroll.forceLayout();
                Rect window = new Rect();
                tabView.getGlobalVisibleRect(window);
                // Right-aligns the popup with the tab's right edge on screen, clamped at 0, and
                // places it just below the tab. Example: a tab ending at x = 700 and a 500-wide
                // menu give posx 200.
                int posx = window.right - width;
                if (posx < 0)
                    posx = 0;
                popup.showAtLocation(tabView, Gravity.TOP | Gravity.LEFT, posx, window.bottom);
            }
        });
    }

    /**
     * Adds one row built by MenuAdapter.createSimpleView to root and returns its measured width; a
     * null root, item or view adds nothing and returns 0.
     */
    public static int measureAndAddView(Context ctx, LinearLayout root, MenuAdapter.Item item, View.OnClickListener list) {
        if (root == null || item == null)
            return 0;
        View v = MenuAdapter.createSimpleView(ctx, item, list);
        if (v == null)
            return 0;
        root.addView(v);
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return v.getMeasuredWidth();
    }

    public boolean isChannelElement() {
        // A null element is never a channel; otherwise Element.isService decides.
        if (element == null)
            return false;
        return Element.isService(element);
    }

    /**
     * Tells whether a menu id applies on the current page. Several ids come in pairs answered
     * alike, such as 10010 and 10023. 10007 needs a user other than Session.getSelfType() with
     * messages or info shown; 10016 and 10017 split the files entry between other users and the
     * own page; 10020 and 10021 need another user; 10022/10033 always apply; 10029 needs an
     * allowed element. Unknown ids return false.
     */
    public boolean canHandleAction(int id) {
        switch (id) {
            case 10007:
                if (!isUserElementInstance())
                    return false;
                if (element != null && element.getId() != Session.getSelfType())
                    return isMessagesTabActive() || isInfoTabActive();
                return false;
            case 10010:
            case 10023:
                return isFeedTabActive();
            case 10011:
            case 10024:
                return isFeedTabActive();
            case 10012:
            case 10025:
                return isMarkAllReadAvailable();
            case 10013:
            case 10026:
                return isMarksTabActive();
            case 10014:
            case 10027:
                return isFeatureEnabled(id);
            case 10015:
            case 10028:
                return isFeatureEnabled(id);
            case 10016:
                if (isUserElementInstance() && element.getId() != Session.getSelfType())
                    return hasPublicFiles;
                return false;
            case 10017:
                if (isUserElementInstance() && element.getId() == Session.getSelfType())
                    return hasPublicFiles;
                return false;
            case 10018:
            case 10030:
                return isFeatureEnabled(id);
            case 10019:
            case 10031:
                return isFeatureEnabled(id);
            case 10020:
                if (!isUserElementInstance())
                    return false;
                return element != null && element.getId() != Session.getSelfType();
            case 10021:
                if (!isUserElementInstance())
                    return false;
                return element != null && element.getId() != Session.getSelfType();
            case 10022:
            case 10033:
                return true;
            case 10029:
                return element != null && BaseActivity.isAllowedElement(element.getId(), element.getCatalogId());
            default:
                return false;
        }
    }

    /**
     * Switches to the section named by tag, a localized action string whose set differs for users
     * and other elements. In pager mode the tag becomes a page key, the extras get the element key
     * and each map entry, and the page's fragment is found or created before the pager moves to
     * it; public files also resolve a folder mode and folder. Without a pager it builds or
     * reattaches a fragment tagged tag + prefix in containerId and records the step on the
     * fragment back stack.
     */
    public synchronized void launchFragment(String tag, HashMap<String, String> map, boolean notify) {
        if (element == null) {
            Log2.warn(TAG, prefix + "launchFragment !!!element==null!!!");
            return;
        }
        boolean isUserElement = isUserElement(element);

        int ownerType = element.getId();
        int kind = element.getCatalogId();
        int folderMode = 1;
        if (usePager) {
            String pageKey = null;
            if (isUserElement) {
                if (tag.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                    pageKey = "messages_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                    // A forum tag maps to no page when the element has no feed, which makes the
                    // call a no-op.
                    pageKey = hasFeed ? "feed_tab" : null;
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                    pageKey = "public_files_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                    pageKey = "marks_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                    pageKey = "info_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                    pageKey = "reminders_tab";
                }
            } else {
                if (tag.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                    pageKey = "messages_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                    pageKey = hasFeed ? "feed_tab" : null;
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                    pageKey = "public_files_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                    pageKey = "marks_tab";
                } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                    pageKey = "info_tab";
                }
            }
            // Tags outside the known set, or a feed tag without a feed, stop here.
            if (pageKey == null) {
                return;
            }

            if (pager == null || pagerAdapter == null) {
                return;
            }

            Bundle extras = new Bundle();
            // Element.makeKey(kind, ownerType) identifies the element to the page; map entries are
            // copied in after it.
            ExtrasHelper.putString(extras, "bundle_param_element", Element.makeKey(kind, ownerType));
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    ExtrasHelper.putString(extras, entry.getKey(), entry.getValue());
                }
            }

            // The arguments depend on the page key; createFragmentParams reads the relevant keys
            // from these extras.
            ElementParams.Args args = createFragmentParams(pageKey, extras);

            Element lastFolder = null;
            // Folder mode resolution, in order: a mode requested in the extras, then
            // forcedFolderMode, then 7 for the own user page or 2 for another user, while
            // non-users keep 1. Example: another user's page with no requested mode and
            // forcedFolderMode -1 ends with mode 2.
            if (hasPublicFiles && pageKey.equals("public_files_tab")) {
                int userFolderMode = 2;
                if (element != null && element.getCatalogId() == 2 && element.getId() == Session.getSelfType()) {
                    userFolderMode = 7;
                }
                if (isUserElement) {
                    folderMode = userFolderMode;
                }
                int requestedMode = ExtrasHelper.getInt(extras, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                if (requestedMode >= 0 || (requestedMode = forcedFolderMode) >= 0)
                    folderMode = requestedMode;
                // The folder comes from the encoded id in the extras when both parts are positive,
                // else from lastFolderElement, else the element itself.
                AppLog.ElementId elementInfo = Element.parseId(ExtrasHelper.getString(extras, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                if (elementInfo.first > 0 && elementInfo.second > 0) {
                    lastFolder = CatalogManager.findElement(elementInfo.second, elementInfo.first);
                }
                if (lastFolder == null) {
                    lastFolder = this.lastFolderElement == null ? element : this.lastFolderElement;
                }
                if (args != null) {
                    args.folderMode = folderMode;
                    args.folderElement = lastFolder;
                }
                // updateTabIcon stores folderMode in forcedFolderMode, so later opens without an
                // explicit mode reuse it.
                updateTabIcon(folderMode);
                this.lastFolderElement = lastFolder;
            } else {
                // Pages other than public files carry no folder mode.
                folderMode = -1;
            }

            int newIndex = pageKeys.indexOf(pageKey);
            // The adapter's fragments are cast to BaseMarksFragment; the page's fragment is looked
            // up at its position in pageKeys.
            BaseMarksFragment fragment = (BaseMarksFragment) pagerAdapter.findFragment(newIndex);
            // A missing fragment is created after its arguments are registered with the adapter;
            // an existing files fragment is pointed at the resolved folder instead of being
            // recreated.
            if (fragment == null) {
                if (pagerAdapter != null)
                    pagerAdapter.addArgs(args);
                fragment = (BaseMarksFragment) pagerAdapter.createFragment(newIndex);
            } else if (fragment instanceof OtherUserPublicFilesFragment) {
                ((OtherUserPublicFilesFragment) fragment).updateFolder(folderMode, args.startUrl, args.currentUrl, args.topParentUrl, lastFolder);
            }
            if (fragment != null) {
                // The extras are handed to the fragment as saved state whether it is new or
                // reused.
                fragment.setSavedState(extras);
            }
            // With notify the switch becomes the current position without pushing the old page
            // onto backStack.
            if (notify) {
                pageSwitchPending = false;
                currentPosition = newIndex;
            }
            // Jumps straight to the page without a smooth scroll.
            pager.setCurrentItem(newIndex, false);
            return;
        }

        try {
            // Non-pager path: everything below goes through the FragmentManager.
            fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                Log2.warn(TAG, prefix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }

            // The same section is found again by this tag and reattached instead of rebuilt.
            String fragmentTag = tag + prefix;

            Fragment prev = fragmentManager.findFragmentById(containerId);
            boolean hasPrev = prev != null;

            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            boolean needsAdding = fragment == null;

            // New fragments are chosen by tag; an unknown tag leaves fragment null and the rest of
            // the method does nothing.
            if (needsAdding) {
                if (isUserElement) {
                    if (tag.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        fragment = new MessagesFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        fragment = new ForumFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        fragment = new OtherUserInfoFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                        fragment = new OtherUserMessagesFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        fragment = new OtherUserMarksFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        fragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (tag.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        fragment = new ForumFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        fragment = new OtherUserPublicFilesFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        fragment = new OneElementMarksFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        fragment = new InfoFragment();
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        fragment = new OneElementMessagesFragment();
                    }
                }
            }

            // Arguments are rebuilt from the element key and map on every call, for new and reused
            // fragments alike.
            if (fragment != null) {
                Bundle extras = new Bundle();
                ExtrasHelper.putString(extras, "bundle_param_element", Element.makeKey(kind, ownerType));
                if (map != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        ExtrasHelper.putString(extras, entry.getKey(), entry.getValue());
                    }
                }
                fragment.setArguments(extras);
            }

            // Base fragments report text that selects the matching tab through selectTab, and an
            // action that refreshes this controller.
            if (fragment != null && fragment instanceof BaseMarksFragment) {
                ((BaseMarksFragment) fragment).setTextListener(new BaseMarksFragment.TextListener() {
                    @Override
                    public void onText(String text) {
                        selectTab(text);
                    }
                });
                ((BaseMarksFragment) fragment).setActionListener(new BaseMarksFragment.Action() {
                    @Override
                    public void perform() {
                        refresh();
                    }
                });
            }

            if (fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The fragment in the container is detached rather than removed, so it can be
                // reattached later by its tag.
                if (hasPrev) {
                    ft.detach(prev);
                }
                if (needsAdding) {
                    ft.add(containerId, fragment, fragmentTag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    ft.attach(fragment);
                }
                // The back stack entry name comes from BaseActivity.getTransitionAnim with the tag
                // and the notify flag.
                ft.addToBackStack(BaseActivity.getTransitionAnim(fragmentTag, notify));
                ft.commit();
                // Runs the commit at once, so findFragmentById sees the new fragment as soon as
                // this method returns.
                fragmentManager.executePendingTransactions();
            }

        } catch (Exception ex) {
            // Any failure is logged and not rethrown.
            Log2.logException(ex);
            Log2.warn(TAG, "launchFragment exception " + ex.getMessage());
        }
    }

    // region menu methods
    public String getActionName(int id) {
        // Returns the menu title for an id on this element, or null when the item does not apply;
        // it uses the same ids as canHandleAction. Titles that depend on state, such as contact or
        // not, member or not, blacklisted or not, are chosen from that state at each call, and for
        // 10022/10033 the title names the page currently shown.
        if (element == null)
            return null;
        String removeTitle = "Удалить из контактов";
        switch (id) {
            // 10007 gives the add-to-contacts title for a non-contact and the remove title for a
            // contact.
            case 10007:
                if (isUserElementInstance()) {
                    return !((CategoryRef) element).isContact() ? "Добавить в контакты" : removeTitle;
                }
                break;

            // 10008 and 10009 only have a title for users who are already contacts.
            case 10008:
                if (isUserElementInstance()) {
                    return ((CategoryRef) element).isContact() ? "Удалить из контактов" : null;
                }
                break;

            case 10009:
                if (isUserElementInstance()) {
                    return ((CategoryRef) element).isContact() ? "Добавить в другую группу" : null;
                }
                break;

            case 10010:
            case 10023:
                // Services toggle membership wording by HistoryLoader.isMember; other elements
                // pick channel wording from ChannelsFragment.isSubscribed.
                if (isChannelElement()) {
                    return HistoryLoader.isMember(element) ? "Удалить сервис" : "Добавить сервис";
                }
                return ChannelsFragment.isSubscribed(element) ? "Подписаться на канал" : "Отписаться от канала";

            case 10011:
            case 10024:
                return "Отслеживать прочтение";

            case 10012:
            case 10025:
                return "Пометить все прочитанным";

            case 10013:
            case 10026:
                return "Создать папку пометок";

            case 10014:
            case 10027:
                return "Сообщения";

            case 10015:
            case 10028:
                return "Канал";

            case 10016:
                if (isUserElementInstance() && element.getId() != Session.getSelfType()) {
                    return "Общие файлы с пользователем";
                }
                break;

            case 10017:
                if (isUserElementInstance() && element.getId() == Session.getSelfType()) {
                    return "Мои файлы";
                }
                break;

            case 10018:
            case 10030:
                return "Пометки";

            case 10019:
            case 10031:
                return "Информация";

            case 10020:
                if (isUserElementInstance() && element.getId() != Session.getSelfType()) {
                    return "Пожаловаться";
                }
                break;

            case 10021:
                if (isUserElementInstance() && element.getId() != Session.getSelfType()) {
                    // The wording depends on whether UserUtils reports the user as blacklisted.
                    return UserUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;

            case 10022:
            case 10033: {
                String title = null;
                // Pages are checked in a fixed order, and the first one shown gives the title;
                // none shown gives null.
                if (isMessagesTabActive()) {
                    title = "Сообщения";
                } else if (isFeedTabActive()) {
                    title = "Канал";
                } else if (isMarksTabActive()) {
                    title = "Пометки";
                } else if (isPublicFilesTabActive()) {
                    if (isUserElementInstance()) {
                        if (element.getId() == Session.getSelfType()) {
                            title = "Мои файлы";
                        } else {
                            title = "Общие файлы с пользователем";
                        }
                    } else if (element != null && BaseActivity.isAllowedElement(element.getId(), element.getCatalogId())) {
                        if (ContactManager.isCurrentUserElement(element)) {
                            return !AccessControl.isOrganization() && !AccessControl.isCommunity() ? "Файлы организации" : "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoTabActive()) {
                    title = "Информация";
                }
                return title;
            }

            case 10029:
                if (element != null && BaseActivity.isAllowedElement(element.getId(), element.getCatalogId())) {
                    if (ContactManager.isCurrentUserElement(element)) {
                        return !AccessControl.isCommunity() && !AccessControl.isOrganization() ? "Файлы организации" : "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;

            default:
                break;
        }
        return null;
    }
    // endregion menu methods

    public boolean handleMessage(Message msg) {
        // Narrows bus messages to those about this element and then refreshes. 3 needs the
        // element's catalog id in arg1 or a matching obj; 9 and 63 need a user element; 86 needs
        // obj equal to the element; 66 compares the request type in arg1; 56, 64, 65, 67, 99 and
        // 192 refresh unconditionally; anything else is ignored.
        switch (msg.what) {
            case 3:
                if (element == null)
                    return false;
                if (msg.arg1 != element.getCatalogId() && (msg.obj == null || !Element.matches(msg.obj, element)))
                    return false;
                break;
            case 9:
                if (!isUserElement(element))
                    return false;
                break;
            case 56:
                break;
            case 86: {
                Object localId = msg.obj;
                if (localId == null || !localId.equals(element))
                    return false;
                break;
            }
            case 99:
            case 192:
                break;
            case 63:
                if (!isUserElement(element))
                    return false;
                break;
            case 64:
            case 65:
            case 67:
                break;
            case 66: {
                // For 66, arg1 113 or 123 matches any element; users also match 36 and 37, and
                // other elements match the change-log type or 333, which also re-evaluates the
                // action button.
                boolean handled = msg.arg1 == 113 || msg.arg1 == 123;
                if (!handled) {
                    if (isUserElement(element)) {
                        handled = msg.arg1 == 36 || msg.arg1 == 37;
                    } else {
                        handled = msg.arg1 == StatusRequest.OBJECT_TYPE_CHANGE_LOG || msg.arg1 == 333;
                        if (handled) {
                            setupActionButton();
                        }
                    }
                }
                if (!handled)
                    return false;
                break;
            }
            default:
                return false;
        }
        // The return value is false in every case, so the message is never reported as consumed.
        refresh();
        return false;
    }

    /**
     * The banner counts as a bottom bar only while infoBar exists and is visible; getGlobalRect
     * depends on this.
     */
    public boolean isBottomBarVisible() {
        return infoBar != null && infoBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the back press is consumed. A busy files or marks fragment swallows it
     * outright. In pager mode the last recorded page is popped and shown with animation, after
     * clearing pageSwitchPending so this switch is not pushed again. Example: moving from page 0
     * to 2 and then to 1 pushes 0 and 2, so back returns to 2 and then to 0.
     */
    public boolean onBackPressed() {
        if (isFragmentBusy()) {
            return true;
        }
        if (usePager && backStack != null && backStack.size() != 0) {
            if (pager == null) {
                return false;
            }
            pageSwitchPending = false;
            try {
                Integer prevIndex = backStack.pop();
                // A null or negative entry is not shown; the flag is restored and the press is
                // left to the caller.
                if (prevIndex != null && prevIndex >= 0) {
                    pager.setCurrentItem(prevIndex, true);
                    return true;
                }
                pageSwitchPending = true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public void popBackStack() {
        // Drops the newest recorded page without switching to it.
        if (backStack != null) {
            backStack.pop();
        }
    }

    /**
     * Stops the header update timer, tells the current page its loading has stopped and hides the
     * info banner.
     */
    public void resetState() {
        setUpdateTimer(false, 0);
        notifyFragmentRefresh(false);
        updateHeaderBanner(null, false, null, null);
    }

    public void setReady(boolean ready) {
        // refresh does nothing until this is set to true.
        this.ready = ready;
    }

    public void onResumeRefresh() {
        refresh();
    }

    /**
     * Swaps the public files tab icon between the shared-files variant (modes 0 and 2) and the
     * plain one, recording the mode in forcedFolderMode when the icon view is found. The tab is
     * found by position, not key: 1 for non-users and 2 for a CategoryRef, minus one without a
     * feed, e.g. a user without a feed uses tab 1. Any exception, such as a null tabLayout, is
     * ignored.
     */
    public void updateTabIcon(int folderMode) {
        if (!hasPublicFiles) {
            return;
        }

        try {
            int elementTabOrder = 1;
            if (element instanceof CategoryRef) {
                elementTabOrder = 2;
            }
            if (!hasFeed) {
                elementTabOrder--;
            }

            TabLayout.Tab tab = tabLayout.getTabAt(elementTabOrder);
            View v = (tab != null) ? tab.getCustomView() : null;

            if (v == null) {
                return;
            }
            ImageView indicatorImg = (ImageView) v.findViewById(R.id.tabWithNumberIndicatorImg);
            if (indicatorImg != null) {
                boolean commonFiles = folderMode == 0 || folderMode == 2;
                forcedFolderMode = folderMode;
                String iconName = !commonFiles ? "vmg_public_files_icon_yellow_for_tab" : "vmg_public_files_common_icon_yellow_for_tab";
                iconName = StringUtils.orDefault(iconName, "");
                // The icon drawable is copied and mutated so this tab owns its instance.
                Drawable indicatorDr = ResourceUtils.loadDrawable("@drawable;vmg_empty;" + iconName).getConstantState().newDrawable().mutate();
                indicatorImg.setImageDrawable(indicatorDr);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same full refresh as onResumeRefresh.
     */
    public void onPauseRefresh() {
        refresh();
    }

    /**
     * Same teardown as resetState: timer stopped, loading cleared, banner hidden.
     */
    public void onDestroyState() {
        setUpdateTimer(false, 0);
        notifyFragmentRefresh(false);
        updateHeaderBanner(null, false, null, null);
    }

    /**
     * Shows info in the banner, with tag items rendered through TagLabel, or hides it; null or
     * empty info always hides it. Tapping the bar, the text's parent or the layout calls this
     * again with null, which hides it. The activity's header shadow is shown and hidden together
     * with the bar, and nothing happens once the activity is inactive or the views are missing.
     */
    public void updateHeaderBanner(String info, boolean show, ArrayList<TagLabel.Item> tagItems, TagLabel.Callback tagListener) {
        if (!BaseActivity.isActive(activity))
            return;
        if (infoText == null || infoBar == null) {
            return;
        }

        if (info == null || info.length() == 0)
            show = false;

        // One listener instance serves every tappable part of the banner.
        View.OnClickListener hideLst = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateHeaderBanner(null, false, null, null);
            }
        };

        infoBar.setOnClickListener(hideLst);
        ((View) infoText.getParent()).setOnClickListener(hideLst);

        if (show) {
            if (activity.headerShadow != null)
                activity.headerShadow.setVisibility(View.VISIBLE);
            TagLabel.show(infoText, info, tagItems, tagListener);
            if (infoLayout != null) {
                // The layout takes the activity's tab bar height at full width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getTabBarHeight());
                infoLayout.setLayoutParams(params);
                infoLayout.setOnClickListener(hideLst);
            }
            infoBar.setVisibility(View.VISIBLE);
        } else {
            if (activity.headerShadow != null)
                activity.headerShadow.setVisibility(View.GONE);
            infoBar.setVisibility(View.GONE);
        }
    }

    /**
     * Performs the menu action and returns whether it was handled. Most branches return true even
     * when a precondition fails, so the item counts as consumed; only unknown ids, a null element,
     * and 10020 or 10021 on a non-user return false.
     */
    public boolean handleAction(int action) {
        if (element == null)
            return false;
        int resId;
        switch (action) {
            case 5:
                return true;

            case 10007:
                if (!Session.isLoggedIn())
                    return true;
                if (!isUserElementInstance())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                // A contact gets a dialog to remove them (choice 0) or move them to an existing or
                // newly named group (choice 1); a non-contact gets a dialog to add them to a
                // chosen or new group. Both report through ContactsSync with the activity's
                // handler.
                if (((CategoryRef) element).isContact()) {
                    MoveContactsDialog.show2(activity, element.getId(), ((CategoryRef) element).parent, ((CategoryRef) element).getContactGroup(), new MoveContactsDialog.GroupChosenListener() {
                        @Override
                        public void onGroupChosen(int which, Element.ContactGroup group, String newGroupName) {
                            if (which == 0) {
                                ContactsSync.deleteUserFromGroup(element, ((CategoryRef) element).getContactGroup(), activity.getHandler(), null);
                            } else if (which == 1) {
                                if (group != null) {
                                    ContactsSync.moveUserBetweenGroups(element, ((CategoryRef) element).getContactGroup(), group, activity.getHandler(), null);
                                } else if (newGroupName != null && newGroupName.length() > 0) {
                                    ContactsSync.moveUserToNamedGroup(element, ((CategoryRef) element).getContactGroup(), newGroupName, activity.getHandler(), null);
                                }
                            }
                        }
                    });
                } else {
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), ((CategoryRef) element).parent, null, new AddToContactsDialog.GroupSelectionListener() {
                        @Override
                        public void onGroupChosen(int which, Element.ContactGroup group, String newGroupName) {
                            if (which == 0) {
                                if (!Session.isLoggedIn())
                                    return;

                                if (group != null)
                                    ContactsSync.addUserEntityToGroup(element, group, activity.getHandler(), null);
                                else if (newGroupName != null && newGroupName.length() > 0)
                                    ContactsSync.addUserEntityToNewGroup(element, newGroupName, activity.getHandler(), null);
                            }
                        }
                    }, 0);
                }
                return true;

            case 10010:
            case 10023:
                if (isChannelElement()) {
                    // Services get membership added when the user is not yet a member and removed
                    // otherwise.
                    boolean add = !HistoryLoader.isMember(element);
                    SubscribeHelper.changeServiceMembership(element, activity, add, null, false);
                } else {
                    // For channels the current subscription state from ChannelsFragment is passed
                    // as the subscribe argument.
                    boolean subscribe = ChannelsFragment.isSubscribed(element);
                    SubscribeHelper.changeSubscription(element, activity, null, subscribe, "Оформление подписки", null, false);
                }
                return true;

            case 10011:
            case 10024: {
                if (!isFeedTabActive())
                    return true;
                if (element == null)
                    return true;
                // reading is the new mode, the opposite of the current one.
                final boolean reading = !ForumsReadingModeCache.isReadingModeFor(element);

                // Turning reading on shows a confirmation while the element_settings flag is still
                // true, the same section and key the dialog stores its remember-choice answer
                // under; only result 2 applies the change. Turning it off, or with the flag
                // cleared, applies it at once.
                if (reading && PreferenceStore.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    ConfirmDialog dialog = new ConfirmDialog("Канал", "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.", 2, -1);
                    dialog.setButtonTitle(2, "Включить");
                    dialog.setButtonTitle(-1, "Отменить");
                    dialog.setRememberChoice(true);
                    dialog.setPrefsSection("element_settings");
                    dialog.setPrefsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onResult(ConfirmDialog d, int result) {
                            if (result == 2) {
                                ForumsReadingModeCache.setReadingModeFor(element, reading);
                            }
                        }
                    }, false);
                    return true;
                }
                ForumsReadingModeCache.setReadingModeFor(element, reading);
                return true;
            }

            case 10012:
            case 10025:
                // Acts only while the feed page is shown.
                if (!isFeedTabActive())
                    return true;
                if (element == null)
                    return true;
                ForumManager.updateForumCounts(element);
                return true;

            case 10013:
            case 10026:
                if (!isMarksTabActive())
                    return true;
                if (element == null)
                    return true;
                // Refreshes through the activity only while it is active.
                if (BaseActivity.isActive(activity)) {
                    activity.refreshFragment();
                }
                return true;

            case 10014:
            case 10027:
                // Page-switch items do nothing when their page is already shown and otherwise
                // launch it by its localized tag, which differs for users and other elements.
                if (isMessagesTabActive())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                resId = isUserElement(element) ? R.string.action_messages_with_user : R.string.action_element_messages;
                launchFragment(StringUtils.getString(activity, resId), null, false);
                return true;

            case 10015:
            case 10028:
                if (isFeedTabActive())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                resId = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
                launchFragment(StringUtils.getString(activity, resId), null, false);
                return true;

            case 10016:
            case 10017:
                if (action == 10017 && element != null) {
                    element.getId();
                    Session.getSelfType();
                }
                if (!isUserElementInstance())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                // Skips when the activity already shows the target fragment.
                if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isTargetFragmentShown())
                    return true;
                if (!hasPublicFiles)
                    return true;
                // An empty map requests no folder mode, so launchFragment falls back to
                // forcedFolderMode or the user default.
                launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                return true;

            case 10018:
            case 10030:
                if (isMarksTabActive())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                resId = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
                launchFragment(StringUtils.getString(activity, resId), null, false);
                return true;

            case 10019:
            case 10031:
                if (isInfoTabActive())
                    return true;
                if (!BaseActivity.isActive(activity))
                    return true;
                resId = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
                launchFragment(StringUtils.getString(activity, resId), null, false);
                return true;

            case 10020:
                if (isUserElementInstance()) {
                    UserUtils.openComplaint(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;

            case 10021:
                if (isUserElementInstance()) {
                    final int userId = element.getId();
                    String message = null;
                    boolean bad;
                    // getBlacklistAction 0 offers adding and 1 removing; any other value shows no
                    // dialog. Confirm result 2 applies the chosen state.
                    switch (UserUtils.getBlacklistAction(userId)) {
                        case 0:
                            message = "Добавить пользователя в черный список?";
                            bad = true;
                            break;
                        case 1:
                            message = "Убрать пользователя из черного списка?";
                            bad = false;
                            break;
                        default:
                            bad = true;
                            break;
                    }
                    if (message != null) {
                        final boolean blacklisted = bad;
                        DialogActivity.showDialog(activity, new ConfirmDialog("Пользователь", message, 2, -3), new ConfirmDialog.ConfirmCallback() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int result) {
                                if (result == 2)
                                    UserUtils.setBlacklisted(userId, blacklisted);
                            }
                        }, false);
                    }
                    return true;
                }
                return false;

            case 10029:
                // 10029 opens a non-user element's own public files when the element is allowed
                // and the files fragment is not already shown; for users it does nothing but still
                // returns true.
                if (!isUserElementInstance() && element != null) {
                    if (!BaseActivity.isAllowedElement(element.getId(), element.getCatalogId()))
                        return true;
                    if (!BaseActivity.isActive(activity))
                        return true;
                    if (activity instanceof OneElementActivity && ((OneElementActivity) activity).isPublicFilesFragmentShown())
                        return true;
                    launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Stores the shown section's action string under a key that differs for user and element
     * screens, empty when no known section is shown. When the current fragment is a ForumFragment
     * it also stores the element key and message ids and, in pager mode, the page history.
     */
    public void saveInstanceState(Bundle bundle, boolean asUser) {
        if (bundle == null) {
            return;
        }
        ExtrasHelper.putString(bundle, asUser ? "user_activity" : "one_element_start_fragment", StringUtils.orDefault(getPageUrl(), ""));
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof ForumFragment) {
            ForumFragment forumFragment = (ForumFragment) fragment;
            ExtrasHelper.putString(bundle, "bundle_param_element", Element.makeKey(forumFragment.getElementKind(), forumFragment.getElementOwnerType()));
            ExtrasHelper.putInt(bundle, "forum_msg_ser_id", forumFragment.getMsgSerId());
            ExtrasHelper.putInt(bundle, "forum_msg_num_id", forumFragment.getMsgNumId());
            ExtrasHelper.putInt(bundle, "forum_msg_root_ser_id", forumFragment.getRootMsgSerId());
            ExtrasHelper.putInt(bundle, "forum_msg_root_num_id", forumFragment.getRootMsgNumId());
            if (usePager) {
                ExtrasHelper.putString(bundle, asUser ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.formatStack(backStack));
            }
        }
    }

    /**
     * Passes the loading flag to the messages fragment of a user, or else to the forum fragment
     * while the feed is shown; other pages are not told.
     */
    public void notifyFragmentRefresh(boolean refreshing) {
        if (isUserElementInstance() && isMessagesTabActive()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof MessagesFragment)
                ((MessagesFragment) fragment).onLoadingChanged(refreshing);
            return;
        }
        if (isFeedTabActive()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onLoadingChanged(refreshing);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return getFragment(true);
    }

    /**
     * In pager mode returns the fragment of the current page: with tabs true the adapter's
     * existing fragment is tried first, and one is created through the adapter when none exists or
     * tabs is false; errors give null. Otherwise returns whatever sits in the
     * oneElementFragmentContent container.
     */
    public Fragment getFragment(boolean tabs) {
        if (usePager && pager != null && pagerAdapter != null) {
            try {
                BaseMarksFragment ret_fragment = null;
                if (tabs)
                    ret_fragment = (BaseMarksFragment) pagerAdapter.findFragment(pager.getCurrentItem());
                if (ret_fragment == null)
                    ret_fragment = (BaseMarksFragment) pagerAdapter.createFragment(pager.getCurrentItem());
                return ret_fragment;
            } catch (Exception e) {
                return null;
            }
        }
        // The manager is fetched lazily from the provider on first use.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Returns the localized action string of the page shown, the same strings launchFragment
     * accepts; public files and no known page give null.
     */
    public String getPageUrl() {
        boolean isUserElement = isUserElement(element);
        if (activity == null) {
            return null;
        }

        if (isMessagesTabActive()) {
            return isUserElement ? StringUtils.getString(activity, R.string.action_messages_with_user) : StringUtils.getString(activity, R.string.action_element_messages);
        }

        if (isFeedTabActive()) {
            return isUserElement ? StringUtils.getString(activity, R.string.action_forum_with_user) : StringUtils.getString(activity, R.string.action_element_forums);
        }

        if (isMarksTabActive()) {
            return isUserElement ? StringUtils.getString(activity, R.string.action_marks_with_user) : StringUtils.getString(activity, R.string.action_element_marks);
        }
        if (isInfoTabActive()) {
            return isUserElement ? StringUtils.getString(activity, R.string.action_other_user_info) : StringUtils.getString(activity, R.string.action_element_info);
        }

        return null;
    }

    /**
     * Builds a key from the element and a section: dialog for a user's messages, feed, or info;
     * any other page gives null.
     */
    public String getPageKey() {
        if (element == null) {
            return null;
        }
        String section;
        if (isMessagesTabActive() && isUserElementInstance()) {
            section = "dialog";
        } else if (isFeedTabActive()) {
            section = "feed";
        } else {
            if (!isInfoTabActive()) {
                return null;
            }
            section = "info";
        }
        return PageKeys.of(element, section);
    }

    /**
     * Reads the page key at the pager's current item whatever usePager says; a missing pager or an
     * out-of-range index gives null.
     */
    public String getCurrentTabName() {
        if (pager != null && pageKeys != null) {
            int index = pager.getCurrentItem();
            if (index >= 0 && index < pageKeys.size()) {
                return pageKeys.get(index);
            }
        }
        return null;
    }

    /**
     * Turns a page key and extras into the arguments the adapter builds that page with; unknown
     * keys, feed without hasFeed and public files without hasPublicFiles give null. Each page
     * reads its own extras keys with defaults of "", false or -1, and public files default to
     * folder mode 1.
     */
    public ElementParams.Args createFragmentParams(String pageKey, Bundle extras) {
        if (element == null || pageKey == null) {
            return null;
        }
        String elementKey = Element.encode(element);
        boolean userElement = element instanceof CategoryRef;
        boolean messages = pageKey.equals("messages_tab");
        boolean forum = hasFeed ? pageKey.equals("feed_tab") : false;
        boolean publicFiles = hasPublicFiles ? pageKey.equals("public_files_tab") : false;
        boolean marks = pageKey.equals("marks_tab");
        boolean info = pageKey.equals("info_tab");
        ElementParams.Args args = null;
        if (messages) {
            args = new ElementParams.Args();
            args.elementKey = elementKey;
            args.messagesSearchString = ExtrasHelper.getString(extras, "messages_start_search_string", "");
            args.needToScrollTypeMsg = ExtrasHelper.getBoolean(extras, "need_to_scroll_type_msg", false);
            String idString = ExtrasHelper.getString(extras, "msg_to_scroll_to_on_start", "");
            boolean fromPush = ExtrasHelper.getBoolean(extras, "bundle_param_from_push", false);
            // The scroll target is kept only when the parsed id has a positive part.
            Element.MessageId idPair = Element.parseRange(idString);
            if (idPair.serId > 0 || idPair.numId > 0) {
                args.scrollToMsgSerId = idPair.serId;
                args.scrollToMsgNumId = idPair.numId;
            }
            args.scrollFromMark = ExtrasHelper.getBoolean(extras, "scroll_to_msg_from_mark", false);
            args.tabKey = "messages_tab";
            args.fromPush = fromPush;
        } else if (forum) {
            args = new ElementParams.Args();
            args.elementKey = elementKey;
            args.forumMsgSerId = ExtrasHelper.getInt(extras, "forum_msg_ser_id", -1);
            args.forumMsgNumId = ExtrasHelper.getInt(extras, "forum_msg_num_id", -1);
            args.forumMsgRootSerId = ExtrasHelper.getInt(extras, "forum_msg_root_ser_id", -1);
            args.forumMsgRootNumId = ExtrasHelper.getInt(extras, "forum_msg_root_num_id", -1);
            args.forumsSearchString = ExtrasHelper.getString(extras, "forums_start_search_string", "");
            args.scrollFromMark = ExtrasHelper.getBoolean(extras, "scroll_to_msg_from_corresponding_mark", false);
            args.tabKey = "feed_tab";
            args.fromPush = ExtrasHelper.getBoolean(extras, "bundle_param_from_push", false);
        } else if (marks) {
            args = new ElementParams.Args();
            args.elementKey = elementKey;
            args.reminderToOpen = ExtrasHelper.getString(extras, "marks_try_open_reminder", "");
            args.marksSearchString = ExtrasHelper.getString(extras, "marks_search_string", "");
            args.marksFolderId = ExtrasHelper.getInt(extras, "marks_folder_id", -1);
            args.startMarkIncrementId = ExtrasHelper.getInt(extras, "start_mark_increment_id", -1);
            args.startMarkSerId = ExtrasHelper.getInt(extras, "start_mark_ser_id", -1);
            args.startMarkNumId = ExtrasHelper.getInt(extras, "start_mark_num_id", -1);
            args.tabKey = "marks_tab";
            args.fromPush = ExtrasHelper.getBoolean(extras, "bundle_param_from_push", false);
        } else if (info) {
            args = new ElementParams.Args();
            args.elementKey = elementKey;
            args.tabKey = "info_tab";
        } else if (publicFiles) {
            args = new ElementParams.Args();
            args.elementKey = elementKey;
            args.folderMode = ExtrasHelper.getInt(extras, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            if (userElement) {
                // Only users resolve the folder element here; launchFragment overwrites
                // folderElement afterwards for the files page when hasPublicFiles.
                AppLog.ElementId userInfo = Element.parseId(ExtrasHelper.getString(extras, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                Element ref = (userInfo != null && userInfo.first > 0 && userInfo.second > 0) ? CatalogManager.getElement(userInfo.second, userInfo.first) : null;
                args.folderElement = ref;
            }
            args.startUrl = ExtrasHelper.getString(extras, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            args.currentUrl = ExtrasHelper.getString(extras, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            args.topParentUrl = ExtrasHelper.getString(extras, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            args.tabKey = "public_files_tab";
        }
        return args;
    }

    public FragmentManager getFragmentManager() {
        // The provider is consulted only while no manager is cached.
        if (fragmentManager == null && fragmentManagerProvider != null)
            fragmentManager = fragmentManagerProvider.get();
        return fragmentManager;
    }

    public Rect getGlobalRect() {
        // Null when the banner is hidden; otherwise its on-screen bounds.
        if (isBottomBarVisible()) {
            Rect rect = new Rect();
            infoBar.getGlobalVisibleRect(rect);
            return rect;
        }
        return null;
    }

    /**
     * A public files or marks fragment that reports shouldRefresh counts as busy, which makes
     * onBackPressed consume the press; any other fragment, or none, is not busy.
     */
    public boolean isFragmentBusy() {
        BaseMarksFragment frag = (BaseMarksFragment) getFragment(true);
        if (frag == null) {
            return false;
        }
        if (frag instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) frag).shouldRefresh();
        }
        if (frag instanceof OneElementMarksFragment) {
            return ((OneElementMarksFragment) frag).shouldRefresh();
        }
        if (frag instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) frag).shouldRefresh();
        }
        return false;
    }

    /**
     * Stores the header views that updateHeader fills; until this is called the header is left
     * alone.
     */
    public void bindHeaderViews(
            LinearLayout headerContainer,
            ImageView avatarImage,
            ImageView pictureImage,
            ImageView subImage,
            ImageView alarmImage,
            ImageView typingImage,
            LinearLayout titleContainer,
            LinearLayout subtitleContainer,
            LinearLayout badgeContainer,
            TextView titleText,
            TextView subtitleText)
    {
        this.headerContainer = headerContainer;
        this.avatarImage = avatarImage;
        this.pictureImage = pictureImage;
        this.subImage = subImage;
        this.alarmImage = alarmImage;
        this.typingImage = typingImage;
        this.titleContainer = titleContainer;
        this.subtitleContainer = subtitleContainer;
        this.badgeContainer = badgeContainer;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Builds the tabs. In pager mode the first call creates the adapter, mediator, listeners and
     * back stack and one custom tab view per tabKeys entry; later calls, run on the UI thread,
     * update the adapter's feed flag and visible keys, rebuild the tab views and select
     * selectedIndex. Without a pager it fills a TabBar (with an optional files tab) or a TabHost
     * (without one) in the order messages, forum, marks, info, and selects the first tab.
     */
    public void setupTabs(final ArrayList<String> visibleKeys, final int selectedIndex) {
        if (usePager) {
            if (pager == null || tabLayout == null) {
                return;
            }
            if (pagerAdapter == null) {
                pagerAdapter = new ElementParams(
                        activity.getSupportFragmentManager(),
                        activity.getLifecycle(),
                        activity,
                        isUserElementInstance(),
                        hasPublicFiles,
                        hasFeed,
                        !AppLog.isCompactMode(),
                        paramsByTab,
                        pageKeys);
                pager.setAdapter(pagerAdapter);
                // The mediator links pager and strip; it configures nothing itself because each
                // tab gets its custom view in the loop below.
                new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                }).attach();

                // Every selection change recolours all tabs, including reselection.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });

                // History comes from backStackTag; an unparsable or empty tag starts with a fresh
                // stack.
                this.backStack = StringUtils.parseStack(backStackTag);
                if (backStack == null || backStack.size() == 0) {
                    backStack = new Stack<>();
                }
                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Pushes the page being left unless this switch was marked as not to be
                        // recorded, in which case recording resumes for the next one.
                        if (pageSwitchPending)
                            backStack.push(currentPosition);
                        else
                            pageSwitchPending = true;

                        currentPosition = position;
                        notifyPageFragmentChanged();
                        updateTabColors();
                    }
                });

                // Keeps the other pages alive offscreen: the limit is the page count minus one,
                // e.g. 4 visible keys give 3; a value of 0 is not passed, as ViewPager2 does not
                // accept it.
                int pageCount = pageKeys.size() - 1;
                if (visibleKeys != null) {
                    pageCount = visibleKeys.size() - 1;
                }
                if (pageCount > 0)
                    pager.setOffscreenPageLimit(pageCount);
                pageSwitchPending = true;

                boolean spreadTabs = !isUserElementInstance();

                tabLayout.removeAllTabs();
                if (tabKeys != null && tabKeys.size() > 0) {
                    boolean foreignOrg = false;
                    for (int i = 0; i < tabKeys.size(); ++i) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        // foreignOrg becomes true for a CategoryRef whose id differs from
                        // Session.getSelfType(); it is the same for every tab.
                        if (element != null && element instanceof CategoryRef) {
                            if (element.getId() != Session.getSelfType()) {
                                foreignOrg = true;
                            }
                        }
                        String tabKey = tabKeys.get(i);
                        // On first setup a tab is enabled when pageKeys has its key; later
                        // rebuilds use visibleKeys when given.
                        boolean tabEnabled = tabKey == null ? false : pageKeys.contains(tabKey);
                        tab.setCustomView(pagerAdapter.createTabView(tabKey, foreignOrg, tabEnabled));
                        setTabClickListener(tabKey, tab);
                        tabLayout.addTab(tab);
                    }
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                // The strip takes the height computed by the adapter.
                params.height = pagerAdapter.tabBarHeight;
                tabLayout.setLayoutParams(params);

                // For non-user elements every tab gets weight 1 so they share the width equally;
                // this reaches into the TabLayout's first child, the strip holding the tab views.
                if (spreadTabs) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        LinearLayout ll1 = (LinearLayout) tabLayout.getChildAt(0);
                        LinearLayout ll2 = (LinearLayout) ll1.getChildAt(i);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll2.getLayoutParams();
                        lp.weight = 1.0F;
                        ll2.setLayoutParams(lp);
                    }
                }
            } else {
                // Later calls rebuild through BaseActivity.runOnUi, reusing the adapter created on
                // the first call.
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.setFeedEnabled(hasFeed);
                        pagerAdapter.setTabs(visibleKeys);
                        pagerAdapter.notifyChanged();

                        int pageCount = pageKeys.size() - 1;
                        if (visibleKeys != null) {
                            pageCount = visibleKeys.size() - 1;
                        }
                        if (pageCount > 0)
                            pager.setOffscreenPageLimit(pageCount);
                        pageSwitchPending = true;

                        boolean spreadTabs = !isUserElementInstance();
                        tabLayout.removeAllTabs();
                        if (tabKeys != null && tabKeys.size() > 0) {
                            boolean foreignOrg = false;
                            for (int i = 0; i < tabKeys.size(); ++i) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                if (element != null && element instanceof CategoryRef) {
                                    if (element.getId() != Session.getSelfType()) {
                                        foreignOrg = true;
                                    }
                                }
                                String tabKey = tabKeys.get(i);
                                boolean tabEnabled = tabKey == null ? false : (visibleKeys == null ? pageKeys.contains(tabKey) : visibleKeys.contains(tabKey));
                                tab.setCustomView(pagerAdapter.createTabView(tabKey, foreignOrg, tabEnabled));
                                setTabClickListener(tabKey, tab);
                                tabLayout.addTab(tab);
                            }
                        }

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        params.height = pagerAdapter.tabBarHeight;
                        tabLayout.setLayoutParams(params);

                        if (spreadTabs) {
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                LinearLayout ll1 = (LinearLayout) tabLayout.getChildAt(0);
                                LinearLayout ll2 = (LinearLayout) ll1.getChildAt(i);
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll2.getLayoutParams();
                                lp.weight = 1.0F;
                                ll2.setLayoutParams(lp);
                            }
                        }
                        pagerAdapter.refreshTabs();

                        // selectedIndex is a pager position, applied after the tabs are rebuilt.
                        pager.setCurrentItem(selectedIndex);
                    }
                });
            }

            return;
        }

        if (useCustomTabs) {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.VISIBLE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.VISIBLE);
            }
            // The TabBar is named by prefix, or "?" when it is null, plus "_tabs".
            tabsHelper = new TabBar();
            int selectedColor = ResourceUtils.getColor(activity, R.color.colorTabSelected);
            int unselectedColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
            tabsHelper.init(StringUtils.orDefault(prefix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, selectedColor, unselectedColor);
            // TabBar click: the view tag is the tab's localized action string. The user files tab,
            // with RootPaths enabled, shows a folder menu instead of switching at once; only modes
            // 2 (shared) and 3 (the user's) are handled, updating a shown files fragment in place
            // or launching the files page with that mode. Every other tag launches its page
            // directly.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    final String tag = (String) v.getTag();
                    if (tag == null) {
                        return;
                    }

                    if (RootPaths.isEnabled() && tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        CategoryRef ref = isUserElementInstance() ? (CategoryRef) element : null;
                        int ownerType = ref != null ? ref.getId() : -1;
                        boolean myFiles = ref != null && ownerType == Session.getSelfType();
                        if (ref == null) {
                            return;
                        }

                        // Upload, create folder and downloads entries are hidden; the remaining
                        // entries are titled and shown per folder, like buildFilesMenuItem.
                        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle), v, Gravity.END);
                        popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());
                        Menu status_menu = popupMenu.getMenu();
                        MenuItem menuItem;
                        menuItem = status_menu.findItem(R.id.action_webdav_upload_file);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_create_folder);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_show_all_downloads);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_files_with_user);
                        // On the own page the shared entry keeps its default title.
                        if (menuItem != null && !myFiles) {
                            menuItem.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(CatalogManager.findElement(ownerType, 2))));
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_user_files);
                        if (menuItem != null) {
                            boolean visible = !myFiles;
                            if (visible) {
                                menuItem.setTitle(String.format("Файлы \"%s\"", getElementTitle(CatalogManager.findElement(ownerType, 2))));
                            }
                            menuItem.setVisible(visible);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (menuItem != null) {
                            CategoryRef user = (CategoryRef) CatalogManager.findElement(ownerType, 2);
                            Element group;
                            boolean visible;
                            if (user != null && (group = user.parent) != null && BaseActivity.isAllowedElement(group.getId(), group.getCatalogId())) {
                                menuItem.setTitle(String.format("Файлы отдела \"%s\"", group.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            menuItem.setVisible(visible);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (menuItem != null) {
                            CategoryRef my_user = Session.getCurrentUserRef();
                            Element group;
                            boolean visible;
                            if (my_user != null && (group = my_user.parent) != null && BaseActivity.isAllowedElement(group.getId(), group.getCatalogId())) {
                                menuItem.setTitle(String.format("Файлы отдела \"%s\"", group.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            menuItem.setVisible(visible);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_files_of_root_element);
                        if (menuItem != null) {
                            Element root = ContactManager.getCurrentUser();
                            boolean visible;
                            if (root != null) {
                                String rootType = !AccessControl.isOrganization() && !AccessControl.isCommunity() ? "организации" : "сообщества";
                                menuItem.setTitle(String.format("Файлы %s \"%s\"", rootType, root.getName()));
                                visible = true;
                            } else {
                                visible = false;
                            }
                            menuItem.setVisible(visible);
                        }
                        menuItem = status_menu.findItem(R.id.action_webdav_files_of_my_user);
                        if (menuItem != null) {
                            boolean visible = false;
                            if (Session.getCurrentUserRef() != null) {
                                menuItem.setTitle("Мои файлы");
                                visible = true;
                            }
                            menuItem.setVisible(visible);
                        }
                        TextSizeHelper.scaleMenuTitles(status_menu, activity);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item != null) {
                                    int itemId = item.getItemId();
                                    int mode = -1;
                                    if (itemId == R.id.action_webdav_files_with_user) {
                                        mode = 2;
                                    } else if (itemId == R.id.action_webdav_user_files) {
                                        mode = 3;
                                    }
                                    if (mode < 0) {
                                        return true;
                                    }
                                    // An already shown files fragment switches folder in place
                                    // instead of being relaunched.
                                    if (isPublicFilesTabActive()) {
                                        BaseMarksFragment fragment = (BaseMarksFragment) getCurrentFragment();
                                        if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                                            ((OtherUserPublicFilesFragment) fragment).updateFolder(mode, null, null, null, null);
                                            return true;
                                        }
                                    }
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    launchFragment(tag, map, false);
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        launchFragment(tag, null, false);
                    }
                }
            };

            // Builds each tab's indicator: an icon picked by the tag's action string at half the
            // activity size, dimmed to alpha 0.3 when not selected, and a hidden count badge
            // placed to the right of the icon, aligned with its top.
            TabIndicatorFactory factory = new TabIndicatorFactory() {
                @Override
                public LinearLayout create(String tag, boolean selected) {
                    if (tag == null)
                        return null;
                    if (!BaseActivity.isActive(activity))
                        return null;
                    String icon = null;
                    if (tag.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        icon = "vmg_new_messages";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        icon = "vmg_forums_white";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        // The user files tab starts with the shared-files icon and element files
                        // with the plain one.
                        icon = element instanceof CategoryRef ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        icon = "vmg_flag_important";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        icon = "vmg_tabs_info";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        icon = "vmg_new_messages";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        icon = "vmg_forums_white";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        icon = "vmg_public_files_icon_yellow_for_tab";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        icon = "vmg_flag_important";
                    } else if (tag.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        icon = "vmg_tabs_info";
                    }

                    // An unknown tag leaves the icon name empty, so only the empty base layer is
                    // loaded.
                    icon = StringUtils.orDefault(icon, "");
                    Drawable indicatorDr = ResourceUtils.loadDrawable("@drawable;vmg_empty;" + icon).getConstantState().newDrawable().mutate();
                    final int topBottomPadding = TextSizeHelper.dpToPx(3.75f, activity);

                    View root = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
                    RelativeLayout rl = (RelativeLayout) root.findViewById(R.id.tabWithNumberLayout);
                    rl.setPadding(0, topBottomPadding, 0, topBottomPadding);
                    ImageView indicatorImg = (ImageView) root.findViewById(R.id.tabWithNumberIndicatorImg);
                    TextSizeHelper.setImageSize(indicatorImg, (int) (ResourceUtils.getWidth(activity) * 0.5F), (int) (ResourceUtils.getHeight(activity) * 0.5F));
                    indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    float alpha = selected ? 1.0f : 0.3f;
                    indicatorImg.setAlpha(alpha);
                    indicatorImg.setImageDrawable(indicatorDr);

                    RelativeLayout countLayout = (RelativeLayout) root.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView countText = (TextView) root.findViewById(R.id.tabWithNumberCountText);
                    TextSizeHelper.applyFontRecursive(countText, activity);
                    countText.setIncludeFontPadding(false);
                    // Badge text is 17/24 of the FontSettings size, e.g. 16 becomes about 11.3.
                    TextSizeHelper.applyTextSize(countText, FontSettings.getTextSize() * 17.0f / 24.0f);
                    TextSizeHelper.setDefaultPadding(countText, activity);

                    RelativeLayout.LayoutParams indicatorImgLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    indicatorImgLayoutParams.setMargins(0, 0, 0, 0);
                    indicatorImgLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    indicatorImgLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    countLayout.setLayoutParams(indicatorImgLayoutParams);
                    countLayout.setVisibility(View.GONE);

                    LinearLayout tabCustom = new LinearLayout(activity);
                    tabCustom.addView(root);

                    return tabCustom;
                }
            };

            // tabNames is appended right after each addTab so its indices match the TabBar's
            // positions, which getTabView relies on.
            String string;
            if (isUserElement(element)) {
                string = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsHelper.addTab(string, listener, factory);
                tabNames.add(string);

                string = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsHelper.addTab(string, listener, factory);
                tabNames.add(string);

                if (hasPublicFiles) {
                    string = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsHelper.addTab(string, listener, factory);
                    tabNames.add(string);
                }

                string = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsHelper.addTab(string, listener, factory);
                tabNames.add(string);

                string = StringUtils.getString(activity, R.string.action_other_user_info);
            } else {
                string = StringUtils.getString(activity, R.string.action_element_messages);
                tabsHelper.addTabView(string, listener, factory, true, false);
                tabNames.add(string);

                string = StringUtils.getString(activity, R.string.action_element_forums);
                tabsHelper.addTab(string, listener, factory);
                tabNames.add(string);

                if (hasPublicFiles) {
                    string = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsHelper.addTab(string, listener, factory);
                    tabNames.add(string);
                }

                string = StringUtils.getString(activity, R.string.action_element_marks);
                tabsHelper.addTab(string, listener, factory);
                tabNames.add(string);

                string = StringUtils.getString(activity, R.string.action_element_info);
            }
            tabsHelper.addTab(string, listener, factory);
            tabNames.add(string);

            tabsHelper.layoutTabs();
            // The first tab is selected after layout.
            tabsHelper.selectTab(0);
            return;
        }

        if (tabsContainer != null) {
            tabsContainer.setVisibility(View.GONE);
        }
        if (tabsScroll != null) {
            tabsScroll.setVisibility(View.GONE);
        }
        if (tabHost == null) {
            Log2.warn(TAG, prefix + "initTabs !!! no tab host !!!");
            return;
        }

        // TabHost.setup must run before tabs are added when the host is not inside a TabActivity.
        tabHost.setup();

        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);

        String string;
        if (isUserElement(element)) {
            addIconTab(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
            addIconTab(StringUtils.getString(activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
            addIconTab(StringUtils.getString(activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
            string = StringUtils.getString(activity, R.string.action_other_user_info);
        } else {
            // The element messages tab starts dimmed at alpha 0.3, unlike the other icons.
            addTabInternal(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
            addIconTab(StringUtils.getString(activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
            addIconTab(StringUtils.getString(activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
            string = StringUtils.getString(activity, R.string.action_element_info);
        }
        addIconTab(string, "@drawable;vmg_empty;vmg_tabs_info");

        // Widths are computed once all tabs exist, since each weight depends on every tab's
        // measured width.
        updateTabWidths();

        // A tab change launches the section by its title unless selectTab caused it, in which case
        // the flag is only cleared.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (!ignoreTabChange)
                    launchFragment(tabId, null, false);
                else
                    ignoreTabChange = false;
            }
        });
    }

    /**
     * Redraws the header and every tab decoration once ready, then checks whether the element's
     * forum appeared or vanished. In that case "feed_tab" is removed from pageKeys and, when the
     * feed now exists, reinserted at position 1 for a CategoryRef or 0 otherwise; the current
     * index is adjusted and setupTabs rebuilds the tabs. Example: a user on page 2 whose feed
     * appears gets the feed at 1 and stays on index 3; if the feed vanishes while shown, index 0
     * is selected.
     */
    public void refresh() {
        if (!ready) {
            return;
        }

        AppLog.logElement(element);
        updateHeader(payload);
        updateMessagesTab();
        updateForumTab();
        invalidateExtraTab();
        updateMarksTab();
        invalidateInfoTab();

        boolean previousHasFeed = hasFeed;
        // hasFeed is updated in the condition itself, so the rest of the block sees the new value.
        if ((hasFeed = element.hasForum()) != previousHasFeed) {
            int startIndex = pager.getCurrentItem();
            int feedTabIndex = isUserElementInstance() ? 1 : 0;
            String curKey = pageKeys.get(startIndex);
            boolean levelHere = curKey != null && curKey.equals("feed_tab");
            pageKeys.remove("feed_tab");
            if (!hasFeed) {
                if (!levelHere)
                    startIndex--;
                else
                    startIndex = 0;
            } else {
                pageKeys.add(feedTabIndex, "feed_tab");
                if (startIndex >= feedTabIndex)
                    startIndex++;
            }
            setupTabs(pageKeys, startIndex);
        }
    }

    /**
     * Sets the avatar, lays out the icons through layoutHeader, fills title and subtitle and
     * re-arms the update timer, then sets the title container width to the width layoutHeader
     * returned.
     */
    public void updateHeader(Object payload) {
        if (avatarImage == null || pictureImage == null || subImage == null ||
                alarmImage == null || typingImage == null ||
                titleText == null || subtitleText == null)
            return;
        if (element == null)
            return;

        Drawable avatar = Element.createDrawable(element);
        avatarImage.setImageDrawable(avatar);
        // The avatar's measured size is the starting minimum that layoutHeader can only enlarge.
        avatarImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int measuredHeight = avatarImage.getMeasuredHeight();
        int measuredWidth = avatarImage.getMeasuredWidth();
        Point min_size = layoutHeader(element, typingImage, pictureImage, subImage, avatarImage, alarmImage,
                measuredWidth, measuredHeight, payload);

        String title = getElementTitle(element);
        titleText.setText(title);

        CategoryRef.TitleInfo titleInfo = getTitleInfo(element);
        String subtitle = titleInfo.text;
        // The timer runs only while the user has unread messages, using the title info count as
        // the update point; false cancels any queued tick.
        setUpdateTimer(hasNewMessages(), titleInfo.count);
        subtitleText.setText(subtitle);

        if (titleContainer != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.width = min_size.x;
            titleContainer.setLayoutParams(params);
        }
    }

    /**
     * Updates the feed tab's unread badge from ForumCache. No unread, or an empty formatted count,
     * hides the badge and stops its animation; with new items it is registered as animated target
     * 333, otherwise it is drawn as a static alert-coloured circle with primary text. Without a
     * feed nothing happens.
     */
    public void updateForumTab() {
        if (!hasFeed)
            return;

        View v = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    v = tab.getCustomView();
                }
            }
        } else if (tabHost != null) {
            int resId = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
            v = getTabView(tabNames.indexOf(activity.getResources().getString(resId)));
        }
        if (v == null) {
            Log2.warn(TAG, "invalidateForumTab !!! no tab host !!!");
            return;
        }

        forumBadgeLayout = (RelativeLayout) v.findViewById(R.id.tabWithNumberRelativeLayout);
        forumBadgeText = (TextView) v.findViewById(R.id.tabWithNumberCountText);

        if (forumBadge == null)
            forumBadge = new TabViewHolder();

        forumBadge.badgeView = forumBadgeLayout;
        forumBadge.countView = forumBadgeText;
        forumBadge.key = "OERC.ELEMENT_TAB_FORUM_TAG";
        forumBadge.payload = element;

        // Unread and new counts are read separately: unread decides whether a badge shows, new
        // decides animated or static.
        int unreadCount = ForumCache.getUnreadCount(element, true);
        boolean unreadLater = ForumCache.getNewCount(element, true) > 0;
        if (unreadCount <= 0) {
            if (forumBadgeLayout != null)
                forumBadgeLayout.setVisibility(View.GONE);
            IconAnimations.registerTarget(333, forumBadge, false, "oneElementForumsTab", payload);
            if (forumBadgeText != null) {
                forumBadgeText.setText("");
            }
            return;
        }

        String unreadFormatted = StringUtils.formatCount(unreadCount);

        // An empty formatted count is treated like no unread.
        if (unreadFormatted.length() == 0) {
            IconAnimations.registerTarget(333, forumBadge, false, "oneElementForumsTab", payload);
            if (forumBadgeLayout != null)
                forumBadgeLayout.setVisibility(View.GONE);
            return;
        }

        if (forumBadgeText != null) {
            forumBadgeText.setText(unreadFormatted);
        }

        if (unreadLater)
            IconAnimations.registerTarget(333, forumBadge, true, "oneElementForumsTab", payload);
        else {
            IconAnimations.registerTarget(333, forumBadge, false, "oneElementForumsTab", payload);
            forumBadgeText.setTextColor(BaseActivity.PRIMARY_TEXT_COLOR);

            WebErrorUtils.setBackgroundSafe(forumBadgeLayout, new DrawableFactory.CircleIconDrawable(BaseActivity.ALERT_COLOR));
            BaseActivity.styleBadge(forumBadgeLayout, forumBadgeText);
            if (forumBadgeLayout != null)
                forumBadgeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the marks tab icon from buildIndicatorSpec with the star from
     * Element.activeStatuses, the flag from getFlagId and alarm counter 3. A positive alarm count
     * also shows a separate clock image with margins of 10/400 of the width and 5/400 of the
     * height, registered as animation 111 with the activity as payload.
     */
    public void updateMarksTab() {
        View v = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    v = tab.getCustomView();
                }
            }
        } else if (tabHost != null) {
            int resId = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
            v = getTabView(tabNames.indexOf(activity.getResources().getString(resId)));
        } else {
            Log2.warn(TAG, "invalidateMarksTab !!! no tab host !!!");
        }
        if (v == null)
            return;

        ImageView indicatorImg = (ImageView) v.findViewById(R.id.tabWithNumberIndicatorImg);

        if (indicatorImg != null) {
            boolean favorite = element != null ? Element.activeStatuses.contains(element.getKey()) : false;
            // -1 stands for no element and yields the empty clock in the spec.
            int alarmCount = -1;
            if (element != null) {
                alarmCount = element.getCounter(3);
            }
            String spec = buildIndicatorSpec(favorite, alarmCount, element != null ? element.getFlagId() : 0);
            boolean hasAlarms = alarmCount > 0;

            ImageView alarmImg = (ImageView) v.findViewById(R.id.tabWithNumberAlarmImg);

            if (alarmImg != null) {
                if (hasAlarms) {
                    float rWidth = ResourceUtils.getWidth(activity);
                    float rHeight = ResourceUtils.getHeight(activity);
                    ViewGroup.MarginLayoutParams alarmImgLayoutParams = (RelativeLayout.LayoutParams) alarmImg.getLayoutParams();
                    alarmImgLayoutParams.setMargins((int) (rWidth * 10.0F / 400.0F), 0, 0, (int) (rHeight * 5.0F / 400.0F));
                    alarmImg.setLayoutParams(alarmImgLayoutParams);
                    Drawable replacementDr = ResourceUtils.loadDrawable("@drawable;vmg_clock_color_scale=4.0f");
                    alarmImg.setImageDrawable(replacementDr);
                    // The clock image is shown only when registerTarget returns a non-negative
                    // value.
                    if (IconAnimations.registerTarget(111, alarmImg, true, "allMarksAlarmsIcon", activity) >= 0) {
                        alarmImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A result of 0 resets the pivot and rotation left by the animation before
                    // hiding.
                    int animType = IconAnimations.registerTarget(111, alarmImg, false, "allMarksAlarmsIcon", activity);
                    if (animType == 0) {
                        alarmImg.setPivotX(0.0F);
                        alarmImg.setPivotY(0.0F);
                        alarmImg.setRotation(0.0F);
                    }
                    alarmImg.setVisibility(View.GONE);
                }
            }

            // The icon is half the screen size with the width divided by 0.64, the same factor as
            // the spec's base layer, e.g. a width of 64 gives fz1 32 and a final 50.
            int fz1 = (int) (ResourceUtils.getScreenSize().width * 0.5F);
            int fz2 = (int) (ResourceUtils.getScreenSize().height * 0.5F);
            float sw = 0.64f, sh = 1.0f;

            TextSizeHelper.setImageSize(indicatorImg, (int) (fz1 / sw), (int) (fz2 / sh));
            indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
            indicatorImg.setImageDrawable(ResourceUtils.loadDrawable(spec));
        }
    }

    /**
     * Only users have a messages badge; its count is element counter 1. Zero or less hides it and
     * stops its animation; otherwise the formatted count is written and the badge is registered as
     * animated target 333, without setting its visibility here.
     */
    public void updateMessagesTab() {
        if (!isUserElement(element)) {
            return;
        }

        View v = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    v = tab.getCustomView();
                }
            }
        } else if (tabHost != null) {
            v = getTabView(tabNames.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
        } else {
            Log2.warn(TAG, "invalidateMessagesTab !!! no tab host !!!");
        }
        if (v == null)
            return;

        messagesBadgeLayout = (RelativeLayout) v.findViewById(R.id.tabWithNumberRelativeLayout);
        messagesBadgeText = (TextView) v.findViewById(R.id.tabWithNumberCountText);

        if (messagesBadge == null)
            messagesBadge = new TabViewHolder();

        messagesBadge.badgeView = messagesBadgeLayout;
        messagesBadge.countView = messagesBadgeText;
        messagesBadge.key = "OERC.ELEMENT_TAB_MESSAGES_TAG";
        messagesBadge.payload = element;

        int unreadCount = element.getCounter(1);

        if (unreadCount <= 0) {
            if (messagesBadgeLayout != null)
                messagesBadgeLayout.setVisibility(View.GONE);
            IconAnimations.registerTarget(333, messagesBadge, false, "oneElementMessagesTab", payload);
            if (messagesBadgeText != null)
                messagesBadgeText.setText("");
            return;
        }

        String unreadFormatted = StringUtils.formatCount(unreadCount);
        if (messagesBadgeText != null)
            messagesBadgeText.setText(unreadFormatted);

        // An empty formatted count hides the badge as if nothing were unread.
        if (unreadFormatted.length() == 0) {
            IconAnimations.registerTarget(333, messagesBadge, false, "oneElementMessagesTab", payload);
            if (messagesBadgeLayout != null)
                messagesBadgeLayout.setVisibility(View.GONE);
            return;
        }

        IconAnimations.registerTarget(333, messagesBadge, true, "oneElementMessagesTab", payload);
    }

    /**
     * The first call styles the button once, with a rounded background recoloured to a fixed
     * colour, white bold text and padding, and makes a tap open the element's info; every call
     * then shows the button only for a channel the user is a member of.
     */
    public void setupActionButton() {
        if (!actionButtonReady) {
            if (actionButtonLayout != null && actionButton != null) {
                Drawable backgroundDrawable = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (backgroundDrawable != null) {
                    backgroundDrawable = backgroundDrawable.getConstantState().newDrawable().mutate();
                    WebErrorUtils.setBackgroundSafe(actionButton, backgroundDrawable);
                    // The background set just before is copied and mutated again so the colour
                    // change applies to this button's own drawable; the cast expects a
                    // GradientDrawable.
                    backgroundDrawable = actionButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) backgroundDrawable).setColor(Color.parseColor("#00B300"));
                    WebErrorUtils.setBackgroundSafe(actionButton, backgroundDrawable);
                }
                final int leftRightPadding = TextSizeHelper.dpToPx(5.0F, activity);

                TextSizeHelper.applyFontRecursive(actionButton, activity);
                actionButton.setTextColor(Color.parseColor("#FFFFFF"));
                TextSizeHelper.applyTextSize(actionButton, FontSettings.getTextSize());
                actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);
                // Padding is 5 dp top and bottom and 20 dp on the sides.
                actionButton.setPadding(leftRightPadding * 4, leftRightPadding, leftRightPadding * 4, leftRightPadding);
                actionButtonLayout.setVisibility(View.GONE);

                View.OnClickListener lst = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BaseActivity.isActive(activity)) {
                            BaseActivity.showUserInfo(activity, element);
                        }
                    }
                };
                actionButton.setOnClickListener(lst);
                actionButtonLayout.setOnClickListener(lst);
            }
            // Set even when the views are missing, so styling is not retried.
            actionButtonReady = true;
        }

        if (actionButtonLayout != null) {
            boolean visible = isChannelElement() && HistoryLoader.isMember(element);
            actionButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards every click to the listener given to the constructor, if any.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(v);
    }

    /**
     * Selects the tab matching a text reported by a fragment unless the current tab's tag is a
     * prefix of it; in TabHost mode it sets ignoreTabChange so the listener does not relaunch the
     * fragment. It returns early without a TabHost even when custom tabs are used.
     */
    public void selectTab(String actionStringOrKey) {
        if (tabHost == null) {
            Log2.warn(TAG, String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(actionStringOrKey, "(null)")));
            return;
        }

        String currentTab = StringUtils.orDefault(useCustomTabs ? tabsHelper.getSelectedTag() : tabHost.getCurrentTabTag(), "");

        // An empty current tag is a prefix of every text, so nothing is selected while no tab is
        // current.
        if (actionStringOrKey == null || actionStringOrKey.startsWith(currentTab))
            return;
        String tagForTab = findTabName(actionStringOrKey);
        if (tagForTab.length() > 0) {
            if (useCustomTabs) {
                if (tabsHelper != null) {
                    tabsHelper.selectTabByTag(tagForTab);
                }
            } else {
                ignoreTabChange = true;
                tabHost.setCurrentTabByTag(tagForTab);
            }
        }
    }

    /**
     * Sets TabHost tab weights so the tabs fill the screen width. Each tab is measured; when the
     * total differs from the screen, new widths are computed, the leftover pixels are spread one
     * at a time from the first tab, and the widths become layout weights with their sum as weight
     * sum. With custom tabs it only lays out the TabBar.
     */
    public void updateTabWidths() {
        Log2.debug(TAG, ">tabs:elem");
        if (useCustomTabs) {
            if (tabsHelper != null) {
                tabsHelper.layoutTabs();
                return;
            }
            Log2.warn(TAG, prefix + "invalidateTabsWidth !!! no tabsController !!!");
            return;
        }

        if (tabHost == null) {
            Log2.warn(TAG, prefix + "invalidateTabsWidth !!! no tab host !!!");
            return;
        }

        ArrayList<Integer> needed = new ArrayList<>();
        int count = tabHost.getTabWidget().getTabCount();
        int width = 0;
        int totalWidth = 0;
        for (int i = 0; i < count; ++i) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            int need;
            if (tab != null) {
                tab.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                need = tab.getMeasuredWidth();
                if (need > width) {
                    width = need;
                }
                totalWidth += need;
            } else {
                need = 0;
            }
            Log2.debug(TAG, String.format(">tabs:elem %d need %d", i, need));
            needed.add(need);
        }
        int screenWidth = getScreenWidth();
        Log2.debug(TAG, String.format(">tabs:elem max -> %d", width));
        Log2.debug(TAG, String.format(">tabs:elem screen - %d", screenWidth));
        Log2.debug(TAG, String.format(">tabs:elem total - %d", totalWidth));

        // Nothing is rescaled when the measured total already equals the screen width or is zero.
        if (screenWidth != totalWidth && totalWidth > 0) {
            float avw = (float) screenWidth / (float) count;
            Log2.debug(TAG, String.format(">tabs:elem avwidth -> %d", (int) avw));
            // stretch is true when the even share is narrower than the widest tab.
            boolean stretch = avw < width;

            // proportional to the measured widths when tabs don't fit evenly, equal widths otherwise
            int total = 0;
            for (int i = 0; i < count; ++i) {
                float widthNeeded = needed.get(i);
                int newWidth = (int) (stretch ? widthNeeded * screenWidth / totalWidth : avw);
                total += newWidth;
                needed.set(i, newWidth);
            }

            // sp adds count - 1 pixels to the raw shortfall. Example: screen 1000 and tabs of 300,
            // 350 and 400 (total 1050, widest 400): the share 333.3 is below 400, so widths are
            // 285, 333 and 380, totalling 998; sp = 1000 - 998 + 2 = 4, eachTo 1, l 1, giving 287,
            // 334 and 381.
            int sp = screenWidth - total + (count - 1);
            if (sp > 0) {
                int eachTo = (int) (sp / (float) count);
                int l = sp - eachTo * count;
                Log2.debug(TAG, String.format(">tabs:elem left sp=%d one=%d l=%d", sp, eachTo, l));
                for (int i = 0; i < count; ++i) {
                    int widthNeeded = needed.get(i) + eachTo;
                    if (l > 0) {
                        widthNeeded++;
                        l--;
                    }
                    Log2.debug(TAG, String.format(">tabs:elem %d w -> %d", i, widthNeeded));
                    needed.set(i, widthNeeded);
                }
            }
        }

        // Widths are used as weights, so only their ratios matter once the weight sum is set.
        int weightSum = 0;
        for (int i = 0; i < count; ++i) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            if (tab != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                int widthNeeded = needed.get(i);
                params.weight = widthNeeded;
                weightSum += widthNeeded;
                Log2.debug(TAG, String.format(">tabs:elem %d w f -> %d", i, widthNeeded));
                tab.setLayoutParams(params);
            }
        }

        tabHost.getTabWidget().setWeightSum(weightSum);
    }

    /**
     * Only users report unread messages; other elements always give false.
     */
    public boolean hasNewMessages() {
        if (element != null && isUserElement(element)) {
            return ((CategoryRef) element).hasUnread();
        }
        return false;
    }

    /**
     * False without a feed; in pager mode compares the current page key, otherwise asks
     * feedCondition.
     */
    public boolean isFeedTabActive() {
        if (!hasFeed) {
            return false;
        }

        if (usePager) {
            if (pager == null || pageKeys == null) {
                return false;
            }
            return "feed_tab".equals(getCurrentTabName());
        }

        if (feedCondition != null) {
            return feedCondition.test();
        }
        return false;
    }

    /**
     * Without a condition marking all read is never offered.
     */
    public boolean isMarkAllReadAvailable() {
        if (markAllReadCondition != null) {
            return markAllReadCondition.test();
        }
        return false;
    }

    /**
     * In pager mode compares the current page key, otherwise asks infoCondition.
     */
    public boolean isInfoTabActive() {
        if (usePager) {
            if (pager == null || pageKeys == null) {
                return false;
            }
            return "info_tab".equals(getCurrentTabName());
        }

        if (infoCondition != null) {
            return infoCondition.test();
        }
        return false;
    }

    /**
     * In pager mode compares the current page key, otherwise asks marksCondition.
     */
    public boolean isMarksTabActive() {
        if (usePager) {
            if (pager == null || pageKeys == null) {
                return false;
            }
            return "marks_tab".equals(getCurrentTabName());
        }

        if (marksCondition != null) {
            return marksCondition.test();
        }
        return false;
    }

    /**
     * In pager mode only a CategoryRef element can have the messages page active.
     */
    public boolean isMessagesTabActive() {
        if (usePager) {
            if (pager == null || pageKeys == null || !isUserElementInstance()) {
                return false;
            }
            return "messages_tab".equals(getCurrentTabName());
        }

        if (messagesCondition != null) {
            return messagesCondition.test();
        }
        return false;
    }

    /**
     * In pager mode needs hasPublicFiles and compares the current page key; otherwise it consults
     * infoCondition.
     */
    public boolean isPublicFilesTabActive() {
        if (usePager) {
            if (pager == null || pageKeys == null || !hasPublicFiles) {
                return false;
            }
            return "public_files_tab".equals(getCurrentTabName());
        }

        if (infoCondition != null) {
            return infoCondition.test();
        }
        return false;
    }
}
