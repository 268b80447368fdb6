/*
 * Sends JsApi.Method calls, as a page in the SDK screen would, to a PnMainActivity whose first
 * fragment sits in R.id.frameLayout. Every call carries promiseId "p1". The answer comes back as a
 * javascript:PnSDK.resolvePromise(...) URL loaded into the page's web view, which answer() unwraps
 * and checks. The tests cover the params a page reads, temp and persistent save/get, translated
 * toasts, log and clipboard, page controls, and the open targets 301 to 303. PageLoads records
 * timer loads for the anti-addiction test. isOutLog is switched back off after each test because
 * the clipboard test turns it on.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@Config(shadows = AppTestBase.PageLoads.class)
public class PageSessionTest extends AppTestBase {
    private static final String ANSWER = "javascript:PnSDK.resolvePromise(";
    private PnMainActivity activity;
    private BaseFragment page;
    private JsApi api;

    @Before
    public void openSignInPage() throws Exception {
        // Resets the foreground statics and the dialog counter, so setting up the activity below
        // is what brings the app to the foreground.
        setStatic(PnApplication.class, "isForground", false);
        setStatic(PnApplication.class, "actAccount", 0);
        PnApplication.disableFcmDialogNum = 0;
        activity = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        // The first page is the fragment placed in frameLayout. The bridge is built around the
        // activity and this page, so answers load into its web view.
        page = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        api = new JsApi(activity, page);
    }

    @After
    public void logSwitchOff() {
        PnLog.isOutLog = false;
    }

    /**
     * The pairs are read as alternating key and value: send("get", "key", "k") adds "key":"k". An
     * odd count would throw. idle() runs the main-looper posts so the answer is loaded before any
     * assert.
     */
    private void send(String method, Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("method", method).put("promiseId", "p1");
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        api.Method(json.toString());
        idle();
    }

    /**
     * Strips the prefix and the trailing ")": "javascript:PnSDK.resolvePromise({...})" leaves
     * "{...}". If the last load is not an answer, the assert reports the URL.
     */
    private JSONObject answer() throws Exception {
        String url = shadowOf(page.getPnWebview()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ANSWER));
        JSONObject json = new JSONObject(url.substring(ANSWER.length(), url.length() - 1));
        assertEquals("p1", json.getString("promiseId"));
        return json;
    }

    @Test
    public void paramsCarryDeviceAppConfigAndTempValues() throws Exception {
        // An ANDROID_ID of "1234abcd" (8 characters) is expected as deviceid "000000001234abcd",
        // padded with zeros on the left to 16 characters.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        // appkey and l are expected from this call, while appid stays "YOUR_APP_ID". channel joins
        // the configured channel and the language: "com_synobex_dark" plus "_en".
        PnSDK.startWithAppID(activity, "a", "key-1", "c", "en");
        // A temp value saved with persistence false shows up in params under its own key.
        send("save", "key", "privateAntiaddiction", "value", "true", "persistence", false);
        send("params");
        JSONObject p = answer().getJSONObject("result");
        assertEquals("YOUR_APP_ID", p.getString("appid"));
        assertEquals("key-1", p.getString("appkey"));
        assertEquals("en", p.getString("l"));
        assertEquals("com_synobex_dark_en", p.getString("channel"));
        assertEquals("000000001234abcd", p.getString("deviceid"));
        assertEquals(PnUtils.getFirebaseToken(), p.getString("fcmToken"));
        assertFalse(p.getString("fcmToken").isEmpty());
        assertEquals(PnUtils.getGuid(), p.getString("guid"));
        assertEquals("com.synobex.dark", p.getString("bundleid"));
        assertEquals("YOUR_FACEBOOK_APP_ID", p.getString("facebook_appid"));
        assertEquals("0", p.getString("new"));
        assertEquals("true", p.getString("privateAntiaddiction"));
        assertEquals("com_synobex_dark", new JSONObject(p.getString("config")).getString("channel"));
        assertTrue(p.getBoolean("fcmenabled"));
    }

    @Test
    public void saveAndGetKeepTempAndPersistentValues() throws Exception {
        // The temp value is read back without persistence but is absent from the persistent store,
        // where the answer has no "result".
        send("save", "key", "k", "value", "v", "persistence", false);
        send("get", "key", "k");
        assertEquals("v", answer().getString("result"));
        send("get", "key", "k", "persistence", true);
        assertFalse(answer().has("result"));
        // Saving JSON null removes the key from tempCache instead of storing null.
        send("save", "key", "k", "value", JSONObject.NULL, "persistence", false);
        assertFalse(PnApplication.tempCache.containsKey("k"));

        // A persistent object comes back as an object. For a missing key the defaultvalue is the
        // result.
        send("save", "key", "obj", "value", new JSONObject().put("a", 1), "persistence", true);
        send("get", "key", "obj", "persistence", true);
        assertEquals(1, answer().getJSONObject("result").getInt("a"));
        send("get", "key", "none", "defaultvalue", "d", "persistence", true);
        assertEquals("d", answer().getString("result"));

        // privateEXITFlag is stored as a boolean whether it is sent as true or as "true", while
        // loginType 5 is stored as the string "5". Each key keeps its own type.
        assertFalse((boolean) PnSP.get("privateEXITFlag", false));
        send("save", "key", "privateEXITFlag", "value", true, "persistence", true);
        assertTrue((boolean) PnSP.get("privateEXITFlag", false));
        send("save", "key", "privateEXITFlag", "value", "true", "persistence", true);
        assertTrue((boolean) PnSP.get("privateEXITFlag", false));
        send("save", "key", "loginType", "value", 5, "persistence", true);
        assertEquals("5", (String) PnSP.get("loginType", ""));
    }

    @Test
    public void nativeTextsFollowHandedTableAndLanguage() throws Exception {
        PnSDK.setLanguage("en");
        // The table is keyed by language and then by text key. {0} is filled from the argument:
        // "Error ({0})" with "6" gives "Error (6)". An unknown key is shown as it is.
        send("tranlates", "json", "{\"en\":{\"BYE\":\"Bye\",\"ERROR_INFO\":\"Error ({0})\"}}");
        send("toast", "msg", "BYE");
        assertEquals("Bye", ShadowToast.getTextOfLatestToast());
        send("toast", "msg", "NO_SUCH_KEY");
        assertEquals("NO_SUCH_KEY", ShadowToast.getTextOfLatestToast());
        PnMessage.showMessageTranslate("ERROR_INFO", "6");
        idle();
        assertEquals("Error (6)", ShadowToast.getTextOfLatestToast());
        // androidToast shows its text without translation.
        send("androidToast", "msg", "BYE");
        assertEquals("BYE", ShadowToast.getTextOfLatestToast());
        // A "{}" toast and an empty androidToast show nothing, so the toast count is unchanged.
        int shown = ShadowToast.shownToastCount();
        send("toast", "msg", "{}");
        send("androidToast", "msg", "");
        assertEquals(shown, ShadowToast.shownToastCount());

        // A second table replaces the first, so BYE becomes "Goodbye". After setLanguage("tw") the
        // tw entry is used, and "zh-TW" is expected to select the same tw texts.
        send("tranlates", "json", "{\"en\":{\"BYE\":\"Goodbye\"},\"tw\":{\"BYE\":\"再見\"}}");
        send("toast", "msg", "BYE");
        assertEquals("Goodbye", ShadowToast.getTextOfLatestToast());
        PnSDK.setLanguage("tw");
        send("toast", "msg", "BYE");
        assertEquals("再見", ShadowToast.getTextOfLatestToast());
        assertEquals("tw", PnUtils.getLanguage());
        PnSDK.setLanguage("zh-TW");
        assertEquals("再見", PnUtils.getTextTranslate("BYE"));
    }

    @Test
    public void logAndClipboardReadAndWrite() throws Exception {
        // The log call writes an INFO entry under the tag "PnSDK JsApi" that contains both msg and
        // logs.
        send("log", "msg", "hello", "logs", "trace");
        assertTrue(ShadowLog.getLogsForTag("PnSDK JsApi").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.contains("hello") && l.msg.contains("trace")));
        // Data present means a write, answered with no result. With no data the call reads the
        // clipboard back.
        send("clipboard", "data", "abc");
        assertFalse(answer().has("result"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
        send("clipboard");
        assertEquals("abc", answer().getString("result"));
        assertFalse(PnLog.isOutLog);
        // Writing "pnsdk.log" turns PnLog.isOutLog on. The next call's empty data counts as a
        // read, because its answer is still "pnsdk.log".
        send("clipboard", "data", "pnsdk.log");
        send("clipboard", "data", "");
        assertEquals("pnsdk.log", answer().getString("result"));
        assertTrue(PnLog.isOutLog);
    }

    @Test
    public void hideCloseHomepageExitAndFcm() throws Exception {
        // hideClose switches btnLayout between VISIBLE and GONE, and the page's isHiddenClose
        // follows it.
        View closeLayout = activity.findViewById(R.id.btnLayout);
        send("hideClose", "hidden", false);
        assertFalse(page.isHiddenClose());
        assertEquals(View.VISIBLE, closeLayout.getVisibility());
        send("hideClose", "hidden", true);
        assertTrue(page.isHiddenClose());
        assertEquals(View.GONE, closeLayout.getVisibility());
        // Close is shown again first, so the homepage call is what hides it again while loading
        // main.html.
        send("hideClose", "hidden", false);
        send("homepage");
        assertEquals(JsApi.HTML_BASE_PATH + "main.html", shadowOf(page.getPnWebview()).getLastLoadedUrl());
        assertTrue(page.isHiddenClose());

        // fcm opens this package's notification settings screen.
        send("fcm");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.synobex.dark", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // exit finishes the activity and kills the app's own process. The kill record is cleared
        // so later tests don't see it.
        send("exit");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void open301PausesAntiAddictionTimerUntilItsPageGoes() throws Exception {
        PageLoads.URLS.clear();
        // Baseline: 121 s in the foreground is enough for an alive load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(PageLoads.URLS.contains(JsApi.HTML_BASE_PATH + "alive.html"));

        String url = "https://example.com/aa?disable_fcm_dialog=1";
        // Target 301 loads the URL into the current page and shows the close button. For the next
        // 250 s, spanning two periods, no alive load happens, because the timer is paused.
        send("open", "url", url, "target", "301");
        assertEquals(url, shadowOf(page.getPnWebview()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLayout).getVisibility());
        PageLoads.URLS.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertFalse(PageLoads.URLS.contains(JsApi.HTML_BASE_PATH + "alive.html"));

        // Closing finishes the activity, and within 121 s the timer loads alive.html again.
        send("close");
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(PageLoads.URLS.contains(JsApi.HTML_BASE_PATH + "alive.html"));
    }

    @Test
    public void open302StacksPageAnd303LeavesApp() throws Exception {
        // Target 302 from the SDK screen adds a PnWebviewFragment tagged with its class name and
        // hides the first page.
        send("open", "url", "https://example.com/help", "target", "302");
        BaseFragment top = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(PnWebviewFragment.class.getName());
        assertEquals("https://example.com/help", shadowOf(top.getPnWebview()).getLastLoadedUrl());
        assertTrue(page.isHidden());

        // The same call from a bridge with no fragment starts a new PnMainActivity instead,
        // passing the URL as openUrl.
        new JsApi(page.getPnWebview(), null).Method("{\"method\":\"open\",\"url\":\"https://example.com/b\",\"target\":\"302\"}");
        idle();
        Intent pageIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), pageIntent.getComponent().getClassName());
        assertEquals("https://example.com/b", pageIntent.getStringExtra("openUrl"));

        assertFalse("no remote debugging in a build that is not debuggable", PageLoads.debugging);
        // Target 303 leaves the app by starting an ACTION_VIEW intent for the URL.
        send("open", "url", "https://example.com/c", "target", "303");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/c", view.getDataString());
    }
}
