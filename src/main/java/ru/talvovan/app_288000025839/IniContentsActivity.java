package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.ui.PreferenceStore;
import app.ui.TextSizeHelper;

/**
 * Developer screen (font tests → "INI"): the app's ini-like settings (PreferenceStore), one "section/key = value"
 * per row, filtered by the text typed above the list.
 */
public class IniContentsActivity extends BaseActivity implements View.OnClickListener {

    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private EditText filterEdit;
    private TextView countText;

    @Override
    public void onPrepareUi() {
        super.onPrepareUi();
        setActionBarTitle("Содержимое INI");
        applyActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ini_contents);

        filterEdit = (EditText) findViewById(R.id.iniContentsFilterEdit);
        countText = (TextView) findViewById(R.id.iniContentsCountText);
        ListView listView = (ListView) findViewById(R.id.iniContentsListView);
        TextSizeHelper.styleControl(filterEdit);
        TextSizeHelper.styleLabel(countText);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                reload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /** Fills the list with the values whose name or value holds the filter text. */
    public void reload() {
        String filter = filterEdit != null ? filterEdit.getText().toString().trim().toLowerCase(Locale.ROOT) : "";
        TreeMap<String, String> values = PreferenceStore.getAllValues();
        rows.clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String row = entry.getKey() + " = " + entry.getValue();
            if (filter.length() == 0 || row.toLowerCase(Locale.ROOT).contains(filter)) {
                rows.add(row);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (countText != null) {
            countText.setText(String.format("Значений: %d из %d", rows.size(), values.size()));
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public String getActivityName() {
        return "IniContentsActivity";
    }
}
