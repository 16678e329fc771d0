package app.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/** The pictures of elements kept in memory by ImageLoader, one per element pair, the least used dropped first. */
public final class ImageCache {

    private static final int MAX_ENTRIES = 200;

    /** A cached picture; complete when it was loaded from the url asked for (else the element's picture changed). */
    public static class Result {
        public final Bitmap bitmap;
        public final boolean complete;

        Result(Bitmap bitmap, boolean complete) {
            this.bitmap = bitmap;
            this.complete = complete;
        }
    }

    private static final class Entry {
        final String url;
        final Bitmap bitmap;

        Entry(String url, Bitmap bitmap) {
            this.url = url;
            this.bitmap = bitmap;
        }
    }

    private static final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<Long, Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private ImageCache() {
    }

    private static long key(int first, int second) {
        return ((long) first << 32) | (second & 0xffffffffL);
    }

    public static synchronized Result lookup(int first, int second, String url) {
        Entry e = entries.get(key(first, second));
        if (e == null) return null;
        return new Result(e.bitmap, url != null && url.equals(e.url));
    }

    /** Marks the pair's picture as just used, so that it is dropped last. */
    public static synchronized void markUsed(int first, int second) {
        entries.get(key(first, second));
    }

    public static synchronized void store(int first, int second, String url, Bitmap bitmap) {
        if (bitmap == null) entries.remove(key(first, second));
        else entries.put(key(first, second), new Entry(url, bitmap));
    }
}
