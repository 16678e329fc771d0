/*
 * Looks up Android resource ids by name within the app's own package, falling back to the
 * application context when none is given.
 */
package app.ui;

import android.content.Context;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.ApplicationCustom;

public class ResourceLookup {
    /**
     * Returns -1 for an empty name or type, when no context is available, or when the lookup
     * throws; getIdentifier itself returns 0 for a name that does not exist.
     */
    public static int getResourceId(Context context, String name, String defType) {
        int res = -1;
        String title = StringUtils.stringOrDefault(name, "");
        if (title.length() == 0)
            return res;
        defType = StringUtils.stringOrDefault(defType, "");
        if (defType.length() == 0)
            return res;
        if (context == null)
            context = ApplicationCustom.getAppContext();
        if(context!=null){
            try{
                res = context.getResources().getIdentifier(title, defType, context.getPackageName());
            } catch (Exception e) {

            }
        }
        return res;
    }

    public static int getDrawableId(Context context, String drawableName) {
        return getResourceId(context, drawableName, "drawable");
    }
    public static int getRawId(Context context, String rawName) {
        return getResourceId(context, rawName, "raw");
    }
}
