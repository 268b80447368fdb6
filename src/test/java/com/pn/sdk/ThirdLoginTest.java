/*
 * Tests third-party sign-in from the login page and supplies static helpers that the other test
 * classes import. A test opens the sign-in screen and sends a login message through the page's
 * JsApi. It then answers either the provider request started for a result or the WeChat entry
 * activity, and reads the resolvePromise script the page gets back. All helpers share the
 * application's started-intent queue: nextStarted() discards intents until one matches, so each
 * read consumes the earlier starts. answer() blanks the WebView after reading so a new answer is
 * never confused with an old one.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnSmsFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wxapi.BaseWXEntryActivity;
import com.synobex.dark.MainActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ThirdLoginTest extends AppTestBase {
    /**
     * The screen and login fragment of the current test, set by open() or directly in the SMS
     * test.
     */
    private PnMainActivity page;
    private BaseFragment fragment;

    static MainActivity game() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static PnMainActivity page(Intent intent) {
        PnMainActivity page = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        // Idles so fragments added after setup are present for fragmentOf.
        idle();
        return page;
    }

    static BaseFragment fragmentOf(PnMainActivity page, Class<?> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type or a subclass of it, wherever it sits in the
            // list.
            if (type.isInstance(f)) return (BaseFragment) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void install(String action, String pkg) {
        install(new Intent(action).setPackage(pkg));
    }

    /** An app of the Intent's package that answers it. */
    static void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = intent.getPackage();
        info.activityInfo.name = intent.getPackage() + ".Main";
        // Registers the activity for this exact intent, action and package included, so only a
        // matching query resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void call(BaseFragment fragment, String json) {
        ((JsApi) shadowOf(fragment.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        idle();
    }

    /** The promise the page gets back, null when nothing was answered since the last read. */
    static JSONObject answer(BaseFragment fragment) throws Exception {
        String url = shadowOf(fragment.getPnWebview()).getLastLoadedUrl();
        // Any other last URL means nothing has been answered since the previous read.
        if (url == null || !url.startsWith("javascript:PnSDK.resolvePromise(")) return null;
        // Loading about:blank marks this answer as read, so a later call returns null unless a new
        // promise is resolved.
        fragment.getPnWebview().loadUrl("about:blank");
        // Takes the text between the first '(' and the last ')', which is the JSON object passed
        // to resolvePromise.
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
    }

    private void login(String provider) {
        // Builds a login message with promiseId p-<provider>, which the answer echoes back.
        call(fragment, "{\"method\":\"login\",\"promiseId\":\"p-" + provider + "\",\"provider\":\"" + provider + "\",\"extra\":\"\"}");
    }

    private void open() {
        PnSDK.signIn(game());
        page = page(nextStarted(null));
        fragment = fragmentOf(page, PnLoginFragment.class);
    }

    private Intent requestFor(String action) {
        ShadowActivity.IntentForResult started;
        // Skips requests started for other actions; every request read here is consumed.
        while ((started = shadowOf(page).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) return started.intent;
        }
        throw new AssertionError("no request " + action);
    }

    @Test
    public void googleLoginResolvesThePromiseAndSignOutLeavesGoogle() throws Exception {
        open();
        login("google");
        // Without a Google app, the promise is still answered, but with no result.
        JSONObject failed = answer(fragment);
        assertEquals("p-google", failed.getString("promiseId"));
        assertFalse("no Google app: no result", failed.has("result"));

        install(GoogleSignInClient.ACTION_SIGN_IN, GoogleSignInClient.GMS_PACKAGE);
        login("google");
        Intent request = requestFor(GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(page).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        assertFalse(answer(fragment).has("result"));

        login("google");
        request = requestFor(GoogleSignInClient.ACTION_SIGN_IN);
        Intent reply = new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-7").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "tok-g");
        // A result delivered under a different request code leaves the promise unanswered.
        shadowOf(page).callOnActivityResult(5101, Activity.RESULT_OK, reply);
        assertNull("another request code is not Google's", answer(fragment));
        // receiveResult delivers the result under the request's own code, so the promise resolves
        // with the openid and id token.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, reply);
        JSONObject result = answer(fragment).getJSONObject("result");
        assertEquals("g-7", result.getString("openid"));
        assertEquals("tok-g", result.getString("idtoken"));
        // A successful Google sign-in stores the login type.
        assertEquals("google", PnSP.get("loginType", ""));

        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));
        PnSDK.signOut(page);
        // Sign-out also signs out of Google.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void facebookLoginResolvesThePromiseAndSignOutLeavesFacebook() throws Exception {
        open();
        install(LoginManager.ACTION_LOGIN, LoginManager.FACEBOOK_PACKAGE);
        login("facebook");
        Intent request = requestFor(LoginManager.ACTION_LOGIN);
        // A cancelled Facebook result with no data still answers the promise, with no result.
        shadowOf(page).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(answer(fragment).has("result"));

        login("facebook");
        request = requestFor(LoginManager.ACTION_LOGIN);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok-f").putExtra(LoginManager.EXTRA_USER_ID, "f-9"));
        JSONObject result = answer(fragment).getJSONObject("result");
        assertEquals("f-9", result.getString("openid"));
        assertEquals("tok-f", result.getString("idtoken"));

        assertNotNull(AccessToken.getCurrentAccessToken());
        PnSDK.signOut(page);
        assertNull(AccessToken.getCurrentAccessToken());
        // Facebook sign-out clears the access token and the stored login type.
        assertEquals("", PnSP.get("loginType", ""));
    }

    @Test
    public void smsLoginShowsTheSmsPageThatAResumeKeeps() {
        PnSDK.signIn(game());
        ActivityController<PnMainActivity> controller = Robolectric.buildActivity(PnMainActivity.class, nextStarted(null)).setup();
        page = controller.get();
        fragment = fragmentOf(page, PnLoginFragment.class);
        login("sms");
        // The sms login starts a PnMainActivity intent, delivered here as a new intent to the same
        // screen.
        controller.pause().newIntent(nextStarted(null)).resume();
        idle();
        BaseFragment sms = fragmentOf(page, PnSmsFragment.class);
        controller.pause().resume(); // back from reading the SMS
        idle();
        // A plain pause and resume keeps the same SMS fragment rather than rebuilding it.
        assertSame(sms, fragmentOf(page, PnSmsFragment.class));
    }

    @Test
    public void wechatLoginCodeGoesOnToRequestLogin() throws Exception {
        open();
        install(WXAPIFactory.ACTION_SEND_REQ, WXAPIFactory.WECHAT_PACKAGE);
        login("wechat");
        Intent sent = nextStarted(WXAPIFactory.ACTION_SEND_REQ);
        // The auth request carries state login, which wxReply echoes back.
        assertEquals("login", sent.getStringExtra("wx_auth_state"));
        // Error code -2 ends the login with an answer that has no result; -1 below does the same.
        Robolectric.buildActivity(BaseWXEntryActivity.class, wxReply(-2, null)).setup();
        assertFalse(answer(fragment).has("result"));
        login("wechat");
        nextStarted(WXAPIFactory.ACTION_SEND_REQ);
        Robolectric.buildActivity(BaseWXEntryActivity.class, wxReply(-1, null)).setup(); // a general error
        assertFalse(answer(fragment).has("result"));

        login("wechat");
        nextStarted(WXAPIFactory.ACTION_SEND_REQ);
        // Success passes the code on to a requestLogin screen as the openid, with provider wechat,
        // and closes the sign-in page.
        Robolectric.buildActivity(BaseWXEntryActivity.class, wxReply(0, "wx-code")).setup();
        idle();
        Intent next = nextStarted(null);
        assertEquals("requestLogin", next.getStringExtra("type"));
        assertEquals("wechat", next.getStringExtra("provider"));
        assertEquals("wx-code", next.getStringExtra("openid"));
        assertTrue("the sign-in page closes", page.isFinishing());
    }

    private static Intent wxReply(int errCode, String code) {
        // Extras of a reply to the entry activity; the code is null in the failure cases.
        return new Intent().putExtra("wx_type", 1).putExtra("wx_errCode", errCode)
                .putExtra("wx_auth_code", code).putExtra("wx_auth_state", "login");
    }

    /** Next Intent any part of the app started with this action (null: to PnMainActivity). */
    static Intent nextStarted(String action) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A null action matches only intents addressed by component to PnMainActivity;
            // otherwise the action must match. Intents that do not match are dropped.
            if (action == null ? i.getComponent() != null && PnMainActivity.class.getName().equals(i.getComponent().getClassName())
                    : action.equals(i.getAction())) return i;
        }
        // Fails when the queue runs out before a match.
        throw new AssertionError("not started: " + action);
    }
}
