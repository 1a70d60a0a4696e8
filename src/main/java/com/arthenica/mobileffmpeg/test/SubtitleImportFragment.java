/*
 * Loads an existing .srt file into an editable text field and saves the edited text under a new
 * time-stamped name in the app's external files directory. The import button starts a file picker
 * with request code 3000. onActivityResult reads the chosen file with readFile and places its text
 * in finalEditText. The save button builds the output path and calls saveTextToFile.
 */
package com.arthenica.mobileffmpeg.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.add.subtitle.R;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SubtitleImportFragment extends Fragment {

    public Button importButton, saveButton;
    public EditText finalEditText;
    public TextView subtitlePathView;

    public String timestamp;
    public String externalDir;//应用专属外部文件目录
    public String outputPath;//描述存储位置

    /**
     * Returns the whole file decoded as UTF-8, or null if any exception happens while opening or
     * reading it.
     */
    public final String readFile(String file) {//读取文件
        String result = null;
        try {
            File f = new File(file);
            // The buffer is sized from the file's length, and a single read call is made to fill
            // it.
            byte[] filecontent = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                in.read(filecontent);
            }
            result = new String(filecontent, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps as the edit screen's save: empty text shows the import_srt toast, and other text
     * is appended as UTF-8, then confirmed by a toast and shown as the path.
     */
    public final void saveTextToFile(EditText editText, String path) {
        String str = editText.getText().toString();
        if (str.length() > 0) {
            try (FileOutputStream outputStream = new FileOutputStream(path, true);//返回一个向指定文件中写入字节流的输出流
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                outputStreamWriter.write(str);
                outputStreamWriter.flush();
                Toast.makeText(getActivity(), getString(R.string.save_srt), Toast.LENGTH_SHORT).show();
                subtitlePathView.setText(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else Toast.makeText(getActivity(), getString(R.string.import_srt), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3000 matches the request code passed to the picker in the import listener; any other
        // result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
            //选择的.srt文件的地址
            List<String> list = data.getStringArrayListExtra("paths");
            // Multi-select is turned off in the picker, so only the first path is read.
            String path = list.get(0);
            String str = readFile(path);
            finalEditText.setText(str);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subtitle_import, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {

            //控件初始化
            importButton = getView().findViewById(R.id.import_subtitle);
            saveButton = getView().findViewById(R.id.save_subtitle);
            finalEditText = getView().findViewById(R.id.final_editText);
            subtitlePathView = getView().findViewById(R.id.subtitle_path);

            File dir = requireActivity().getExternalFilesDir(null);
            externalDir = Objects.requireNonNull(dir).getAbsolutePath();

            importButton.setOnClickListener(new View.OnClickListener() {
                //导入srt文件监听
                @Override
                public void onClick(View v) {
                    new LFilePicker().withSupportFragment(SubtitleImportFragment.this)
                            .withRequestCode(3000)
                            .withStartPath("/storage/emulated/0/add_subtitle")
                            .withFileFilter(new String[]{"srt"})//过滤文件类型
                            .withChooseMode(true)//设置选择模式
                            .withMutilyMode(false)//设置是否多选
                            .start();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                //点击保存字幕监听
                @Override
                public void onClick(View v) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.CHINA);
                    //获取当前时间
                    Date date = new Date(System.currentTimeMillis());
                    timestamp = formatter.format(date);
                    //形成 外部文件目录/subtitle时间.srt
                    outputPath = externalDir + File.separator + "subtitle" + timestamp + ".srt";
                    saveTextToFile(finalEditText, outputPath);
                }
            });
        }
    }
}
