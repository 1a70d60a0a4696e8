package app.media.core;

/**
 * FFmpeg's progress, as handed to the statistics callback: the media time reached, in ms.
 */
public class Statistics {
    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
