package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface ISpeificPurchaseListener {
    /** the acknowledged subscription, null when there is none */
    void onPurchaseResponse(Purchase purchase);
}
