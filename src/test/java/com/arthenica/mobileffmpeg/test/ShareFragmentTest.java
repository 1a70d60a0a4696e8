/*
 * Checks the share screen (nav_star) by the intents its buttons start: rating with and without
 * installed handlers, sharing the app, feedback mail and the privacy page.
 */
package com.arthenica.mobileffmpeg.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.add.subtitle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {
    /**
     * Adds a fake activity to the shadow package manager that answers ACTION_VIEW in the default
     * category for one URI scheme, so intents with that scheme resolve.
     */
    private static void handles(MainActivity activity, String packageName, String scheme) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateOpensTheStoreAppElseTheWebPage() {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_star);
        TestSupport.click(activity, R.id.evaluate);
        // With no handler for either link, rating starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Once an https viewer exists, rating opens the store's web page.
        handles(activity, "org.browser", "https");
        TestSupport.click(activity, R.id.evaluate);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.add.subtitle"),
                shadowOf(activity).getNextStartedActivity().getData());

        // With a market handler from the store's package also present, the market link wins and is
        // aimed at that package, although the https viewer is still there.
        handles(activity, "com.android.vending", "market");
        TestSupport.click(activity, R.id.evaluate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.add.subtitle", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void shareFeedbackAndPrivacyStartTheirIntents() {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_star);
        TestSupport.click(activity, R.id.share);
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.shareValue), share.getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.click(activity, R.id.sendEmail);
        // Feedback is wrapped the same way: a SENDTO mail intent with the issue_feedback subject.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals(activity.getString(R.string.issue_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        TestSupport.click(activity, R.id.privacy);
        // Privacy starts its view intent directly, with no wrapper.
        assertEquals("https://privacy.example/policy", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
