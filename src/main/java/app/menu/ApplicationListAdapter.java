/*
 * Builds list rows for application entries. Each ApplicationItem becomes either a normal row
 * (avatar image, title, optional parent name and a separator line) or a "more" row that shows only
 * a centred button label. getView inflates a row once, keeps its child views in an
 * ApplicationViewHolder stored as the view's tag and attaches the click listeners at that point.
 * bindItem then rewrites every child on each call, so a recycled row keeps nothing from its
 * previous item. An item with an Element loads its avatar from it directly. Other items read the
 * shared avatarCache by avatar key, and on a miss load through CatalogManager, storing cacheable
 * results in both shared maps.
 */
package app.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.Element.AvatarResult;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class ApplicationListAdapter extends BaseMessageAdapter
{
	private final Activity activity;
	private List<? extends ApplicationItem> applications;
	/**
	 * This map is shared with the caller, so every read and write here synchronizes on the map
	 * itself.
	 */
	private HashMap<String, Drawable> avatarCache;
	/**
	 * Records which avatar key was cached for each Element; it is filled only when a load reports
	 * its result as cacheable.
	 */
	private HashMap<Element, String> avatarKeys;
	/**
	 * Attached once to the click layout of each newly inflated row; bindItem tags that layout with
	 * the current item, so the listener can tell which entry was tapped.
	 */
	View.OnClickListener clickListener;
	View.OnClickListener imageClickListener;
	
	public ApplicationListAdapter(Activity activity, 
			List<? extends ApplicationItem> applications, View.OnClickListener clickListener, 
			View.OnClickListener imageClickListener,
			HashMap<String, Drawable> avatarCache,
			HashMap<Element, String> avatarKeys)
	{
		super(activity, R.layout.one_application_item_layout);
		this.activity = activity;
		this.applications = applications;
		this.clickListener = clickListener;
		this.imageClickListener = imageClickListener;
		this.avatarCache = avatarCache;
		this.avatarKeys = avatarKeys;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public int getCount()
	{
		return applications.size();
	}

	@Override
	public Object getItem(int position)
	{
		return applications.get(position);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A null entry returns the passed view unchanged, which is null when no row is being
		// recycled.
		ApplicationItem item = (ApplicationItem)getItem(position);
		if(item == null)
			return view;
		
		ApplicationViewHolder holder;
		if(view == null)
		{
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			view = inflater.inflate(R.layout.one_application_item_layout, parent, false);
			
			holder = new ApplicationViewHolder();
			holder.image = (ImageView)view.findViewById(R.id.applicationItemImage);
			holder.moreLayout = (LinearLayout)view.findViewById(R.id.applicationItemMoreLayout);
			holder.moreText = (TextView)view.findViewById(R.id.applicationItemMoreText);
			holder.textLayout = (LinearLayout)view.findViewById(R.id.applicationItemTextLayout);
			holder.nameText = (TextView)view.findViewById(R.id.applicationItemName);
			holder.parentNameText = (TextView)view.findViewById(R.id.applicationItemParentName);
			holder.mainLayout = (LinearLayout)view.findViewById(R.id.applicationItemMainLayout);
			holder.clickLayout = (LinearLayout)view.findViewById(R.id.applicationItemClickLayout);
			holder.bottomLine = (LinearLayout)view.findViewById(R.id.applicationItemBottomLine);
			// Listeners are attached only at inflation and recycled rows keep them; this works
			// because the item is read from the view tags that bindItem refreshes, not captured
			// here.
			if(clickListener != null && holder.clickLayout != null)
				holder.clickLayout.setOnClickListener(clickListener);
			if(imageClickListener != null && holder.image != null)
				holder.image.setOnClickListener(imageClickListener);
			view.setTag(holder);
		}
		else
			holder = (ApplicationViewHolder)view.getTag();
		
		bindItem(holder, item);
		return view;
	}
	
	private void bindItem(ApplicationViewHolder item, ApplicationItem appItem)
	{
		boolean isMore = appItem.isMore;
		
		// Stays 0 for "more" rows and when the row has no image view, so the separator margin
		// below reduces to the dp offsets alone.
		int imageWidth = 0;
		if(appItem.isMore)
		{
			if(item.image != null)
				item.image.setVisibility(View.GONE);
		}
		else if(item.image != null)
		{
			Drawable avatar = null;
			// The image is sized from ResourceUtils.getScreenSize(), and the same width is reused
			// below for the separator margin.
			imageWidth = ResourceUtils.getScreenSize().width;
			TextSizeHelper.setImageSize(item.image, imageWidth, ResourceUtils.getScreenSize().height);
			item.image.setScaleType(ScaleType.FIT_XY);
			// An item bound to an Element loads its avatar with a null key and bypasses both
			// caches.
			if (appItem.getElement() != null)
				avatar = appItem.getElement().loadAvatar(null).drawable;
			else
			{
				String avatarKey = appItem.getAvatarKey();
				// Null or empty keys are never looked up in the cache.
				if(avatarCache != null && avatarKey != null && avatarKey.length() > 0)
				{
					synchronized (avatarCache) 
					{
						avatar = avatarCache.get(avatarKey);
					}
				}
				if(avatar == null)
				{
					// On a cache miss, the element is fetched or created from the item's id, type
					// id and title, then asked for the avatar under the same key.
					Element element = CatalogManager.getOrCreateElement(appItem.getId(), appItem.getTypeId(), appItem.getTitle());
					AvatarResult avatarResult = element.loadAvatar(avatarKey);
					avatar = avatarResult.drawable;
					// Only results flagged cacheable are stored, so a non-cacheable avatar is
					// reloaded on every bind of its row.
					if(avatarResult.cacheable)
					{
						if(avatarCache != null)
						{
							synchronized(avatarCache)
							{
								avatarCache.put(avatarKey, avatar);
							}
						}
						if(avatarKeys != null)
						{
							synchronized (avatarKeys)
							{
								avatarKeys.put(element, avatarKey);
							}
						}
					}
				}
			}
			item.image.setImageDrawable(avatar);
			// Tagging the image with the item lets imageClickListener identify the entry.
			item.image.setTag(appItem);
			item.image.setVisibility(View.VISIBLE);
		}

		if(item.mainLayout != null)
			item.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

		if(item.clickLayout != null)
		{
			// "More" rows centre their content both ways; normal rows centre it only vertically.
			item.clickLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			item.clickLayout.setTag(appItem);
		}
		
		if(item.moreLayout != null)
		{
			item.moreLayout.setGravity(Gravity.CENTER);
			item.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
		}
		
		// The label is fully restyled on each bind of a "more" row: p is 5 dp, so the padding is
		// 20 dp left and right and 5 dp top and bottom.
		if(item.moreText != null && isMore)
		{
			TextSizeHelper.applyFontRecursive(item.moreText, activity);
			TextSizeHelper.applyTextSize(item.moreText, FontSettings.getNameSize());
			item.moreText.setTypeface(item.moreText.getTypeface(), Typeface.BOLD);
			item.moreText.setText("Ещё");
			Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
			if(d != null)
				WebErrorUtils.setBackgroundSafe(item.moreText, d);
			int p = TextSizeHelper.dpToPx(5, activity);
			item.moreText.setPadding(p * 4, p, p * 4, p);
			item.moreText.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if(item.textLayout != null)
			item.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
		
		// For a "more" row the name is only hidden; its text and style stay as an earlier bind
		// left them, which has no effect while the view is GONE.
		if(item.nameText != null)
		{
			String textColor = null;
			if(!isMore)
			{
				WebErrorUtils.setBackgroundSafe(item.nameText, null);
				TextSizeHelper.applyFontRecursive(item.nameText, activity);
				TextSizeHelper.applyTextSize(item.nameText, FontSettings.getNameSize());
				textColor = isMore ? "#FFFFFF" : "#000000";
				item.nameText.setText(appItem.getTitle());
				item.nameText.setPadding(0, 0, 0, 0);
				item.nameText.setTextColor(Color.parseColor(textColor));
			}
			item.nameText.setVisibility(isMore ? View.GONE : View.VISIBLE);
		}

		if(item.parentNameText != null)
		{
			if(isMore)
			{
				item.parentNameText.setVisibility(View.GONE);
			}
			else
			{
				TextSizeHelper.applyTextStyle(item.parentNameText, activity);
				TextSizeHelper.applyTextSize(item.parentNameText, FontSettings.getCompanySize());
				String name = appItem.getParentName();
				item.parentNameText.setText(StringUtils.getOrDefault(name, ""));
				// A null name is shown as an empty string, and the view is hidden whenever the
				// name is null or empty.
				item.parentNameText.setVisibility(name != null && name.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
		
		if(item.bottomLine != null)
		{
			// Separator line starts after the image
			int margin = imageWidth + TextSizeHelper.dpToPx(10, activity);
			// The margin is the image width plus 11 dp in pixels; for a "more" row, imageWidth is
			// 0 and the margin is just the 11 dp.
			margin += TextSizeHelper.dpToPx(1, activity);
			setLeftMargin(item.bottomLine, margin);
			item.bottomLine.setVisibility(isMore ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Edits the existing LinearLayout.LayoutParams in place without calling setLayoutParams;
	 * nothing happens when the layout has no params yet.
	 */
	private void setLeftMargin(LinearLayout layout, int margin)
	{
		if(layout != null)
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)layout.getLayoutParams();
			if(llp != null)
				llp.setMargins(margin, 0, 0, 0);
		}
	}
	
	/**
	 * Child views looked up once per inflated row; any may be null if the layout lacks that id,
	 * which is why every use is null-checked.
	 */
	public final static class ApplicationViewHolder
	{
		LinearLayout mainLayout;
		ImageView image;
		
		LinearLayout moreLayout;
		TextView moreText;

		LinearLayout textLayout;
		TextView nameText;
		TextView parentNameText;
		
		LinearLayout clickLayout;
		
		LinearLayout bottomLine;
	}
}
