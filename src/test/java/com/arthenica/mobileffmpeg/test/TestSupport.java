package com.arthenica.mobileffmpeg.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.add.subtitle.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The host's part for the tests: start the app, work its screens, answer what it starts. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric's own AbsSpinner shadow drops selections; this one lets them run as on a device. */
    @Implements(AbsSpinner.class)
    public static class RealSpinner extends ShadowAdapterView {
    }

    /** Starts App and MainActivity as Android would, with storage granted and real media durations. */
    public static MainActivity launch() {
        return start().get();
    }

    public static ActivityController<MainActivity> start() {
        // The signed-in user lives as long as the process, which several tests share.
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the app's external files folder lies inside the shared storage that the pickers list.
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(source), 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    /** Asks ffprobe for the file's real duration, as a device's decoder would know it. */
    private static int durationMs(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", (String) field.get(source)).start();
            String out = new String(probe.getInputStream().readAllBytes()).trim();
            probe.waitFor();
            return (int) (Double.parseDouble(out) * 1000);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            // MainActivity runs queued UI actions every 250 ms of the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    public static Fragment open(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
        // The speech screen asks for storage again each time it opens.
        shadowOf(activity).clearNextStartedActivities();
        return screen(activity);
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The sign-in button forwards its inner button's clicks.
        (id == R.id.sign_in_button ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the screen that the app started for a result, lets the user work it, hands its answer back. */
    public static void answer(MainActivity activity, Consumer<Activity> user) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        user.accept(screen);
        idle();
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(activity).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Picks the file in the picker that the screen started. */
    public static void pick(MainActivity activity, File file) throws Exception {
        answer(activity, picker -> tap(picker.getWindow().getDecorView(), file.getPath()));
    }

    /** Taps the row or button that shows this text. */
    public static void tap(View root, String text) {
        View view = first(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
    }

    public static View first(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs in from the current screen through the sign-in stand-in's e-mail screen. */
    public static void signIn(MainActivity activity, String email) throws Exception {
        click(activity, R.id.sign_in_button);
        answer(activity, typeEmail(email));
        idle();
    }

    public static Consumer<Activity> typeEmail(String email) {
        return screen -> {
            View root = screen.getWindow().getDecorView();
            ((EditText) first(root, v -> v instanceof EditText)).setText(email);
            tap(root, screen.getString(android.R.string.ok));
        };
    }

    /** Copies a test media file into storage, where the pickers find it. */
    public static File media(String name, String target) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), target);
        file.getParentFile().mkdirs();
        try (InputStream in = TestSupport.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
