// Stand-in for mobile-ffmpeg's Config: callbacks and last output of the FFmpeg stand-in.
package com.arthenica.mobileffmpeg;

import app.media.core.LogEvent;
import app.media.core.Statistics;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    /**
     * Both callbacks take the app's own LogEvent and Statistics types here, whereas mobile-ffmpeg
     * passes its LogMessage and its own Statistics class.
     */
    public interface LogCallback {
        void apply(LogEvent event);
    }

    public interface StatisticsCallback {
        void apply(Statistics statistics);
    }

    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;
    static volatile Statistics lastStatistics;
    static volatile String lastOutput = "";

    public static void resetStatistics() {
        lastStatistics = null;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static String getLastCommandOutput() {
        return lastOutput;
    }
}
