package app.core;

import android.app.Application;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;

/**
 * Process-wide set-up for the FFmpeg command plumbing.
 */
public class AppInitializer {
    public static void init(Application application) {
        // FFmpeg's log lines go to Logcat under the app's tag.
        Config.enableLogCallback(logEvent -> Log.d("auto-subtitle", logEvent.getText()));
    }
}
