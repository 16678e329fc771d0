/*
 * Builds rows for catalog entries: avatar, name and company, a status icon, an add-to-contacts
 * button and a menu button, or a single centred "more" button row. getView resolves each
 * CatalogItem into a CategoryRef through CatalogManager unless the item is a "more" row or
 * external. When that contact exists, it supplies the in-contacts status, id, photo URL, avatar
 * key, short name and text colour; otherwise the item's own fields are used. Child views are
 * cached per row in a ContactViewHolder, but tags, listeners and visibility are reassigned on
 * every bind because they depend on whether the row is a "more" row. Avatars go through the shared
 * avatarCache under synchronization, and the default avatar is loaded once into a static field.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.Element;
import app.contacts.Element.AvatarResult;
import app.filemenu.FontSettings;
import app.job.AppLog;
import app.job.AppLog.ElementId;
import app.job.Session;
import app.ui.NameFormatter;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.LayoutHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class ContactListAdapter extends ArrayAdapter
{
	private BaseActivity activity;

	/**
	 * May be null; getCount then reports 0 and getItem returns null.
	 */
	private List<CatalogItem> contacts;
	private HashMap<String,Drawable> avatarCache;
	/**
	 * Static, so it is loaded once and reused by every adapter instance; loadDefaultAvatar must
	 * run before it is read.
	 */
	private static Drawable defaultAvatar;
	private OnClickListener menuClickListener;
	private OnClickListener itemClickListener;
	private OnClickListener inContactsClickListener;
	private OnLongClickListener itemLongClickListener;
	
	public ContactListAdapter(BaseActivity activity, List<CatalogItem> objects, HashMap<String,Drawable> avatarCache,
							  OnClickListener menuClickListener, OnClickListener itemClickListener, OnClickListener inContactsClickListener, OnLongClickListener itemLongClickListener)
	{
		// The superclass gets no list, so its own storage stays empty; getCount and getItem are
		// overridden to read contacts instead.
		super(activity, R.layout.contactlist_user_layout);
		
		this.contacts = objects;
		this.activity = activity;
		this.avatarCache = avatarCache;
		this.menuClickListener = menuClickListener;
		this.itemClickListener = itemClickListener;
		this.inContactsClickListener = inContactsClickListener;
		this.itemLongClickListener = itemLongClickListener;
	}

	/**
	 * Loads on first use; later calls do nothing once the field is set.
	 */
	private void loadDefaultAvatar()
	{
		if(defaultAvatar == null)
			defaultAvatar = ResourceUtils.loadDrawable(CategoryRef.getDefaultAvatarKey());
	}

		
	/**
	 * Clears all margins on both labels, undoing alignment applied by LayoutHelper.alignLabels
	 * when this row view last showed a normal item. Both views' params must be
	 * LinearLayout.LayoutParams.
	 */
	public void resetMargins(TextView nameText, TextView companyText) 
	{
		if(nameText != null && companyText != null)
		{
			LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams)nameText.getLayoutParams();
			LinearLayout.LayoutParams companyLayoutParams = (LinearLayout.LayoutParams)companyText.getLayoutParams();
			nameLayoutParams.setMargins(0, 0, 0, 0);
			nameText.setLayoutParams(nameLayoutParams);
			companyLayoutParams.setMargins(0, 0, 0, 0);
			companyText.setLayoutParams(companyLayoutParams);
		}
	}
	
	@Override
	public int getCount()
	{
		if (contacts == null)
			return 0;
		return contacts.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		if (contacts == null)
			return null;
		return contacts.get(position);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		CatalogItem item = (CatalogItem)getItem(position);
		if(item == null)
			return view;

		// Used only to hide the divider under the final row.
		boolean isLastItem = ((position == getCount()-1) ? true : false);
		ContactViewHolder holder;
		
		if(view == null) 
		{
			final LayoutInflater inflater = BaseActivity.getInflater(activity);
			view = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
			
			holder = new ContactViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
			holder.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
			holder.photo = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
			holder.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
			holder.alarmAnimationImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingAnimationImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsStatusLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsStatusImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadMsgsText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadMsgsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.rootLayout = (LinearLayout)view.findViewById(R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout)view.findViewById(R.id.contactListUserInfoLayout);
			holder.infoDivider = (LinearLayout)view.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuBtn = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
			view.setTag(holder);
		} 
		else 
			holder = (ContactViewHolder)view.getTag();

		boolean isMoreItem = item.isMore;
		boolean showInContacts = item.external;
		CategoryRef contact = null;
		// External items and "more" rows never get a CategoryRef, so contact stays null for them.
		if(!isMoreItem && !showInContacts)
			contact = (CategoryRef)CatalogManager.getOrCreateElement(item.typeId, item.id, item.name);
		// The status comes from the CategoryRef when one was resolved, from item.inContacts for
		// external items, and stays false for "more" rows.
		boolean visualStatus = false;
		if (contact != null)
			visualStatus = contact.isInContacts();
		else if (!isMoreItem &&  showInContacts)
			visualStatus = item.inContacts;


		// Status indicator
		if (holder.statusImage != null)
		{
			boolean isInContacts = visualStatus;

			// Only entries already in contacts show the default avatar in the status image;
			// tapping it goes to itemClickListener with the item as tag.
			if(isInContacts)
			{
				loadDefaultAvatar();
				holder.statusImage.setImageDrawable(defaultAvatar);	
				holder.statusImage.setTag(item);
				holder.statusImage.setOnClickListener(itemClickListener);
			}
	
			holder.statusImage.setVisibility(isInContacts ? View.VISIBLE : View.GONE);
		}
		
		// Indicator for unread messages is not used
		if(holder.alarmAnimationImage != null)
			holder.alarmAnimationImage.setVisibility(View.GONE);
		
		// Typing indicator is not used
		if(holder.typingAnimationImage != null)
			holder.typingAnimationImage.setVisibility(View.GONE);
		
		// Indicator for unread messages is not used
		if(holder.unreadMsgsText != null)
			holder.unreadMsgsText.setVisibility(View.GONE);
		if(holder.unreadMsgsLayout != null)
			holder.unreadMsgsLayout.setVisibility(View.GONE);
		
		// itemId stays -1 for "more" rows, and the add button is never offered on the current
		// session user's own entry.
		int itemId = -1;
		boolean showInContactsBtn = false;
		boolean visibleInContactsBtn = false;
		if(!isMoreItem)
		{
			if(contact != null)
				itemId = contact.getId();
			else
				itemId = item.typeId;
			showInContactsBtn = (itemId != Session.getCurrentUserId());
		}
		
		// Indicator for "in contacts" status
		if (holder.inContactsStatusLayout != null && holder.inContactsStatusImage != null)
		{
			// The add button appears only when online, for another user, and only if the entry is
			// not already in contacts.
			if(!AppLog.isOffline() && showInContactsBtn)
			{
				visibleInContactsBtn = !visualStatus;
				if(visibleInContactsBtn)
				{
					// CategoryRef.isInContactsType picks one of two icon names, which is inserted
					// into the resource spec string passed to ResourceUtils.loadDrawable.
					String name = CategoryRef.isInContactsType(itemId) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts";
					holder.inContactsStatusImage.setImageDrawable(ResourceUtils.loadDrawable(String.format("@drawable;vmg_empty_scale=2f;%s", name)));
				}
			}
			
			holder.inContactsStatusImage.setVisibility(visibleInContactsBtn ? View.VISIBLE : View.GONE);
			holder.inContactsStatusLayout.setVisibility(visibleInContactsBtn ? View.VISIBLE : View.GONE);
			
			// Tags and listeners are set even while the button is hidden, so a recycled view
			// always points at its current item.
			holder.inContactsStatusImage.setTag(item);
			holder.inContactsStatusLayout.setTag(item);
			
			holder.inContactsStatusLayout.setOnClickListener(inContactsClickListener);
			holder.inContactsStatusImage.setOnClickListener(inContactsClickListener);
		}
		
		// Menu button
		if(holder.menuBtn != null)
		{
			holder.menuBtn.setTag(item);
			// "More" rows drop the menu listener, so a recycled view cannot open a menu for the
			// item it showed before.
			holder.menuBtn.setOnClickListener(isMoreItem ? null : menuClickListener);
			holder.menuBtn.setVisibility(isMoreItem ? View.GONE : View.VISIBLE);
		}
		
		if(holder.menuBtnLayout != null)
		{
			holder.menuBtnLayout.setTag(item);
			holder.menuBtnLayout.setOnClickListener(isMoreItem ? null : menuClickListener);
			holder.menuBtnLayout.setVisibility(isMoreItem ? View.GONE : View.VISIBLE);
		}
		
		// Photo
		if(holder.photo != null)
		{
			if(isMoreItem)
				holder.photo.setVisibility(View.GONE);
			else
			{
				Drawable avatar = null;
				String avatarKey = item.avatarKey;
				// Null or empty keys skip the cache lookup.
				if(avatarCache != null && avatarKey != null && avatarKey.length() > 0)
					synchronized (avatarCache) {avatar = avatarCache.get(avatarKey);};
				if(avatar == null)
				{
					AvatarResult result;
					// On a miss, loadAvatar gets the item's key, the contact's own avatar key when
					// a contact was resolved, the photo URL from the contact or the item, and an
					// ElementId built from id and typeId.
					String purl = contact != null ? contact.getPhotoUrl() : item.photoUrl;
					ElementId elementId = new ElementId(item.id, item.typeId);
					
					result = Element.loadAvatar(avatarKey, true, true, null, 
							(contact != null ? contact.getAvatarKey() : null), 
								purl, elementId);
					avatar = result.drawable;
					// Only cacheable results are stored, under the item's avatar key.
					if(result.cacheable && avatarCache != null)
						synchronized (avatarCache) {avatarCache.put(avatarKey, avatar);};
				}
				holder.photo.setImageDrawable(avatar);
				holder.photo.setTag(item);
				holder.photo.setOnClickListener(itemClickListener);
				holder.photo.setVisibility(View.VISIBLE);
			}
		}
		
		// Organisation name
		if(holder.orgLayout != null)
		{
			holder.orgLayout.setGravity(isMoreItem ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			holder.orgLayout.setTag(item);
			holder.orgLayout.setOnClickListener(itemClickListener);
			holder.orgLayout.setOnLongClickListener(isMoreItem ? null : itemLongClickListener);
		}

		// Text color
		String colorStr = isMoreItem ? "#FFFFFF" : Element.getColorHex(contact);
		
		if(holder.nameText != null)
		{
			// The background is cleared first, so a normal row does not keep the rounded button
			// background a previous "more" bind set.
			WebErrorUtils.setBackgroundSafe(holder.nameText, null);
			TextSizeHelper.applyFontRecursive(holder.nameText, activity);
			TextSizeHelper.applyTextSize(holder.nameText, FontSettings.getNameSize());
			if(isMoreItem)
			{
				holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
				holder.nameText.setText("Ещё");
				Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
				if(d != null)
					WebErrorUtils.setBackgroundSafe(holder.nameText, d);
				// p is 5 dp, giving 20 dp horizontal and 5 dp vertical padding around the button
				// label.
				int p = TextSizeHelper.dpToPx(5, activity);
				holder.nameText.setPadding(p * 4, p, p * 4, p);
			}
			else
			{
				String name = contact != null ? NameFormatter.getShortName(contact) : item.name;
				holder.nameText.setText(name);
				// Resets padding a previous "more" bind may have left on this recycled view.
				holder.nameText.setPadding(0, 0, 0, 0);
			}	
			
			holder.nameText.setTextColor(Color.parseColor(colorStr));
			holder.nameText.setTag(item);
			holder.nameText.setOnClickListener(itemClickListener);
			holder.nameText.setOnLongClickListener(isMoreItem ? null : itemLongClickListener);
		}
		
		if(holder.companyText != null)
		{
			if(isMoreItem)
			{
				// The text is cleared as well as hidden, so stale company text never reappears.
				holder.companyText.setText("");
				holder.companyText.setVisibility(View.GONE);
			}
			else
			{
				TextSizeHelper.applyFontRecursive(holder.companyText, activity);
				TextSizeHelper.applyTextSize(holder.companyText, FontSettings.getCompanySize());
				holder.companyText.setText(item.company);
				holder.companyText.setTextColor(Color.parseColor(colorStr));
				holder.companyText.setVisibility(View.VISIBLE);
			}
		}
		
		if(holder.infoDivider != null)
			holder.infoDivider.setVisibility(isLastItem ? View.GONE : View.VISIBLE);

		if(holder.rootLayout != null)
			holder.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		
		if(holder.infoLayout != null)
		{
			if(isMoreItem)
				holder.infoLayout.setPadding(0, 0, 0, 0);
			else
			{
				// Normal rows get 10 dp of left padding beside the photo; "more" rows get none.
				int lp = TextSizeHelper.dpToPx(10, activity);
				holder.infoLayout.setPadding(lp, 0, 0, 0);
			}
			holder.infoLayout.setTag(item);
			holder.infoLayout.setOnClickListener(itemClickListener);
			holder.infoLayout.setOnLongClickListener(isMoreItem ? null : itemLongClickListener);
		}
		
		// Normal rows get aligned labels; "more" rows have the margins reset so a recycled row
		// drops the alignment.
		if (!isMoreItem)
			// Имя и организация выровнены по максимально ширине из двух
			LayoutHelper.alignLabels(holder.infoLayout, holder.nameText, holder.companyText);
		else
			resetMargins(holder.nameText, holder.companyText);
		
		return view;
	}
	
	/**
	 * Child views looked up once per inflated row; each may be null if the layout lacks that id,
	 * hence the null checks in getView.
	 */
	public final static class ContactViewHolder
	{
		LinearLayout rootLayout;
		LinearLayout infoLayout;
		LinearLayout infoDivider;
		
		LinearLayout orgLayout;
		TextView nameText;
		TextView companyText;

		ImageView photo;
		ImageView statusImage;
		ImageView alarmAnimationImage;
		ImageView typingAnimationImage;

		RelativeLayout inContactsStatusLayout;
		ImageView inContactsStatusImage;

		TextView unreadMsgsText;
		RelativeLayout unreadMsgsLayout;

		RelativeLayout menuBtnLayout;
		ImageView menuBtn;
		
	}
}
