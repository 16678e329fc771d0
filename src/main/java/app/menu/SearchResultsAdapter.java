/*
 * Renders a list of GlobalSearchItem rows from one layout that holds three sections: a "more"
 * button, a history entry or header, and a search result with caption, sub-caption and avatar.
 * getView shows exactly one section per row by the item's isMore and isHistory flags, and
 * re-applies visibility, text, size and color on each bind because rows are recycled. A ViewHolder
 * stored as the row's tag avoids repeated findViewById. Each clickable view gets the item as its
 * tag and shares one item listener, while avatars use a second listener. Avatar drawables go
 * through two caller-supplied maps, each locked on itself.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.filemenu.FontSettings;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class SearchResultsAdapter extends ArrayAdapter {

    /**
     * Held by reference; the ArrayAdapter base list stays empty, so getCount and getItem read this
     * list instead.
     */
    private List<GlobalSearchItem> items;

    private LayoutInflater inflater = null;

    private BaseActivity activity = null;

    /**
     * Avatar drawables keyed by URI, shared with the caller; may be null, and each access locks on
     * the map itself, so other users must lock the same object.
     */
    private HashMap<String, Drawable> drawableCache = null;
    /**
     * Records, per contact, the URI under which its avatar was cached.
     */
    private HashMap<Element, String> avatarKeys = null;

    /**
     * Attached to every clickable part of a row; the view's tag carries the GlobalSearchItem.
     */
    private View.OnClickListener itemClickListener = null;
    private View.OnClickListener avatarClickListener = null;

    public SearchResultsAdapter(BaseActivity activity,
                                List<GlobalSearchItem> items,
                                View.OnClickListener itemClickListener,
                                View.OnClickListener avatarClickListener,
                                HashMap<String, Drawable> drawableCache,
                                HashMap<Element, String> avatarKeys) {

        super(activity, R.layout.global_search_item_layout);

        this.items = items;

        this.inflater = BaseActivity.getInflater(activity);

        this.activity = activity;

        this.drawableCache = drawableCache;
        this.avatarKeys = avatarKeys;

        this.itemClickListener = itemClickListener;
        this.avatarClickListener = avatarClickListener;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getCount() {

        if (this.items == null) return 0;

        return this.items.size();
    }

    /**
     * A null list gives null; an out-of-range position fails in List.get.
     */
    @Override
    public Object getItem(int pos) {

        if (this.items == null) return null;

        return this.items.get(pos);
    }

    /**
     * A null item returns the passed view unchanged, which may itself be null.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        GlobalSearchItem item = (GlobalSearchItem)getItem(pos);

        if (item == null) return view;

        getCount();

        ViewHolder holder = null;

        // Only freshly inflated rows look up their views; any lookup may be null if the layout
        // lacks that id, hence the null checks below.
        if (view == null) {

            view = BaseActivity.getInflater(activity).inflate(R.layout.global_search_item_layout, parent, false);

            holder = new ViewHolder();

            holder.totalLayout = (LinearLayout)view.findViewById(R.id.globalSearchItemTotalLayout);

            holder.historyMoreLayout = (LinearLayout)view.findViewById(R.id.globalSearchItemHistoryMoreLayout);

            holder.moreCaption = (TextView)view.findViewById(R.id.globalSearchItemMoreCaption);

            holder.historyLayout = (LinearLayout)view.findViewById(R.id.globalSearchItemHistoryLayout);

            holder.historyCaptionLayout = (LinearLayout)view.findViewById(R.id.globalSearchItemHistoryCaptionLayout);

            holder.historyCaption = (TextView)view.findViewById(R.id.globalSearchItemHistoryCaption);

            holder.resultLayout = (LinearLayout)view.findViewById(R.id.globalSearchItemResultLayout);

            holder.resultCaption = (TextView)view.findViewById(R.id.globalSearchItemResultCaption);

            holder.resultSubCaption = (TextView)view.findViewById(R.id.globalSearchItemResultSubCaption);

            holder.avatar = (ImageView)view.findViewById(R.id.globalSearchItemResultAvatar);

            view.setTag(holder);

        } else {

            holder = (ViewHolder)view.getTag();
        }

        if (holder.totalLayout != null) {

            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        boolean isMore = item.isMore;

        boolean isHistory = item.isHistory;

        // The listener is set only on "more" rows; the layout is hidden on other kinds, so a
        // listener left from recycling goes unused.
        if (holder.historyMoreLayout != null) {

            holder.historyMoreLayout.setVisibility(isMore ? View.VISIBLE: View.GONE);

            if (isMore) {

                holder.historyMoreLayout.setTag(item);

                holder.historyMoreLayout.setOnClickListener(itemClickListener);
            }
        }

        if (holder.historyLayout != null) {

            holder.historyLayout.setVisibility(isHistory ? View.VISIBLE: View.GONE);
        }

        if (holder.resultLayout != null) {

            // The result section shows only when neither flag is set.
            holder.resultLayout.setVisibility(!isHistory && !isMore ? View.VISIBLE : View.GONE);
        }

        // isMore is tested first, so an item with both flags renders as "more" while the history
        // layout is also visible.
        if (isMore) {

            if (holder.moreCaption == null) return view;

            TextSizeHelper.applyFontRecursive(holder.moreCaption, activity);

            TextSizeHelper.applyTextSize(holder.moreCaption, FontSettings.getNameSize());

            holder.moreCaption.setTypeface(holder.moreCaption.getTypeface(), Typeface.BOLD);

            // The caption reads "More".
            holder.moreCaption.setText("Ещё");

            Drawable moreBtnGreenRounded = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);

            if (moreBtnGreenRounded != null) WebErrorUtils.setBackgroundSafe(holder.moreCaption, moreBtnGreenRounded);

            // 5 dp in pixels; the button gets 20 dp horizontal and 5 dp vertical padding.
            int paddingInPx = TextSizeHelper.dpToPx(5.0f, activity);

            holder.moreCaption.setPadding(paddingInPx*4, paddingInPx, paddingInPx*4, paddingInPx);

            holder.moreCaption.setTextColor(Color.parseColor("#FFFFFF"));

            holder.moreCaption.setTag(item);

            holder.moreCaption.setOnClickListener(itemClickListener);

        } else if (isHistory) {

            if (holder.historyLayout == null) return view;

            holder.historyLayout.setTag(item);

            holder.historyLayout.setOnClickListener(itemClickListener);

            holder.historyLayout.setVisibility(isHistory ? View.VISIBLE: View.GONE);

            int paddingInPx = TextSizeHelper.dpToPx(5.0f, activity);

            int paddingInPxForMore = paddingInPx;

            // Headers get 10 dp vertical padding instead of 5 dp.
            if (item.isHeader) paddingInPxForMore = paddingInPx*2;

            if (holder.historyCaptionLayout != null) {

                holder.historyCaptionLayout.setTag(item);

                holder.historyCaptionLayout.setOnClickListener(itemClickListener);

                holder.historyCaptionLayout.setPadding(paddingInPx*2, paddingInPxForMore, paddingInPx*2, paddingInPxForMore);
            }

            if (holder.historyCaption == null) return view;

            holder.historyCaption.setTag(item);

            holder.historyCaption.setOnClickListener(itemClickListener);

            TextSizeHelper.applyFontRecursive(holder.historyCaption, activity);

            float primarySizeDpForItem = FontSettings.getNameSize();

            // Black is set before the header check so a recycled header row's grey does not carry
            // over.
            holder.historyCaption.setTextColor(Color.parseColor("#000000"));

            if (item.isHeader) {

                // Headers use three quarters of the name size, for example 16 becomes 12.
                primarySizeDpForItem = primarySizeDpForItem*0.75f;

                holder.historyCaption.setTextColor(Color.parseColor("#A4A6AC"));
            }

            TextSizeHelper.applyTextSize(holder.historyCaption, primarySizeDpForItem);

            holder.historyCaption.setText(item.caption);

            return view;

        } else { // isResult

            if (holder.resultLayout == null) return view;

            holder.resultLayout.setTag(item);

            holder.resultLayout.setOnClickListener(itemClickListener);

            int paddingInPx = TextSizeHelper.dpToPx(5.0f, activity);

            Element peer = CatalogManager.getOrCreateElement(item.elementId, item.elementType, item.caption);

            // Color.parseColor throws IllegalArgumentException if this string is not a valid
            // color.
            String elementColorString = app.contacts.Element.getColorHex(peer);

            if (holder.resultCaption != null) {

                holder.resultCaption.setTag(item);

                holder.resultCaption.setOnClickListener(itemClickListener);

                TextSizeHelper.applyFontRecursive(holder.resultCaption, activity);

                float primarySizeDpForItem = FontSettings.getNameSize();

                holder.resultCaption.setTextColor(Color.parseColor(elementColorString));

                TextSizeHelper.applyTextSize(holder.resultCaption, primarySizeDpForItem);

                holder.resultCaption.setText(item.caption);
            }

            if (holder.resultSubCaption != null) {

                holder.resultSubCaption.setTag(item);

                holder.resultSubCaption.setOnClickListener(itemClickListener);

                TextSizeHelper.applyFontRecursive(holder.resultSubCaption, activity);

                float secondarySizeDpForItem = FontSettings.getCompanySize();

                holder.resultSubCaption.setTextColor(Color.parseColor(elementColorString));

                TextSizeHelper.applyTextSize(holder.resultSubCaption, secondarySizeDpForItem);

                holder.resultSubCaption.setText(item.subCaption);
            }

            if (holder.avatar == null) return view;

            String uri = item.avatarUri;

            Drawable localImageDrawable = null;

            // Cache lookup only for a non-empty URI.
            if (drawableCache != null && uri != null && uri.length() > 0) {

                synchronized (drawableCache) {

                    localImageDrawable = drawableCache.get(uri);
                }
            }

            // On a miss the contact loads its own avatar; only results marked cacheable are
            // stored, even when the URI is null or empty.
            if (localImageDrawable == null) {
                Element contact = CatalogManager.getOrCreateElement(item.elementId, item.elementType, item.caption);

                Element.AvatarResult avatarResult = contact.loadAvatar(uri);

                localImageDrawable = avatarResult.drawable;

                if (avatarResult.cacheable) {
                    if (drawableCache != null) {
                        synchronized (drawableCache) {
                            drawableCache.put(uri, localImageDrawable);
                        }
                    }

                    if (avatarKeys != null) {
                        synchronized (avatarKeys) {
                            avatarKeys.put(contact, uri);
                        }
                    }
                }
            }

            // A null drawable clears the image, so a recycled avatar does not persist.
            holder.avatar.setImageDrawable(localImageDrawable);

            holder.avatar.setTag(item);

            holder.avatar.setOnClickListener(avatarClickListener);
        }

        return view;
    }

    /**
     * Filled once when a row is inflated and reused with it; any field stays null when the layout
     * lacks that view.
     */
    public static final class ViewHolder {

        LinearLayout totalLayout = null;

        LinearLayout historyMoreLayout = null;

        TextView moreCaption = null;

        LinearLayout historyLayout = null;

        LinearLayout historyCaptionLayout = null;

        TextView historyCaption = null;

        LinearLayout resultLayout = null;

        TextView resultCaption = null;

        TextView resultSubCaption = null;

        ImageView avatar = null;
    }
}
