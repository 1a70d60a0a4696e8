/*
 * Drives the manual editor (nav_manual) and the import editor (nav_edit) through TestSupport:
 * typing into the block fields, inserting blocks into the final text, the toasts of the field
 * checks, saving, playing a picked video, and loading an existing .srt. Every successful save is
 * checked the same way by assertSavedAsTimestampedSrt.
 */
package com.arthenica.mobileffmpeg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.add.subtitle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** The manual editor (nav_manual) and the import editor (nav_edit). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A save must show a path ending in subtitle, six digits and .srt, write exactly the final
     * text there, and leave save_srt as the last toast.
     */
    private static void assertSavedAsTimestampedSrt(MainActivity activity) throws Exception {
        String path = TestSupport.text(activity, R.id.subtitle_path);
        assertTrue(path, Pattern.matches(".*/subtitle\\d{6}\\.srt", path));
        assertEquals(TestSupport.text(activity, R.id.final_editText), read(path));
        assertEquals(activity.getString(R.string.save_srt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insertAppendsBlocksAndSaveWritesThem() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_manual);
        TestSupport.type(activity, R.id.subtitle_text_edit, "Hello");
        TestSupport.click(activity, R.id.insert_subtitle);
        TestSupport.type(activity, R.id.duration_edit, "1.500");
        TestSupport.type(activity, R.id.subtitle_text_edit, "World");
        TestSupport.click(activity, R.id.insert_subtitle);

        // Each start is 24 ms after the previous end: 2.000 + 0.024 = 2.024 and 4.024 + 0.024 =
        // 4.048. The 1.500 typed before World does not change World's own end, 2.024 + 2.000 =
        // 4.024; it shows in the fields prepared for block 3, 4.048 + 1.500 = 5.548.
        assertEquals("1\n00:00:00.000 --> 00:00:02.000\nHello\n\n2\n00:00:02.024 --> 00:00:04.024\nWorld\n\n",
                TestSupport.text(activity, R.id.final_editText));
        assertEquals("3", TestSupport.text(activity, R.id.number_edit));
        assertEquals("00:00:04.048", TestSupport.text(activity, R.id.start_time_edit));
        assertEquals("00:00:05.548", TestSupport.text(activity, R.id.end_time_edit));
        assertEquals("", TestSupport.text(activity, R.id.subtitle_text_edit));

        TestSupport.click(activity, R.id.save_subtitle);
        assertSavedAsTimestampedSrt(activity);

        // initialize resets number, start time and final text; saving that empty text gives
        // edit_srt instead of writing a file.
        TestSupport.click(activity, R.id.initialize);
        assertEquals("1", TestSupport.text(activity, R.id.number_edit));
        assertEquals("00:00:00.000", TestSupport.text(activity, R.id.start_time_edit));
        assertEquals("", TestSupport.text(activity, R.id.final_editText));
        TestSupport.click(activity, R.id.save_subtitle);
        assertEquals(activity.getString(R.string.edit_srt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldChecksRefuseBadEntries() {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_manual);
        // A leading zero is refused with not_integer.
        TestSupport.type(activity, R.id.number_edit, "07");
        assertEquals(activity.getString(R.string.not_integer), ShadowToast.getTextOfLatestToast());
        TestSupport.type(activity, R.id.number_edit, "1");
        // A one-digit hour field is refused with error_format; the 00:00:02.000 typed later is
        // accepted.
        TestSupport.type(activity, R.id.end_time_edit, "0:00:02");
        assertEquals(activity.getString(R.string.error_format), ShadowToast.getTextOfLatestToast());
        // A unit suffix is refused with error_format2, while 2.000 later is accepted.
        TestSupport.type(activity, R.id.duration_edit, "2s");
        assertEquals(activity.getString(R.string.error_format2), ShadowToast.getTextOfLatestToast());

        TestSupport.type(activity, R.id.subtitle_text_edit, "Hello");
        // Insert rechecks the fields and refuses with check_format while the refused end and
        // duration are still there.
        TestSupport.click(activity, R.id.insert_subtitle);
        assertEquals(activity.getString(R.string.check_format), ShadowToast.getTextOfLatestToast());
        TestSupport.type(activity, R.id.end_time_edit, "00:00:02.000");
        TestSupport.type(activity, R.id.duration_edit, "2.000");
        TestSupport.type(activity, R.id.subtitle_text_edit, "");
        // With valid times, empty text is refused with not_null, and neither refused insert adds
        // to the final text.
        TestSupport.click(activity, R.id.insert_subtitle);
        assertEquals(activity.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.text(activity, R.id.final_editText));
    }

    @Test
    public void pickedVideoPlaysInTheEditor() throws Exception {
        File video = TestSupport.media("clip.mp4", "movies/clip.mp4");
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_manual);
        TestSupport.click(activity, R.id.videoButton);
        TestSupport.pick(activity, video);
        VideoView player = activity.findViewById(R.id.videoPlayer);
        // The player gets the picked file's path and is started at once.
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());
        assertTrue(player.isPlaying());
    }

    @Test
    public void importedSrtIsEditedAndSaved() throws Exception {
        // Written to the app's external files folder before launch, so it exists when the picker
        // returns it.
        File srt = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "old.srt");
        Files.write(srt.toPath(), "1\n00:00:00.000 --> 00:00:01.000\nHi\n\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_edit);
        // Saving before anything is imported gives the import_srt toast.
        TestSupport.click(activity, R.id.save_subtitle);
        assertEquals(activity.getString(R.string.import_srt), ShadowToast.getTextOfLatestToast());

        TestSupport.click(activity, R.id.import_subtitle);
        TestSupport.pick(activity, srt);
        // The imported text appears unchanged in the editor, and saving writes it under a new
        // timestamped name.
        assertEquals("1\n00:00:00.000 --> 00:00:01.000\nHi\n\n", TestSupport.text(activity, R.id.final_editText));
        TestSupport.click(activity, R.id.save_subtitle);
        assertSavedAsTimestampedSrt(activity);
    }
}
