package app.media.core.util;

import java.io.File;

public class FileUtils {
    // Makes the folder (and its parents) when it is missing.
    public static void prepareDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
