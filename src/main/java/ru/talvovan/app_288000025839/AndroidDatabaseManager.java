package ru.talvovan.app_288000025839;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.db.Database;
import app.ui.Log2;
import app.ui.TextSizeHelper;

/**
 * Developer screen (font tests → "DB"): browses the app's database: the rows of a chosen table, or the result
 * of an SQL query typed in; each row is shown as "column=value" lines.
 */
public class AndroidDatabaseManager extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ADBM";
    /** At most this many rows are shown. */
    static final int MAX_ROWS = 200;

    private final ArrayList<String> tables = new ArrayList<String>();
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> rowsAdapter;
    private Spinner tableSpinner;
    private EditText queryEdit;
    private TextView statusText;

    @Override
    public void onPrepareUi() {
        super.onPrepareUi();
        setActionBarTitle("База данных");
        applyActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_database_manager);

        tableSpinner = (Spinner) findViewById(R.id.dbManagerTableSpinner);
        queryEdit = (EditText) findViewById(R.id.dbManagerQueryEdit);
        Button runButton = (Button) findViewById(R.id.dbManagerRunBtn);
        statusText = (TextView) findViewById(R.id.dbManagerStatusText);
        ListView rowsList = (ListView) findViewById(R.id.dbManagerRowsListView);
        TextSizeHelper.styleControl(queryEdit);
        TextSizeHelper.styleControl(runButton);
        TextSizeHelper.styleLabel(statusText);

        rowsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        rowsList.setAdapter(rowsAdapter);
        runButton.setOnClickListener(this);

        loadTables();
        ArrayAdapter<String> tablesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tables);
        tablesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableSpinner.setAdapter(tablesAdapter);
        tableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < tables.size()) {
                    String sql = String.format("SELECT * FROM [%s] LIMIT %d", tables.get(position), MAX_ROWS);
                    queryEdit.setText(sql);
                    runQuery(sql);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void loadTables() {
        tables.clear();
        Cursor c = Database.query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
    }

    /** Runs the query and shows its rows (or the error). */
    public void runQuery(String sql) {
        rows.clear();
        String status;
        Cursor c = null;
        try {
            c = Database.query(sql);
            if (c == null) {
                status = "Ошибка запроса (см. журнал)";
            } else {
                String[] columns = c.getColumnNames();
                int shown = 0;
                while (c.moveToNext() && shown < MAX_ROWS) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < columns.length; i++) {
                        if (i > 0) {
                            sb.append('\n');
                        }
                        sb.append(columns[i]).append('=').append(valueAt(c, i));
                    }
                    rows.add(sb.toString());
                    shown++;
                }
                status = String.format("Строк: %d из %d", shown, c.getCount());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "query " + sql + ": " + e.getMessage());
            status = "Ошибка: " + e.getMessage();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        rowsAdapter.notifyDataSetChanged();
        statusText.setText(status);
    }

    private static String valueAt(Cursor c, int column) {
        switch (c.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return "NULL";
            case Cursor.FIELD_TYPE_BLOB:
                byte[] blob = c.getBlob(column);
                return String.format("(blob %d bytes)", blob != null ? blob.length : 0);
            default:
                return c.getString(column);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dbManagerRunBtn) {
            String sql = queryEdit.getText().toString().trim();
            if (sql.length() > 0) {
                runQuery(sql);
            }
        }
    }

    @Override
    public String getActivityName() {
        return "AndroidDatabaseManager";
    }
}
