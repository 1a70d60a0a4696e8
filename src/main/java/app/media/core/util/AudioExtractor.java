/*
 * Walks the file's tracks with MediaExtractor in index order and copies the raw samples of each
 * track whose MIME type starts with audio/ into its own file, then gives the listener the written
 * paths. The extractor lives in a field so release() can free it, and process frees any earlier
 * one first. The listener is called even after an IOException, with only the files whose copy had
 * closed.
 */
package app.media.core.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the audio track(s) of a media file, sample by sample, into files beside it.
 */
public class AudioExtractor {
    public interface AudioExtractorListener {
        void onFilesExtracted(String[] files);
    }

    private MediaExtractor extractor;

    public AudioExtractor(Context context) {
    }

    /**
     * Writes each audio track of path to "<path less its extension>_<track>.<mimeType's subtype>".
     */
    public void process(String path, String mimeType, AudioExtractorListener listener) {
        List<String> files = new ArrayList<>();
        String base = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path;
        // audio/mp3 gives mp3; with no slash, indexOf is -1 and the whole string is kept.
        String extension = mimeType.substring(mimeType.indexOf('/') + 1);
        try {
            release();
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                String trackMime = extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME);
                if (trackMime == null || !trackMime.startsWith("audio/")) {
                    continue;
                }
                String file = base + "_" + track + "." + extension;
                // Only this track is selected while it is read, and the seek to 0 starts it from
                // its first sample; it is unselected afterwards so the next audio track is read
                // alone.
                extractor.selectTrack(track);
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int size;
                    // A negative size means no samples remain; each sample is written from offset
                    // 0 of the reused 1 MiB buffer.
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        out.write(buffer.array(), buffer.arrayOffset(), size);
                        extractor.advance();
                    }
                }
                extractor.unselectTrack(track);
                files.add(file);
            }
        } catch (IOException e) {
            Log.e("auto-subtitle", "audio extraction failed", e);
        }
        listener.onFilesExtracted(files.toArray(new String[0]));
    }

    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
