/*
 * Caches avatar Drawables per element id in two maps, one for self avatars and one for others,
 * behind a lazily created singleton. Callers hold it with acquire and release; when the count
 * drops to zero the instance is dropped, and the next getInstance starts with empty maps.
 * getDrawable returns a cached entry or builds one through createDrawableForElement and stores it.
 * onElementsChanged evicts entries so that the next lookup rebuilds them.
 */
package app.contacts;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import app.job.AppLog;
import app.ui.Log2;
import app.ui.ResourceUtils;

public class DrawableCache {

	private static DrawableCache instance = null;	
	/**
	 * Counts acquire calls not yet matched by a release; release clamps it back to zero.
	 */
	private static int refCount = 0;
	
	private DrawableCache() {
	}
	
	public static void acquire() {
		refCount++;
		getInstance();
	}
	
	public static void release() {
		refCount--;
		if (refCount <= 0) {
			instance = null;
			refCount = 0;
		}
	}
	
	public static DrawableCache getInstance() {
		if (instance == null) {
			instance = new DrawableCache();			
		}
		return instance;
	}
	
	/**
	 * Keyed by (catalog id, element id). Both maps are created on the first lookup in
	 * getCachedDrawable, so until then a removal finds nothing to remove.
	 */
	protected ConcurrentHashMap<AppLog.ElementId, Drawable> selfDrawables = null;
	protected ConcurrentHashMap<AppLog.ElementId, Drawable> otherDrawables = null;	
	
		
	/**
	 * Accepts either one Element or a Collection. Non-Element items in a collection are skipped,
	 * and isSelf picks which map is evicted.
	 */
	public static void onElementsChanged(Object objelems, boolean isSelf) {
		Log2.info("VIEWCACHE", "doElementsChanged " + (objelems != null ? objelems.toString() : "(null)"));
		if (getInstance() == null || objelems == null) {
			Log2.info("VIEWCACHE", "no instance or elems null");
			return;
		}		
				
		if (objelems instanceof Collection<?>) {
			Collection<?> list = (Collection<?>) objelems;
			for (Object o : list) {
				if (o instanceof Element) {
					getInstance().onOneElementChanged((Element) o, isSelf);
				}
			}
		} else if (objelems instanceof Element) {
				getInstance().onOneElementChanged((Element) objelems, isSelf);			
		} else {
			Log2.info("VIEWCACHE", "!!! unknown class " + objelems.getClass().toString());
		}		
	}
	
	
	/**
	 * called when an element was updated 
	 * so remove its drawable from the cache
	 */
	public void onOneElementChanged(Element e, boolean isSelf) {
		
		Log2.info("VIEWCACHE", "doOneElementChanged " + (e != null ? e.toString() : "(null)"));
		if (e == null) {
			return;
		}
		
		removeInfoForElement(e, isSelf);
	}	
	
	private boolean removeInfoForElement(Element e, boolean isSelf) {
		boolean removed = false;
		if (e == null) {
			return false;
		}
				
		ConcurrentHashMap<AppLog.ElementId, Drawable> hs = isSelf ? selfDrawables : otherDrawables;		
		if (hs == null) return false;
			
		Drawable d = hs.remove(new AppLog.ElementId(e.getCatalogId(), e.getId()));
		removed = d != null;
		
		Log2.info("VIEWCACHE", "removeInfoForElement " + e != null ? e.toString() : "(null) -> " + String.valueOf(removed));
		return removed;
	}		

	public static Drawable getDrawable(Element e, boolean isSelf) {
		if (getInstance() != null) {
			return getInstance().getCachedDrawable(e, isSelf);
		}
		return null;
	}
	
	public Drawable getCachedDrawable(Element el, boolean self) {
		
		if (el == null) {
			return null;
		}
		Drawable ret = null;
		ConcurrentHashMap<AppLog.ElementId, Drawable> dset = self ? selfDrawables : otherDrawables;
		
		if (dset == null) {
			if (self) {
				selfDrawables = new ConcurrentHashMap<AppLog.ElementId, Drawable>();
				dset = selfDrawables;
			} else {
				otherDrawables = new ConcurrentHashMap<AppLog.ElementId, Drawable>();
				dset = otherDrawables;
			}			
		}
		
		// On a miss the drawable is built, and only a non-null result is stored, so a failed build
		// is tried again on the next call.
		ret = dset.get(new AppLog.ElementId(el.getCatalogId(), el.getId()));
		
		if (ret == null) {
			Element.AvatarResult result = createDrawableForElement(el, self);
			if (result != null) {
				ret = result.drawable;
				if (ret != null) {
					dset.put(new AppLog.ElementId(el.getCatalogId(), el.getId()), ret);
				}
			}
		}
			
		return ret;
	}
	
	/* returns a drawable for an avatar .. raw */
	private Element.AvatarResult createDrawableForElement(Element el, boolean isSelf) {
		
		long t0 = System.currentTimeMillis();
		int catid = -1;
		int elid = -1;
		Element.AvatarResult result = new Element.AvatarResult();
		
		try {
			if (el != null) {
				elid = el.getId();
				catid = el.getCatalogId();
			} else {
				long t1 = System.currentTimeMillis();
				Log2.error("ECACHECONT",
						String.format("createDrawableForElement %d:%d -> %d ms", -1,
								-1, t1 - t0));
				return null;
			}
			
			// Self avatars come from the element's own avatar result and fall back to the shared
			// default avatar. Other avatars are loaded by the element's avatar key and are always
			// marked as real images.
			if (isSelf) {
				result = el.getAvatarResult(null, true, false);
				if (result == null || result.drawable == null) {
					result = new Element.AvatarResult();
					result.drawable = getDefaultDrawable();
					result.isRealImage = false;
				}				
			} else {
				String shownKey = el.getAvatarKey().toString();
				result.drawable = ResourceUtils.loadDrawable(shownKey);
				result.isRealImage = true;
			}
		} catch (Throwable t) {
			Log2.error("ECACHECONT",
					String.format("createDrawableForElement %d:%d -> %d ms", catid,
							elid, 0L));
			throw t;
		}
		
		Log2.error("ECACHECONT",
				String.format("createDrawableForElement %d:%d -> %d ms", catid,
						elid, 0L));
		return result;
	}

	/* the default avatar for unknown elements .. */
	public static Drawable defaultAvatar = null;
	/**
	 * Built once by overlaying a letter avatar on the empty avatar drawable, then kept in a static
	 * field. If building throws, the field stays null and the next call tries again.
	 */
	private Drawable getDefaultDrawable() {
		if (defaultAvatar == null) {			
			try {
				String avatarID = String.format(
						"$forum_image;bg_color=%s;letter=%s;font_color=%s",
						"#D4DDEE", "?",
						"#51607F");

				Drawable letterAvatar = ResourceUtils.loadDrawable(avatarID);
				Drawable avatar = ResourceUtils.loadDrawable("@drawable;vmg_empty");
				defaultAvatar = ResourceUtils.overlay(avatar, letterAvatar,
						"getDefaultUnknownAvatar", avatarID);
			} catch (Exception e) {
				Log2.logException(e);
			}
		}
		return defaultAvatar;
	}	
}
