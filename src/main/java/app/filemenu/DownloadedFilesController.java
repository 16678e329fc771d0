package app.filemenu;

import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.menu.WebdavResource;
import app.menu.WebdavResourceAdapter;
import app.ui.ActivityResultUtils;
import app.ui.Log2;
import app.ui.WebDavDatabase;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.CameraUtils;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * The list of files downloaded from the WebDAV storages (the WEBDAV_LOADS table): a tap opens a file, its menu
 * button deletes it, "delete all" empties the downloads folder.
 */
public class DownloadedFilesController {

    static final String TAG = "WDDFC";

    private final BaseActivity activity;
    private final ArrayList<WebdavResource> items = new ArrayList<>();
    // per item: the WebDAV URL it came from and the file's own name
    private final ArrayList<String> sources = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private WebdavResourceAdapter adapter;

    private LinearLayout listViewLayout;
    private LinearLayout deleteAllLayout;
    private ListView listView;
    private LinearLayout noItemsLayout;

    public DownloadedFilesController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bind(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
                     ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
        this.listViewLayout = listViewLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.listView = listView;
        this.noItemsLayout = noItemsLayout;

        if (deleteAllCaption != null) {
            deleteAllCaption.setText("Удалить все загруженные файлы");
        }
        if (noItemsCaptionText != null) {
            noItemsCaptionText.setText("Нет загруженных файлов");
        }
        if (deleteAllLayout != null) {
            deleteAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteAll();
                }
            });
        }
        adapter = new WebdavResourceAdapter(activity, items, new WebdavResourceAdapter.OnResourceClickListener() {
            @Override
            public void onResourceClick(WebdavResource resource) {
                open(resource);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v != null ? v.getTag() : null;
                if (tag instanceof WebdavResource) {
                    confirmDelete((WebdavResource) tag);
                }
            }
        }, true);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        if (totalLayout != null) {
            totalLayout.setVisibility(View.VISIBLE);
        }
        reload();
    }

    public void start() {
        reload();
    }

    public void resume() {
        reload();
    }

    /** Reloads the list when the downloads changed. */
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == ActivityResultUtils.RM_WEBDAV_LOADS_CHANGED) {
            reload();
            return true;
        }
        return false;
    }

    // the downloads from the WEBDAV_LOADS table, newest first
    private void reload() {
        items.clear();
        sources.clear();
        names.clear();
        WebDavDatabase.createTables();
        Cursor cursor = null;
        try {
            cursor = Database.query(SqlUtils.WebdavLoads.selectAllLoads() + " ORDER BY WL_LOADING_DATE DESC");
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("WL_SOURCE_TYPE")) != ActivityResultUtils.LOAD_DOWNLOAD) {
                    continue;
                }
                String source = cursor.getString(cursor.getColumnIndexOrThrow("WL_INITIAL_SOURCE_PATH"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("WL_DISPLAY_NAME"));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("WL_LOADING_STATUS"));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("WL_DESTINATION_PATH"));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow("WL_LOADING_DATE"));
                File file = path != null ? new File(path) : null;
                String label = StringUtils.orDefault(name, file != null ? file.getName() : "");
                if (status == ActivityResultUtils.LOAD_RUNNING) {
                    label = label + " (загружается)";
                } else if (status == ActivityResultUtils.LOAD_FAILED) {
                    label = label + " (ошибка загрузки)";
                } else if (file == null || !file.exists()) {
                    label = label + " (файл удален)";
                }
                long length = file != null && file.exists() ? file.length() : 0;
                String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(date * 1000));
                WebdavResource item = new WebdavResource(path, label, false, false,
                        CameraUtils.getMimeTypeForName(name), (int) Math.min(length, Integer.MAX_VALUE), when, when);
                item.sizeBytes = length;
                item.kindLabel = ActivityResultUtils.formatSize(length);
                items.add(item);
                sources.add(source);
                names.add(name);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "reload: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        boolean empty = items.isEmpty();
        if (listViewLayout != null) {
            listViewLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (deleteAllLayout != null) {
            deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (noItemsLayout != null) {
            noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    private void open(WebdavResource item) {
        File file = item != null && item.name != null ? new File(item.name) : null;
        if (file == null || !file.exists()) {
            Toast.makeText(activity, "Файл не найден", Toast.LENGTH_SHORT).show();
            return;
        }
        int index = items.indexOf(item);
        String name = index >= 0 ? names.get(index) : null;
        ActivityResultUtils.openFile(activity, file, StringUtils.orDefault(name, file.getName()));
    }

    private void confirmDelete(final WebdavResource item) {
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        final String source = sources.get(index);
        ConfirmDialog dialog = new ConfirmDialog("Загруженные файлы", String.format("Удалить файл \"%s\"?", item.path), 2, -1);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onResult(ConfirmDialog sender, int which) {
                if (which == 2) {
                    deleteDownload(source, item.name);
                    reload();
                }
            }
        }, false);
    }

    private void confirmDeleteAll() {
        if (items.isEmpty()) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog("Загруженные файлы", "Удалить все загруженные файлы?", 2, -1);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onResult(ConfirmDialog sender, int which) {
                if (which == 2) {
                    deleteAll();
                    reload();
                }
            }
        }, false);
    }

    // one download: its file, its row and the record that it is up to date
    private static void deleteDownload(String source, String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                Log2.warn(TAG, "not deleted: " + path);
            }
        }
        if (source != null) {
            SqlUtils.WebdavLoads.deleteLoad(source, ActivityResultUtils.LOAD_DOWNLOAD);
            WebDavDatabase.deleteRecord(source);
        }
    }

    // every downloaded file and the records of them
    private static void deleteAll() {
        File dir = ActivityResultUtils.getCacheDirectory();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    Log2.warn(TAG, "not deleted: " + file.getAbsolutePath());
                }
            }
        }
        SqlUtils.WebdavLoads.clearLoads();
        WebDavDatabase.clearAll();
    }
}
