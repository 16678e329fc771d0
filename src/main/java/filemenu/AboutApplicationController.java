package filemenu;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.Element;
import app.io.StringUtils;
import app.listeners.ElementClickListener;
import app.ui.ConnectivityState;
import app.ui.HomepageConfig;
import app.ui.Log2;
import app.ui.RemoteConfigVersion;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.TechInfoActivity;
import ru.talvovan.app_288000025839.utils.AppUtils;
import ru.talvovan.app_288000025839.utils.TextViewWithCustomDraw;

/**
 * The logic of the About screen: the app's name, picture, description and version, the newer version announced by
 * the remote config (with its "what's new", marked read once shown) and the way to it in the Play Market.
 */
public class AboutApplicationController {

    /** What the screen may do itself instead of the controller; every method has the controller's default. */
    public interface Callbacks {
        /** The user asked for the update; true when handled here, else the store page is opened. */
        default boolean onUpgradeRequested() {
            return false;
        }
    }

    private static final String TAG = "AARC";

    private final BaseActivity activity;
    private final ElementClickListener elementClickListener;
    private final Callbacks callbacks;

    private TextViewWithCustomDraw nameText;
    private ImageView iconImage;
    private TextViewWithCustomDraw descText;
    private TextViewWithCustomDraw versionText;
    private ImageView upgradeImage;
    private TextView upgradeText;
    private LinearLayout upgradeLayout;
    private ScrollView scrollView;
    private ImageView techImage;
    private TextView techText;
    private ImageView playMarketIcon;
    private ImageView playMarketImage;
    private TextView playMarketText;
    private LinearLayout playMarketLayout;

    public AboutApplicationController(BaseActivity activity, ElementClickListener elementClickListener,
            Callbacks callbacks) {
        this.activity = activity;
        this.elementClickListener = elementClickListener;
        this.callbacks = callbacks;
    }

    public void bindViews(TextViewWithCustomDraw nameText, ImageView iconImage, TextViewWithCustomDraw descText,
            TextViewWithCustomDraw versionText, ImageView upgradeImage, TextView upgradeText, LinearLayout upgradeLayout,
            ScrollView scrollView, ImageView techImage, TextView techText, ImageView playMarketIcon,
            ImageView playMarketImage, TextView playMarketText, LinearLayout playMarketLayout) {
        this.nameText = nameText;
        this.iconImage = iconImage;
        this.descText = descText;
        this.versionText = versionText;
        this.upgradeImage = upgradeImage;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.scrollView = scrollView;
        this.techImage = techImage;
        this.techText = techText;
        this.playMarketIcon = playMarketIcon;
        this.playMarketImage = playMarketImage;
        this.playMarketText = playMarketText;
        this.playMarketLayout = playMarketLayout;
    }

    /** Styles the views and sets their clicks. */
    public void initialize() {
        if (nameText != null) {
            TextSizeHelper.applyFontRecursive(nameText, activity);
            TextSizeHelper.applyLargeTextSize(nameText);
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Element app = HomepageConfig.getHomepageApp();
                    if (app != null && elementClickListener != null) {
                        elementClickListener.onElementClick(app, v.getId());
                    }
                }
            });
        }
        View[] texts = {descText, versionText, upgradeText, techText, playMarketText};
        for (View text : texts) {
            if (text != null) {
                TextSizeHelper.applyFontRecursive(text, activity);
                TextSizeHelper.applyMediumTextSize(text);
            }
        }

        View.OnClickListener upgradeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpgrade();
            }
        };
        for (View view : new View[] {upgradeLayout, upgradeImage, upgradeText, playMarketLayout, playMarketIcon,
                playMarketImage, playMarketText}) {
            if (view != null) {
                view.setOnClickListener(upgradeClick);
            }
        }

        View.OnClickListener techClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.startActivityLogged(activity, new Intent(activity, TechInfoActivity.class), "aaa:tech_info");
            }
        };
        if (techImage != null) {
            techImage.setOnClickListener(techClick);
        }
        if (techText != null) {
            techText.setText("Техническая информация");
            techText.setOnClickListener(techClick);
        }
        if (playMarketText != null) {
            playMarketText.setText("Обновления в Play Маркет");
        }
    }

    /** Fills the views and asks the remote config for the newest version. */
    public void show() {
        showAppInfo();
        showUpgrade();
        RemoteConfigVersion.fetchRemoteConfigParams();
    }

    private void showAppInfo() {
        ApplicationInfo info = activity.getApplicationInfo();
        String name = HomepageConfig.getApplicationName();
        if (StringUtils.isEmpty(name)) {
            name = String.valueOf(activity.getPackageManager().getApplicationLabel(info));
        }
        if (nameText != null) {
            nameText.setText(name);
        }
        if (iconImage != null) {
            try {
                Drawable icon = activity.getPackageManager().getApplicationIcon(info);
                iconImage.setImageDrawable(icon);
            } catch (Exception e) {
                Log2.warn(TAG, "no app icon: " + e.getMessage());
            }
        }
        if (descText != null) {
            descText.setText(R.string.about_app_description);
        }
        if (versionText != null) {
            versionText.setText(String.format("Версия %s (%d)", AppUtils.getVersionName(), AppUtils.getVersionCode()));
        }
    }

    /** Shows the newer version, if any; its news counts as read then. */
    private void showUpgrade() {
        boolean available = AppUtils.isUpdateAvailable();
        boolean critical = AppUtils.isUpdateCritical();
        if (upgradeLayout != null) {
            upgradeLayout.setVisibility(available || critical ? View.VISIBLE : View.GONE);
        }
        if (upgradeText != null) {
            StringBuilder sb = new StringBuilder();
            if (critical) {
                sb.append("Эта версия приложения больше не поддерживается. Обновите приложение.");
            } else if (available) {
                String version = AppUtils.getUpdateVersionName();
                sb.append(StringUtils.isEmpty(version) ? "Доступна новая версия приложения"
                        : String.format("Доступна новая версия %s", version));
            }
            String desc = AppUtils.getUpdateDescription();
            if (!StringUtils.isEmpty(desc)) {
                sb.append("\n").append(desc);
            }
            upgradeText.setText(sb.toString());
        }
        if (available) {
            ConnectivityState.markNewsRead();
        }
    }

    private void requestUpgrade() {
        if (callbacks != null && callbacks.onUpgradeRequested()) {
            return;
        }
        if (!AppUtils.openStorePage(activity)) {
            Log2.warn(TAG, "no way to open the store page");
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 140:   // RM_FIREBASE_CONFIG_FETCH_COMPLETE
            case 166:   // RM_PLAYMARKET_CHECK_COMPLETE
            case 189:   // RM_VERSION_INFO_RESULT_RECEIVED
                showUpgrade();
                break;
            case 190:   // RM_HOMEPAGE_INFO_CHANGED: the app's name
                showAppInfo();
                break;
            default:
                break;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // back from the store: the installed version may be another one now
        showAppInfo();
        showUpgrade();
    }

    public void onResume() {
        showUpgrade();
    }
}
