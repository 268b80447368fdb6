/*
 * Exercises social sharing and in-app payment: Twitter and Instagram shares through an installed
 * app or a web fallback, WeChat and Alipay payments started by the payment page's pay message, and
 * the store review call. The helpers come from ThirdLoginTest: install() makes a package answer an
 * intent, nextStarted() scans started intents, and call() sends a JSON message to a page. A
 * payment result comes back through the WeChat entry activity or an Alipay result broadcast. The
 * test then checks the toast and whether an af_purchase event reached AppsFlyerLib.RECEIVED.
 */
package com.pn.sdk;

import static com.pn.sdk.ThirdLoginTest.call;
import static com.pn.sdk.ThirdLoginTest.fragmentOf;
import static com.pn.sdk.ThirdLoginTest.game;
import static com.pn.sdk.ThirdLoginTest.install;
import static com.pn.sdk.ThirdLoginTest.nextStarted;
import static com.pn.sdk.ThirdLoginTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.appsflyer.AppsFlyerLib;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.wxapi.BaseWXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;

public class ShareAndPayTest extends AppTestBase {
    /**
     * A small blank bitmap is enough as the shared image; the tests check only that a stream extra
     * is attached.
     */
    private final Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    private void viewable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.Main";
        // Registers a viewer activity for VIEW on exactly this URI, so starting that link succeeds
        // while activity checks are on.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static Intent next() {
        // Reads from the application's queue, which collects the activities started by every
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void twitterShareGoesToTheAppOrTheTweetPage() throws Exception {
        Activity game = game();
        // Makes starting an intent that nothing resolves throw, so the share must pick a target
        // some app answers.
        shadowOf(app).checkActivities(true);
        String web = "https://twitter.com/intent/tweet?text=Play%20now&url=https%3A%2F%2Fexample.com%2Fs";
        viewable(web);
        while (next() != null) ;
        // Without the Twitter app, the share falls back to the tweet page, with the text and URL
        // percent-encoded as query parameters.
        PnSDK.twitterFeedWithImage(game, "Play now", new URL("https://example.com/s"), image);
        Intent page = nextStarted(Intent.ACTION_VIEW);
        assertEquals(Uri.parse(web), page.getData());

        // Once a Twitter package answers SEND, the share goes straight to it: text and URL joined
        // by a space, and the image attached as a stream.
        install(Intent.ACTION_SEND, "com.twitter.android");
        PnSDK.twitterFeedWithImage(game, "Play now", new URL("https://example.com/s"), image);
        Intent share = nextStarted(Intent.ACTION_SEND);
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("Play now https://example.com/s", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", share.getType());
    }

    @Test
    public void instagramShareIsHeldBackRightAfterAPayment() throws Exception {
        Activity game = game();
        // This payment call serves as the recent call that holds back the share below; resetting
        // lastClick lets the retry through.
        PnSDK.payWithProductID(game, "p1", "s1", "n1", null);
        while (next() != null) ;
        PnSDK.instagramFeedWithImage(game, image);
        assertNull(next());

        setStatic(PnSDK.class, "lastClick", 0L);
        PnSDK.instagramFeedWithImage(game, image);
        Intent share = nextStarted(Intent.ACTION_SEND);
        assertEquals("com.instagram.android", share.getPackage());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private BaseFragment paymentPage() throws Exception {
        // Signs in so payWithProductID opens the payment page instead of doing nothing.
        signIn("u1", "wechat");
        PnSDK.payWithProductID(game(), "p1", "s1", "n1", null);
        return fragmentOf(page(nextStarted(null)), PnPaymentFragment.class);
    }

    private static void pay(BaseFragment fragment, String provider, String info) throws Exception {
        // The pay message nests the order as a JSON string in data, with the provider's own order
        // payload in info. For WeChat the reported revenue is this price (6 gives af_revenue=6.0);
        // for Alipay it comes from the order itself.
        String data = new JSONObject().put("provider", provider).put("orderid", "o1").put("price", 6).put("info", info).toString();
        call(fragment, new JSONObject().put("method", "pay").put("promiseId", "p").put("productid", "p1").put("data", data).toString());
    }

    @Test
    public void wechatPayEntryReportsPaidOrCancelled() throws Exception {
        BaseFragment fragment = paymentPage();
        // Makes WeChat appear installed so the pay request is sent to it.
        install(WXAPIFactory.ACTION_SEND_REQ, WXAPIFactory.WECHAT_PACKAGE);
        AppsFlyerLib.RECEIVED.clear();
        String order = new JSONObject().put("appid", "wxa").put("partnerid", "pa").put("prepayid", "pre1")
                .put("package", "Sign=WXPay").put("noncestr", "nc").put("timestamp", "1").put("sign", "sg").toString();
        pay(fragment, "weixin", order);
        Intent sent = nextStarted(WXAPIFactory.ACTION_SEND_REQ);
        assertEquals("pre1", sent.getStringExtra("wx_pay_prepayid"));
        // The reply below echoes this value back to the entry activity.
        String extData = sent.getStringExtra("wx_pay_extdata");
        // Opening the entry activity with the reply intent delivers the pay result; error code 0
        // counts as success.
        Robolectric.buildActivity(BaseWXPayEntryActivity.class, payReply(0, extData)).setup();
        idle();
        assertEquals("微信支付成功", ShadowToast.getTextOfLatestToast());
        String purchase = AppsFlyerLib.RECEIVED.stream().filter(e -> e.contains("af_purchase")).findFirst().orElse("");
        // A success logs a purchase event carrying the product id and the price from the pay
        // message.
        assertTrue(purchase, purchase.contains("af_content_id=p1") && purchase.contains("af_revenue=6.0"));

        AppsFlyerLib.RECEIVED.clear();
        pay(fragment, "weixin", order);
        // Error code -2 is reported as cancelled and logs no purchase.
        Robolectric.buildActivity(BaseWXPayEntryActivity.class, payReply(-2, nextStarted(WXAPIFactory.ACTION_SEND_REQ)
                .getStringExtra("wx_pay_extdata"))).setup();
        idle();
        assertEquals("微信支付取消", ShadowToast.getTextOfLatestToast());
        assertFalse(AppsFlyerLib.RECEIVED.toString().contains("af_purchase"));
    }

    private static Intent payReply(int errCode, String extData) {
        return new Intent().putExtra("wx_type", 5).putExtra("wx_errCode", errCode).putExtra("wx_pay_extdata", extData);
    }

    /** Idles the main looper until the probe gives non-null (payV2 runs on its own thread). */
    private static Object waitFor(java.util.function.Supplier<Object> probe) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so callbacks posted from the payment thread can run.
        for (int i = 0; i < 500; i++) {
            Object found = probe.get();
            if (found != null) return found;
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("timed out");
    }

    private static Object toast(String text) {
        // Returns the text when it matches the latest toast, otherwise null so that waitFor keeps
        // polling.
        return text.equals(ShadowToast.getTextOfLatestToast()) ? text : null;
    }

    @Test
    public void aliPayAnswersCancelUnless9000() throws Exception {
        BaseFragment fragment = paymentPage();
        AppsFlyerLib.RECEIVED.clear();
        String order = "app_id=1&biz_content=" + URLEncoder.encode("{\"total_amount\":\"6.50\"}", "UTF-8") + "&sign=x";
        // Without the Alipay app installed, the payment ends with the not-successful toast and
        // logs no purchase event.
        pay(fragment, "alipay", order);
        waitFor(() -> toast("支付宝支付未成功"));
        assertFalse(AppsFlyerLib.RECEIVED.toString().contains("af_purchase"));

        install(PayTask.ACTION_PAY, PayTask.ALIPAY_PACKAGE);
        pay(fragment, "alipay", order);
        Intent sent = (Intent) waitFor(() -> {
            Intent i = next();
            return i != null && PayTask.ACTION_PAY.equals(i.getAction()) ? i : null;
        });
        assertEquals(order, sent.getStringExtra("orderInfo"));
        // The result arrives as a broadcast; per the test's name, status 9000 is treated as
        // success and any other status is answered as cancelled.
        app.sendBroadcast(new Intent(PayTask.ACTION_PAY_RESULT).putExtra("resultStatus", "9000"));
        waitFor(() -> toast("支付宝支付成功"));
        String purchase = AppsFlyerLib.RECEIVED.toString();
        // The revenue comes from total_amount inside the URL-encoded biz_content, so 6.50 gives
        // af_revenue=6.5 rather than the pay message's price of 6.
        assertTrue(purchase, purchase.contains("af_content_id=p1") && purchase.contains("af_revenue=6.5"));

        ShadowToast.reset(); // an order with no amount is paid all the same
        pay(fragment, "alipay", "app_id=1&sign=x");
        waitFor(() -> {
            Intent i = next();
            return i != null && PayTask.ACTION_PAY.equals(i.getAction()) ? i : null;
        });
        app.sendBroadcast(new Intent(PayTask.ACTION_PAY_RESULT).putExtra("resultStatus", "9000"));
        waitFor(() -> toast("支付宝支付成功"));
    }

    @Test
    public void storeReviewCallOpensTheStorePage() throws Exception {
        PnSDK.storeReview(game());
        BaseFragment fragment = fragmentOf(page(nextStarted(null)), PnStorereviewFragment.class);
        shadowOf(app).checkActivities(true);
        // The market link is used once something handles it; until then the web store page opens,
        // as the two calls below show.
        String market = "market://details?id=" + app.getPackageName();
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        viewable(web);
        call(fragment, "{\"method\":\"storereview\"}");
        assertEquals(Uri.parse(web), nextStarted(Intent.ACTION_VIEW).getData());

        viewable(market);
        call(fragment, "{\"method\":\"storereview\"}");
        assertEquals(Uri.parse(market), nextStarted(Intent.ACTION_VIEW).getData());
    }
}
