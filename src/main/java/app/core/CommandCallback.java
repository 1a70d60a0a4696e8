package app.core;

/**
 * Receives an FFmpeg command's return code and output on the main thread.
 */
public interface CommandCallback {
    void apply(int returnCode, String commandOutput);
}
