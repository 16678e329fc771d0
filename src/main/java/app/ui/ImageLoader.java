package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.core.util.Pair;

import app.contacts.Element;
import app.contacts.PseudoElement;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.PacketBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dynamic keys (Element, PseudoElement, UserCatalog.Entry, AppLog.ElementId) are cached in RAM
 * through ImageCache; all other images are cached as files in cacheDir. Misses go into
 * pendingRequests and retryTask downloads them.
 */
public class ImageLoader {

    private static ConcurrentHashMap<String, Object> pendingRequests;
    private static ImageLoader instance;
    private static Runnable retryTask;
    private static File cacheDir;
    public static HashSet<Object> skippedKeys;
    private static String TAG = "IMGLoader";

    static {
        pendingRequests = new ConcurrentHashMap<String, Object>();
    }

    /**
     * Prefers a folder on external storage, proven by writing and deleting a three-byte test file;
     * any failure there falls back to the app's internal cache dir.
     */
    private ImageLoader(Context context) {
        cacheDir = null;
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            try {
                cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "BIMList");
                if (!cacheDir.exists() && !cacheDir.mkdirs())
                    cacheDir = null;
                if (cacheDir != null) {
                    File pathChecks = new File(cacheDir, "test.txt");

                    if (pathChecks.exists())
                        pathChecks.delete();

                    pathChecks.createNewFile();
                    FileOutputStream outStream = new FileOutputStream(pathChecks);
                    outStream.write(new byte[] {1,2,3});
                    outStream.close();
                    pathChecks.delete();
                }
            } catch (Exception e) {
                cacheDir = null;
            }
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
    }

    /**
     * A zero-length file counts as missing, because the downloader creates the file empty before
     * filling it.
     */
    public static boolean isCached(Object key, String imgUrl) {
        String fileName = buildFileName(key, imgUrl);
        File imageFile = new File(cacheDir, fileName);
        return imageFile.exists() && (imageFile.length() > 0);
    }

    /**
     * Returns null when the file is missing (logged) or cannot be decoded.
     */
    private static Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            FileInputStream stream = new FileInputStream(f);
            try {
                b = BitmapFactory.decodeStream(stream, null, null);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        } catch (FileNotFoundException e) {
            Log2.logException(e);
        }
        return b;
    }

    /**
     * Returns null while a download is queued; message 86 carrying the key is sent once it
     * finishes. Local URLs skip the skipped-key check and are read from the database.
     */
    public static Bitmap loadBitmap(Object key, String imgUrl) {
        if (isLocalUrl(imgUrl))
            return readBitmapFromDb(imgUrl);

        if (isSkipped(key, imgUrl))
            return null;

        boolean loadFromRaw = true;
        int elementFirstID = -1,
            elementSecondID = -1,
            state = 0;

        // A nonzero state marks a dynamic key; the two ids select its RAM cache slot. The same
        // type order is used in run().
        if (key != null && (key instanceof Element)) {
            state = 1;
            elementFirstID = ((Element)key).getCatalogId();
            elementSecondID = ((Element)key).getId();
        } else if (key != null && (key instanceof PseudoElement)) {
                state = 2;
                elementFirstID = ((PseudoElement) key).getCatId();
                elementSecondID = ((PseudoElement) key).getElId();
        } else if (key != null && (key instanceof UserCatalog.Entry)) {
            state = 3;
            elementFirstID = ((UserCatalog.Entry) key).getType();
            elementSecondID = ((UserCatalog.Entry) key).getStatus();
        } else if (key != null && (key instanceof AppLog.ElementId)) {
            state = 4;
            elementFirstID = ((AppLog.ElementId) key).first;
            elementSecondID = ((AppLog.ElementId) key).second;
        }

        if (state != 0) {
            //cache dynamic images to RAM
            Bitmap b = null;
            ImageCache.Result r = ImageCache.lookup(elementFirstID, elementSecondID, imgUrl);
            if (r != null) {
                b = r.bitmap;
                // An incomplete cache hit is still returned, but it is queued for download again.
                loadFromRaw = !r.complete;
                if (b != null)
                    ImageCache.markUsed(elementFirstID, elementSecondID);
            }
            if (loadFromRaw) {
                // Keyed by URL, so a second request for the same URL replaces the earlier key.
                pendingRequests.put(imgUrl, key);
                scheduleRetry();
            }
            return b;
        } else {
            //cache other images to file
            String fileName = buildFileName(key, imgUrl);
            File imgFile = new File(cacheDir, fileName);
            if (!imgFile.exists() || imgFile.length() == 0) {
                // ConcurrentHashMap rejects null values, so a null key is queued as "url_obj".
                if (key == null) {
                    key = "url_obj";
                }
                pendingRequests.put(imgUrl, key);
                scheduleRetry();
            } else
                return decodeFile(imgFile);
        }
        return null;
    }

    /**
     * Name is keyFor(key), a dot, then the 32 hex digits of the MD5-based UUID of the URL bytes,
     * e.g. "url_obj.<32 hex>". The prefix lets deleteCachedFiles find every file of one key.
     */
    public static String buildFileName(Object key, String imgUrl) {
        String prefix = keyFor(key),
               crc = UUID.nameUUIDFromBytes(imgUrl.getBytes()).toString();

        return prefix + "." + crc.replace("-", "");
    }

    public static Bitmap readBitmapFromDb(String url) {
        String selection = SqlUtils.SendAttachments.selectRawByKeyUrl(url);
        Cursor data = null;
        try {
            data = Database.query(selection);
            if (data != null && data.getCount() > 0) {
                if (data.moveToFirst()) {
                    // Only the first row is used; its third column holds the image bytes.
                    byte[] blob = data.getBlob(2);
                    return BitmapFactory.decodeByteArray(blob, 0, blob.length);
                }
            }
        } finally {
            if (data != null)
                data.close();
        }
        Log2.warn(TAG, "ATTACH NOT FOUND " + url);
        return null;
    }

    public static File getCacheDir() {
        // Null until init has run, even though cacheDir is static.
        return instance == null ? null : cacheDir;
    }

    public static String buildLocalUrl(String key, int reportId, int issueId, int attachId, int ui, String contentType, long timestamp) {
        contentType = StringUtils.valueOrDefault(contentType, "image/jpeg").replace("/", ".");
        return String.format("%s%s.c%de%d.%d.%d.%s.%d/", "localbuf://", key, reportId, issueId, attachId, ui, contentType, timestamp);
    }

    /**
     * Strings are used as is and Elements by catalog and id. Null becomes "url_obj" and any other
     * object its simple class name, so all such objects of one class share a prefix.
     */
    public static String keyFor(Object key) {
        return key instanceof String ? (String)key :
               key instanceof Element ? String.format("element_%d_%d", ((Element)key).getCatalogId(), ((Element)key).getId()) :
               key == null ? "url_obj" : key.getClass().getSimpleName();
    }

    public static void init(Context app) {
        if (instance == null)
            instance = new ImageLoader(app);
    }

    public static boolean isSkipped(Object key, String imgUrl) {
        HashSet<Object> set = skippedKeys;
        if (set == null)
            return false;
        // Looks up the key when present, else the URL, the same choice addSkipped makes.
        return key != null ? set.contains(key) : set.contains(imgUrl);
    }

    public static boolean isLocalUrl(String url) {
        return url == null ? false : url.startsWith("localbuf://");
    }

    /**
     * Draws new random ids until the local URL is unused, then stores the data under it; uniq1 is
     * also the attachment id.
     */
    public static String storeWithRandomId(String url, int reportId, int issueId, int uniq1, int uniq2, String contentType, byte[] data) {
        String contentTypeValid = StringUtils.valueOrDefault(contentType, "image/jpeg");
        String compareUrl;
        do {
            compareUrl = buildLocalUrl(url, reportId, issueId, uniq1, uniq2, contentTypeValid, AppLog.randomId());
        } while (SqlUtils.SendAttachments.existsByKeyUrl(compareUrl));

        SqlUtils.SendAttachments.insertAttachment(compareUrl, url, uniq1, contentTypeValid, data);
        return compareUrl;
    }

    public static String storeWithTimestampId(String url, int reportId, int issueId, int uniq1, int uniq2, String contentType, byte[] data) {
        String contentTypeValid = StringUtils.valueOrDefault(contentType, "image/jpeg");
        String compareUrl;
        // Within the same millisecond this loops until the clock moves on.
        do {
            compareUrl = buildLocalUrl(url, reportId, issueId, uniq1, uniq2, contentTypeValid, System.currentTimeMillis());
        } while (SqlUtils.SendAttachments.existsByKeyUrl(compareUrl));

        SqlUtils.SendAttachments.insertAttachment(compareUrl, url, uniq1, contentTypeValid, data);
        return compareUrl;
    }

    /**
     * One Runnable is built once and reused; every call schedules it again after 500 ms, and each
     * run drains all pending entries.
     */
    public static void scheduleRetry() {
        if (retryTask == null) {
            retryTask = new Runnable() {
                private void addSkipped(Object key, String imgUrl) {
                    if (skippedKeys == null)
                        skippedKeys = new HashSet<Object>();
                    if (key == null)
                        skippedKeys.add(imgUrl);
                    else
                        skippedKeys.add(key);
                }

                private void deleteCachedFiles(Object key) {
                    if (key == null)
                        return;

                    // All URL-only images share the "url_obj" prefix, so deleting by it would
                    // remove every such file.
                    if ("url_obj".equals(key))
                        return;

                    // Removes every earlier file with this key's prefix before the new download is
                    // written.
                    final String prefix = ImageLoader.keyFor(key);
                    File[] cachedFiles = cacheDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file != null && file.getName() != null && file.getName().startsWith(prefix);
                        }
                    });

                    if (cachedFiles != null)
                    for (File file : cachedFiles)
                        file.delete();
                }

                public void run() {
                    InputStream is;
                    OutputStream os;
                    byte[] bytes;
                    int count;
                    Set<Entry<String, Object>> pendingEntries = pendingRequests.entrySet();
                    Iterator<Entry<String, Object>> pendingList = pendingEntries.iterator();

                    String fileName;
                    while (pendingList.hasNext()) {
                        Entry<String, Object> elem = pendingList.next();
                        String imgUrl = elem.getKey();
                        Object key = elem.getValue();
                        fileName = buildFileName(key, imgUrl);

                        try {
                            deleteCachedFiles(key);
                            File dest = new File(cacheDir, fileName);
                            // Created empty first; isCached and loadBitmap treat an empty file as
                            // missing.
                            dest.createNewFile();

                            URL downloadPath = new URL(imgUrl);
                            HttpURLConnection con = (HttpURLConnection) downloadPath.openConnection();
                            UserAgentHelper.applyUserAgent(con);
                            int resCode = con.getResponseCode();
                            boolean redirect = false,
                                    err = false;
                            int redirCount = 0;
                            // Only 301, 302 and 303 are followed. For error codes getInputStream
                            // throws, and the catch marks the URL skipped.
                            if (resCode != 200) {
                                if (resCode == 302 || resCode == 301 || resCode == 303) {
                                    redirect = true;
                                    ++redirCount;
                                }
                            }
                            while (redirect) {
                                String location = con.getHeaderField("Location"),
                                        cookie = con.getHeaderField("Set-Cookie");
                                con = (HttpURLConnection) new URL(location).openConnection();
                                UserAgentHelper.applyUserAgent(con);
                                // The cookie from the previous hop is sent only to the next one.
                                if (cookie != null)
                                    con.setRequestProperty("Cookie", cookie);
                                resCode = con.getResponseCode();
                                if (resCode == 302 || resCode == 301 || resCode == 303) redirect = true;
                                else redirect = false;
                                if (redirect) {
                                    ++redirCount;
                                    // The first redirect counts as 1, so the seventh in a row
                                    // stops the download and the URL is skipped.
                                    err = redirCount > 6;
                                } else
                                    err = false;
                                if (err)
                                    break;
                            }
                            if (err) {
                                addSkipped(key, imgUrl);
                                pendingList.remove();
                                continue;
                            }

                            // Dynamic images are collected in memory for ImageCache; all others
                            // are streamed into dest.
                            boolean dynamic = key != null && (key instanceof Element || key instanceof PseudoElement || key instanceof UserCatalog.Entry || key instanceof AppLog.ElementId),
                                    readToFile = !dynamic;

                            is = new BufferedInputStream(con.getInputStream());
                            bytes = new byte[1 * 1024];
                            PacketBuffer packet = new PacketBuffer();

                            os = readToFile ? new FileOutputStream(dest)
                                    : null;
                            while ((count = is.read(bytes)) != -1) {
                                if (dynamic) packet.writeBytesRange(bytes, 0, count);
                                else if (readToFile) os.write(bytes, 0, count);
                            }
                            if (readToFile) {
                                os.flush();
                                os.close();
                            }
                            is.close();

                            // URL-only downloads are reported and passed to AvatarCache under the
                            // URL itself.
                            if (key == null || "url_obj".equals(key)) key = imgUrl;

                            if (key != null) {
                                int elementFirstID = -1,
                                        elementSecondID = -1;

                                if (key instanceof Element) {
                                    elementFirstID = ((Element)key).getCatalogId();
                                    elementSecondID = ((Element)key).getId();
                                } else if (key instanceof PseudoElement) {
                                    elementFirstID = ((PseudoElement) key).getCatId();
                                    elementSecondID = ((PseudoElement) key).getElId();
                                } else if (key instanceof UserCatalog.Entry) {
                                    elementFirstID = ((UserCatalog.Entry) key).getType();
                                    elementSecondID = ((UserCatalog.Entry) key).getStatus();
                                } else if (key instanceof AppLog.ElementId) {
                                    elementFirstID = ((AppLog.ElementId)key).first;
                                    elementSecondID = ((AppLog.ElementId)key).second;
                                }

                                // Both ids stay -1 for non-dynamic keys, so nothing goes into the
                                // RAM cache.
                                if (elementFirstID >= 0 || elementSecondID >= 0) {
                                    packet.setPosition(0);
                                    ImageCache.store(elementFirstID, elementSecondID, imgUrl, BitmapFactory.decodeByteArray(packet.remainingBytes(), 0, packet.getSize()));
                                }

                                if (key instanceof Element)
                                    Element.saveElement((Element) key);
                                else if (key instanceof String) {
                                    AvatarCache.removeAvatarDrawable((String)key);
                                }
                            }

                            // Listeners get the key, or the URL, to pick up the new image.
                            MessageBus.send(86, 0, 0, key);
                        } catch (Exception e) {
                            // The partial file is deleted and the key is added to the skipped set,
                            // so loadBitmap stops queuing it.
                            Log2.error(ImageLoader.TAG, String.format("broken>%s", StringUtils.valueOrDefault(imgUrl, "")));
                            new File(cacheDir, fileName).delete();
                            addSkipped(key, imgUrl);
                        }

                        // Removed after every attempt, whether it succeeded or failed;
                        // ConcurrentHashMap iterators allow this.
                        pendingList.remove();
                    }
                }
            };
        }
        TaskScheduler.schedule(retryTask, 500);
    }

    /**
     * Views waiting for an image URL; soft references keep a pending view from being held alive.
     */
    public static class PendingViews {
        private static PendingViews instance;
        private ArrayList<Pair<SoftReference<View>, String>> pendingViews;

        static public PendingViews getInstance() {
            return instance;
        }

        static public void init() {
            if (instance == null)
                instance = new PendingViews();
        }

        public PendingViews() {
            pendingViews = new ArrayList<Pair<SoftReference<View>, String>>();
        }

        /**
         * Drops every entry for the URL, including cleared references, and returns null when no
         * live view was found.
         */
        public ArrayList<View> takeViews(String imgUrl) {
            ArrayList<View> views = null;
            Iterator<Pair<SoftReference<View>, String>> iterator =
                    pendingViews.iterator();
            while (iterator.hasNext()) {
                Pair<SoftReference<View>, String> image = iterator.next();
                if (image.second.equals(imgUrl)) {
                    if (image.first != null && image.first.get() != null) {
                        if (views == null) views = new ArrayList<View>();
                        views.add(image.first.get());
                    }
                    iterator.remove();
                }
            }
            return views;
        }

        public Bitmap loadOrQueue(View v, String url) {
            // A null key means the file cache; on a miss the view is queued under the URL.
            Bitmap res = ImageLoader.loadBitmap(null, url);
            if (res == null) {
                pendingViews.add(new Pair<SoftReference<View>, String>(
                        new SoftReference<View>(v), url));
            }
            return res;
        }
    }
}
