package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface ISkuDetailsResponseListener {
    /** skuDetailsList may be null when the query failed */
    void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);
}
