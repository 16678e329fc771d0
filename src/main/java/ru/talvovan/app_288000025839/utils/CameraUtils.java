package ru.talvovan.app_288000025839.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import app.ui.Log2;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;

/** Photos taken with the camera or picked from the gallery: the folder that holds them while they are sent. */
public final class CameraUtils {

    /** Authority of the app's FileProvider (manifest), which serves the cache folders "images" and "webdav". */
    public static final String FILE_PROVIDER_AUTHORITY = "ru.talvovan.app_288000025839.fileprovider";

    /** Request code of {@link #openCamera}: the picture is then found with getImageFilePath(CAMERA_REQUEST_CODE). */
    public static final int CAMERA_REQUEST_CODE = 12;

    private static final String TAG = "CameraUtils";

    private static File imagesDir;

    // request code -> the file the camera writes the picture of that request into
    private static final HashMap<Integer, String> captureFiles = new HashMap<>();

    private CameraUtils() {
    }

    /** Prepares the images folder and drops the images left there by an earlier run. */
    public static void init() {
        Context context = ApplicationCustom.getAppContext();
        imagesDir = new File(context.getCacheDir(), "images");
        if (!imagesDir.isDirectory()) {
            imagesDir.mkdirs();
            return;
        }
        File[] files = imagesDir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    // the images folder, made when missing (init may not have run yet)
    private static synchronized File getImagesDir() {
        if (imagesDir == null) {
            Context context = ApplicationCustom.getAppContext();
            if (context == null) return null;
            imagesDir = new File(context.getCacheDir(), "images");
        }
        if (!imagesDir.isDirectory() && !imagesDir.mkdirs()) return null;
        return imagesDir;
    }

    /** Makes a new empty file for the camera picture of requestCode and remembers it; null when it cannot. */
    public static File createImageFile(int requestCode) {
        File dir = getImagesDir();
        if (dir == null) return null;
        try {
            File file = File.createTempFile(String.format(Locale.US, "photo_%d_", requestCode), ".jpg", dir);
            synchronized (captureFiles) {
                captureFiles.put(requestCode, file.getAbsolutePath());
            }
            return file;
        } catch (IOException e) {
            Log2.warn(TAG, "createImageFile: " + e.getMessage());
            return null;
        }
    }

    /** The path of the file made for requestCode's picture, or null. */
    public static String getImageFilePath(int requestCode) {
        synchronized (captureFiles) {
            return captureFiles.get(requestCode);
        }
    }

    /** A content:// Uri other apps may read or write (camera output, sharing, viewers); null for other folders. */
    public static Uri getUriForFile(File file) {
        Context context = ApplicationCustom.getAppContext();
        if (context == null || file == null) return null;
        try {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log2.warn(TAG, "getUriForFile: not a shared folder: " + file.getAbsolutePath());
            return null;
        }
    }

    /** The MIME type of uri: the resolver's, else the one of its extension, else defaultType. */
    public static String getMimeType(Uri uri, ContentResolver resolver, String defaultType) {
        if (uri == null) return defaultType;
        String type = null;
        if (resolver != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = resolver.getType(uri);
        }
        if (type == null) {
            type = getMimeTypeForName(uri.getLastPathSegment());
        }
        return type != null ? type : defaultType;
    }

    /** The MIME type of a file name's extension, or null. */
    public static String getMimeTypeForName(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** The bitmap as JPEG bytes (quality 90), or null. */
    public static byte[] compressBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null;
        return out.toByteArray();
    }

    /** Writes JPEG data to a new file of the images folder; its shareable Uri, or null. */
    public static Uri saveToTempFile(byte[] data) {
        File dir = getImagesDir();
        if (dir == null || data == null) return null;
        FileOutputStream out = null;
        try {
            File file = File.createTempFile("share_", ".jpg", dir);
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return getUriForFile(file);
        } catch (IOException e) {
            Log2.warn(TAG, "saveToTempFile: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Starts the camera app writing into a new file; the result comes with CAMERA_REQUEST_CODE. */
    public static void openCamera(Activity activity, String logTag, String source) {
        if (activity == null) return;
        File file = createImageFile(CAMERA_REQUEST_CODE);
        Uri uri = getUriForFile(file);
        if (uri == null) {
            Log2.warn(logTag, String.format("openCamera(%s): no file for the picture", source));
            Toast.makeText(activity, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        BaseActivity.startActivityForResultLogged(activity, intent, CAMERA_REQUEST_CODE, String.format("%s:openCamera(%s)", logTag, source));
    }

    /** Opens the gallery for images; the result comes with requestCode (several images when multiple). */
    public static void openGallery(Activity activity, int requestCode, String logTag, boolean multiple) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, "Выберите изображение"), requestCode, logTag + ":openGallery");
    }
}
