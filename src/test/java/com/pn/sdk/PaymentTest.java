/*
 * Tests payment as a game drives it, from payWithProductID through the payment page's bridge.
 * payWithProductID starts PnMainActivity; openPayment builds that activity from the started
 * intent, finds the PnPaymentFragment and takes the JsApi registered on its web view as
 * PnSDKNative. call() then sends page JSON through that bridge and reads the resolvePromise
 * answer. Results reach the game as ACTION_PAYMENT broadcasts, and AppsFlyerLib.RECEIVED holds the
 * logged events. Products and owned purchases are registered through static BillingClient helpers
 * before each flow.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentTest extends AppTestBase {
    private PnPaymentFragment page;
    private JsApi api;

    /**
     * Registers a product of the given type priced at 1990000 micros (1.99) in USD.
     */
    private static void sku(String type, String id) throws Exception {
        BillingClient.addSkuDetails(type, "{\"productId\":\"" + id + "\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
    }

    /**
     * A started FragmentActivity with the SDK initialized on it, which serves as the game screen
     * that payments start from.
     */
    private static Activity game() {
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PnSDK.startWithAppID(game, "app", "key", "gp", "en");
        return game;
    }

    /** Opens the payment page as payWithProductID does, and takes the page bridge it made. */
    private void openPayment(Activity game) throws Exception {
        PnSDK.payWithProductID(game, "gem", "s1", "n1", null);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), next.getComponent().getClassName());
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, next).setup().get();
        // The payment page is found by its class-name tag, and its bridge by the interface name
        // the page scripts call.
        page = (PnPaymentFragment) main.getSupportFragmentManager().findFragmentByTag(PnPaymentFragment.class.getName());
        api = (JsApi) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative");
    }

    /** The page's call and the promise answer native loads back into the page. */
    private JSONObject call(String json) throws Exception {
        api.Method(json);
        idle();
        String url = shadowOf(page.getPnWebview()).getLastLoadedUrl();
        String prefix = "javascript:PnSDK.resolvePromise(";
        assertTrue(url, url.startsWith(prefix));
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    /**
     * Keeps only payment broadcasts, in the order they were sent.
     */
    private List<Intent> paymentBroadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (PnSDK.ACTION_PAYMENT.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    @Test
    public void paidPurchaseIsFinishedAndTracked() throws Exception {
        sku(BillingClient.SkuType.INAPP, "gem");
        signIn("u1", "guest");
        // Makes the purchase flow answer as paid.
        BillingClient.setAnswerPaidForTest(true);
        openPayment(game());

        JSONObject product = call("{\"method\":\"getProduct\",\"promiseId\":\"1\",\"productid\":\"gem\"}");
        assertEquals("1", product.getString("promiseId"));
        assertEquals("USD", product.getJSONObject("result").getString("currency"));

        // data carries the provider as a JSON string. The pending transaction must carry the same
        // purchase token, showing the purchase is still unfinished.
        JSONObject paid = call("{\"method\":\"pay\",\"promiseId\":\"2\",\"productid\":\"gem\",\"data\":\"{\\\"provider\\\":\\\"google\\\"}\"}").getJSONObject("result");
        assertEquals("gem", paid.getString("productid"));
        JSONObject pending = call("{\"method\":\"getPendingTransaction\",\"promiseId\":\"3\"}");
        assertEquals(paid.getString("purchasetoken"), pending.getJSONObject("result").getString("purchasetoken"));

        // Neither a call with token "x" and price "0" nor one without a price logs anything. Only
        // the call with the real token, transaction id, price 1.99 and currency logs af_purchase.
        AppsFlyerLib.RECEIVED.clear();
        api.Method("{\"method\":\"finishTransaction\",\"productid\":\"gem\",\"purchasetoken\":\"x\",\"price\":\"0\"}");
        idle();
        assertTrue(AppsFlyerLib.RECEIVED.isEmpty());
        api.Method("{\"method\":\"finishTransaction\",\"productid\":\"gem\",\"purchasetoken\":\"x\"}");
        idle();
        assertTrue(AppsFlyerLib.RECEIVED.isEmpty());
        api.Method(new JSONObject().put("method", "finishTransaction").put("productid", "gem")
                .put("purchasetoken", paid.getString("purchasetoken")).put("transactionid", paid.getString("transactionid"))
                .put("price", "1.99").put("currency", "USD").toString());
        idle();
        assertTrue(AppsFlyerLib.RECEIVED.toString(), AppsFlyerLib.RECEIVED.get(0).startsWith("logEvent af_purchase"));
        // acknowledged, then consumed: nothing is pending any more
        assertFalse(call("{\"method\":\"getPendingTransaction\",\"promiseId\":\"4\"}").has("result"));

        // A PnSDKPaymentNotification notice forwards its data fields as extras of an
        // ACTION_PAYMENT broadcast.
        api.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":\"{\\\"productid\\\":\\\"gem\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\",\\\"transactionid\\\":\\\"t1\\\"}\"}");
        Intent done = paymentBroadcasts().get(0);
        assertEquals("t1", done.getStringExtra("transactionid"));
        assertEquals("n1", done.getStringExtra("nonce"));
    }

    @Test
    public void unpaidUnsignedAndThrottledPaymentsFail() throws Exception {
        sku(BillingClient.SkuType.INAPP, "gem");
        sku(BillingClient.SkuType.SUBS, "vip");
        Activity game = game();
        // Without a signed-in user, the payment shows a sign-in toast and broadcasts a result with
        // an empty transactionid.
        PnSDK.payWithProductID(game, "gem", "s1", "n1", null);
        idle();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals("", paymentBroadcasts().get(0).getStringExtra("transactionid"));
        signIn("u1", "guest");
        // A second call right after the first opens nothing. Resetting lastClick to 0 by
        // reflection lets openPayment get through.
        PnSDK.payWithProductID(game, "gem", "s1", "n1", null);
        assertNull(shadowOf(game).getNextStartedActivity());

        setStatic(PnSDK.class, "lastClick", 0L);
        openPayment(game);
        // getProduct also finds subscription products. An unknown id answers with no result.
        assertEquals("vip", call("{\"method\":\"getProduct\",\"promiseId\":\"1\",\"productid\":\"vip\"}").getJSONObject("result").getString("productid"));
        assertFalse(call("{\"method\":\"getProduct\",\"promiseId\":\"2\",\"productid\":\"none\"}").has("result"));
        // Without a paid answer, pay still resolves promise 3, but with no result.
        JSONObject failed = call("{\"method\":\"pay\",\"promiseId\":\"3\",\"productid\":\"gem\"}");
        assertEquals("3", failed.getString("promiseId"));
        assertFalse(failed.has("result"));
        // A notice with no data still broadcasts, with an empty transactionid, which makes the
        // second broadcast.
        api.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        assertEquals(2, paymentBroadcasts().size());
        assertEquals("", paymentBroadcasts().get(1).getStringExtra("transactionid"));
    }

    @Test
    public void queriesMergeProductsAndReadAcknowledgedSubscriptions() throws Exception {
        sku(BillingClient.SkuType.INAPP, "gem");
        sku(BillingClient.SkuType.SUBS, "vip");
        Activity game = game();
        List<SkuDetails> found = new ArrayList<>();
        // The query merges in-app and subscription results and skips the unknown "none", giving
        // gem then vip.
        PnSDK.queryWithProducts(game, Arrays.asList("gem", "vip", "none"), found::addAll);
        idle();
        assertEquals(2, found.size());
        assertEquals("gem", found.get(0).getSku());
        assertEquals("vip", found.get(1).getSku());

        Purchase vip = BillingClient.addOwnedPurchaseForTest(BillingClient.SkuType.SUBS, "vip");
        // one[0] starts as vip, so the null below proves the callback ran and reported no
        // subscription for an owned but unacknowledged purchase.
        Purchase[] one = {vip};
        List<Purchase> all = new ArrayList<>();
        PnSDK.querySubscription(game, "vip", p -> one[0] = p);
        PnSDK.querySubscriptions(game, all::addAll);
        idle();
        assertNull(one[0]);
        assertTrue(all.isEmpty());

        // A separate client acknowledges the purchase. After that, both queries return it.
        BillingClient store = BillingClient.newBuilder(app).setListener((r, p) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                store.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(vip.getPurchaseToken()).build(), r -> { });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        idle();
        PnSDK.querySubscription(game, "vip", p -> one[0] = p);
        PnSDK.querySubscriptions(game, all::addAll);
        idle();
        assertEquals(vip.getPurchaseToken(), one[0].getPurchaseToken());
        assertEquals(1, all.size());
    }
}
