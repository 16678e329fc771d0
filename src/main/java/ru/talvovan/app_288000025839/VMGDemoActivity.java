package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import app.menu.VmgDemoAdapter;
import app.ui.Log2;
import app.ui.TextSizeHelper;

/**
 * Developer screen (font tests → "VMG"): all the app's "vmg_" pictures with their names, at a scale changed by
 * the +/- buttons.
 */
public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {

    /** The scale step of the buttons, in percent. */
    static final float SCALE_STEP = 25f;

    private VmgDemoAdapter adapter;
    private TextView scaleText;

    @Override
    public void onPrepareUi() {
        super.onPrepareUi();
        setActionBarTitle("Изображения VMG");
        applyActionBar();
    }

    /** The names of the app's drawables that start with "vmg_", sorted. */
    public static ArrayList<String> loadImageNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (Field field : R.drawable.class.getFields()) {
            String name = field.getName();
            if (name.startsWith("vmg_")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);

        ListView listView = (ListView) findViewById(R.id.vmgDemoListView);
        scaleText = (TextView) findViewById(R.id.vmgDemoScaleText);
        Button incButton = (Button) findViewById(R.id.vmgDemoIncScaleBtn);
        Button decButton = (Button) findViewById(R.id.vmgDemoDecScaleBtn);
        TextSizeHelper.styleLabel(scaleText);
        TextSizeHelper.styleControl(incButton);
        TextSizeHelper.styleControl(decButton);
        incButton.setOnClickListener(this);
        decButton.setOnClickListener(this);

        ArrayList<String> names = loadImageNames();
        Log2.info("VMGDEMO", String.format("%d images", names.size()));
        adapter = new VmgDemoAdapter(this, names);
        listView.setAdapter(adapter);
        updateScaleText();
    }

    private void updateScaleText() {
        if (scaleText != null && adapter != null) {
            scaleText.setText(String.format("%d%%, изображений: %d", Math.round(adapter.scale), adapter.getCount()));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vmgDemoIncScaleBtn) {
            adapter.adjustScale(SCALE_STEP);
        } else if (id == R.id.vmgDemoDecScaleBtn) {
            adapter.adjustScale(-SCALE_STEP);
        }
        updateScaleText();
    }

    @Override
    public String getActivityName() {
        return "VMGDemoActivity";
    }
}
