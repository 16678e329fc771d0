/*
 * Lazily builds a Drawable from a resource spec string and keeps it behind a SoftReference, so the
 * garbage collector may drop it and the next request loads it again. The spec is split on ';'. A
 * token starting with '@' sets the resource folder (mipmap by default) for the names after it, and
 * a token starting with '$' hands the rest of the spec to a named ResourceUtils method. Other
 * tokens are resource names: one name yields that resource, and several are stacked in order into
 * a LayerDrawable. Instances compare and hash by spec string alone.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import app.io.StringUtils;

public class SoftDrawable {
    /**
     * The unsplit spec; it also appears in error-drawable messages and is the whole basis of
     * equality.
     */
    private String resourceName;
    /**
     * Null until first use; holds the built drawable only softly.
     */
    private SoftReference<Drawable> drawableRef = null;


    public SoftDrawable(String resourceFullName) {
        this.resourceName = resourceFullName;
    }

    /**
     * An unknown '$' method, or a spec with no plain names, yields an error drawable rather than
     * null.
     */
    private Drawable load() {
        String folder = "mipmap";
        Drawable res = null;
        String[] aRes = resourceName.split(";");
        {
            // Index of the first token after the latest '@' token. When a plain token is reached,
            // this equals that token's own index, since each '@' sets it to the next position.
            int offset = 0;
            for (int i = 0; i < aRes.length; i++) {
                String name = aRes[i];
                char first = StringUtils.firstChar(name);
                switch (first) {
                    case '@': {
                        folder = name.substring(1);
                        offset = i + 1;
                        break;
                    }
                    // The method receives the whole spec, the current folder, all tokens and the
                    // index after its own token, and its result is returned as is.
                    case '$': {
                        ResourceUtils.ResourceMethod method = ResourceUtils.methods.get(name);
                        if (method == null) {
                            return ResourceUtils.createErrorDrawable("reLoadFromResource no method folder=" + folder + " name=" + resourceName);
                        } else {
                            return method.resolve(resourceName, folder, aRes, i+1);
                        }
                    }
                    default: {
                        // Counts the tokens from here to the end. With a single one, e.g.
                        // "@drawable;icon", icon is loaded from the drawable folder directly.
                        int len = aRes.length - offset;
                        if (len == 1) {
                            return ResourceUtils.loadResource(name, folder);
                        } else {
                            // Example: "a;@raw;b" gives a two-layer drawable with a from mipmap
                            // and b from raw; '@' tokens switch the folder without adding a layer.
                            ArrayList<Drawable> drArray = new ArrayList<Drawable>();
                            for (int j = 0; j < aRes.length - offset; j++) {
                                String curFileName = aRes[j + offset];
                                boolean addCurFile = false;
                                boolean needBreak = false;
                                char firstCh = StringUtils.firstChar(curFileName);
                                Drawable dr = null;
                                switch (firstCh) {
                                    case '@': {
                                        folder = curFileName.substring(1);
                                        break;
                                    }
                                    // A '$' token adds the method's result as the last layer and
                                    // stops the scan, leaving later tokens to the method. For
                                    // example, "a;$m;c" gives a plus whatever m builds from index
                                    // 2.
                                    case '$': {
                                        needBreak = true;
                                        ResourceUtils.ResourceMethod method = ResourceUtils.methods.get(curFileName);
                                        if (method == null) {
                                            dr = ResourceUtils.createErrorDrawable("reLoadFromResource no method folder=" + folder + " name=" + resourceName);
                                        } else {
                                            dr = method.resolve(resourceName, folder, aRes, j + offset + 1);
                                        }
                                        addCurFile = true;
                                        break;
                                    }
                                    default: {
                                        addCurFile = true;
                                        dr = null;
                                        break;
                                    }
                                }
                                if (addCurFile) {
                                    // Plain names load from the folder in effect at that point in
                                    // the list.
                                    if (dr == null) {
                                        dr = ResourceUtils.loadResource(curFileName, folder);
                                    }
                                    drArray.add(dr);
                                }
                                if (needBreak) {
                                    break;
                                }
                            }
                            // Never empty here, since the token at offset is a plain name and is
                            // added first; the break below only leaves the switch.
                            if (drArray.size() > 0) {
                                return new LayerDrawable(drArray.toArray(new Drawable[drArray.size()]));
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Reached only when no plain name or '$' token appears, for example in a spec made only of
        // '@' tokens.
        return ResourceUtils.createErrorDrawable("reLoadFromResource folder=" + folder + " name=" + resourceName);
    }

    /**
     * Loads on the first call and again whenever the collector has cleared the previous drawable;
     * otherwise repeated calls return the same instance.
     */
    public Drawable getDrawable() {
        if (drawableRef == null || drawableRef.get() == null) {
            drawableRef =  new SoftReference<Drawable>(load());
        }
        return drawableRef.get();
    }

    /**
     * Two instances with the same spec are equal even if only one has a drawable loaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SoftDrawable that = (SoftDrawable) o;

        return resourceName.equals(that.resourceName);
    }

    @Override
    public int hashCode() {
        return resourceName.hashCode();
    }
}
