// Stand-in for Google Play Billing 3.x BillingClient: an in-process store that answers unpaid unless test code switches it to paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingClient stand-in";

    /** Product catalog per SkuType: sku -> SkuDetails JSON. Empty until a run or a test fills it. */
    private static final Map<String, Map<String, String>> CATALOG = new HashMap<>();
    /** Purchases the user holds per SkuType. */
    private static final Map<String, List<JSONObject>> OWNED = new HashMap<>();
    private static boolean answerPaid = false;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Feeds the catalog: one product of the given SkuType, as SkuDetails JSON. */
    public static synchronized void addSkuDetails(String skuType, String skuDetailsJson) throws JSONException {
        String sku = new SkuDetails(skuDetailsJson).getSku();
        catalog(skuType).put(sku, skuDetailsJson);
        Log.d(TAG, "catalog " + skuType + " + " + sku);
    }

    /** Test code only: a launched flow answers paid (a PURCHASED purchase) instead of USER_CANCELED. */
    public static synchronized void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Test code only: puts a PURCHASED, unacknowledged purchase of sku in the store. */
    public static synchronized Purchase addOwnedPurchaseForTest(String skuType, String sku) {
        return newPurchase(skuType, sku);
    }

    /** Empties the catalog and the purchases and answers unpaid again. */
    public static synchronized void resetStore() {
        CATALOG.clear();
        OWNED.clear();
        answerPaid = false;
    }

    /**
     * The context is ignored; this client keeps an in-process store and never binds to Google Play
     * as the real one does.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always ends OK on the next main-looper turn. The real client can report errors such as
     * BILLING_UNAVAILABLE when it cannot reach Google Play.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        Log.d(TAG, "startConnection");
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        post(() -> {
            if (!ready) {
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
                return;
            }
            if (params.type == null || params.type.isEmpty()) {
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty"), null);
                return;
            }
            List<SkuDetails> list = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (String sku : params.skus) {
                    String json = catalog(params.type).get(sku);
                    if (json != null) {
                        try {
                            list.add(new SkuDetails(json));
                        } catch (JSONException e) {
                            Log.e(TAG, "bad catalog entry " + sku, e);
                        }
                    }
                }
            }
            Log.d(TAG, "querySkuDetails " + params.type + " " + params.skus + " -> " + list.size());
            detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
        });
    }

    /**
     * No purchase screen is shown. The outcome is decided here from answerPaid and the catalog and
     * posted to the listener, whereas the real client opens Google Play's purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        String type = typeOf(sku);
        if (type == null) {
            final BillingResult unavailable = result(BillingResponseCode.ITEM_UNAVAILABLE, "no such product: " + sku);
            post(() -> listener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        final BillingResult answer;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (answerPaid) {
                answer = result(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(newPurchase(type, sku));
            } else {
                answer = result(BillingResponseCode.USER_CANCELED, "user canceled");
                purchases = null;
            }
        }
        Log.d(TAG, "launchBillingFlow " + sku + " -> " + answer.getResponseCode());
        post(() -> listener.onPurchasesUpdated(answer, purchases));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Lists only purchases held in this in-process store, not any cache kept by Google Play.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (JSONObject json : owned(skuType)) {
                list.add(toPurchase(json));
            }
        }
        Log.d(TAG, "queryPurchases " + skuType + " -> " + list.size());
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        post(() -> {
            int code = BillingResponseCode.SERVICE_DISCONNECTED;
            if (ready) {
                synchronized (BillingClient.class) {
                    JSONObject json = findByToken(params.purchaseToken);
                    code = BillingResponseCode.ITEM_NOT_OWNED;
                    if (json != null) {
                        for (List<JSONObject> list : OWNED.values()) {
                            list.remove(json);
                        }
                        code = BillingResponseCode.OK;
                    }
                }
            }
            Log.d(TAG, "consume " + params.purchaseToken + " -> " + code);
            consumeListener.onConsumeResponse(result(code, ""), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        post(() -> {
            int code = BillingResponseCode.SERVICE_DISCONNECTED;
            if (ready) {
                synchronized (BillingClient.class) {
                    JSONObject json = findByToken(params.purchaseToken);
                    code = BillingResponseCode.ITEM_NOT_OWNED;
                    if (json != null && json.optInt("purchaseState") == Purchase.PurchaseState.PURCHASED) {
                        try {
                            json.put("acknowledged", true);
                            code = BillingResponseCode.OK;
                        } catch (JSONException e) {
                            code = BillingResponseCode.ERROR;
                        }
                    }
                }
            }
            Log.d(TAG, "acknowledge " + params.purchaseToken + " -> " + code);
            ackListener.onAcknowledgePurchaseResponse(result(code, ""));
        });
    }

    private static Map<String, String> catalog(String skuType) {
        Map<String, String> map = CATALOG.get(skuType);
        if (map == null) {
            map = new LinkedHashMap<>();
            CATALOG.put(skuType, map);
        }
        return map;
    }

    private static List<JSONObject> owned(String skuType) {
        List<JSONObject> list = OWNED.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            OWNED.put(skuType, list);
        }
        return list;
    }

    private static synchronized String typeOf(String sku) {
        for (Map.Entry<String, Map<String, String>> entry : CATALOG.entrySet()) {
            if (sku != null && entry.getValue().containsKey(sku)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JSONObject findByToken(String token) {
        for (List<JSONObject> list : OWNED.values()) {
            for (JSONObject json : list) {
                if (json.optString("purchaseToken").equals(token)) {
                    return json;
                }
            }
        }
        return null;
    }

    private static Purchase newPurchase(String skuType, String sku) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "order." + UUID.randomUUID());
            json.put("productId", sku);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned(skuType).add(json);
        Log.d(TAG, "purchase held: " + json);
        return toPurchase(json);
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing, and build() requires neither this call nor a listener. The real 3.x
         * builder throws when pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
