/*
 * Drives the SDK's web-page screens end to end under Robolectric. Each test calls a PnSDK entry
 * point from the game activity, follows the started intent into PnMainActivity, and checks three
 * things: which fragment is on top of the stack, which bundled page its WebView loaded, and the
 * JavaScript entry call made once that page finishes. Page scripts talk back through the
 * PnSDKNative interface, which call() invokes directly with a JSON message. The helpers must run
 * in order: open() must follow an SDK call that started an activity, and entry() only works after
 * the fragment has loaded its page.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.synobex.dark.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreensTest extends AppTestBase {
    /**
     * Prefix of each bundled page URL; the tests compare loaded URLs against it plus a page file
     * name.
     */
    private static final String PAGES = "file:///android_asset/pnsdk/ui/pages/";
    private MainActivity game;

    @Before
    public void startGame() {
        // Seeds the translation table before the game starts so the quit dialog shows a known
        // message, which quitDialog() asserts word for word.
        PnSP.put("translateContent", "{\"tw\":{\"QUIT_CONFIRM_CONTENT\":\"Quit the game?\"}}");
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever the game activity started during its own setup, so open() sees only the
        // intent from the SDK call under test.
        shadowOf(game).clearNextStartedActivities();
    }

    /** Runs the PnMainActivity intent the game activity started. */
    private PnMainActivity open() {
        // Consumes the next queued intent, so each SDK call that opens a screen must be matched by
        // an open(); if nothing was started, next is null and getComponent fails.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PnMainActivity.class, next).setup().get();
    }

    private static List<Fragment> pages(PnMainActivity a) {
        return a.getSupportFragmentManager().getFragments();
    }

    private static BaseFragment top(PnMainActivity a, Class<?> type) {
        List<Fragment> list = pages(a);
        // The last fragment in the manager's list is taken as the one on top, and its class must
        // match exactly, not merely be a subclass.
        Fragment f = list.get(list.size() - 1);
        assertEquals(type, f.getClass());
        return (BaseFragment) f;
    }

    private static String loaded(BaseFragment f) {
        // Reads the URL last passed to loadUrl on the fragment's WebView, so after entry() it is
        // the injected script rather than the page.
        return shadowOf(f.getPnWebview()).getLastLoadedUrl();
    }

    /** The page finishes loading: returns the script the fragment then runs. */
    private static String entry(BaseFragment f) {
        WebView w = f.getPnWebview();
        // Simulates the page finishing with the URL it loaded; idle() then runs posted work so the
        // fragment's follow-up loadUrl of the entry script is recorded.
        shadowOf(w).getWebViewClient().onPageFinished(w, loaded(f));
        idle();
        return loaded(f);
    }

    private static JSONObject args(String script, String prefix) throws Exception {
        assertTrue(script, script.startsWith(prefix));
        // Cuts off the prefix and the final character, the closing parenthesis, leaving the JSON
        // argument: javascript:PnSDKEntry({"a":1}) with prefix javascript:PnSDKEntry( gives
        // {"a":1}.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    private static void call(BaseFragment f, String json) {
        ((JsApi) shadowOf(f.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        // Idles so any fragment transaction or UI work the message triggers is applied before the
        // test asserts.
        idle();
    }

    private static AlertDialog quitDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the most recent dialog and checks its message against the text seeded in
        // startGame().
        assertEquals("Quit the game?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    @Test
    public void signInShowsMainPageWithHiddenCloseAndBackAsksToQuit() {
        PnSDK.signIn(game);
        PnMainActivity a = open();
        BaseFragment login = top(a, PnLoginFragment.class);
        assertEquals(PAGES + "main.html", loaded(login));
        // The sign-in screen starts with close hidden, so the button bar is gone and back does not
        // simply close the page.
        assertTrue(login.isHiddenClose());
        assertEquals(View.GONE, a.findViewById(R.id.btnLayout).getVisibility());

        a.onBackPressed();
        AlertDialog quit = quitDialog();
        assertFalse(a.isFinishing());
        // The negative button dismisses the dialog and the activity keeps running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void payWithProductIdNeedsSignInThenOpensDeliveryWithItsArguments() throws Exception {
        PnSDK.payWithProductID(game, "gem.100", "s7", "n-1", null);
        // With no signed-in account, no screen opens.
        assertNull(shadowOf(game).getNextStartedActivity());

        signIn("u1", "guest");
        // Clears lastClick, which otherwise still records the earlier call and can hold back a
        // call made right after it.
        setStatic(PnSDK.class, "lastClick", 0L);
        Map<String, Object> extra = new HashMap<>();
        extra.put("level", 3);
        PnSDK.payWithProductID(game, "gem.100", "s7", "n-1", extra);
        BaseFragment pay = top(open(), PnPaymentFragment.class);
        assertEquals(PAGES + "delivery.html", loaded(pay));
        JSONObject p = args(entry(pay), "javascript:PnSDKEntry(");
        assertEquals("gem.100", p.getString("product"));
        assertEquals("s7", p.getString("srvid"));
        assertEquals("n-1", p.getString("nonce"));
        // The extra map arrives as a JSON string inside the entry arguments, so it is parsed a
        // second time.
        assertEquals(3, new JSONObject(p.getString("extra")).getInt("level"));
    }

    @Test
    public void userCenterAndBugReportFlattenExtraIntoEntry() throws Exception {
        Map<String, Object> extra = new HashMap<>();
        extra.put("vip", "gold");
        extra.put("level", 12);
        PnSDK.userCenter(game, "s1", "hero", "1.2", extra);
        BaseFragment page = top(open(), PnNavigateFragment.class);
        assertEquals(PAGES + "navigate.html", loaded(page));
        // Unlike payment, these entries pass the screen type as the first argument and merge the
        // extra map's keys into the same object with string values: the Integer 12 comes back as
        // "12".
        JSONObject p = args(entry(page), "javascript:PnSDKEntry('userCenter',");
        assertEquals("s1", p.getString("srvid"));
        assertEquals("hero", p.getString("nickname"));
        assertEquals("1.2", p.getString("version"));
        assertEquals("gold", p.getString("vip"));
        assertEquals("12", p.getString("level"));

        PnSDK.bugReport(game, "s2", "hero", "1.2", null);
        // A second SDK call starts a second PnMainActivity; a null extra still yields a valid
        // entry object.
        p = args(entry(top(open(), PnNavigateFragment.class)), "javascript:PnSDKEntry('bugReport',");
        assertEquals("s2", p.getString("srvid"));
    }

    @Test
    public void otherEntriesOpenTheirPages() throws Exception {
        PnSDK.openService(game, "faq", null);
        BaseFragment service = top(open(), PnServiceFragment.class);
        assertEquals(PAGES + "navigate.html", loaded(service));
        assertEquals("faq", args(entry(service), "javascript:PnSDKEntry('openService',").getString("name"));

        PnSDK.appReview(game, "s1", "hero", "1.2", null);
        // App review and store review load the same page but use different fragment classes.
        assertEquals(PAGES + "storereview.html", loaded(top(open(), PnAppReviewFragment.class)));
        PnSDK.storeReview(game);
        assertEquals(PAGES + "storereview.html", loaded(top(open(), PnStorereviewFragment.class)));

        // The URL carries disable_close_btn=1; after onPageStarted the button bar is shown but its
        // close button is invisible.
        PnSDK.showWebContent(game, "https://example.com/help?disable_close_btn=1");
        PnMainActivity a = open();
        BaseFragment web = top(a, PnWebviewFragment.class);
        assertEquals("https://example.com/help?disable_close_btn=1", loaded(web));
        shadowOf(web.getPnWebview()).getWebViewClient().onPageStarted(web.getPnWebview(), loaded(web), null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLayout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.closeBtn).getVisibility());
        String pkg = "com.example.scan"; // an intent: link naming its app after the #
        ThirdLoginTest.install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
        // A dynamic proxy answers every WebResourceRequest method with the same intent: URI, so
        // the request's URL is that link.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, m, args) -> Uri.parse("intent://scan/#Intent;scheme=zxing;package=" + pkg + ";end"));
        // The client claims the link instead of loading it in the WebView, and starts an activity
        // of the package named in it.
        assertTrue(shadowOf(web.getPnWebview()).getWebViewClient().shouldOverrideUrlLoading(web.getPnWebview(), link));
        assertEquals(pkg, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // Back with the close layout shown is not taken: the page closes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeRemovesTheTopPageAndFinishesOnTheLast() {
        PnSDK.userCenter(game, "s1", "hero", "1.2", null);
        PnMainActivity a = open();
        BaseFragment base = top(a, PnNavigateFragment.class);
        // The page asks to open a web URL; a PnWebviewFragment is then expected on top, with the
        // navigate page hidden beneath it.
        call(base, "{\"method\":\"open\",\"promiseId\":\"1\",\"url\":\"https://example.com/news\",\"target\":\"302\"}");
        BaseFragment web = top(a, PnWebviewFragment.class);
        assertFalse(base.isVisible());

        call(web, "{\"method\":\"close\",\"promiseId\":\"2\"}");
        // Closing the top page pops back to the first one, which becomes visible again.
        assertEquals(1, pages(a).size());
        assertTrue(base.isVisible());
        assertFalse(a.isFinishing());

        call(base, "{\"method\":\"close\",\"promiseId\":\"3\"}");
        // Closing the last page leaves no fragments and finishes the activity.
        assertEquals(0, pages(a).size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void waitShowsOverThePageAndZeroSecondsClosesIt() throws Exception {
        PnSDK.userCenter(game, "s1", "hero", "1.2", null);
        PnMainActivity a = open();
        BaseFragment base = top(a, PnNavigateFragment.class);
        // A wait request stacks a PnWaitFragment without hiding the page beneath it, unlike open.
        call(base, "{\"method\":\"wait\",\"msg\":\"Paying\",\"seconds\":30}");
        BaseFragment wait = top(a, PnWaitFragment.class);
        assertEquals(PAGES + "wait.html", loaded(wait));
        assertTrue(base.isVisible());
        JSONObject p = args(entry(wait), "javascript:PnSDKEntry(");
        assertEquals("Paying", p.getString("msg"));
        assertEquals(30, p.getInt("seconds"));

        // A wait of zero seconds removes the wait page, leaving the navigate page alone on top.
        call(base, "{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        top(a, PnNavigateFragment.class);
        assertEquals(1, pages(a).size());
        assertFalse(a.isFinishing());

        // After hideClose, back shows the quit dialog instead of closing the page.
        call(base, "{\"method\":\"hideClose\",\"hidden\":true}");
        a.onBackPressed();
        quitDialog();
        assertFalse(a.isFinishing());
    }
}
