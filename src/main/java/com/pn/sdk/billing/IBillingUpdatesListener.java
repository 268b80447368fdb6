package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * Updates from BillingManager.
 */
public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean isSucceed);

    void onConsumeFinished(String token, int result);

    /** purchase is null when nothing was found; isPurchasing tells a user-started purchase from a query */
    void onPurchaseUpdate(Purchase purchase, boolean isPurchasing);

    void onBillingStates(int states);

    void launchBillingFlow();
}
