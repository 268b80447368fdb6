/*
 * Base for Robolectric tests of the SDK. Before each test it resets the SDK's static caches and
 * click timers, then starts the providers. Helpers fake a signed-in state with a hand-built JWT,
 * drain the main looper and set private static fields by reflection, and an optional WebView
 * shadow records loaded URLs and the debugging switch.
 */
package com.pn.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.synobex.dark.AppStart;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots the app as the system does (manifest providers) and clears the static state the SDK keeps
 * across tests in one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    /** Opt in with @Config(shadows = AppTestBase.PageLoads.class): every URL any web view loads, background ones too. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        /**
         * Static and not cleared by bootApp, so tests that read it must clear it themselves.
         */
        public static final List<String> URLS = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            URLS.add(url);
            // Calling super keeps the normal shadow behavior after recording.
            super.loadUrl(url);
        }

        /**
         * The last value passed; being static, it carries over between tests.
         */
        public static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Before
    public void bootApp() throws Exception {
        PnApplication.tempCache.clear();
        PnApplication.gameActivity = null;
        // Otherwise a table cached for an earlier test's language would answer lookups.
        PnUtils.clearCacheTranslateText();
        BillingClient.resetStore();
        Cocos2dxJavascriptJavaBridge.EVALUATED.clear();
        // Zeroing the last-click times keeps click throttling from an earlier test from blocking
        // this one.
        setStatic(PnSDK.class, "lastClick", 0L);
        setStatic(PnSDK.class, "signInlastClick", 0L);
        app = RuntimeEnvironment.getApplication();
        // Runs after the resets, so startup sees fresh state.
        AppStart.startProviders();
    }

    /** Signed in as a page leaves it: the saved jwt and privateSigned = "true". */
    protected static String signIn(String uid, String provider) throws Exception {
        // guest is 1 only when provider is "guest".
        String token = jwt(new JSONObject().put("uid", uid).put("guest", "guest".equals(provider) ? 1 : 0)
                .put("provider", provider).put("identifier", "id-" + uid).put("age", 20).put("idmd5", "md5-" + uid));
        PnSP.put("jwt", token);
        PnSP.put("loginType", provider);
        PnApplication.tempCache.put("privateSigned", "true");
        return token;
    }

    protected static String jwt(JSONObject payload) {
        // URL-safe, unpadded and single-line, as JWT parts are.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The signature part is the literal "sig", so only the header and payload decode.
        return Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    protected static void idle() {
        // Runs every task posted to the main looper, such as those queued by JsUtils.executeMain.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // null is the target because the field is static; a wrong name throws
        // NoSuchFieldException.
        field.set(null, value);
    }
}
