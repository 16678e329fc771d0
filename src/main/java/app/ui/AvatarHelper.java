/*
 * Extracts a small and a large avatar URL from an attribute map, and turns a URL into a drawable.
 * parseAvatarUrls scans keys that begin with "avatar". createAvatarDrawable loads the bitmap
 * directly, with no cache or compositing, and falls back to the element's icon.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.contacts.Element;
import app.io.StringUtils;

public class AvatarHelper {
	/**
	 * Holds the two URLs; either may be null when no matching key was found.
	 */
	public static class AvatarUrls {
	    public String miniUrl;
	    public String fullUrl;
	    public AvatarUrls(String miniUrl,String fullUrl) {
	        this.miniUrl=miniUrl;
	        this.fullUrl=fullUrl;
        }
    }
	/**
	 * The large URL prefers a key containing "original", then "full", then the bare "avatar" key.
	 * The small URL is the value for the highest positive numeric suffix, else the "mini" key.
	 * Example: avatar2=a, avatar5=b, avatar_full=c give miniUrl b and fullUrl c. Any exception
	 * returns null.
	 */
	public static AvatarUrls parseAvatarUrls(final HashMap<String,String> attrs) {
        try {
            int maxN=-1;       // максимальный индекс для имени вида avatar[num]
            int minN=-1;       // минимальный индекс для имени вида avatar[num]
            String original=null;   // ссылка из avatar*...original*
            String full=null;       // ссылка из avatar*...full*
            String mini=null;       // ссылка из avatar*...mini*
            String standart=null;   // итоговая ссылка на большой аватар
            String allInOne=null;   // этот вариант аватара, если он один на все случаи
            Iterator it = attrs.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String key=(String) pair.getKey();
                String value=(String) pair.getValue();
                value=StringUtils.normalize(value);
                if(key==null||!key.startsWith("avatar")) continue;
                if(StringUtils.isEmpty(value)) continue;
                final String key1=key.substring("avatar".length());
                final int n=StringUtils.parseInt(key1, -1);
                // "avatar0" parses to 0 and lands in the else branch. There its suffix "0"
                // contains no word and is not empty, so it is ignored.
                if(n>0) {
                    if(maxN<n) maxN=n;
                    if(minN<0||minN>n) minN=n;
                } else {
                    // A suffix containing several words takes the first match in this order. When
                    // several keys match the same word, the last one iterated wins, and HashMap
                    // order is unspecified.
                    if(key1.contains("original")) original=value;
                    else if(key1.contains("full")) full=value;
                    else if(key1.contains("mini")) mini=value;
                    else if(key1.length()==0) allInOne=value;
                }
            }
            if(original!=null) standart=original;
            else if(full!=null) standart=full;
            else if(allInOne!=null) standart=allInOne;
            String arr1Url=standart;
            String arr2Url=mini;
            if(maxN>0) {
                // Read straight from attrs, so this value skips normalize.
                arr2Url=attrs.get(String.format("%s%d", "avatar", maxN));
            } else if(mini!=null) {
                arr2Url=mini;
            }
            return new AvatarUrls(arr2Url,arr1Url);
        } catch(Exception e) {
            return null;
        }
    }
	public static Drawable createAvatarDrawable(final String url, final Element sourceElement) {
		Bitmap bmpResult=null;
    	if(url!=null&&url.length()>0) {
    		bmpResult=ImageLoader.loadBitmap(null,url);
    	}
    	if(bmpResult==null) {
    		// sourceElement must be non-null whenever the URL is empty or loading fails.
    		return ResourceUtils.loadDrawable(sourceElement.getIconSpec(true));
    	} else {
    		BitmapDrawable resultDd=new BitmapDrawable(ResourceUtils.getResources(), bmpResult);
    		return resultDd;
    	}
    }
}
