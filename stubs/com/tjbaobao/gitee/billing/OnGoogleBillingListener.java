// Stand-in for the billing helper library's listener: the callbacks the app overrides.
package com.tjbaobao.gitee.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class OnGoogleBillingListener {
    public void onSetupSuccess(boolean hasSubscription) {
    }

    public void onAcknowledgePurchaseSuccess(boolean isFirstPurchase) {
    }

    public void onConsumeSuccess(String purchaseToken, boolean isFirstPurchase) {
    }

    public boolean onPurchaseSuccess(Purchase purchase, boolean isFirstPurchase) {
        return true;
    }

    public void onQuerySuccess(String skuType, List<SkuDetails> skuDetails, boolean isFirstQuery) {
    }
}
