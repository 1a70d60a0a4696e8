/*
 * Registers a file with the shadow MediaExtractor holding a video track at index 0 and an audio
 * track at index 1, then checks that process lists only the audio file, named with the track index
 * and the subtype of the given MIME type, holding exactly the audio sample bytes.
 */
package app.media.core.util;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {
    @Test
    public void copiesOnlyTheAudioTracksBesideTheFile() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "movie.mp4").getPath();
        byte[] audio = {1, 2, 3, 4, 5};
        // The host's decoder knows a video track and an audio track in this file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120), new byte[]{9, 9});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1), audio);

        // One-slot array so the lambda can store the listener's result.
        String[][] extracted = new String[1][];
        new AudioExtractor(RuntimeEnvironment.getApplication()).process(path, "audio/mp3", files -> extracted[0] = files);

        // movie.mp4 becomes movie_1.mp3: index 1 and the mp3 of audio/mp3.
        String expected = path.replace(".mp4", "_1.mp3");
        assertArrayEquals(new String[]{expected}, extracted[0]);
        assertArrayEquals(audio, Files.readAllBytes(new File(expected).toPath()));
    }
}
