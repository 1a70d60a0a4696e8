package app.media.core;

/**
 * One log line written by FFmpeg, as handed to the log callback.
 */
public class LogEvent {
    private final String text;

    public LogEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
