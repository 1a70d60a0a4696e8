/*
 * Drives the coins screen (GooglePayFragment) through TestSupport: the balance before and after
 * sign-in, the toast for buying while signed out, the views after sign-out, and the credit from
 * paid packages. No store is reached; paid builds a Purchase from JSON and passes it straight to
 * the fragment's BillingListener, and balances are compared as the formatted coinsNum text.
 */
package com.arthenica.mobileffmpeg.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.add.subtitle.R;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The coins screen (GooglePayFragment): sign-in, balance and the buy buttons. */
@RunWith(RobolectricTestRunner.class)
public class CoinsScreenTest {
    private static String coins(MainActivity activity, int number) {
        return activity.getString(R.string.coinsNum, number);
    }

    /** Test-only: the store reports a paid package to the screen's billing listener. */
    private static void paid(MainActivity activity, String sku) throws Exception {
        GooglePayFragment screen = (GooglePayFragment) TestSupport.screen(activity);
        // The JSON carries only productId and purchaseToken.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token\"}", "signature");
        // BillingListener is an inner class, so it is created through the fragment instance.
        screen.new BillingListener().onPurchaseSuccess(purchase, true);
    }

    @Test
    public void newUserGetsTwentyCoinsAndSignsOut() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_coins);
        // Signed out, the screen shows 0 coins, and a buy button only toasts login_first.
        assertEquals(coins(activity, 0), TestSupport.text(activity, R.id.coinsNumber));
        TestSupport.click(activity, R.id.btSubs1);
        assertEquals(activity.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());

        // A first sign-in starts the account at 20 coins, and reopening the screen must read the
        // same balance back.
        TestSupport.signIn(activity, "cora@mail.example");
        assertEquals("cora", TestSupport.text(activity, R.id.displayName));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(coins(activity, 20), TestSupport.text(activity, R.id.coinsNumber));
        TestSupport.open(activity, R.id.nav_coins);
        assertEquals(coins(activity, 20), TestSupport.text(activity, R.id.coinsNumber));

        TestSupport.click(activity, R.id.sign_out_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.displayName).getVisibility());
    }

    @Test
    public void purchaseIsRefusedAndNothingCredited() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_coins);
        TestSupport.signIn(activity, "rita@mail.example");
        // A buy click with no paid answer changes nothing: reopening still shows the starting 20.
        TestSupport.click(activity, R.id.btSubs3);
        TestSupport.open(activity, R.id.nav_coins);
        assertEquals(coins(activity, 20), TestSupport.text(activity, R.id.coinsNumber));
    }

    @Test
    public void paidPackagesCreditNewAndExistingUsers() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.open(activity, R.id.nav_coins);
        TestSupport.click(activity, R.id.sign_in_button);
        TestSupport.answer(activity, TestSupport.typeEmail("paul@mail.example"));
        // Up to the moment the database has answered that the user is new.
        while (!TestSupport.text(activity, R.id.coinsNumber).equals(coins(activity, 20))) {
            // One task per step, so nothing queued after the 20 appears runs before the purchase
            // is reported.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.findViewById(R.id.btSubs1).performClick();
        paid(activity, "com.coins15");
        TestSupport.idle();
        // com.coins15 adds 130: 20 + 130 = 150.
        assertEquals(coins(activity, 150), TestSupport.text(activity, R.id.coinsNumber));

        TestSupport.click(activity, R.id.btSubs2);
        paid(activity, "com.coins100");
        TestSupport.idle();
        // com.coins100 adds 800: 150 + 800 = 950, and reopening the screen shows it again.
        assertEquals(coins(activity, 950), TestSupport.text(activity, R.id.coinsNumber));
        TestSupport.open(activity, R.id.nav_coins);
        assertEquals(coins(activity, 950), TestSupport.text(activity, R.id.coinsNumber));
    }
}
