package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.db.SqlUtils;
import app.filemenu.FileMenu;
import app.filemenu.FileMenuState;
import app.io.StringUtils;
import app.menu.WebdavResource;
import okhttp3.HttpUrl;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.WebDavPublicFilesActivity;
import ru.talvovan.app_288000025839.utils.CameraUtils;

/**
 * The WebDAV work of the file screens, run in the background: listing a folder, new folder, delete, rename, copy,
 * move, upload, download-and-open and opening a WebDAV link from a message. Each task reports through MessageBus
 * (RM_WEBDAV_OPERATION_COMPLETED with an {@link OperationResult}). Also the activity results and permission
 * answers of picking a file to upload, and the folder of downloaded files.
 */
public class ActivityResultUtils {

    static final String TAG = "WDAV";

    /** A WebDAV task finished: arg1 the operation, arg2 1 on success, obj the {@link OperationResult}. */
    public static final int RM_WEBDAV_OPERATION_COMPLETED = 157;
    /** The list of downloaded files changed. */
    public static final int RM_WEBDAV_LOADS_CHANGED = 179;

    public static final int REQUEST_UPLOAD_FILE = 7301;
    public static final int REQUEST_UPLOAD_PERMISSION = 7302;

    public static final int OP_LIST = 1;
    public static final int OP_CREATE_FOLDER = 2;
    public static final int OP_DELETE = 3;
    public static final int OP_RENAME = 4;
    public static final int OP_COPY = 5;
    public static final int OP_MOVE = 6;
    public static final int OP_UPLOAD = 7;
    public static final int OP_DOWNLOAD = 8;
    public static final int OP_OPEN_LINK = 9;

    /** WL_SOURCE_TYPE of a download in the WEBDAV_LOADS table. */
    public static final int LOAD_DOWNLOAD = 0;
    /** WL_LOADING_STATUS values. */
    public static final int LOAD_RUNNING = 0;
    public static final int LOAD_DONE = 1;
    public static final int LOAD_FAILED = 2;

    private static boolean tablesChecked = false;

    /** What a WebDAV task did. */
    public static class OperationResult {
        public final int operation;
        /** The resource or folder asked for. */
        public final String url;
        /** The folder whose contents changed (or was listed). */
        public String folderUrl;
        /** Copy/move/rename: the new place. */
        public String targetUrl;
        public String name;
        public boolean success = false;
        public boolean unauthorized = false;
        public String error;
        /** Listing: the items and the entry leading to the parent folder (null at the top). */
        public ArrayList<WebdavResource> items;
        public WebdavResource parent;
        /** Download: the local copy. Open link: whether the link is a folder, and its storage. */
        public File file;
        public boolean isFolder;
        public int storageIndex = -1;

        OperationResult(int operation, String url) {
            this.operation = operation;
            this.url = url;
        }
    }

    //-------------------------------------
    //	URLs, credentials, files
    //-------------------------------------

    /** The folder downloaded files are kept in (shared with other apps through the FileProvider). */
    public static File getCacheDirectory() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "webdav");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * A client for the storage at serverAddress. Credentials typed for WebDAV replace the given ones; a null login
     * or password is the app's.
     */
    public static WebDavClient createClient(String serverAddress, String login, String password) {
        String base = !StringUtils.isEmpty(serverAddress) ? serverAddress : RootPaths.getRootPath();
        if (StringUtils.isEmpty(base)) {
            return null;
        }
        if (FileMenuState.hasCustomCredentials() || login == null) {
            login = FileMenuState.getLogin();
        }
        if (FileMenuState.hasCustomCredentials() || password == null) {
            password = FileMenuState.getPassword();
        }
        return new WebDavClient(base, StringUtils.orDefault(login, ""), StringUtils.orDefault(password, ""));
    }

    /** path as an absolute, percent-encoded URL: a server-relative path is put under serverAddress's host. */
    public static String resolveUrl(String path, String serverAddress) {
        if (path == null) {
            return null;
        }
        String url = path;
        if (path.indexOf("://") < 0 && serverAddress != null) {
            HttpUrl server = HttpUrl.parse(canonicalUrl(serverAddress));
            if (server != null) {
                HttpUrl resolved = server.resolve(path);
                if (resolved != null) {
                    url = resolved.toString();
                }
            }
        }
        return canonicalUrl(url);
    }

    /** url percent-encoded the way requests send it (non-HTTP paths stay as they are). */
    public static String canonicalUrl(String url) {
        if (url == null) {
            return null;
        }
        HttpUrl parsed = HttpUrl.parse(url.trim());
        return parsed != null ? parsed.toString() : url;
    }

    /** url with a trailing "/" (a folder). */
    public static String folderUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** The folder holding url, with a trailing "/"; url itself when it has no parent. */
    public static String parentUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        int slash = s.lastIndexOf('/');
        int hostStart = s.indexOf("://");
        if (slash < 0 || (hostStart >= 0 && slash < hostStart + 3)) {
            return folderUrl(url);
        }
        return s.substring(0, slash + 1);
    }

    /** A byte count for people: "512 Б", "1,5 КБ", "3,2 МБ". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return String.format(Locale.getDefault(), "%d Б", bytes);
        }
        String[] units = {"КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    private static void ensureTables() {
        if (!tablesChecked) {
            WebDavDatabase.createTables();
            tablesChecked = true;
        }
    }

    // success, or the client's error for its last request
    static void takeResult(OperationResult result, WebDavClient client, boolean ok) {
        result.success = ok;
        if (!ok) {
            result.unauthorized = client.isUnauthorized();
            String error = client.getErrorMessage();
            result.error = result.unauthorized ? "Нет доступа: проверьте логин и пароль"
                    : StringUtils.orDefault(error, "Ошибка выполнения запроса");
        }
    }

    // a listing entry as a list item: name is its URL, path its name for people
    static WebdavResource toResource(WebDavClient.ResourceInfo entry) {
        String url = entry.getPath();
        String displayName = StringUtils.toDisplayName(entry.pathSet.getName());
        boolean folder = entry.isDirectory();
        WebdavResource item = new WebdavResource(url, displayName, folder, false,
                folder ? null : CameraUtils.getMimeTypeForName(displayName), entry.getContentLength(),
                entry.getCreationDate(), entry.getLastModified());
        item.sizeBytes = entry.getContentLength();
        item.kindLabel = formatSize(item.sizeBytes);
        return item;
    }

    //-------------------------------------
    //	Tasks
    //-------------------------------------

    /** A WebDAV request run in the background; its result is sent as RM_WEBDAV_OPERATION_COMPLETED. */
    public abstract static class WebDavTask extends BaseTask {
        protected final OperationResult result;
        protected final String serverAddress;
        private final String login;
        private final String password;

        WebDavTask(int operation, String url, String serverAddress, String login, String password) {
            this.serverAddress = serverAddress;
            this.result = new OperationResult(operation, resolveUrl(url, serverAddress));
            this.login = login;
            this.password = password;
        }

        /** The request itself; it fills in the result. */
        protected abstract void run(WebDavClient client) throws Exception;

        protected void takeResult(WebDavClient client, boolean ok) {
            ActivityResultUtils.takeResult(result, client, ok);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                WebDavClient client = createClient(serverAddress, login, password);
                if (client == null) {
                    result.error = "Хранилище файлов не настроено";
                    return null;
                }
                run(client);
            } catch (Exception e) {
                Log2.logException(e);
                result.success = false;
                if (result.error == null) {
                    result.error = "Ошибка выполнения запроса";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (result.success && result.operation != OP_LIST && result.operation != OP_DOWNLOAD
                    && result.operation != OP_OPEN_LINK) {
                FileMenuState.markChanged(result.folderUrl);
                if (result.targetUrl != null) {
                    FileMenuState.markChanged(parentUrl(result.targetUrl));
                }
            }
            Log2.info(TAG, String.format("op=%d url=%s success=%s error=%s", result.operation,
                    StringUtils.displayUrl(StringUtils.orDefault(result.url, "")), String.valueOf(result.success),
                    StringUtils.orDefault(result.error, "")));
            MessageBus.send(RM_WEBDAV_OPERATION_COMPLETED, result.operation, result.success ? 1 : 0, result);
        }
    }

    /** Lists a folder (PROPFIND, depth 1). */
    public static class ListTask extends WebDavTask {
        public ListTask(String folderUrl, String serverAddress, String login, String password) {
            super(OP_LIST, folderUrl(folderUrl), serverAddress, login, password);
            result.folderUrl = result.url;
        }

        @Override
        protected void run(WebDavClient client) {
            WebDavClient.DirListing listing = client.listDirectory(result.url);
            if (listing == null || client.getErrorMessage() != null) {
                takeResult(client, false);
                return;
            }
            ArrayList<WebdavResource> items = new ArrayList<>();
            for (int i = 0; i < listing.entries.size(); i++) {
                WebDavClient.ResourceInfo entry = listing.entries.get(i);
                if (entry.isDirectory() && entry.pathSet.equals(listing.currentSet)) {
                    // the folder itself: it leads to its parent
                    String parent = entry.getResolvedPath();
                    if (parent != null) {
                        result.parent = new WebdavResource(canonicalUrl(parent), "..", true, true, null, 0, "", "");
                    }
                    continue;
                }
                items.add(toResource(entry));
            }
            result.items = items;
            result.success = true;
        }
    }

    /** Makes a folder (MKCOL); path may be a full URL or a path on the server. */
    public static class CreateFolderTask extends WebDavTask {
        public CreateFolderTask(String path, String serverAddress, String authToken) {
            super(OP_CREATE_FOLDER, folderUrl(path), serverAddress, null, authToken);
            result.folderUrl = parentUrl(result.url);
        }

        @Override
        protected void run(WebDavClient client) {
            takeResult(client, client.createDirectory(result.url));
        }
    }

    /** Deletes a file or a folder with its contents (DELETE). */
    public static class DeleteTask extends WebDavTask {
        public DeleteTask(String path, String serverAddress, String login, boolean isFolder, String authToken) {
            super(OP_DELETE, isFolder ? folderUrl(path) : path, serverAddress, login, authToken);
            result.folderUrl = parentUrl(result.url);
            result.isFolder = isFolder;
        }

        @Override
        protected void run(WebDavClient client) {
            boolean ok = client.deleteDirectory(result.url);
            takeResult(client, ok);
            if (ok && !result.isFolder) {
                // its downloaded copy is no longer of use
                ensureTables();
                WebDavDatabase.deleteRecord(result.url);
            }
        }
    }

    /** Renames a file or folder in its folder (MOVE to the new name). */
    public static class RenameTask extends WebDavTask {
        public RenameTask(String oldPath, String newPath, String serverAddress, String authToken) {
            super(OP_RENAME, oldPath, serverAddress, null, authToken);
            String target = resolveUrl(newPath, serverAddress);
            if (result.url != null && result.url.endsWith("/")) {
                target = folderUrl(target);
            }
            result.targetUrl = target;
            result.folderUrl = parentUrl(result.url);
        }

        @Override
        protected void run(WebDavClient client) {
            takeResult(client, client.renameResource(result.url, result.targetUrl));
        }
    }

    /** Copies or moves a file or folder to destUrl (COPY / MOVE, overwriting). */
    public static class CopyMoveTask extends WebDavTask {
        private final boolean copy;

        public CopyMoveTask(String sourceUrl, String destUrl, boolean copy, String serverAddress, String login, String password) {
            super(copy ? OP_COPY : OP_MOVE, sourceUrl, serverAddress, login, password);
            this.copy = copy;
            result.targetUrl = resolveUrl(destUrl, serverAddress);
            result.folderUrl = parentUrl(result.url);
        }

        @Override
        protected void run(WebDavClient client) {
            boolean ok = copy ? client.copyResource(result.url, result.targetUrl) : client.moveResource(result.url, result.targetUrl);
            takeResult(client, ok);
        }
    }

    /** Uploads a picked file (content or file Uri) into a folder (PUT). */
    public static class UploadTask extends WebDavTask {
        private final Context context;
        private final Uri uri;

        public UploadTask(Context context, Uri uri, String folderUrl, String serverAddress, String login, String password) {
            super(OP_UPLOAD, folderUrl(folderUrl), serverAddress, login, password);
            this.context = context.getApplicationContext();
            this.uri = uri;
            result.folderUrl = result.url;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Загрузка файла на сервер...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void run(WebDavClient client) throws IOException {
            ContentResolver resolver = context.getContentResolver();
            String name = displayNameOf(resolver, uri);
            result.name = name;
            byte[] data = readAll(resolver.openInputStream(uri));
            if (data == null) {
                result.error = "Не удалось прочитать файл";
                return;
            }
            String type = CameraUtils.getMimeType(uri, resolver, "application/octet-stream");
            result.targetUrl = canonicalUrl(result.url + StringUtils.encodeSegment(name));
            takeResult(client, client.uploadFile(result.targetUrl, type, data));
        }
    }

    /** Downloads a file into the downloads folder (unless an unchanged copy is there) and opens it. */
    public static class DownloadTask extends WebDavTask {
        private final Context context;
        private final String displayName;
        private final String lastModified;
        private final boolean open;

        public DownloadTask(Context context, String url, String displayName, String lastModified, String serverAddress,
                            String login, String password, boolean open) {
            super(OP_DOWNLOAD, url, serverAddress, login, password);
            this.context = context;
            this.displayName = displayName;
            this.lastModified = lastModified;
            this.open = open;
            result.name = displayName;
            result.folderUrl = parentUrl(result.url);
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, String.format("Загрузка файла \"%s\"...", StringUtils.orDefault(displayName, "")),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void run(WebDavClient client) throws IOException {
            download(client, result, serverAddress, displayName, lastModified);
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            MessageBus.send(RM_WEBDAV_LOADS_CHANGED);
            if (!result.success) {
                Toast.makeText(context, StringUtils.orDefault(result.error, "Не удалось загрузить файл"), Toast.LENGTH_LONG).show();
            } else if (open) {
                openFile(context, result.file, displayName);
            }
        }
    }

    // downloads result.url into the downloads folder, keeping WEBDAV_FILES and WEBDAV_LOADS up to date
    static void download(WebDavClient client, OperationResult result, String serverAddress, String displayName,
                         String lastModified) throws IOException {
        ensureTables();
        String name = safeFileName(StringUtils.orDefault(displayName, "file"));
        String modified = StringUtils.orDefault(lastModified, "");
        WebDavDatabase.FileRecord record = WebDavDatabase.findRecord(name, result.url, modified);
        File dir = getCacheDirectory();
        if (record == null || dir == null) {
            result.error = "Нет места для загрузки файла";
            return;
        }
        File file = new File(dir, record.fileName);
        if (record.exists && !record.changed && file.exists()) {
            result.file = file;
            result.success = true;
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        SqlUtils.WebdavLoads.deleteLoad(result.url, LOAD_DOWNLOAD);
        SqlUtils.WebdavLoads.saveLoad(result.url, LOAD_DOWNLOAD, StringUtils.orDefault(displayName, name), LOAD_RUNNING,
                file.getAbsolutePath(), StringUtils.orDefault(serverAddress, ""), now);
        MessageBus.send(RM_WEBDAV_LOADS_CHANGED);

        InputStream in = client.openFileStream(result.url);
        if (in == null) {
            takeResult(result, client, false);
            SqlUtils.WebdavLoads.updateLoadStatus(result.url, LOAD_DOWNLOAD, LOAD_FAILED, now);
            return;
        }
        File partial = new File(dir, record.fileName + ".part");
        OutputStream out = new FileOutputStream(partial);
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            closeQuietly(in);
            out.close();
        }
        if ((file.exists() && !file.delete()) || !partial.renameTo(file)) {
            result.error = "Не удалось сохранить файл";
            SqlUtils.WebdavLoads.updateLoadStatus(result.url, LOAD_DOWNLOAD, LOAD_FAILED, now);
            return;
        }
        WebDavDatabase.deleteRecord(result.url);
        WebDavDatabase.insertRecord(result.url, record.generatedPrefix, modified, StringUtils.orDefault(serverAddress, ""));
        SqlUtils.WebdavLoads.updateLoadStatus(result.url, LOAD_DOWNLOAD, LOAD_DONE, System.currentTimeMillis() / 1000);
        result.file = file;
        result.success = true;
    }

    /** Checks a WebDAV link in each storage given: a folder opens the files screen, a file is downloaded and opened. */
    public static class OpenLinkTask extends WebDavTask {
        private final Context context;
        private final WebDavClient client;
        private final String link;
        private final int[] storageIndexes;

        OpenLinkTask(Context context, WebDavClient client, String link, int[] storageIndexes) {
            super(OP_OPEN_LINK, link, null, null, null);
            this.context = context;
            this.client = client;
            this.link = link;
            this.storageIndexes = storageIndexes;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                WebDavClient c = client != null ? client : createClient(RootPaths.getRootPath(), null, null);
                if (c == null) {
                    result.error = "Хранилище файлов не настроено";
                    return null;
                }
                run(c);
            } catch (Exception e) {
                Log2.logException(e);
                result.success = false;
                result.error = StringUtils.orDefault(result.error, "Ошибка выполнения запроса");
            }
            return null;
        }

        @Override
        protected void run(WebDavClient client) throws IOException {
            for (int index : storageIndexes) {
                String url = canonicalUrl(RootPaths.convertToRootPath(link, index));
                if (url == null) {
                    continue;
                }
                WebDavClient.DirListing info = client.getResourceInfo(url);
                if (info == null || info.entries.size() == 0 || client.getErrorMessage() != null) {
                    takeResult(client, false);
                    continue;
                }
                WebDavClient.ResourceInfo entry = info.entries.get(0);
                result.storageIndex = index;
                result.isFolder = entry.isDirectory();
                result.targetUrl = url;
                if (result.isFolder) {
                    result.success = true;
                    return;
                }
                String name = StringUtils.toDisplayName(entry.pathSet.getName());
                OperationResult file = new OperationResult(OP_DOWNLOAD, url);
                download(client, file, RootPaths.getStoragePath(index), name, entry.getLastModified());
                result.name = name;
                result.success = file.success;
                result.error = file.error;
                result.file = file.file;
                return;
            }
            if (result.error == null) {
                result.error = "Файл или папка не найдены";
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (!result.success) {
                Toast.makeText(context, result.error, Toast.LENGTH_LONG).show();
                if (result.unauthorized && context instanceof BaseActivity) {
                    // as the file screens do: the typed credentials are kept and the link is tried again with them
                    WebDavCredentialsDialog.showDialog((BaseActivity) context, new WebDavCredentialsDialog.CredentialsCallback() {
                        @Override
                        public void onResult(int answer, String login, String password) {
                            if (answer == 0) {
                                FileMenuState.setCredentials(login, password);
                                new OpenLinkTask(context, null, link, storageIndexes).execute();
                            }
                        }
                    });
                }
                return;
            }
            if (result.isFolder) {
                Intent intent = new Intent(context, WebDavPublicFilesActivity.class);
                ExtrasHelper.putStringExtraValue(intent, "WEBDAV_PUBLIC_FILES_START_URL", link);
                ExtrasHelper.putStringExtraValue(intent, "WEBDAV_PUBLIC_FILES_CURRENT_URL", link);
                ExtrasHelper.putIntExtraValue(intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", result.storageIndex);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log2.warn(TAG, "no files screen: " + e.getMessage());
                }
            } else {
                MessageBus.send(RM_WEBDAV_LOADS_CHANGED);
                openFile(context, result.file, result.name);
            }
        }
    }

    //-------------------------------------
    //	WebDAV links in messages
    //-------------------------------------

    /** Opens a WebDAV link that several storages may hold: the first storage that has it is used. */
    public static void openWebDav(String path, WebDavClient client, View anchorView, int x, int y, boolean ignorePage) {
        int count = RootPaths.getStorageCount();
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (RootPaths.convertToRootPath(path, i) != null) {
                indexes.add(i);
            }
        }
        Context context = contextOf(anchorView);
        Log2.info(TAG, String.format(Locale.ROOT, "openWebDav %s storages=%d at %d,%d ignorePage=%s",
                StringUtils.displayUrl(StringUtils.orDefault(path, "")), indexes.size(), x, y, String.valueOf(ignorePage)));
        if (indexes.isEmpty()) {
            Toast.makeText(context, "Ссылка не относится к хранилищу файлов", Toast.LENGTH_LONG).show();
            return;
        }
        int[] list = new int[indexes.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = indexes.get(i);
        }
        new OpenLinkTask(context, client, path, list).execute();
    }

    /** Opens a WebDAV link (in its public form) of the storage storageIndex. */
    public static void openWebDavSetting(String publicPath, int storageIndex, WebDavClient client, View anchorView, int x, int y,
                                         boolean ignorePage) {
        Context context = contextOf(anchorView);
        Log2.info(TAG, String.format(Locale.ROOT, "openWebDavSetting %s storage=%d at %d,%d ignorePage=%s",
                StringUtils.displayUrl(StringUtils.orDefault(publicPath, "")), storageIndex, x, y, String.valueOf(ignorePage)));
        if (RootPaths.convertToRootPath(publicPath, storageIndex) == null) {
            Toast.makeText(context, "Ссылка не относится к хранилищу файлов", Toast.LENGTH_LONG).show();
            return;
        }
        // a client of another storage's server would carry the wrong base: requests use full URLs, so it still works
        new OpenLinkTask(context, client, publicPath, new int[]{storageIndex}).execute();
    }

    // the activity of the view, else the application
    private static Context contextOf(View view) {
        Context context = view != null ? view.getContext() : null;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return context instanceof Activity ? context : ApplicationCustom.getAppContext();
    }

    /** Shows a downloaded file in an app that can open it. */
    public static boolean openFile(Context context, File file, String displayName) {
        if (context == null || file == null) {
            return false;
        }
        Uri uri = CameraUtils.getUriForFile(file);
        if (uri == null) {
            Toast.makeText(context, "Не удалось открыть файл", Toast.LENGTH_LONG).show();
            return false;
        }
        String type = CameraUtils.getMimeTypeForName(StringUtils.orDefault(displayName, file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Открыть файл");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Нет приложения для открытия файла", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    //-------------------------------------
    //	Picking a file to upload
    //-------------------------------------

    /** Lets the user pick files to upload into the folder shown; the answer comes to handleActivityResult. */
    public static void startUpload(Activity activity) {
        if (activity == null) {
            return;
        }
        // some file managers hand out file:// paths, readable only with the storage permission
        if (Build.VERSION.SDK_INT < 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_UPLOAD_PERMISSION);
            return;
        }
        openFilePicker(activity);
    }

    private static void openFilePicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, "Выберите файл"), REQUEST_UPLOAD_FILE, "wdpfc:upload");
    }

    /**
     * Takes the files picked for upload and uploads them into the folder of controller (null: the file screen shown
     * last). False for other requests.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, FileMenu controller) {
        if (requestCode != REQUEST_UPLOAD_FILE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return true;
        }
        FileMenu target = controller != null ? controller : FileMenuState.getUploadTarget();
        if (target == null) {
            Log2.warn(TAG, "upload: no files screen to upload into");
            return true;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size(); i++) {
            target.uploadFile(uris.get(i));
        }
        return true;
    }

    /** The answer to the storage permission asked by startUpload; false for other requests. */
    public static boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != REQUEST_UPLOAD_PERMISSION) {
            return false;
        }
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFilePicker(activity);
        } else if (activity != null) {
            Toast.makeText(activity, "Нет прав для чтения файлов", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    // the name a picked file shows, or the last part of its Uri
    static String displayNameOf(ContentResolver resolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                Log2.warn(TAG, "displayNameOf: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (StringUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return safeFileName(StringUtils.orDefault(name, "file"));
    }

    private static String safeFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
