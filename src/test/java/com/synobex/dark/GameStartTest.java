/*
 * Drives MainActivity under Robolectric and checks the game bridge end to end: JsBridge.jsToJava
 * carries numbered commands from the script, and answers return as sdkToCocos scripts recorded in
 * EVALUATED. Each test boots the activity with start(), which also rewires the game's broadcast
 * receiver. It then inspects started intents, dialogs, toasts, saved preferences and the scripts
 * sent. The commands covered are 1 to 6, along with the passport and payment broadcasts, a pay
 * deep link and a purchase left unacknowledged at resume. refill turns ad fill back on after each
 * test, because one test switches it off.
 */
package com.synobex.dark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.pn.sdk.AppTestBase;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;

import org.cocos2dx.javascript.JsBridge;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.EVALUATED;

public class GameStartTest extends AppTestBase {

    /**
     * Creates the activity first, so the receivers that onCreate registers exist. It then swaps
     * each MyBroadcastReceiver for a wrapper that passes the activity as context, and only after
     * that runs through to visible and drains the main looper.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // A device hands a receiver the activity that registered it; Robolectric hands its base context.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MyBroadcastReceiver) {
                BroadcastReceiver game = w.broadcastReceiver;
                // Unregistering before re-registering keeps each broadcast from being handled
                // twice, once by the original receiver and once by the wrapper.
                activity.unregisterReceiver(game);
                activity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        game.onReceive(activity, intent);
                    }
                }, w.intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        controller.start().postCreate(null).resume().visible();
        idle();
        return activity;
    }

    /**
     * Escapes quotes so the JSON sits inside one string literal; {"cmd":2} becomes
     * sdkToCocos("{\"cmd\":2}").
     */
    private static String script(String json) {
        return "sdkToCocos(\"" + json.replace("\"", "\\\"") + "\")";
    }

    /**
     * Throws when nothing was sent, because the index is then -1.
     */
    private static String lastScript() {
        return EVALUATED.get(EVALUATED.size() - 1);
    }

    /**
     * Takes the next started activity and fails unless it targets PnMainActivity; a null next
     * intent ends in a NullPointerException.
     */
    private Intent nextPnMain(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @After
    public void refill() {
        MaxRewardedAd.setFill(true);
    }

    @Test
    @Config(shadows = AppTestBase.PageLoads.class)
    public void appStartsSdkPermissionReceiverAndAds() {
        // The URL list is static and shared between tests, so it is emptied before this launch's
        // page loads are collected.
        AppTestBase.PageLoads.URLS.clear();
        MainActivity activity = start();
        assertTrue(AppTestBase.PageLoads.URLS.contains("file:///android_asset/pnsdk/ui/pages/init.html"));
        assertNotNull(PnApplication.configJSONObject);
        assertEquals("com_synobex_dark_en", PnSP.get("channel", ""));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_permission_title);
        assertEquals("權限申請", title.getText().toString());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("PnSDKRequestPaymentNotification")));
        assertTrue(IronSource.RECEIVED.toString().contains(Parameter.IRONSOURCEADS.toString()));
        assertTrue(MaxRewardedAd.RECEIVED.contains(Parameter.VIDEOADID + " loaded"));
        // Launch alone starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void commandsSignInAndSignOut() throws Exception {
        MainActivity activity = start();
        JsBridge.jsToJava(1, "");
        assertNull(nextPnMain(activity).getStringExtra("type"));
        signIn("u1", "guest");
        setStatic(com.pn.sdk.PnSDK.class, "signInlastClick", 0L);
        JsBridge.jsToJava(5, "");
        assertEquals("", PnSP.get("jwt", ""));
        assertNull(nextPnMain(activity).getStringExtra("type"));
    }

    @Test
    public void rewardedVideoRewardsOrAnswersNotReady() {
        MainActivity activity = start();
        // Fill is switched off only after start() has loaded an ad. The first command is therefore
        // answered with state 1, and the second, with nothing loaded, with state 0 and a toast.
        MaxRewardedAd.setFill(false);
        EVALUATED.clear();
        JsBridge.jsToJava(2, "");
        idle();
        assertEquals(script("{\"cmd\":2,\"state\":1}"), EVALUATED.get(0));

        EVALUATED.clear();
        JsBridge.jsToJava(2, "");
        idle();
        assertEquals(script("{\"cmd\":2,\"state\":0}"), lastScript());
        assertEquals("暫無可播放視頻廣告，請稍候再次嘗試", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payCommandMapsProductAndOpensDelivery() throws Exception {
        MainActivity activity = start();
        signIn("u1", "google");
        // The payload's productId 101 reaches the pay page as com.bubai.rzkr.130, and serverId and
        // cucNum are saved as serverId and nonce before PnMainActivity starts.
        JsBridge.jsToJava(3, "{\"productId\":\"101\",\"serverId\":\"s9\",\"cucNum\":\"n7\",\"uid\":\"r1\",\"userId\":\"12\"}");
        assertEquals("s9", SdCard.getString(activity, "serverId"));
        assertEquals("n7", SdCard.getString(activity, "nonce"));
        Intent pay = nextPnMain(activity);
        assertEquals("com.bubai.rzkr.130", pay.getStringExtra("product"));
        assertEquals("s9", pay.getStringExtra("srvid"));
        assertEquals("n7", pay.getStringExtra("nonce"));
        PnMainActivity page = Robolectric.buildActivity(PnMainActivity.class, pay).setup().get();
        WebView web = page.findViewById(R.id.pnWebview);
        assertEquals("file:///android_asset/pnsdk/ui/pages/delivery.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scoreCommandOpensReview() {
        MainActivity activity = start();
        JsBridge.jsToJava(4, "{\"score\":\"s1\",\"cucNum\":\"c\",\"dollar\":\"5\",\"uid\":\"r1\",\"userId\":\"3\"}");
        Intent review = nextPnMain(activity);
        assertEquals("appreview", review.getStringExtra("type"));
        assertEquals("s1", review.getStringExtra("srvid"));
    }

    @Test
    public void pricesAfterCheckPrice() throws Exception {
        MainActivity activity = start();
        // Both products go into the billing catalog before checkPrice queries it. 1990000 micros
        // shows as $1.99 and 5000000 as $5.
        BillingClient.addSkuDetails(BillingClient.SkuType.INAPP,
                "{\"productId\":\"com.bubai.rzkr.130\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        BillingClient.addSkuDetails(BillingClient.SkuType.INAPP,
                "{\"productId\":\"com.bubai.rzkr.650\",\"price_amount_micros\":5000000,\"price_currency_code\":\"USD\"}");
        AdManager.getInstance().checkPrice(activity);
        idle();
        // Command 6 comes after checkPrice and idle(), which runs the queued billing callbacks.
        JsBridge.jsToJava(6, "");
        idle();
        assertEquals(script("{\"cmd\":6,\"prices\":{\"com.bubai.rzkr.130\":\"$1.99\",\"com.bubai.rzkr.650\":\"$5\"}}"), lastScript());
    }

    @Test
    public void broadcastsReachTheScript() throws Exception {
        MainActivity activity = start();
        String token = signIn("u1", "guest");
        // The passport broadcast carries no extras; the token the script receives is the one
        // signIn returned.
        app.sendBroadcast(new Intent("PnSDKPassportNotification"));
        idle();
        assertTrue(EVALUATED.contains(script("{\"cmd\":1,\"token\":\"" + token + "\"}")));

        // A payment broadcast with a transactionid is answered with state 1; one without it gets
        // state 0 and a toast.
        app.sendBroadcast(new Intent("PnSDKPaymentNotification").putExtra("productid", "p").putExtra("transactionid", "t1"));
        idle();
        assertEquals(script("{\"cmd\":3,\"state\":1}"), lastScript());
        app.sendBroadcast(new Intent("PnSDKPaymentNotification").putExtra("productid", "p"));
        idle();
        assertEquals(script("{\"cmd\":3,\"state\":0}"), lastScript());
        assertEquals("recharge failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkRequestsPaymentWithSavedServerAndNonce() throws Exception {
        MainActivity activity = start();
        signIn("u1", "guest");
        SdCard.putString(activity, "serverId", "s3");
        SdCard.putString(activity, "nonce", "n3");
        // The link names only the product, so the server and nonce must come from the values
        // SdCard saved above.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://pay?action=purchaseIntent&productIdentifier=com.bubai.rzkr.999"));
        ActivityController<PnMainActivity> deep = Robolectric.buildActivity(PnMainActivity.class, link).setup();
        idle();
        assertTrue(deep.get().isFinishing());
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("payment", pay.getStringExtra("type"));
        // The link page finishes itself and starts two activities from the game activity, in
        // order: the payment page, then an ACTION_MAIN intent.
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("com.bubai.rzkr.999", pay.getStringExtra("product"));
        assertEquals("s3", pay.getStringExtra("srvid"));
        assertEquals("n3", pay.getStringExtra("nonce"));
    }

    @Test
    public void videoAwardPostsStateZeroThenOne() {
        // Nothing starts the activity here, so EVALUATED holds only the two scripts
        // VideoAward.main causes: state 0, then state 1.
        com.teltavel.VideoAward.main(new String[0]);
        idle();
        assertEquals(List.of(script("{\"cmd\":2,\"state\":0}"), script("{\"cmd\":2,\"state\":1}")), EVALUATED);
    }

    @Test
    public void resumeOfGameActivityRequestsUnacknowledgedPurchase() throws Exception {
        // Sign-in, the game activity name and an owned, unacknowledged purchase are all set before
        // start(), so the resume inside start() finds the purchase and opens its payment page.
        signIn("u1", "guest");
        PnSP.put("gameActivityName", "MainActivity");
        BillingClient.addOwnedPurchaseForTest(BillingClient.SkuType.INAPP, "com.bubai.rzkr.300");
        MainActivity activity = start();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("payment", pay.getStringExtra("type"));
        assertEquals("com.bubai.rzkr.300", pay.getStringExtra("product"));
    }
}
