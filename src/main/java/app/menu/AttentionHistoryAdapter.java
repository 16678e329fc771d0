/*
 * Fills a list with history rows, each showing an optional icon, a time and a text taken from a
 * HistoryItem. getView reuses rows through a holder kept in the row's tag, and a newly inflated
 * row gets its holder and nine-patch background once. The icon is chosen from the item's type and
 * gray flag, then sized to three quarters of its intrinsic width with the height kept in
 * proportion. Count and items come from the adapter's own list rather than ArrayAdapter's storage.
 */
package app.menu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.ResourceUtils;
import app.ui.TagColorSelector;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class AttentionHistoryAdapter extends ArrayAdapter
{
    private List<HistoryItem> items;
    private final Activity activity;

    public AttentionHistoryAdapter(Activity context, List<HistoryItem> items)
    {
        // The superclass gets only the row layout and no data, which is why getCount and getItem
        // are overridden to read the items list.
        super(context, R.layout.remind_atton_history_item_layout);
        this.activity     = context;
        this.items        = items;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    @Override
    public int getCount()
    {
        return items.size();
    }
    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    /**
     * Caches the three views of one row so that recycled rows skip the findViewById lookups.
     */
    public static final class HistoryViewHolder
    {
        ImageView actionIcon;
        TextView time;
        TextView actionText;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        HistoryItem item = (HistoryItem)getItem(i);
        // A null entry in the list returns the passed-in view unchanged, and that view can itself
        // be null.
        if(item == null) {
            return view;
        }

        HistoryViewHolder holdr = null;
        View row = view;
        if(row == null)
        {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            row = inflater.inflate(R.layout.remind_atton_history_item_layout, viewGroup, false);
            holdr = new HistoryViewHolder();
            holdr.actionIcon = (ImageView) row.findViewById(R.id.remAttonHistActionImg);
            holdr.time       = (TextView) row.findViewById(R.id.remAttonHistActionTime);
            holdr.actionText = (TextView) row.findViewById(R.id.remAttonHistActionText);
            // The background is set only when the row is inflated; recycled rows keep the one they
            // already have.
            NinePatchDrawable npd  = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
            LinearLayout layout    = (LinearLayout) row.findViewById(R.id.remAttonHistCommonLayoyut);
            WebErrorUtils.setBackgroundSafe(layout, npd);
            row.setTag(holdr);
        }
        else
        {
            holdr = (HistoryViewHolder) row.getTag();
        }

        String iconStr = "";

        boolean gray = item.gray;
        // Type 0 gives the alarm icon, and type 1 gives the tag colour resource or a gray icon.
        // Any other type leaves iconStr empty, so the icon is hidden below.
        switch(item.type) {
            case 0: {
                if(gray == false) {
                    iconStr = "@drawable;vmg_alarm";
                } else {
                    iconStr = "@drawable;vmg_alarm_gray";
                }
            } break;
            case 1: {
                if(gray == false) {
                    iconStr = TagColorSelector.colorResource(item.colorId);
                } else {
                    iconStr = "@drawable;vmg_atton_gray";
                }
            } break;
        }

        if(iconStr.length() > 0) {
            holdr.actionIcon.setVisibility(View.VISIBLE);
            Drawable draw = ResourceUtils.loadDrawable(iconStr);
            int oldH = draw.getIntrinsicHeight();
            int oldW = draw.getIntrinsicWidth();
            float denser   = 0.75f;
            int scaledW    = (int)(oldW * denser);
            // The height follows the width's scale in integer arithmetic: a 40x30 drawable gives
            // scaledW 30 and scaledH (30*30)/40 = 22.
            int scaledH    = (scaledW * oldH) / oldW;
            TextSizeHelper.setImageSize(holdr.actionIcon, scaledW, scaledH);
            holdr.actionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holdr.actionIcon.setImageDrawable(draw);
        }
        else {
            holdr.actionIcon.setVisibility(View.GONE);
        }

        // Text style is reapplied on every bind because a recycled row may come from any earlier
        // position.
        TextSizeHelper.applyTextStyle(holdr.time, activity);
        TextSizeHelper.applyTextStyle(holdr.actionText, activity);

        holdr.time.setText(item.time);
        holdr.actionText.setText(item.text);
        return row;
    }
}
