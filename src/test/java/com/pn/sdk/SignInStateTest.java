/*
 * Checks the signed-in state the SDK keeps. A page stores a token and flags through JsApi save
 * messages followed by a passport notification. getAccountInfo decodes the stored JWT only while
 * the privateSigned flag is set. signOut clears the stored values, broadcasts the notification and
 * loads the logout and init pages. Further tests cover getDistinctID's fallback to the stored guid
 * and how a level in an extra map is logged as a level_up event.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PageLoads records each page URL the SDK loads; the sign-out check compares that list in order.
 */
@Config(shadows = AppTestBase.PageLoads.class)
public class SignInStateTest extends AppTestBase {

    private static JSONObject call(String method) throws Exception {
        // Each JsApi message carries a method and a promiseId; the other helpers build on this
        // base.
        return new JSONObject().put("method", method).put("promiseId", "p1");
    }

    private static JSONObject save(String key, Object value, boolean persistence) throws Exception {
        // With persistence true the value goes to PnSP; privateSigned is saved without it and is
        // later found in PnApplication.tempCache.
        return call("save").put("key", key).put("value", value).put("persistence", persistence);
    }

    @Test
    public void pageSignInNotifiesAndSignOutClearsIt() throws Exception {
        ActivityController<PnMainActivity> controller = Robolectric.buildActivity(PnMainActivity.class).setup();
        controller.pause().resume(); // back from a provider app
        PnMainActivity activity = controller.get();
        BaseFragment page = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        JsApi api = new JsApi(activity, page);
        // The token's claims supply the account fields checked below; guest 0 comes back as the
        // string "0".
        String token = jwt(new JSONObject().put("uid", "u7").put("guest", 0).put("provider", "google")
                .put("identifier", "id-u7").put("age", 18).put("idmd5", "m7"));
        FirebaseAnalytics.RECEIVED.clear();
        api.Method(save("jwt", token, true).toString());
        api.Method(save("privateSigned", "true", false).toString());
        api.Method(save("privateAntiAStatus", "restricted", false).toString());
        api.Method(call("notify").put("notice", "PnSDKPassportNotification").toString());
        idle();
        // The notify message logs exactly one login event.
        assertEquals(1, Collections.frequency(FirebaseAnalytics.RECEIVED, "login {}"));
        Map<String, Object> info = PnSDK.getAccountInfo();
        assertEquals(token, info.get("jwt"));
        assertEquals("u7", info.get("uid"));
        assertEquals(18, info.get("age"));
        assertEquals("m7", info.get("idmd5"));
        assertEquals("0", info.get("guest"));
        // aa-status reads the privateAntiAStatus value saved without persistence.
        assertEquals("restricted", info.get("aa-status"));
        // A signed-in uid becomes the distinct id.
        assertEquals("u7", PnSDK.getDistinctID());

        // Sets values that sign-out must reset, so the checks below show them cleared.
        PnSP.put("privateEXITFlag", true);
        PnSP.put("loginType", "google");
        shadowOf(app).clearBroadcastIntents();
        PageLoads.URLS.clear();
        PnSDK.signOut(activity);
        idle();
        assertNull(PnSDK.getAccountInfo());
        assertEquals("", PnSP.get("jwt", ""));
        assertEquals("", PnSP.get("loginType", ""));
        assertFalse((boolean) PnSP.get("privateEXITFlag", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("PnSDKPassportNotification", sent.get(0).getAction());
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        // Sign-out loads the logout page and then the init page, and no other page.
        assertEquals(Arrays.asList(JsApi.HTML_BASE_PATH + "logout.html", JsApi.HTML_BASE_PATH + "init.html"), PageLoads.URLS);
    }

    @Test
    public void accountInfoNeedsSignedStateAndParsableToken() throws Exception {
        signIn("u1", "guest");
        assertEquals("1", PnSDK.getAccountInfo().get("guest"));
        assertEquals("", PnSDK.getAccountInfo().get("aa-status"));
        PnApplication.tempCache.remove("privateSigned");
        // Without privateSigned in the cache, no account is returned even with a valid token.
        assertNull(PnSDK.getAccountInfo());
        PnApplication.tempCache.put("privateSigned", "true");
        PnSP.put("jwt", "not-a-token");
        assertNull(PnSDK.getAccountInfo());
        // A token without three parts, one whose middle part does not decode, one whose claims
        // hold only guest, and no token at all each give null.
        PnSP.put("jwt", "a.%%%.c");
        assertNull(PnSDK.getAccountInfo());
        PnSP.put("jwt", jwt(new JSONObject().put("guest", 1)));
        assertNull(PnSDK.getAccountInfo());
        PnSP.remove("jwt");
        assertNull(PnSDK.getAccountInfo());
    }

    @Test
    public void distinctIdFallsBackToKeptGuid() throws Exception {
        String guid = PnSDK.getDistinctID();
        // With nothing signed in, the distinct id is the stored guid; it stays the same across
        // calls and for a token without a uid.
        assertEquals(PnUtils.getGuid(), guid);
        assertEquals(guid, PnSDK.getDistinctID());
        PnSP.put("jwt", jwt(new JSONObject().put("guest", 1)));
        assertEquals(guid, PnSDK.getDistinctID());
    }

    @Test
    public void levelInExtraIsSetFromNumberOrTextOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseAnalytics.RECEIVED.clear();
        PnSDK.userCenter(activity, "s1", "role", "100", Collections.singletonMap("level", 12));
        PnSDK.userCenter(activity, "s1", "role", "100", Collections.singletonMap("level", "13"));
        PnSDK.userCenter(activity, "s1", "role", "100", Collections.singletonMap("level", "abc"));
        // Only 12 and "13" log level_up; "abc" is skipped, yet it is still passed to the page in
        // the extra JSON.
        assertEquals(2, FirebaseAnalytics.RECEIVED.size());
        assertEquals("level_up {level=12}", FirebaseAnalytics.RECEIVED.get(0));
        assertEquals("level_up {level=13}", FirebaseAnalytics.RECEIVED.get(1));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("userCenter", page.getStringExtra("type"));
        assertEquals("{\"level\":\"abc\"}", page.getStringExtra("extra"));

        signIn("u1", "google");
        Map<String, Object> extra = new HashMap<>();
        extra.put("level", "14");
        PnSDK.payWithProductID(activity, "gem", "s2", "n1", extra);
        // Payment logs the level too, as the third event.
        assertEquals("level_up {level=14}", FirebaseAnalytics.RECEIVED.get(2));
        assertEquals("payment", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }
}
