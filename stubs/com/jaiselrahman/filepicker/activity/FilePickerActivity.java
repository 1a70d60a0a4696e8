// Stand-in for the jaiselrahman FilePickerActivity: lists media files from storage, returns the tapped one.
package com.jaiselrahman.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;

public class FilePickerActivity extends Activity {
    // File name patterns by media type: 1 image, 2 audio, 3 video.
    private static final String[] NAMES = {
            "", "(?i).*\\.(jpe?g|png|gif|bmp|webp)", "(?i).*\\.(mp3|wav|m4a|aac|ogg|flac|amr)",
            "(?i).*\\.(mp4|mkv|avi|mov|3gp|webm)"};

    private Configurations configs;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra("CONFIGS");
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        addFiles(Environment.getExternalStorageDirectory());
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file);
                continue;
            }
            for (int type = 1; type < NAMES.length; type++) {
                if (configs.lists(type) && file.getName().matches(NAMES[type])) {
                    addRow(new MediaFile(file.getPath(), type));
                }
            }
        }
    }

    private void addRow(MediaFile mediaFile) {
        TextView row = new TextView(this);
        row.setText(mediaFile.getPath());
        row.setPadding(24, 24, 24, 24);
        row.setOnClickListener(v -> {
            ArrayList<MediaFile> picked = new ArrayList<>();
            picked.add(mediaFile);
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));
            finish();
        });
        list.addView(row);
    }
}
