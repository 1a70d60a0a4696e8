// Stand-in for the LFilePicker screen: lists files with the wanted extensions, returns the tapped one's path.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class LFilePickerActivity extends Activity {
    private String names;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        names = "(?i).*\\.(" + TextUtils.join("|", getIntent().getStringArrayExtra("filter")) + ")";
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        File start = new File(getIntent().getStringExtra("path"));
        addFiles(start.exists() ? start : Environment.getExternalStorageDirectory());
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file);
            } else if (file.getName().matches(names)) {
                addRow(file.getPath());
            }
        }
    }

    private void addRow(String path) {
        TextView row = new TextView(this);
        row.setText(path);
        row.setPadding(24, 24, 24, 24);
        row.setOnClickListener(v -> {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
            finish();
        });
        list.addView(row);
    }
}
