/*
 * Keeps avatar drawables in a map keyed by image string, created on the first lookup, and builds
 * each miss by loading the image and compositing it over a base drawable. The static
 * getAvatarDrawable goes through the singleton to getCachedDrawable. On a miss, getCachedDrawable
 * calls createAvatarEntry, then loadAvatarEntry, then buildAvatarEntry with a round mask and no
 * ratio fitting. When no drawable comes back, the shared default avatar is used and cached under
 * that key like a real image. removeAvatarDrawable evicts one key so the next lookup builds it
 * again.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

import app.contacts.Element;
import app.io.StringUtils;

public class AvatarCache {
	private static AvatarCache instance=null;
	/**
	 * Maps image string to built drawable. It stays null until the first getCachedDrawable call,
	 * so removeAvatarDrawable returns false before that.
	 */
	protected ConcurrentHashMap<String,Drawable> drawableCache=null;
    private AvatarCache() {}
    public static AvatarCache getInstance() {
    	if(instance==null) instance=new AvatarCache();
    	return instance;
    }
    /**
     * Fallback shared by all entries. If building it throws, it stays null and the next
     * createDefaultAvatar call tries again.
     */
    public static Drawable defaultAvatar=null;
	/**
	 * Returns null only for a null avatarImg. Otherwise the result holds either the built
	 * drawable, or the default avatar with loaded set to false.
	 */
	private Element.AvatarResult createAvatarEntry(String avatarImg) {
    	final long startTime=System.currentTimeMillis();
    	Element.AvatarResult retval=new Element.AvatarResult();
    	// время замеряется только для пустой ссылки, в остальных случаях пишется 0
    	long elapsed=0;
    	try {
    		if(avatarImg!=null) {
    			retval=loadAvatarEntry(avatarImg);
    			// A null result and a result without a drawable are handled the same way, so
    			// callers get a drawable whenever the default avatar could be built.
    			if(retval==null||(retval!=null&&retval.drawable==null)) {
    				retval=new Element.AvatarResult();
    				retval.drawable=createDefaultAvatar();
    				retval.loaded=false;
    			}
    		} else {
    			retval=null;
    			elapsed=System.currentTimeMillis()-startTime;
    		}
    	} finally {
    		Log2.debug("ACACHECONT", String.format("createDrawableForAvatar %s -> %d ms", StringUtils.ifNull(avatarImg,"(null)"),elapsed));
    	}
    	return retval;
    }
	/**
	 * Uses fixed options: round mask on, no aspect fitting, and the default base drawable because
	 * the marker is null.
	 */
	private Element.AvatarResult loadAvatarEntry(final String avatarUrl) {
        return buildAvatarEntry(avatarUrl,true,false,null);
    }
	
    /**
     * Both layers are loaded and combined only while defaultAvatar is still null; later calls
     * return the stored drawable.
     */
    private Drawable createDefaultAvatar() {
    	if(defaultAvatar==null) {
    		try {
	    		final String iconSpec=String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s", "#D4DDEE", "?", "#51607F");
	    		Drawable overlay=ResourceUtils.loadDrawable(iconSpec);
	    		Drawable underlay=ResourceUtils.loadDrawable("@drawable;vmg_empty");
	    		defaultAvatar=ResourceUtils.overlay(underlay, overlay,"getDefaultUnknownAvatar",iconSpec);
    		} catch(final Exception e) {
    			Log2.logException(e);
    		}
    	}
    	return defaultAvatar;
    }
	
	public static Drawable getAvatarDrawable(String avatarImg) {
    	if(avatarImg==null) return null;
    	final AvatarCache cache=AvatarCache.getInstance();
    	if(cache!=null) {
    		return cache.getCachedDrawable(avatarImg);
    	}
    	return null;
    }
    
    /**
     * Returns true only when an entry for avatarImg existed and was removed.
     */
    public static boolean removeAvatarDrawable(String avatarImg) {
    	final AvatarCache cache=getInstance();
    	if(cache==null) return false;
    	if(avatarImg==null) return false;
    	final ConcurrentHashMap<String,Drawable> cachedDrawable=getInstance().drawableCache;
    	if(cachedDrawable==null) return false;
    	final Drawable retval=cachedDrawable.remove(avatarImg);
    	boolean result=retval!=null;
    	Log2.verbose("VIEWCACHE","removeInfoForAvatarUrl "+(avatarImg==null?"(null)":avatarImg)+" -> "+Boolean.toString(result));
    	return result;
    }
    
    public Drawable getCachedDrawable(final String avatarImg) {
    	if(avatarImg==null) return null;
    	if(drawableCache==null) drawableCache=new ConcurrentHashMap<String,Drawable>();
    	final ConcurrentHashMap<String,Drawable> cachedDrawable=drawableCache;
    	Drawable retval=cachedDrawable.get(avatarImg);
    	if(retval==null) {
    		// avatarImg is non-null here, so createAvatarEntry returns a result object rather than
    		// null.
    		final Element.AvatarResult result=createAvatarEntry(avatarImg);
    		retval=result.drawable;
    		// сохраняем в кэш, даже если это аватар по умолчанию
    		if(retval!=null) cachedDrawable.put(avatarImg,retval);
    	}
    	return retval;
    }

    /**
     * The base drawable's bitmap size sets the target width and height; if it cannot be loaded or
     * converted, both stay 0. loaded is true only when the image itself came back; otherwise the
     * thumbnail fallback is used. descr only labels calls, for example "rounded=true max=false".
     */
    public Element.AvatarResult buildAvatarEntry(final String avatarUrl, boolean mustBeRound, final boolean mustKeepRatio,final String markerDrawable) {
    	final Element.AvatarResult retval=new Element.AvatarResult();
    	boolean loaded=false;
    	final String descr=String.format("rounded=%s max=%s", String.valueOf(mustBeRound), String.valueOf(mustKeepRatio));
    	int h=0,w=0;
    	// подложка: заданный маркер или пустая картинка, ее размер задает размер аватара
    	final String markerUrl=(markerDrawable==null||markerDrawable.trim().length()==0)?"@drawable;vmg_empty":markerDrawable;
    	final Drawable baseMarker=ResourceUtils.loadDrawable(markerUrl);
    	if(baseMarker!=null) {
    		final Bitmap bmp=ResourceUtils.toBitmap(baseMarker,"getAvatarDrawable "+descr,false);
    		if(bmp!=null) {
    			h=bmp.getHeight();
    			w=bmp.getWidth();
    		}
    	}
    	// загружаем данные
    	Bitmap bmpResult=null;
    	// A null or empty URL skips loading and goes straight to the thumbnail branch.
    	if(avatarUrl!=null&&avatarUrl.length()>0) {
    		bmpResult=ImageLoader.loadBitmap(null,avatarUrl);
    	}
    	Drawable resultDrawable;
    	// если не удалось загрузить, берем встроенную картинку
    	if(bmpResult==null) {
    		Bitmap thumbnail=ResourceUtils.toBitmap(ResourceUtils.loadDrawable("@drawable;vmg_thumbnail"),"@drawable;vmg_thumbnail",false);
    		thumbnail=ResourceUtils.scale(thumbnail, w,h);
    		final BitmapDrawable resultDd=(BitmapDrawable)ResourceUtils.toDrawable(thumbnail);
    		resultDrawable=ResourceUtils.overlay(baseMarker, resultDd,"getAvatarDrawable "+descr,"@drawable;vmg_thumbnail");
			if(mustBeRound) {
	    		// The cast needs applyMask to return a BitmapDrawable; any other type throws
	    		// ClassCastException.
	    		resultDrawable=(BitmapDrawable)ResourceUtils.applyMask(resultDrawable,"getAvatarDrawable "+descr);
	    	}
    	} else {
			// подгоняем под размер подложки
			final Bitmap fitted;
			// With mustKeepRatio the bitmap is normalized and scaled to the base size; otherwise
			// it keeps its loaded size.
			if(mustKeepRatio) {
				fitted=ResourceUtils.scale(ResourceUtils.normalize(bmpResult), w,h);
			} else {
				fitted=bmpResult;
			}
			final BitmapDrawable unnatendedResultDd=new BitmapDrawable(ResourceUtils.getResources(), fitted);
			resultDrawable=ResourceUtils.overlay(baseMarker, unnatendedResultDd,"getAvatarDrawable "+descr,avatarUrl);
			if(mustBeRound) {
	    		resultDrawable=(BitmapDrawable)ResourceUtils.applyMask(resultDrawable,"getAvatarDrawable "+descr);
	    	}
    		loaded=true;
    	}
    	retval.drawable=resultDrawable;
    	retval.loaded=loaded;
    	return retval;
    }
}
