package app.filemenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.home.HomeLink;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.AppLinkResolver;
import app.ui.HomepageConfig;
import app.ui.TextSizeHelper;
import app.ui.UrlClickHandler;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The links page of the start screen: the organisation's configured links (HomepageConfig) as rows over the
 * page's background image; a click opens the link in the app or in the browser as the link says.
 */
public class LinksController implements View.OnClickListener {

    private static final String TAG = "LinksController";

    /** How many links the page shows now. */
    public int linkCount = 0;

    private Activity activity;
    private LinearLayout linksLayout;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout captionsLayout;
    private Drawable defaultBackground;

    private final ArrayList<HomeLink> shownLinks = new ArrayList<HomeLink>();

    /**
     * Takes the page's views: the whole page (gets the background image), its scroller, the padded inner
     * layout and the layout that gets one row per link.
     */
    public void bindViews(Activity activity, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout,
                          LinearLayout captionsLayout) {
        this.activity = activity != null ? activity
                : AppUrlController.findActivity(linksLayout != null ? linksLayout.getContext() : null);
        this.linksLayout = linksLayout;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        this.captionsLayout = captionsLayout;
        this.defaultBackground = linksLayout != null ? linksLayout.getBackground() : null;
        clear();
    }

    /** Removes the rows; the next update lays the links out again. */
    public void clear() {
        shownLinks.clear();
        linkCount = 0;
        if (captionsLayout != null) {
            captionsLayout.removeAllViews();
        }
    }

    /** Shows bitmap as the page's background (null: the default one) and lays the links out over it. */
    public void setBitmap(Bitmap bitmap) {
        if (linksLayout != null) {
            if (bitmap != null) {
                linksLayout.setBackground(new BitmapDrawable(linksLayout.getResources(), bitmap));
            } else {
                linksLayout.setBackground(defaultBackground);
            }
        }
        update(false);
    }

    /** Reads the configured links and rebuilds the rows when they changed; animate fades new rows in. */
    public void update(boolean animate) {
        if (captionsLayout == null) {
            return;
        }
        ArrayList<HomeLink> links = visibleLinks(HomepageConfig.getHomepageLinks());
        if (links.equals(shownLinks) && captionsLayout.getChildCount() == links.size()) {
            return;
        }
        shownLinks.clear();
        shownLinks.addAll(links);
        captionsLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(captionsLayout.getContext());
        float textSize = FontSettings.getTextSize();
        for (HomeLink link : links) {
            View row = inflater.inflate(R.layout.talvovan_homepage_link_item, captionsLayout, false);
            TextView caption = (TextView) row.findViewById(R.id.talvovanHomepageLinkItemCaption);
            TextView address = (TextView) row.findViewById(R.id.talvovanHomepageLinkItemUrl);
            if (caption != null) {
                caption.setText(link.name);
                TextSizeHelper.applyTextSize(caption, textSize);
            }
            if (address != null) {
                address.setText(StringUtils.displayUrl(link.href));
            }
            row.setTag(link);
            row.setOnClickListener(this);
            captionsLayout.addView(row);
        }
        linkCount = links.size();

        if (animate && linkCount > 0) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(250);
            (innerLayout != null ? innerLayout : captionsLayout).startAnimation(fadeIn);
        }
        if (scrollView != null && animate) {
            scrollView.scrollTo(0, 0);
        }
    }

    // the links shown on Android: "all" (0) or with the Android bit (1) set
    private static ArrayList<HomeLink> visibleLinks(ArrayList<HomeLink> links) {
        ArrayList<HomeLink> result = new ArrayList<HomeLink>();
        if (links == null) {
            return result;
        }
        for (HomeLink link : links) {
            if (link == null || StringUtils.isBlank(link.href) || StringUtils.isBlank(link.name)) {
                continue;
            }
            int visibility = link.visibility;
            if (visibility == HomeLink.VISIBLE_ALL || (visibility > 0 && (visibility & HomeLink.VISIBLE_ANDROID) != 0)) {
                result.add(link);
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null || !(v.getTag() instanceof HomeLink)) {
            return;
        }
        open((HomeLink) v.getTag(), v);
    }

    // the app's link handling when there is one, else the in-app page or the browser
    private void open(HomeLink link, View anchor) {
        if (activity == null) {
            return;
        }
        Log2.info(TAG, String.format("link click %s open_in_app=%s", StringUtils.displayUrl(link.href), link.openInApp));
        if (activity instanceof BaseActivity) {
            UrlClickHandler.dispatchUrl(link.href, (BaseActivity) activity, anchor, 0, 0, false, link.name, link.openInApp);
            return;
        }
        try {
            String url = StringUtils.normalizeUrl(link.href);
            Intent intent = link.openInApp
                    ? AppLinkResolver.buildInnerWebIntent(activity, url)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log2.warn(TAG, "cannot open link: " + e.getMessage());
        }
    }
}
