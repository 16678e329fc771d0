/*
 * Reports screen and window sizes, screen size classes and display info strings, and scales or
 * re-encodes bitmaps. The size helpers read the default Display through the WindowManager.
 * getSystemBarOffsets compares the usable window size with the full physical size to find the
 * space taken by system bars. Several helpers catch exceptions and return a fallback instead of
 * throwing: a zero point, a placeholder string, null, the original stream or -1.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000025839.ApplicationCustom;

public class DisplayUtils {
    /**
     * Size of the default display as reported by Display.getSize, which leaves out areas taken by
     * system decorations such as the navigation bar; getRealDisplaySize gives the full size.
     */
    public static Point getWindowSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }
    /**
     * Same measurement through the activity's own WindowManager; returns (0,0) for a null activity
     * or when the lookup throws.
     */
    public static Point getActivitySize(Activity act) {
        Point res = new Point(0,0);
        if (act != null) {
            try {
                Display display = act.getWindowManager().getDefaultDisplay();
                display.getSize(res);
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
        return res;
    }
    /** The size of the activity's display (as getActivitySize). */
    public static Point getScreenSize(Activity act) {
        return getActivitySize(act);
    }
    /**
     * Describes the full physical display size for logs, falling back to a fixed text when there
     * is no application context or the lookup fails.
     */
    public static String getDisplaySizeInfo() {
        Context context = ApplicationCustom.getAppContext();
        if (context != null) {
            try {
                Point displayPoint = getRealDisplaySize(context);
                return String.format("display size x=%d y=%d", displayPoint.x, displayPoint.y);
            } catch (Exception ex) {
                Log2.logException(ex);
            }
        }
        return "display size not available";
    }
    /**
     * Returns {horizontal bar size, vertical bar size, window width}. Only one offset is filled
     * in: the horizontal one when the window is narrower than the display, otherwise the vertical
     * one. Example: display 1080x2340 with window 1080x2214 gives {0, 126, 1080}; display
     * 2340x1080 with window 2214x1080 gives {126, 0, 2214}.
     */
    public static int[] getSystemBarOffsets(Context context) {
        int[] res = new int[3];
        Point wSize = DisplayUtils.getWindowSize(context);
        Point dSize = DisplayUtils.getRealDisplaySize(context);
        res[2] = wSize.x;
        if (wSize.x < dSize.x) {
            res[0] = dSize.x - wSize.x;
            res[1] = 0;
        } else {
            res[0] = 0;
            res[1] = dSize.y - wSize.y;
        }
        return res;
    }

    public static Point getRealDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /**
     * Decodes the stream and fits the longer side to maxSize, keeping the aspect ratio, with
     * integer division truncating the shorter side: 4000x3000 with maxSize 1000 becomes 1000x750.
     * Images already within maxSize, or any maxSize of zero or less, are copied at the same size.
     * A stream that can't be decoded, or any other exception, is logged and gives null.
     */
    public static Bitmap scaleBitmap(InputStream in, int maxSize, Bitmap.CompressFormat format) {
        if (in == null) {
            return null;
        }
        try {
            Bitmap srcBMP = BitmapFactory.decodeStream(new BufferedInputStream(in));
            int height = srcBMP.getHeight();
            int width = srcBMP.getWidth();
            int newHeight = height;
            int newWidth = width;
            if (Math.max(height, width) > maxSize && maxSize > 0) {
                if (width > height) {
                    newWidth = maxSize;
                    newHeight = height * maxSize / width;
                } else {
                    newHeight = maxSize;
                    newWidth = width * maxSize / height;
                }
            }
            return Bitmap.createScaledBitmap(srcBMP, newWidth, newHeight, true);
        } catch (Exception ex) {
            Log2.logException(ex);
        }
        return null;
    }
    /**
     * Uses the same scaling as scaleBitmap, then compresses the result at quality 100 into an
     * in-memory stream. On any failure the exception is logged and the original stream object is
     * returned instead of null.
     */
    public static InputStream scaleImageToStream(InputStream in, int maxSize, Bitmap.CompressFormat format) {
        if (in == null) {
            return null;
        }
        InputStream res = in;
        try {
            Bitmap srcBMP = BitmapFactory.decodeStream(new BufferedInputStream(in));
            int height = srcBMP.getHeight();
            int width = srcBMP.getWidth();
            int newHeight = height;
            int newWidth = width;
            if (Math.max(height, width) > maxSize && maxSize > 0) {
                if (width > height) {
                    newWidth = maxSize;
                    newHeight = height * maxSize / width;
                } else {
                    newHeight = maxSize;
                    newWidth = width * maxSize / height;
                }
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(srcBMP, newWidth, newHeight, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(format, 100, baos);
            res = new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception ex) {
            Log2.logException(ex);
        }
        return res;
    }
    /**
     * Maps the configuration's screen-size bucket to a label; no context, an unmatched bucket or
     * an exception all give "undefined screen".
     */
    public static String getScreenSizeName() {
        try {
            Context context = ApplicationCustom.getAppContext();
            if (context != null) {
                int ssClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (ssClass == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    return "small screen";
                } else if (ssClass == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    return "normal screen";
                } else if (ssClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    return "large screen";
                } else if (ssClass == 4) {
                    return "extra large screen";
                }
            }
        } catch (Exception ex) {
            Log2.logException(ex);
        }
        return "undefined screen";
    }
    /**
     * Known buckets map directly as listed. When the bucket matches none of them, the class is
     * estimated from the real display size in dp.
     */
    public static int getScreenSizeClass() {
        // 2 - xlarge
        // 1 - large
        // 0 - normal
        // -1 - less normal
        int res = -1;
        Context context = null;
        try {
            context = ApplicationCustom.getAppContext();
            if (context != null) {
                int ssClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (ssClass == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    res = -1;
                } else if (ssClass == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    res = 0;
                } else if (ssClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    res = 1;
                } else if (ssClass == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    res = 2;
                } else {
                    // screen is undefined, try to set custom
                    Point pnt = getRealDisplaySize(context);
                    float dpi_w = TextSizeHelper.pxToDp(pnt.x, context);
                    float dpi_h = TextSizeHelper.pxToDp(pnt.y, context);
                    // Orientation doesn't matter, because the longer side is checked against the
                    // larger threshold and the shorter side against the smaller one.
                    float x_max = Math.max(dpi_w, dpi_h);
                    float y_min = Math.min(dpi_w, dpi_h);
                    // Example: a display whose pxToDp sizes come to 640 by 400 fails the large
                    // test because 400 < 480, but passes 470 by 320, so the result is 0. Anything
                    // below 470 by 320 keeps the initial -1.
                    if (x_max >= 960 && y_min >= 720) {
                        res = 2; //xlarge
                    } else if (x_max >= 640 && y_min >= 480) {
                        res = 1; // large
                    } else if (x_max >= 470 && y_min >= 320) {
                        res = 0;
                    }
                }
            }
        } catch (Exception ex) {
            Log2.logException(ex);
        }
        return res;
    }
    /**
     * Compresses at quality 100 into an in-memory stream. Returns null for a null bitmap or if
     * compression throws, and that exception is not logged.
     */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        InputStream res = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(format, 100, baos);
            res = new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception ex) {
        }
        return res;
    }
}
