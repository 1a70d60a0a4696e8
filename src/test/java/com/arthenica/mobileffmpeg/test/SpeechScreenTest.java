/*
 * Drives TencentFragment, the speech-to-subtitle screen, through TestSupport: sign-in state,
 * picking video or audio, the audio extracted from a video, playback controls, recognition into
 * subtitle blocks with its coin charge and ad request, the stored language choice, and saving,
 * sharing and restoring the texts. Recognized subtitles are checked as SRT text with BLOCK, whose
 * times put a comma before the milliseconds, and millis turns a matched time into milliseconds.
 * adRequests counts the auto-subtitle log lines containing No ad, so a test compares its value
 * before and after an action.
 */
package com.arthenica.mobileffmpeg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.add.subtitle.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The speech-to-subtitle screen (TencentFragment), MainActivity's first screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeechScreenTest {
    /**
     * Group 1 is the block number, groups 2 to 5 and 6 to 9 the hours, minutes, seconds and
     * milliseconds of start and end, group 10 the single text line; a blank line ends each block.
     */
    private static final Pattern BLOCK = Pattern.compile("(\\d+)\\n(\\d\\d):(\\d\\d):(\\d\\d),(\\d{3}) --> "
            + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d{3})\\n(.+)\\n\\n");

    /**
     * VISIBLE only; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * group is the first of four groups, 2 or 6. Example: 00:01:04,500 gives ((0 × 60 + 1) × 60 +
     * 4) × 1000 + 500 = 64500.
     */
    private static long millis(Matcher block, int group) {
        return ((Long.parseLong(block.group(group)) * 60 + Long.parseLong(block.group(group + 1))) * 60
                + Long.parseLong(block.group(group + 2))) * 1000 + Long.parseLong(block.group(group + 3));
    }

    private static long adRequests() {
        return ShadowLog.getLogsForTag("auto-subtitle").stream().filter(log -> log.msg.contains("No ad")).count();
    }

    @Test
    public void signInShowsTheUserAndSignOutRestores() throws Exception {
        MainActivity activity = TestSupport.launch();
        // Signed out, mp4_button toasts login_first and starts no picker.
        TestSupport.click(activity, R.id.mp4_button);
        assertEquals(activity.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Signing in with an empty email leaves the signed-out views in place.
        TestSupport.signIn(activity, "");
        assertTrue(shown(activity, R.id.sign_in_button));
        assertFalse(shown(activity, R.id.sign_out_button));

        // A real email shows its part before @ as the name and swaps the sign-in button for
        // sign-out.
        TestSupport.signIn(activity, "ann@mail.example");
        assertEquals("ann", TestSupport.text(activity, R.id.displayName));
        assertTrue(shown(activity, R.id.displayName));
        assertFalse(shown(activity, R.id.sign_in_button));
        assertTrue(shown(activity, R.id.sign_out_button));

        // Sign-out clears the FirebaseAuth user as well as the views.
        TestSupport.click(activity, R.id.sign_out_button);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(shown(activity, R.id.displayName));
        assertTrue(shown(activity, R.id.sign_in_button));
        assertFalse(shown(activity, R.id.sign_out_button));
    }

    @Test
    public void pickedVideoGivesItsAudioAndPlays() throws Exception {
        File video = TestSupport.media("clip.mp4", "movies/clip.mp4");
        MainActivity activity = TestSupport.launch();
        TestSupport.signIn(activity, "vic@mail.example");
        TestSupport.click(activity, R.id.mp4_button);
        // Picking a video shows its path and disables asrButton while its audio is extracted;
        // waitFor polls until the button is enabled again.
        TestSupport.pick(activity, video);
        assertEquals(activity.getString(R.string.path, video.getPath()), TestSupport.text(activity, R.id.first_file_path));
        assertFalse(activity.findViewById(R.id.asrButton).isEnabled());

        TestSupport.waitFor(() -> activity.findViewById(R.id.asrButton).isEnabled());
        // final_path then names the extracted file in the audios folder, with a six-digit stamped
        // name.
        File audio = new File(TestSupport.text(activity, R.id.final_path));
        assertTrue(audio.getPath(), Pattern.matches(".*/audios/audio\\d{6}\\.mp3", audio.getPath()));
        assertTrue(audio.length() > 10000);

        // The host creates the video's surface: the video then plays.
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The clip's duration, 4000 ms, sets the seekbar max and is shown as 00:04.
        TestSupport.idle();
        View play = activity.findViewById(R.id.button2);
        assertEquals("00:04", TestSupport.text(activity, R.id.endtime));
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        // button2 shows pause while playing; a click pauses and switches it to play.
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());
        TestSupport.click(activity, R.id.button2);
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Test
    public void spacedOrUnreadableMediaIsRefused() throws Exception {
        // A space in the picked file's name is refused with contain_blank.
        File spaced = TestSupport.media("clip.mp4", "movies/my clip.mp4");
        File broken = TestSupport.media("speech.mp3", "movies/broken.mp4");
        // Overwritten with text, so the .mp4 has no readable tracks and extraction fails.
        Files.write(broken.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = TestSupport.launch();
        TestSupport.signIn(activity, "val@mail.example");
        TestSupport.click(activity, R.id.mp4_button);
        TestSupport.pick(activity, spaced);
        assertEquals(activity.getString(R.string.contain_blank), ShadowToast.getTextOfLatestToast());

        TestSupport.click(activity, R.id.mp4_button);
        TestSupport.pick(activity, broken);
        // waitFor polls until the failure toast appears, since extraction finishes later than the
        // pick returns.
        TestSupport.waitFor(() -> activity.getString(R.string.extract_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.findViewById(R.id.asrButton).isEnabled());
        assertEquals("", TestSupport.text(activity, R.id.final_path));

        // As on a device, an audio file that can't be prepared fails, and stopping that player throws.
        File noise = TestSupport.media("speech.mp3", "music/noise.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(noise.getPath()), new IOException("not audio"));
        // Set before the pick, so the player the screen creates for the noise file already has
        // ASSERT behaviour.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        TestSupport.click(activity, R.id.mp3_button);
        TestSupport.pick(activity, noise);
        // The path is still shown, so the screen gets through the failed prepare.
        assertEquals(activity.getString(R.string.path, noise.getPath()), TestSupport.text(activity, R.id.first_file_path));
    }

    @Test
    public void recognizeTurnsPickedAudioIntoSavedSubtitles() throws Exception {
        File speech = TestSupport.media("speech.mp3", "music/speech.mp3");
        MainActivity activity = TestSupport.launch();
        // Sign-in is done on the coins screen, then nav_asr goes back to the speech screen.
        TestSupport.open(activity, R.id.nav_coins);
        TestSupport.signIn(activity, "rex@mail.example");
        TestSupport.open(activity, R.id.nav_asr);
        TestSupport.click(activity, R.id.mp3_button);
        TestSupport.pick(activity, speech);
        assertEquals(activity.getString(R.string.path, speech.getPath()), TestSupport.text(activity, R.id.first_file_path));
        // nameEdit sets the saved files' base name, talk.srt and talk.txt below.
        TestSupport.type(activity, R.id.nameEdit, "talk");
        // Taken before recognition, so exactly one ad request must follow it.
        long adsBefore = adRequests();

        // A click toasts identifying and shows the rotateloading2 spinner; its hiding marks the
        // end of recognition.
        TestSupport.click(activity, R.id.asrButton);
        assertEquals(activity.getString(R.string.identifying), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.rotateloading2));
        TestSupport.waitFor(() -> !shown(activity, R.id.rotateloading2));

        String srt = TestSupport.text(activity, R.id.subtitle_edit_text);
        Matcher block = BLOCK.matcher(srt);
        StringBuilder text = new StringBuilder();
        int blocks = 0;
        // Each block must start where the previous one ended, from the first character: a match
        // anywhere else stops the loop, so stray text leaves fewer than the two blocks required.
        for (int end = 0; block.find() && block.start() == end; end = block.end()) {
            assertEquals(++blocks, Integer.parseInt(block.group(1)));
            assertTrue(srt, millis(block, 2) < millis(block, 6) && millis(block, 6) <= 4068);
            text.append(block.group(10));
        }
        assertEquals(2, blocks);
        assertTrue(srt, srt.contains("tomorrow"));
        // recognize_text must be the block texts joined with nothing between them.
        assertEquals(text.toString(), TestSupport.text(activity, R.id.recognize_text));
        File dir = activity.getExternalFilesDir(null);
        assertEquals(srt, read(new File(dir, "talk.srt")));
        assertEquals(text.toString(), read(new File(dir, "talk.txt")));
        assertEquals(adsBefore + 1, adRequests());

        // One coin for a clip under two minutes: 20 for a new user, 19 left.
        TestSupport.open(activity, R.id.nav_coins);
        assertEquals(activity.getString(R.string.coinsNum, 19), TestSupport.text(activity, R.id.coinsNumber));
    }

    @Test
    public void commasSplitTimesInProportionByLanguage() {
        MainActivity activity = TestSupport.launch();
        TencentFragment screen = (TencentFragment) TestSupport.screen(activity);
        // English splits each clause at commas and gives each piece a share of the clause span by
        // its characters: 2200 ms over the 11 characters of hello,world is 200 ms each, so hello's
        // 5 end at 1000 ms; 3000 ms over the 13 of one,two,three is about 230.8 ms, so one ends 3
        // × 230.8 ≈ 692 ms after 3000.
        screen.recognizeResult(null, 1, "[0:0.000,0:2.200]  hello,world\n[0:3.000,0:6.000]  one,two,three", 0, null);
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\nhello\n\n2\n00:00:01,400 --> 00:00:02,200\nworld\n\n"
                + "3\n00:00:03,000 --> 00:00:03,692\none\n\n4\n00:00:04,153 --> 00:00:04,615\ntwo\n\n"
                + "5\n00:00:05,076 --> 00:00:06,000\nthree\n\n", TestSupport.text(activity, R.id.subtitle_edit_text));
        assertEquals("hello,world,one,two,three,", TestSupport.text(activity, R.id.recognize_text));
        // A clause that ends with a comma leaves an empty last piece.
        screen.recognizeResult(null, 3, "[0:0.000,0:2.000]  hi,", 0, null);
        // 2000 ms over the 3 characters of hi, is about 666.7 ms each, so hi ends at 2 × 666.7 ≈
        // 1333 ms; only this first block is checked.
        assertTrue(TestSupport.text(activity, R.id.subtitle_edit_text).startsWith("1\n00:00:00,000 --> 00:00:01,333\nhi\n\n"));
        assertEquals("hi,", TestSupport.text(activity, R.id.recognize_text));

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        // Position 1 switches splitting to the full-width comma: 2000 ms over the 5 characters of
        // 你好，世界 is 400 ms each, so 你好 ends at 1000 + 800 = 1800. The next clause has no comma and
        // keeps its whole span, its first field giving the 00:01 minutes.
        screen.recognizeResult(null, 2, "[0:1.000,0:3.000]  你好，世界\n[1:4.000,1:5.500]  再见", 0, null);
        assertEquals("1\n00:00:01,000 --> 00:00:01,800\n你好\n\n2\n00:00:02,600 --> 00:00:03,000\n世界\n\n"
                + "3\n00:01:04,000 --> 00:01:05,500\n再见\n\n", TestSupport.text(activity, R.id.subtitle_edit_text));
        // Chinese texts are joined with the full-width comma and get none at the end, unlike the
        // English ones.
        assertEquals("你好，世界，再见", TestSupport.text(activity, R.id.recognize_text));
    }

    @Test
    public void languageChoiceIsKeptAndSentToTheRecognizer() throws Exception {
        File speech = TestSupport.media("speech.mp3", "music/speech.mp3");
        MainActivity activity = TestSupport.launch();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        // Choosing position 1 stores both the position and its code, 16k_zh, in the subtitle
        // preferences.
        SharedPreferences preferences = activity.getSharedPreferences("subtitle", 0);
        assertEquals(1, preferences.getInt("languagePos", 0));
        assertEquals("16k_zh", preferences.getString("languagecode", null));

        TestSupport.open(activity, R.id.nav_coins);
        TestSupport.signIn(activity, "lin@mail.example");
        TestSupport.open(activity, R.id.nav_asr);
        // Back on the speech screen after the coins screen, the stored position is shown again.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        TestSupport.click(activity, R.id.mp3_button);
        TestSupport.pick(activity, speech);
        TestSupport.click(activity, R.id.asrButton);
        // The stand-in recognizer has only the English model: the Chinese one gives an error result.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("recognizeResult").isEmpty());
        // The first recognizeResult log carries the language code that was sent.
        assertTrue(ShadowLog.getLogsForTag("recognizeResult").get(0).msg.contains("16k_zh"));
        // The error result writes no subtitle and leaves the screen ready for another try: spinner
        // hidden, asrButton enabled.
        assertEquals("", TestSupport.text(activity, R.id.subtitle_edit_text));
        assertFalse(shown(activity, R.id.rotateloading2));
        assertTrue(activity.findViewById(R.id.asrButton).isEnabled());
    }

    @Test
    public void subtitleIsSavedReplacedAndShared() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.type(activity, R.id.subtitle_edit_text, "1\n00:00:00.000 --> 00:00:01.000\nHi\n\n");
        TestSupport.type(activity, R.id.nameEdit, "my sub");
        // A name containing a space saves nothing, not even under the name with the space removed.
        TestSupport.click(activity, R.id.final_subtitle);
        File saved = new File(activity.getExternalFilesDir(null), "mysub.srt");
        assertFalse(saved.exists());

        TestSupport.type(activity, R.id.nameEdit, "mysub");
        TestSupport.click(activity, R.id.final_subtitle);
        TestSupport.type(activity, R.id.subtitle_edit_text, "1\n00:00:00.000 --> 00:00:02.000\nHello\n\n");
        // A second save under the same name replaces the file and shows its path in final_path.
        TestSupport.click(activity, R.id.final_subtitle);
        assertEquals("1\n00:00:00.000 --> 00:00:02.000\nHello\n\n", read(saved));
        assertEquals(saved.getPath(), TestSupport.text(activity, R.id.final_path));

        // Export shares that file through a content URI inside a wrapped ACTION_SEND intent;
        // reading the URI back gives the saved text.
        TestSupport.click(activity, R.id.export_subtitle);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("1\n00:00:00.000 --> 00:00:02.000\nHello\n\n",
                new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void textsComeBackWhenTheScreenIsReopened() {
        MainActivity activity = TestSupport.launch();
        TestSupport.type(activity, R.id.subtitle_edit_text, "1\n00:00:00.000 --> 00:00:01.000\nHi\n\n");
        TestSupport.type(activity, R.id.recognize_text, "Hi");
        // Leaving for nav_manual and coming back through nav_asr keeps both typed texts.
        TestSupport.open(activity, R.id.nav_manual);
        TestSupport.open(activity, R.id.nav_asr);
        assertEquals("1\n00:00:00.000 --> 00:00:01.000\nHi\n\n", TestSupport.text(activity, R.id.subtitle_edit_text));
        assertEquals("Hi", TestSupport.text(activity, R.id.recognize_text));
    }
}
