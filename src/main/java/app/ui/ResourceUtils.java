package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * Drawables and bitmaps of the app: loads drawables by resource id or by image spec strings
 * ("@drawable;vmg_empty_scale=2f;vmg_alarm", "$user_image;...", "$smiles;..."), composes and rounds avatars
 * and gives the base icon metrics the layouts are sized from.
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";
    /** Icon size used when the "vmg_empty" placeholder resource is absent. */
    private static final float DEFAULT_ICON_DP = 48.0f;
    private static final String BASE_ICON_SPEC = "@drawable;vmg_empty";

    /** Drawable of a spec item that starts with '$': resolves args[cur..] of the spec source. */
    public interface ResourceMethod {
        Drawable resolve(String source, String folder, String[] args, int cur);
    }

    /** A provider of drawables registered under a '$' key (e.g. SmileManager for "$smiles"). */
    public interface DrawableFactory {
        Drawable createSmileDrawable(String source, String folder, String[] args, int cur);
    }

    /** Base sizes of the layout: the size of the "vmg_empty" placeholder every avatar and list icon starts from. */
    public static class Metrics {
        /** Base icon width and height, px. */
        public final int width;
        public final int height;
        /** Icon size of toolbar and list buttons, px. */
        public final int iconWidth;
        public final int iconHeight;
        /** Indent of content placed beside an avatar, px. */
        public final int leftMargin;
        /** Base icon width as a float unit, px. */
        public final float density;
        /** Screen width left for text beside an avatar, dp. */
        public final int textWidth;
        /** Avatar height, dp. */
        public final int avatarHeight;

        Metrics(int width, int height, DisplayMetrics dm) {
            this.width = width;
            this.height = height;
            this.iconWidth = width;
            this.iconHeight = height;
            this.leftMargin = width;
            this.density = width;
            float dpScale = dm.density > 0 ? dm.density : 1.0f;
            this.textWidth = (int) (Math.max(0, dm.widthPixels - width) / dpScale);
            this.avatarHeight = (int) (height / dpScale);
        }

        public int getIconSize() {
            return iconWidth;
        }
    }

    /** Handlers of '$' spec items, by key. */
    public static final Map<String, ResourceMethod> methods = new ConcurrentHashMap<String, ResourceMethod>();

    /** Registered factories; putting one also makes its key a spec method. */
    public static final Map<String, DrawableFactory> drawableFactories = new ConcurrentHashMap<String, DrawableFactory>() {
        @Override
        public DrawableFactory put(String key, final DrawableFactory factory) {
            methods.put(key, new ResourceMethod() {
                @Override
                public Drawable resolve(String source, String folder, String[] args, int cur) {
                    return factory.createSmileDrawable(source, folder, args, cur);
                }
            });
            return super.put(key, factory);
        }
    };

    private static final Map<String, SoftDrawable> drawables = new ConcurrentHashMap<String, SoftDrawable>();
    private static final Map<String, SoftReference<Bitmap>> bitmaps = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    private static volatile Metrics metrics;

    static {
        methods.put("$user_image", new ResourceMethod() {
            @Override
            public Drawable resolve(String source, String folder, String[] args, int cur) {
                return composeImage(source, folder, args, cur);
            }
        });
        methods.put("$forum_image", new ResourceMethod() {
            @Override
            public Drawable resolve(String source, String folder, String[] args, int cur) {
                return letterImage(args, cur);
            }
        });
    }

    // ---- context and resources

    private static Context appContext() {
        return ApplicationCustom.getAppContext();
    }

    /** The app's resources (system resources when the app is not up). */
    public static Resources getResources() {
        Context c = appContext();
        return c != null ? c.getResources() : Resources.getSystem();
    }

    public static int getDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public static float getScaledDensity() {
        return getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getColor(Context context, int colorRes) {
        Context c = context != null ? context : appContext();
        try {
            if (c != null) {
                return ContextCompat.getColor(c, colorRes);
            }
            return ResourcesCompat.getColor(getResources(), colorRes, null);
        } catch (Resources.NotFoundException e) {
            Log2.warn(TAG, "getColor: no color 0x" + Integer.toHexString(colorRes));
            return Color.TRANSPARENT;
        }
    }

    public static Drawable getColorDrawable(Context context, int colorRes) {
        return new ColorDrawable(getColor(context, colorRes));
    }

    // ---- drawables by resource id

    /** The drawable of a resource id (nine-patch, shape, color or bitmap), or null when there is none. */
    public static Drawable getDrawable(Context context, int resId) {
        Context c = context != null ? context : appContext();
        try {
            if (c != null) {
                return ContextCompat.getDrawable(c, resId);
            }
            return ResourcesCompat.getDrawable(getResources(), resId, null);
        } catch (Resources.NotFoundException e) {
            Log2.warn(TAG, "getDrawable: no drawable 0x" + Integer.toHexString(resId));
            return null;
        }
    }

    // ---- drawables by spec

    /**
     * The drawable of an image spec: items separated by ';', "@folder" switches the resource folder
     * (default "mipmap"), "$method" hands the rest to a registered method, several names are layered.
     * Drawables are cached softly per spec and shared: mutate a copy (getConstantState().newDrawable()).
     */
    public static Drawable loadDrawable(String spec) {
        if (spec == null || spec.length() == 0) {
            return createErrorDrawable("loadDrawable: empty name");
        }
        SoftDrawable holder = drawables.get(spec);
        if (holder == null) {
            holder = new SoftDrawable(spec);
            drawables.put(spec, holder);
        }
        return holder.getDrawable();
    }

    /**
     * One resource of a folder ("drawable" or "mipmap", the other one tried too) by a spec item
     * "name[_scale=S|_scaleXY=SX|SY][*...]": the scale divides the intrinsic size. Null when there is no such resource.
     */
    public static Drawable findDrawable(String folder, String item) {
        ImagePart part = ImagePart.parse(item);
        if (part.name.length() == 0) {
            return null;
        }
        int id = resourceId(part.name, folder);
        if (id <= 0) {
            return null;
        }
        Drawable d;
        try {
            Context c = appContext();
            d = ResourcesCompat.getDrawable(getResources(), id, c != null ? c.getTheme() : null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (d == null || (part.scaleX == 1.0f && part.scaleY == 1.0f)) {
            return d;
        }
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : defaultIconSize();
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : defaultIconSize();
        return renderDrawable(d, Math.max(1, Math.round(w / part.scaleX)), Math.max(1, Math.round(h / part.scaleY)));
    }

    /** Like findDrawable, but an error placeholder of the item's size when the resource is missing. */
    public static Drawable loadResource(String item, String folder) {
        Drawable d = findDrawable(folder, item);
        if (d != null) {
            return d;
        }
        ImagePart part = ImagePart.parse(item);
        int size = defaultIconSize();
        return errorDrawable("loadResource: no resource folder=" + folder + " name=" + item,
                Math.max(1, Math.round(size / part.scaleX)), Math.max(1, Math.round(size / part.scaleY)));
    }

    /** A transparent placeholder of the base icon size for a spec that could not be resolved; logs why. */
    public static Drawable createErrorDrawable(String message) {
        int size = defaultIconSize();
        return errorDrawable(message, size, size);
    }

    private static Drawable errorDrawable(String message, int width, int height) {
        Log2.warn(TAG, message);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setSize(width, height);
        return d;
    }

    /** A drawable showing a line of text (e.g. a status) at the base icon height. */
    public static Drawable createTextDrawable(String text) {
        Metrics m = getScreenSize();
        String s = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#51607F"));
        paint.setTextSize(m.height * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        int pad = Math.max(1, m.height / 8);
        int width = Math.max(m.width, (int) Math.ceil(paint.measureText(s)) + 2 * pad);
        Bitmap bmp = newBitmap(width, m.height);
        Canvas canvas = new Canvas(bmp);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(s, width / 2.0f, m.height / 2.0f - (fm.ascent + fm.descent) / 2.0f, paint);
        return toDrawable(bmp);
    }

    // ---- spec methods

    /** "$user_image": the first item is the canvas, the next ones are drawn over it ("*scale", "*ALIGN", offsets in %). */
    private static Drawable composeImage(String source, String folder, String[] args, int cur) {
        Bitmap bmp = null;
        Canvas canvas = null;
        int width = 0;
        int height = 0;
        for (int i = cur; i < args.length; i++) {
            String item = args[i].trim();
            if (item.length() == 0) {
                continue;
            }
            char first = item.charAt(0);
            if (first == '@') {
                folder = item.substring(1);
                continue;
            }
            if (first == '$') {
                continue;
            }
            ImagePart part = ImagePart.parse(item);
            if (canvas == null) {
                Drawable base = loadResource(item, folder);
                width = base.getIntrinsicWidth() > 0 ? base.getIntrinsicWidth() : defaultIconSize();
                height = base.getIntrinsicHeight() > 0 ? base.getIntrinsicHeight() : defaultIconSize();
                bmp = newBitmap(width, height);
                canvas = new Canvas(bmp);
                base.setBounds(0, 0, width, height);
                base.draw(canvas);
                continue;
            }
            Drawable layer = findDrawable(folder, item);
            if (layer == null) {
                Log2.warn(TAG, "user_image: no layer " + item + " in " + source);
                continue;
            }
            int bw = part.boxX > 0 ? Math.round(width / part.boxX) : width;
            int bh = part.boxY > 0 ? Math.round(height / part.boxY) : height;
            String align = part.align.toUpperCase();
            int x = align.indexOf('L') >= 0 ? 0 : (align.indexOf('R') >= 0 ? width - bw : (width - bw) / 2);
            int y = align.indexOf('T') >= 0 ? 0 : (align.indexOf('B') >= 0 ? height - bh : (height - bh) / 2);
            x += Math.round(part.offsetX * width / 100.0f);
            y += Math.round(part.offsetY * height / 100.0f);
            layer.setBounds(x, y, x + bw, y + bh);
            layer.draw(canvas);
        }
        if (bmp == null) {
            return createErrorDrawable("user_image: nothing to draw in " + source);
        }
        return toDrawable(bmp);
    }

    /** "$forum_image;bg_color=#..;letter=X;font_color=#..": a round letter avatar of the base icon size. */
    private static Drawable letterImage(String[] args, int cur) {
        int bgColor = Color.LTGRAY;
        int fontColor = Color.DKGRAY;
        String letter = "";
        for (int i = cur; i < args.length; i++) {
            String item = args[i];
            int eq = item.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = item.substring(0, eq).trim();
            String value = item.substring(eq + 1).trim();
            if (key.equals("bg_color")) {
                bgColor = parseColor(value, bgColor);
            } else if (key.equals("font_color")) {
                fontColor = parseColor(value, fontColor);
            } else if (key.equals("letter")) {
                letter = value;
            }
        }
        Metrics m = getScreenSize();
        Bitmap bmp = newBitmap(m.width, m.height);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        canvas.drawOval(new RectF(0, 0, m.width, m.height), paint);
        if (letter.length() > 0) {
            paint.setColor(fontColor);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.min(m.width, m.height) * 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(letter, m.width / 2.0f, m.height / 2.0f - (fm.ascent + fm.descent) / 2.0f, paint);
        }
        return toDrawable(bmp);
    }

    private static int parseColor(String value, int def) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    // ---- bitmaps

    /**
     * The bitmap of a drawable at its intrinsic size (the base icon size when it has none);
     * with cache set, the bitmap is kept softly under the tag and reused.
     */
    public static Bitmap toBitmap(Drawable drawable, String tag, boolean cache) {
        if (drawable == null) {
            return null;
        }
        boolean useCache = cache && tag != null && tag.length() > 0;
        if (useCache) {
            SoftReference<Bitmap> ref = bitmaps.get(tag);
            Bitmap cached = ref != null ? ref.get() : null;
            if (cached != null) {
                return cached;
            }
        }
        Bitmap result;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultIconSize();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultIconSize();
            result = drawToBitmap(drawable, w, h);
        }
        if (useCache) {
            bitmaps.put(tag, new SoftReference<Bitmap>(result));
        }
        return result;
    }

    public static BitmapDrawable toDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /** The drawable drawn into a width x height bitmap. */
    public static Drawable toSizedBitmapDrawable(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return drawable;
        }
        return renderDrawable(drawable, width, height);
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        return copy != null ? copy : bitmap;
    }

    /** The bitmap scaled (filtered) to width x height; unchanged when a size is not positive. */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The centered square part of a bitmap, so that scaling it keeps the photo's proportions. */
    public static Bitmap normalize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == h) {
            return bitmap;
        }
        int side = Math.min(w, h);
        return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
    }

    /** The foreground drawn over the background, both at the background's size (an avatar on its placeholder). */
    public static Drawable overlay(Drawable background, Drawable foreground, String tag, String source) {
        Drawable base = background != null ? background : foreground;
        if (base == null) {
            return createErrorDrawable(tag + ": nothing to overlay for " + source);
        }
        int w = base.getIntrinsicWidth() > 0 ? base.getIntrinsicWidth() : defaultIconSize();
        int h = base.getIntrinsicHeight() > 0 ? base.getIntrinsicHeight() : defaultIconSize();
        Bitmap bmp = newBitmap(w, h);
        Canvas canvas = new Canvas(bmp);
        if (background != null) {
            drawInto(canvas, background, w, h);
        }
        if (foreground != null) {
            drawInto(canvas, foreground, w, h);
        }
        return toDrawable(bmp);
    }

    /** The drawable cut to a circle (round avatar). */
    public static BitmapDrawable applyMask(Drawable drawable, String tag) {
        Bitmap src = toBitmap(drawable, tag, false);
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = newBitmap(w, h);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
        return toDrawable(out);
    }

    private static Bitmap newBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bmp.setDensity(getResources().getDisplayMetrics().densityDpi);
        return bmp;
    }

    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        Bitmap bmp = newBitmap(width, height);
        drawInto(new Canvas(bmp), drawable, width, height);
        return bmp;
    }

    private static BitmapDrawable renderDrawable(Drawable drawable, int width, int height) {
        return toDrawable(drawToBitmap(drawable, width, height));
    }

    /** Draws a drawable stretched over the canvas area, restoring its bounds. */
    private static void drawInto(Canvas canvas, Drawable drawable, int width, int height) {
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(old);
    }

    // ---- metrics and view sizes

    /** Base icon metrics (the size of "@drawable;vmg_empty", 48dp when that resource is absent). */
    public static Metrics getScreenSize() {
        Metrics m = metrics;
        if (m == null) {
            Drawable base = loadDrawable(BASE_ICON_SPEC);
            int w = base != null && base.getIntrinsicWidth() > 0 ? base.getIntrinsicWidth() : defaultIconSize();
            int h = base != null && base.getIntrinsicHeight() > 0 ? base.getIntrinsicHeight() : defaultIconSize();
            m = new Metrics(w, h, getResources().getDisplayMetrics());
            if (appContext() != null) {
                metrics = m;
            }
        }
        return m;
    }

    /** A part of the base icon width (isWidth) or height, px. */
    public static float getRelativeSize(float part, boolean isWidth) {
        Metrics m = getScreenSize();
        return (isWidth ? m.width : m.height) * part;
    }

    /** Base icon width, px. */
    public static float getWidth(Context context) {
        return getScreenSize().width;
    }

    /** Base icon height, px. */
    public static float getHeight(Context context) {
        return getScreenSize().height;
    }

    /** Sets the view's layout width and height, px. */
    public static void setFixedSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    // ---- helpers

    private static int defaultIconSize() {
        return Math.round(DEFAULT_ICON_DP * getResources().getDisplayMetrics().density);
    }

    private static int resourceId(String name, String folder) {
        String type = folder == null || folder.length() == 0 ? "mipmap" : folder;
        int id = ResourceLookup.getResourceId(appContext(), name, type);
        if (id <= 0 && (type.equals("mipmap") || type.equals("drawable"))) {
            id = ResourceLookup.getResourceId(appContext(), name, type.equals("mipmap") ? "drawable" : "mipmap");
        }
        return id;
    }

    /** One spec item: "name[_scale=S|_scaleXY=SX|SY][*scale=S|*scaleXY=SX|SY][*ALIGN=TL|offsetx=N%|offsety=N%]". */
    private static final class ImagePart {
        String name = "";
        /** Divisors of the intrinsic size ("_scale" on the name). */
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        /** Divisors of the canvas giving the layer box ("*scale"); 0: the whole canvas. */
        float boxX = 0.0f;
        float boxY = 0.0f;
        String align = "";
        /** Offsets in percent of the canvas. */
        float offsetX = 0.0f;
        float offsetY = 0.0f;

        static ImagePart parse(String item) {
            ImagePart p = new ImagePart();
            if (item == null) {
                return p;
            }
            String[] segments = item.trim().split("\\*");
            String head = segments[0];
            int scalePos = head.indexOf("_scale");
            if (scalePos > 0) {
                float[] s = parseScale(head.substring(scalePos + 1));
                if (s != null) {
                    p.scaleX = s[0];
                    p.scaleY = s[1];
                }
                head = head.substring(0, scalePos);
            }
            p.name = head;
            for (int i = 1; i < segments.length; i++) {
                String seg = segments[i];
                float[] s = parseScale(seg);
                if (s != null) {
                    p.boxX = s[0];
                    p.boxY = s[1];
                    continue;
                }
                for (String kv : seg.split("\\|")) {
                    int eq = kv.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = kv.substring(0, eq).trim().toLowerCase();
                    String value = kv.substring(eq + 1).trim();
                    if (key.equals("align")) {
                        p.align = value;
                    } else if (key.equals("offsetx")) {
                        p.offsetX = parseNumber(value, 0.0f);
                    } else if (key.equals("offsety")) {
                        p.offsetY = parseNumber(value, 0.0f);
                    }
                }
            }
            return p;
        }

        /** "scale=S" or "scaleXY=SX|SY" as {x, y}; null for another segment or a non-positive value. */
        static float[] parseScale(String seg) {
            float x;
            float y;
            if (seg.startsWith("scaleXY=")) {
                String[] v = seg.substring("scaleXY=".length()).split("\\|");
                x = parseNumber(v[0], 0.0f);
                y = v.length > 1 ? parseNumber(v[1], 0.0f) : x;
            } else if (seg.startsWith("scale=")) {
                x = parseNumber(seg.substring("scale=".length()), 0.0f);
                y = x;
            } else {
                return null;
            }
            if (x <= 0 || y <= 0) {
                return null;
            }
            return new float[] {x, y};
        }

        static float parseNumber(String value, float def) {
            String v = value.replace("%", "").trim();
            if (v.endsWith("f") || v.endsWith("F")) {
                v = v.substring(0, v.length() - 1);
            }
            try {
                return Float.parseFloat(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }
}
