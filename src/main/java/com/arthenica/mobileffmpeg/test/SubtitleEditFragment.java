/*
 * Builds subtitle text in SRT style one entry at a time from form fields, shows a picked video
 * alongside, and writes the collected text to the app's external files directory. onViewCreated
 * binds the views and attaches every listener. The video button opens a file picker, whose result
 * comes back through onActivityResult into playVideo. The insert button checks the number, start,
 * end and duration fields, appends an entry to finalEditText, then moves the number and both times
 * forward so the next entry follows on. The save button passes the collected text to
 * saveTextToFile; timeBuffer is shared by all instances, and mediaFiles carries the last pick into
 * the next picker launch.
 */
package com.arthenica.mobileffmpeg.test;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.core.util.FileUtils;

import com.add.subtitle.R;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleEditFragment extends Fragment {

    /**
     * Static, so every instance uses the same buffer; formatTimestamp clears it at the start of
     * each call and returns a String copy, so earlier results stay intact.
     */
    public static StringBuilder timeBuffer = new StringBuilder();//用于格式化时间戳的缓冲区

    public Button insertSubtitleButton, saveSubtitleButton, initializeButton, videoButton;
    public EditText numberEdit, startTimeEdit, endTimeEdit, durationEdit, subtitleTextEdit, finalEditText;
    public TextView subtitlePathView;
    public ScrollView scrollView;
    public MediaController mediaController;
    public VideoView videoPlayer;

    public String subtitleEntry, timestamp;//srt文件每个条目
    public String filesDir;//应用专属外部文件目录
    public String videoPath, outputPath;//引入原视频地址，并将新的srt文件存储到应用专属外部文件目录
    /**
     * Filled from the picker result and read again when the picker is next opened, so it holds the
     * previous selection between launches.
     */
    public ArrayList<MediaFile> mediaFiles = new ArrayList<>();

    /**
     * Accepts an optional leading plus sign and no leading zero: "5" and "+12" pass, while "0",
     * "05" and "" fail.
     */
    public static boolean isPositiveInteger(String input) {
        return Pattern.matches("^\\+?[1-9]\\d*$", input);  //判断是否为大于0的整数
    }
    /**
     * matches() tests the whole string, so extra text on either side fails; the two-digit fields
     * sit at the fixed positions that parseTimestamp cuts at.
     */
    public static boolean isTimestampFormat(String str) {
        Pattern pattern = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();//判断是否为时间戳格式
    }
    /**
     * Seconds take one or two digits and milliseconds exactly three, so "2.000" and "15.500" pass
     * but "100.000" fails.
     */
    public static boolean isDurationFormat(String str) {
        Pattern pattern = Pattern.compile("[0-9]{1,2}.[0-9]{3}");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();//判断是否为时长格式
    }
    /**
     * Everything before the last four characters is seconds and the last three are milliseconds;
     * "12.345" gives 12 * 1000 + 345 = 12345.
     */
    public final long parseSecondsMillis(String str) {
        //[0-9]{1,2}.[0-9]{3} -> 秒*1000 + 毫秒
        long millis = Integer.parseInt(str.substring(0, str.length() - 4));//提取秒
        millis *= 1000;
        millis += Integer.parseInt(str.substring(str.length() - 3));//加上毫秒
        return millis;
    }


    /**
     * Splits millis by repeated division and subtraction; 3723004 gives hours 1, minutes 2,
     * seconds 3, millis 4 and returns "01:02:03.004". With omitEmptyHours true and zero hours,
     * 65000 returns "01:05.000"; every caller here passes false.
     */
    public final String formatTimestamp(long millis, boolean omitEmptyHours) {
        //设置返回值：00:00:00.000  millis以毫秒为单位
        String hoursStr;
        String minutesStr;
        String secondsStr;
        String millisStr;
        timeBuffer.delete(0, timeBuffer.length());//重置所需的字符串缓冲区

        // Whole days are computed only to be removed, so a value of a day or more loses its days
        // and hours stay within 0 to 23.
        long days = millis / 86400000;
        millis -= days * 86400000;//1天=86400000毫秒
        long hours = millis / 3600000;
        millis -= hours * 3600000;//1时=3600秒 毫秒
        long minutes = millis / 60000;
        millis -= minutes * 60000;//1分=60秒 毫秒
        long seconds = millis / 1000;
        millis -= seconds * 1000;//1秒=1000毫秒

        hoursStr = String.format(Locale.US, "%02d", hours);
        minutesStr = String.format(Locale.US, "%02d", minutes);
        secondsStr = String.format(Locale.US, "%02d", seconds);
        millisStr = String.format(Locale.US, "%03d", millis);

        if (omitEmptyHours) {
            //忽略hours为0
            if (hours > 0) {
                //判断hours>0
                timeBuffer
                        .append(hoursStr)
                        .append(":");
            }
        } else {
            timeBuffer
                    .append(hoursStr)
                    .append(":");
        }
        timeBuffer
                .append(minutesStr)
                .append(":")
                .append(secondsStr)
                .append(".")
                .append(millisStr);
        return timeBuffer.toString();
    }
    /**
     * Cuts at fixed offsets, so the input must match isTimestampFormat; "01:02:03.004" gives (3600
     * + 120 + 3) * 1000 + 4 = 3723004.
     */
    public final Long parseTimestamp(String str) {
        //[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3} -> 毫秒
        int hours = Integer.parseInt(str.substring(0, 2)) * 3600;
        int minutes = Integer.parseInt(str.substring(3, 5)) * 60;
        int seconds = Integer.parseInt(str.substring(6, 8));
        int millis = (hours + minutes + seconds) * 1000;
        millis += Integer.parseInt(str.substring(9));//加上毫秒
        return (long) millis;
    }
    /**
     * Called from onActivityResult after each successful pick; every call builds a new
     * MediaController and sets new listeners on the same VideoView.
     */
    public void playVideo(String videoPath) {
        mediaController = new MediaController(getActivity());    //将MediaController 实例化
        mediaController.setAnchorView(videoPlayer);    //设置mediaController和MediaPlayer关联起来
        mediaController.setKeepScreenOn(true);    //在整个播放过程中屏幕保持长亮
        videoPlayer.setVideoURI(Uri.parse(videoPath));
        videoPlayer.setMediaController(mediaController);
        videoPlayer.requestFocus();    //获取焦点
        // The layout can only be sized once the player knows the video's width and height, so
        // adjustVideoLayout runs here and not before.
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            //准备好播放的时候引发的事件
            @Override
            public void onPrepared(MediaPlayer mp) {
                //当播放时，将透明背景设置成 0，防止出现“黑屏”情况
                videoPlayer.setBackgroundColor(0x00000000);
                //调整视频View大小适应比例
                adjustVideoLayout(mp);
            }
        });

        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            //播放错误处理
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //终止播放释放资源
                videoPlayer.stopPlayback();
                return false;  //false:onCompletion方法会启动  true:onCompletion方法不会被启动
            }
        });

        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            //播放结束
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        videoPlayer.start();
    }

    /**
     * Empty text shows the edit_srt toast and writes nothing. Otherwise the text is written as
     * UTF-8, a toast confirms the save, and the path view shows where it went.
     */
    public final void saveTextToFile(EditText editText, String path) {
        String str = editText.getText().toString();
        if (str.length() > 0) {
            // The true flag opens the file in append mode, so an existing file at the same path
            // keeps its content and gets the new text added after it.
            try (FileOutputStream outputStream = new FileOutputStream(path, true);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                outputStreamWriter.write(str);
                outputStreamWriter.flush();
                Toast.makeText(getActivity(), getString(R.string.save_srt), Toast.LENGTH_SHORT).show();
                subtitlePathView.setText(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else Toast.makeText(getActivity(), getString(R.string.edit_srt), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the video request code is handled; results for any other code are passed to the
        // superclass and then ignored.
        switch (requestCode) {
            case TencentFragment.VIDEO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mediaFiles.clear();
                    // requireNonNull throws if the result carries no "MEDIA_FILES" list; the old
                    // contents are cleared first, so the list holds only the newest selection.
                    mediaFiles.addAll(Objects.requireNonNull(data.getParcelableArrayListExtra("MEDIA_FILES")));

                    if (!mediaFiles.isEmpty()) {
                        // Only the first selected file is played, even if the picker returned
                        // several.
                        MediaFile mediaFile = mediaFiles.get(0);
                        videoPath = mediaFile.getPath();//获得视频路径
                        playVideo(videoPath);//在播放器中展示视频
                    }
                }
                break;
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subtitle_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view made by onCreateView, so it is non-null here; the check just
        // guards the binding that follows.
        if (getView() != null) {

            //控件初始化
            insertSubtitleButton = getView().findViewById(R.id.insert_subtitle);
            saveSubtitleButton = getView().findViewById(R.id.save_subtitle);
            initializeButton = getView().findViewById(R.id.initialize);
            videoButton = getView().findViewById(R.id.videoButton);
            videoPlayer = getView().findViewById(R.id.videoPlayer);

            numberEdit = getView().findViewById(R.id.number_edit);
            startTimeEdit = getView().findViewById(R.id.start_time_edit);
            endTimeEdit = getView().findViewById(R.id.end_time_edit);
            durationEdit = getView().findViewById(R.id.duration_edit);
            subtitleTextEdit = getView().findViewById(R.id.subtitle_text_edit);
            finalEditText = getView().findViewById(R.id.final_editText);
            subtitlePathView = getView().findViewById(R.id.subtitle_path);
            scrollView = getView().findViewById(R.id.scrollView);

            // getExternalFilesDir can return null when storage is unavailable, and requireNonNull
            // then throws, stopping setup before any listener is attached.
            File dir = requireActivity().getExternalFilesDir(null);
            filesDir = Objects.requireNonNull(dir).getAbsolutePath();

            //每次重置scrollView的位置
            scrollView.scrollTo(0, 0);

            //设置各个编辑框监听
            numberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isPositiveInteger(s.toString())) {
                        Toast.makeText(getActivity(), getString(R.string.not_integer), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            startTimeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isTimestampFormat(s.toString())) {
                        Toast.makeText(getActivity(), getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            endTimeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isTimestampFormat(s.toString())) {
                        Toast.makeText(getActivity(), getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            durationEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isDurationFormat(s.toString())) {
                        Toast.makeText(getActivity(), getString(R.string.error_format2), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            insertSubtitleButton.setOnClickListener(new View.OnClickListener() {
                //插入字幕条目点击监听
                @Override
                public void onClick(View v) {
                    // All four fields must pass their format checks before the subtitle text is
                    // looked at; the checks use the same methods the watchers use.
                    if (isPositiveInteger(numberEdit.getText().toString())
                            && isTimestampFormat(startTimeEdit.getText().toString())
                            && isTimestampFormat(endTimeEdit.getText().toString())
                            && isDurationFormat(durationEdit.getText().toString())) {
                        //各个条目格式正确
                        if (!subtitleTextEdit.getText().toString().equals("")) {
                            //字幕编辑框不能为空
                            //新增字幕条目 格式举例如下
                            //1
                            //00:00:00.132 --> 00:00:01.000
                            //字幕文本
                            subtitleEntry = numberEdit.getText() +
                                    "\n" +
                                    startTimeEdit.getText() +
                                    " --> " +
                                    endTimeEdit.getText() +
                                    "\n" +
                                    subtitleTextEdit.getText() +
                                    "\n" + "\n";
                            // Each entry ends with a blank line, so appended entries stay
                            // separated in the collected text.
                            finalEditText.append(subtitleEntry);
                            //info编号和时间戳自增
                            //number
                            int number = Integer.valueOf(numberEdit.getText().toString());
                            number++;
                            numberEdit.setText(String.valueOf(number));
                            //start_time
                            long startTimeMillis = parseTimestamp(endTimeEdit.getText().toString());
                            startTimeMillis += 24;//24ms
                            startTimeEdit.setText(formatTimestamp(startTimeMillis, false));
                            //end_time
                            long duration = parseSecondsMillis(durationEdit.getText().toString());
                            long endTimeMillis = startTimeMillis + duration;
                            endTimeEdit.setText(formatTimestamp(endTimeMillis, false));
                            //subtitle_text
                            subtitleTextEdit.setText("");
                        } else
                            Toast.makeText(getActivity(), getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.check_format), Toast.LENGTH_SHORT).show();
                }
            });

            saveSubtitleButton.setOnClickListener(new View.OnClickListener() {
                //点击保存字幕监听
                @Override
                public void onClick(View v) {
                    // Only hour, minute and second go into the name, so saves made in the same
                    // second share one path and the append mode adds to that file.
                    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.CHINA);
                    //获取当前时间
                    Date date = new Date(System.currentTimeMillis());
                    timestamp = formatter.format(date);
                    //形成 外部文件目录/subtitle时间.srt
                    outputPath = filesDir + File.separator + "subtitle" + timestamp + ".srt";
                    saveTextToFile(finalEditText, outputPath);
                }
            });

            initializeButton.setOnClickListener(new View.OnClickListener() {
                //初始化字幕文件监听
                @Override
                public void onClick(View v) {
                    // Resets the number to 1 and the times and duration to their string-resource
                    // values and clears the collected text; the subtitle text field is left as it
                    // is.
                    numberEdit.setText("1");
                    startTimeEdit.setText(getString(R.string.start_time_edit));
                    endTimeEdit.setText(getString(R.string.end_time_edit));
                    durationEdit.setText(getString(R.string.duration_edit));
                    finalEditText.setText("");
                }
            });

            videoButton.setOnClickListener(new View.OnClickListener() {
                //视频选取监听
                @Override
                public void onClick(View v) {
                    FileUtils.prepareDirectory(filesDir);
                    Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                    MediaFile mediaFile = null;
                    // Keeps the last earlier-picked file for which getMediaType() returns 3, or null, and
                    // hands it to the picker configuration.
                    for (int i = 0; i < mediaFiles.size(); i++) {
                        if (mediaFiles.get(i).getMediaType() == 3){
                            mediaFile = mediaFiles.get(i);
                        }
                    }
                    // Only videos are shown in the picker; the file found by the loop above is
                    // passed as the preselected one.
                    intent.putExtra("CONFIGS", new Configurations.Builder()
                            .v(true).setSelectedMediaFile(mediaFile)
                            .A(true)
                            .setShowImages(false)
                            .setShowVideos(true)
                            .setShowAudios(false)
                            .B(true)
                            .build());

                    // The result arrives in onActivityResult under the same request code.
                    startActivityForResult(intent, TencentFragment.VIDEO_REQUEST_CODE);
                }
            });

        }
    }

    /**
     * Landscape fills a width of 1080 and keeps the aspect ratio: 1920x1080 gives a height of
     * (int)(1080 * 1080 / 1920) = 607. Portrait gets a height of 1700 and a width from the ratio:
     * 1080x1920 gives (int)(1700 * 0.5625) = 956.
     */
    public final void adjustVideoLayout(MediaPlayer mediaPlayer) {
        //调整布局参数使播放器不显示黑边
        ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        float width = videoWidth;
        float height = videoHeight;
        float ratio = width / height;//确定原视频比例
        int portraitHeight = 1700;
        // Only strictly taller video takes the portrait branch; a square video goes to the else
        // branch and becomes 1080 by 1080.
        if (videoHeight > videoWidth) {
            layoutParams.height = portraitHeight;
            layoutParams.width = (int) (portraitHeight * ratio);
        } else {
            layoutParams.width = 1080;
            layoutParams.height = (int) (1080 * (height / width));
        }
        videoPlayer.setLayoutParams(layoutParams);
    }
}
