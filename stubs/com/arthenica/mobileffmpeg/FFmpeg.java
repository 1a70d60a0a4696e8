// Stand-in for mobile-ffmpeg's FFmpeg: runs Debian's ffmpeg program.
package com.arthenica.mobileffmpeg;

import app.media.core.LogEvent;
import app.media.core.Statistics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    // Runs ffmpeg with the arguments, feeding its lines to the callbacks; returns its exit code.
    public static int execute(String[] arguments) {
        // Unlike mobile-ffmpeg, which runs FFmpeg in the app's process, this starts a separate
        // ffmpeg program and puts -nostdin and -hide_banner ahead of the caller's arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner"));
        cmd.addAll(Arrays.asList(arguments));
        StringBuilder out = new StringBuilder();
        int rc;
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
                if (Config.logCallback != null) {
                    Config.logCallback.apply(new LogEvent(line));
                }
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    double s = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                            + Double.parseDouble(m.group(3));
                    // Only the time is filled here, where the library also reports frame, size,
                    // bitrate and speed; for example, time=00:01:02.50 gives (0*60+1)*60+2.5 =
                    // 62.5 s, so 62500 ms.
                    Config.lastStatistics = new Statistics((int) Math.round(s * 1000));
                    if (Config.statisticsCallback != null) {
                        Config.statisticsCallback.apply(Config.lastStatistics);
                    }
                }
            }
            rc = p.waitFor();
        } catch (IOException | InterruptedException e) {
            out.append(e).append('\n');
            rc = 1;
        }
        Config.lastOutput = out.toString();
        return rc;
    }
}
