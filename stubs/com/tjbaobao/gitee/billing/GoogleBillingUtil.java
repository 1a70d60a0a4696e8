// Stand-in for the billing helper library: it answers unpaid, no purchase ever succeeds.
package com.tjbaobao.gitee.billing;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class GoogleBillingUtil {
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    private static String[] inAppSkus = new String[0];
    private static String[] subsSkus = new String[0];

    public static void isDebug(boolean debug) {
    }

    public static void setSkus(String[] inApp, String[] subs) {
        inAppSkus = inApp == null ? new String[0] : inApp;
        subsSkus = subs == null ? new String[0] : subs;
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        return this;
    }

    // No billing service here: the purchase is refused and nothing is delivered.
    public void purchaseInApp(Activity activity, String sku) {
        Log.w("GoogleBillingUtil", "billing unavailable, purchase refused: " + sku);
    }

    public String getInAppSkuByPosition(int position) {
        return position >= 0 && position < inAppSkus.length ? inAppSkus[position] : null;
    }

    public String getSkuType(String sku) {
        if (Arrays.asList(inAppSkus).contains(sku)) {
            return "inapp";
        }
        return Arrays.asList(subsSkus).contains(sku) ? "subs" : null;
    }

    public void onDestroy(Activity activity) {
    }
}
