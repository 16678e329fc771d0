/*
 * Hosts the notifications screen as a ViewPager2 with tabs driven by a
 * BizonNotificationsFragmentRepresentationController. onCreate reads the notification type and
 * pager history from the state bundle, builds the controller with callbacks for element clicks, a
 * lazily cached FragmentManager and the screen width, binds the pager and tab layout, runs init
 * and only then sets the content view. Afterwards the activity forwards unhandled messages, back
 * presses, configuration changes, new intents and state saving to the controller. refreshPager
 * nudges the pager to force a redraw and notifies the controller.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.contacts.Element;

import filemenu.BizonNotificationsFragmentRepresentationController;

import app.ui.Log2;

import app.io.StringUtils;

import app.ui.ExtrasHelper;

import app.listeners.ElementClickListener;

import ru.talvovan.app_288000025839.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Created in onCreate; until then every forwarding method falls back to logging or the base
     * behaviour.
     */
    public BizonNotificationsFragmentRepresentationController representationController;
    /**
     * Filled lazily by the FragmentManagerProvider on its first call and reused afterwards.
     */
    FragmentManager fragmentManager = null;

    private ViewPager2 viewPager = null;

    /**
     * Both strings are reset in onCreate and filled from the state bundle when present; they are
     * passed to the controller's constructor once.
     */
    private String notificationType = "";
    private String pagerHistory = "";

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        setupNavigation();
    }

    @Override
    public void refreshPager() {
        if (viewPager != null) {
            // Step to the previous page and back to make the pager redraw its current page
            int pager = viewPager.getCurrentItem();
            // Example: at page 3 the pager jumps to 2 and back to 3 and the controller is
            // notified; at page 0 oldPager clamps to 0, both calls set page 0 and no notification
            // is sent.
            int oldPager = pager - 1;
            if (oldPager < 0) {
                oldPager = 0;
            }
            viewPager.setCurrentItem(oldPager, false);
            viewPager.setCurrentItem(pager, false);
            if (representationController != null && (oldPager != pager)) {
                representationController.onPagerRefreshed();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result= super.handleMessage(msg);
        if (result) {
            return result;
        }
        if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            Log2.warn("talvovanNotificationsRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The controller returns true when it consumed the back press; the default handling runs
        // only if it did not or if there is no controller.
        boolean pause=(representationController != null)?!representationController.onBackPressed():true;
        if (pause) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.onConfigurationChanged();
        } else {
            Log2.warn("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        View content = inflater.inflate(R.layout.activity_talvovan_notifications_pager, null);

        // Reset first so that a null bundle or missing keys leave both values as empty strings.
        notificationType = "";
        pagerHistory = "";
        Bundle bundle = getStateBundle(savedInstanceState);
        if (bundle != null) {
            notificationType = ExtrasHelper.getStringOrDefault(bundle, "talvovan_notification_type", "");
            pagerHistory = ExtrasHelper.getStringOrDefault(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }
        viewPager=null;
        // viewPager is assigned inside the call argument, so applyDefaults and the field see the
        // same pager instance.
        VerticalViewPager.applyDefaults(viewPager = (ViewPager2) content.findViewById(R.id.talvovanNotificationsViewPager));
        TabLayout tabLayout = (TabLayout) content.findViewById(R.id.talvovanNotificationsTabLayout);

        // The controller does not hold the activity's fragment manager or width directly; it asks
        // through these providers each time.
        representationController = new BizonNotificationsFragmentRepresentationController(this, notificationType, pagerHistory,
                R.id.talvovanNotificationsContent,
                new ElementClickListener() {

                    @Override
                    public void onElementClick(Element item, int viewResId) {
                        TalvovanNotificationsActivity.this.openElement(item, viewResId);
                    }
                },
                new BizonNotificationsFragmentRepresentationController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager getFragmentManager() {
                        // Cached on first use so repeated requests return the same
                        // FragmentManager.
                        if (TalvovanNotificationsActivity.this.fragmentManager == null) {
                            TalvovanNotificationsActivity.this.fragmentManager = TalvovanNotificationsActivity.this.getSupportFragmentManager();
                        }
                        return TalvovanNotificationsActivity.this.fragmentManager;
                    }
                },
                new BizonNotificationsFragmentRepresentationController.WidthProvider() {
                    @Override
                    public int getWidth() {
                        // Only the x component of the screen size is reported as the width.
                        return TalvovanNotificationsActivity.this.getScreenSize().x;
                    }
                }
        );
        // Only the pager and tab layout are supplied; the first five binding slots are passed as
        // null.
        representationController.bind(null, null, null, null, null, viewPager, tabLayout);
        representationController.init();
        // The content view is set only after the controller has bound and initialised its views.
        setContentView(content);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (representationController != null) {
            representationController.onNewIntent(intent);
        } else {
            Log2.warn("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // A null bundle has nowhere to write, so nothing is saved.
        if (savedInstanceState == null) {
            return;
        }
        try {
            if (representationController != null) {
                // The controller writes its own state; without it only the notification type is
                // stored, under the same key onCreate reads.
                representationController.saveState(savedInstanceState);
            } else {
                ExtrasHelper.putStringValue(savedInstanceState, "talvovan_notification_type", StringUtils.getStringOrDefault(notificationType, ""));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public String getDebugInfo() {
        String debug = "no_info";
        if (representationController != null) {
            debug = representationController.getDebugInfo();
        }
        // Example: with no controller the result is "TalvovanNotificationsActivity>no_info"; a
        // null from the controller goes through getStringOrDefault with "(null)" as the default.
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.getStringOrDefault(debug, "(null)"));
    }

    @Override
    public boolean onCustomAction(int actionCode) {
        boolean result=false;
        // Case 5 and the default both delegate to the base class, so the result is always the
        // base's result.
        switch (actionCode) {
            case 5: {
                result = super.onCustomAction(actionCode);
            }
            break;
            default: {
                result = super.onCustomAction(actionCode);
            }
        }
        return result;
    }
}
