// Stand-in for Tencent Cloud ASR's file recognizer: recognises the audio locally with pocketsphinx (en-us).
package com.tencent.cloud.qcloudasrsdk.recognizer;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QCloudFileRecognizer {
    // A word line of pocketsphinx_continuous -time yes: word start end probability.
    private static final Pattern WORD = Pattern.compile("(\\S+) (\\d+\\.\\d+) (\\d+\\.\\d+) \\S+");
    private QCloudFileRecognizerListener callback;
    private long requestId;

    public QCloudFileRecognizer(String appId, String secretId, String secretKey) {
    }

    public void setCallback(QCloudFileRecognizerListener callback) {
        this.callback = callback;
    }

    // Recognises in the background; the result reaches the listener on the main thread.
    public void recognize(QCloudFileRecognitionParams params) {
        long id = ++requestId;
        new Thread(() -> {
            String result = null;
            Exception error = null;
            try {
                result = transcribe(params);
            } catch (Exception e) {
                error = e;
            }
            String text = result;
            Exception e = error;
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.recognizeResult(this, id, text, e == null ? 0 : 1, e));
        }).start();
    }

    // Lines "[m:s.mmm,m:s.mmm]  words", one per utterance, joined by "\n".
    static String transcribe(QCloudFileRecognitionParams params) throws IOException, InterruptedException {
        if (!"16k_en".equals(params.engineModelType)) {
            throw new IOException("No model for " + params.engineModelType);
        }
        File in = File.createTempFile("asr", ".audio");
        File wav = File.createTempFile("asr", ".wav");
        try {
            Files.write(in.toPath(), params.data);
            run("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.getPath(),
                    "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.getPath());
            String out = run("pocketsphinx_continuous", "-infile", wav.getPath(), "-time", "yes", "-logfn", "/dev/null");
            StringBuilder text = new StringBuilder();
            StringBuilder words = new StringBuilder();
            String start = null;
            String end = null;
            for (String line : out.split("\n")) {
                Matcher m = WORD.matcher(line.trim());
                if (!m.matches()) {
                    continue;
                }
                String word = m.group(1);
                if (word.equals("</s>") && words.length() > 0) {
                    text.append(text.length() > 0 ? "\n" : "")
                            .append('[').append(start).append(',').append(end).append("]  ").append(words);
                    words.setLength(0);
                } else if ("<[+(".indexOf(word.charAt(0)) < 0) {
                    if (words.length() == 0) {
                        start = time(m.group(2));
                    } else {
                        words.append(' ');
                    }
                    words.append(word.replaceAll("\\(\\d+\\)$", ""));
                    end = time(m.group(3));
                }
            }
            return text.toString();
        } finally {
            in.delete();
            wav.delete();
        }
    }

    // Seconds "12.340" as "m:s.mmm".
    private static String time(String seconds) {
        long ms = Math.round(Double.parseDouble(seconds) * 1000);
        return String.format(Locale.US, "%d:%d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(cmd[0] + " failed: " + out);
        }
        return out;
    }
}
