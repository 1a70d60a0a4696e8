/*
 * Checks MainActivity's start-up state, its storage permission request, which fragment each drawer
 * item shows, and that the chosen screen survives activity recreation.
 */
package com.arthenica.mobileffmpeg.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.add.subtitle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithToolbarDrawerAndSpeechScreen() {
        MainActivity activity = TestSupport.launch();
        assertEquals("Add Subtitle", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        // TestSupport.screen gives the fragment on show; at launch that is TencentFragment, the
        // speech screen.
        assertTrue(TestSupport.screen(activity) instanceof TencentFragment);
        assertTrue(activity.findViewById(R.id.asrButton).isShown());
    }

    @Test
    public void asksForStoragePermissionWhenNotGranted() {
        // Only create() runs and no permission has been granted, so the last request must ask for
        // exactly the storagePermissions array.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(MainActivity.storagePermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        MainActivity activity = TestSupport.launch();
        assertTrue(TestSupport.open(activity, R.id.nav_coins) instanceof GooglePayFragment);
        assertTrue(TestSupport.open(activity, R.id.nav_manual) instanceof SubtitleEditFragment);
        assertTrue(TestSupport.open(activity, R.id.nav_edit) instanceof SubtitleImportFragment);
        assertTrue(TestSupport.open(activity, R.id.nav_star) instanceof ShareFragment);
        // nav_add and nav_asr both show TencentFragment, and nav_manual is opened again after
        // other screens to check that going back works.
        assertTrue(TestSupport.open(activity, R.id.nav_add) instanceof TencentFragment);
        assertTrue(TestSupport.open(activity, R.id.nav_manual) instanceof SubtitleEditFragment);
        assertTrue(TestSupport.open(activity, R.id.nav_asr) instanceof TencentFragment);
        // The speech screen reached through nav_asr shows mp4_button.
        assertTrue(activity.findViewById(R.id.mp4_button).isShown());
    }

    @Test
    public void recreationKeepsTheChosenScreen() {
        // start() gives the ActivityController, which recreate needs; idle runs the queued work so
        // the rebuilt fragment is in place before the check.
        ActivityController<MainActivity> controller = TestSupport.start();
        TestSupport.open(controller.get(), R.id.nav_manual);
        controller.recreate();
        TestSupport.idle();
        assertTrue(TestSupport.screen(controller.get()) instanceof SubtitleEditFragment);
    }
}
