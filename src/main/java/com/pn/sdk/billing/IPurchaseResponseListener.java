package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IPurchaseResponseListener {
    /** the acknowledged subscriptions, null when the query failed */
    void onPurchaseResponse(List<Purchase> purchases);
}
