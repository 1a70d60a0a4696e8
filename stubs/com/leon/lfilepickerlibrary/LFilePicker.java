// Stand-in for the LFilePicker builder: opens a picker of files with the given extensions.
package com.leon.lfilepickerlibrary;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Fragment fragment;
    private int requestCode;
    private String startPath;
    private String[] extensions;

    public LFilePicker withSupportFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    public LFilePicker withFileFilter(String[] extensions) {
        this.extensions = extensions;
        return this;
    }

    // The picker always picks one file, as the callers ask.
    public LFilePicker withChooseMode(boolean fileMode) {
        return this;
    }

    public LFilePicker withMutilyMode(boolean multiple) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(fragment.requireContext(), LFilePickerActivity.class)
                .putExtra("path", startPath)
                .putExtra("filter", extensions);
        fragment.startActivityForResult(intent, requestCode);
    }
}
