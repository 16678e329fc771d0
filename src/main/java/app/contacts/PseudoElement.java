/*
 * Holds display data for one element identified by a minitel string, and builds a rounded avatar
 * drawable from it. setMinitel derives catId and elId from that string. createAvatarDrawable loads
 * the avatar URL if one is set, otherwise a thumbnail chosen from catId and gender, then scales it
 * to the empty-avatar size, overlays it and masks it. Equality compares the minitel strings only.
 */
package app.contacts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.forum.ForumCache;
import app.job.AppLog;
import app.ui.ForumApi;
import app.ui.ImageLoader;
import app.ui.ResourceUtils;

/**
 * a light weight representation of an element good for displaying 
 *
 */
public class PseudoElement {
	private String avatarUrl = "";
	private String appUrl = "";
	private String gender = "";
	private String minitel = "";
	private String firstName = "";
	private String lastName = "";
	private int lastMessageDate = 0;
	private int catId = -1;
	private int elId = -1;
	
	
	/**
	 * Catalog 2 picks by gender: female and male match in any letter case, other genders get the
	 * generic thumbnail, and a null gender gets the organization drawable. Catalogs 4 and 1 map to
	 * fixed drawables, and any other id, including -1, gets the generic thumbnail.
	 */
	private String getThumbnailDrawableName() {
		String def = "@drawable;vmg_thumbnail";
		switch (catId) {
			case 2: {
				if (gender != null) {
					if (gender.toLowerCase().equals("female")) {
						return "@drawable;vmg_thumbnail_woman";
					} else if (gender.toLowerCase().equals("male")) {
						return "@drawable;vmg_thumbnail_man";
					} else {
						return def;
					}
				}
				return "@drawable;vmg_organization";
			}
			case 4: {
				return "@drawable;vmg_community";
			}
			case 1: {
				return "@drawable;vmg_organization";
			}																		
		}
		return def;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	

	public Element.AvatarResult createAvatarDrawable() {
		
		Element.AvatarResult result = new Element.AvatarResult();
		
		String adid = String.format("rounded=%s max=%s el_%d:%d", String.valueOf(true), String.valueOf(true), catId, elId);
		// Target size stays 0x0 unless the empty-avatar drawable loads and converts to a bitmap.
		// That drawable is also the base layer of the overlay below.
		int targetWidth = 0;
		int targetHeight = 0;
		Drawable vmgdrb = ResourceUtils.loadDrawable("@drawable;vmg_empty");		
		if (vmgdrb != null) {
			Bitmap vmgemptyB = ResourceUtils.toBitmap(vmgdrb, "getAvatarDrawable " + adid, false);
			if (vmgemptyB != null) {
				targetWidth = vmgemptyB.getWidth();
				targetHeight = vmgemptyB.getHeight();
			}
		}
		
		
		Bitmap b = null;
		if (avatarUrl != null && avatarUrl.length() > 0) {		
			b = ImageLoader.loadBitmap(this, avatarUrl);
		}
		
		Bitmap originalUnmutBitmap = b;
		boolean wasRealImage = false;
		String thumbnailDrawableName = null;
		
		// With no URL, or when the load fails, the thumbnail is used instead, and isRealImage
		// records which path was taken. The overlay gets the URL or the thumbnail name as its key.
		if (b == null) {
			// load bitmap for thumb ..
			thumbnailDrawableName = getThumbnailDrawableName();		
			Drawable bek = ResourceUtils.loadDrawable(thumbnailDrawableName);
			originalUnmutBitmap = ResourceUtils.toBitmap(bek, thumbnailDrawableName, false); 
			wasRealImage = false;
		} else {
			originalUnmutBitmap = ResourceUtils.copyBitmap(b);
			wasRealImage = true;
		}
		
		Bitmap tempUnmutBitmap = originalUnmutBitmap;	
		tempUnmutBitmap = ResourceUtils.scale(tempUnmutBitmap, targetWidth, targetHeight);
		
		BitmapDrawable finalBitmap = new BitmapDrawable(ResourceUtils.getResources(), tempUnmutBitmap);
		// The scaled bitmap is overlaid on the empty-avatar drawable and then masked, and the
		// result is cast to BitmapDrawable.
		finalBitmap  = (BitmapDrawable) ResourceUtils.applyMask(ResourceUtils.overlay(vmgdrb, finalBitmap, "getAvatarDrawable " + adid, wasRealImage ? avatarUrl : thumbnailDrawableName), "getAvatarDrawable " + adid);							
		
		result.drawable = finalBitmap;
		result.isRealImage = wasRealImage;
		return result;				
	}
	
	public int getCatId() {
		return catId;
	}
	
	public int getElId() {
		return elId;
	}
	
	
	// compare via minitel id
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

	    PseudoElement that = (PseudoElement) o;
	    return that.getMinitel().equals(getMinitel()); 
	}
	
	/**
	 * Returns the version of the post preview for this minitel, or 0 when there is none.
	 */
	public int getMinitelId() {
		ForumCache.PostPreview pp = ForumApi.getPostPreview(minitel);
		if (pp != null) {
			return pp.version;
		}
		return 0;
	}
		
	public String getMinitel() {
		return minitel;
	}
	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	/**
	 * The ids are reset to -1 first, so when parseId returns null they stay -1 rather than keeping
	 * their previous values.
	 */
	public void setMinitel(String minitel) {
		this.catId = -1;
		this.elId = -1;
		this.minitel = minitel;
		
		AppLog.ElementId catel = Element.parseId(minitel);
		if (catel != null) {
			this.catId = catel.first;
			this.elId = catel.second;
		}
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	@Override
	public String toString() {
		// Names appear as name0 and name1 in the output, and lastMessageDate is printed as its raw
		// int.
		StringBuilder b = new StringBuilder();
		b.append("PseudoElement{");
		b.append("avatarUrl='").append(avatarUrl).append('\'');
		b.append(", appUrl='").append(appUrl).append('\'');
		b.append(", gender='").append(gender).append('\'');
		b.append(", minitel='").append(minitel).append('\'');
		b.append(", name0='").append(firstName).append('\'');
		b.append(", name1='").append(lastName).append('\'');
		b.append(", lastMessageDate=").append(lastMessageDate);
		b.append(", catId=").append(catId);
		b.append(", elId=").append(elId);
		b.append('}');
		return b.toString();
	}
}
