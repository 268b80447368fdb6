/*
 * Checks SDK start-up and device identity. startWithAppID stores the app id, key, channel and
 * language; values in the bundled config JSON override the arguments, and the channel gets a
 * language suffix. initDeviceId derives a device id from the Android id and keeps it in PnSP.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.evsanor.sdk.EvsaNor;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * Installs the PageLoads shadow so the test can read the page URLs the SDK loads from
 * PageLoads.URLS.
 */
@Config(shadows = AppTestBase.PageLoads.class)
public class SdkInitTest extends AppTestBase {

    @Test
    public void startWithAppIdLetsConfigWinSuffixesChannelAndLoadsInitPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageLoads.URLS.clear();
        EvsaNor.RECEIVED.clear();
        PnSDK.startWithAppID(activity, "arg-app", "arg-key", "arg-channel", "tw");
        idle();
        // The config's appid overrides the argument, and its channel gets the "_en" suffix; only
        // the key and language come from the arguments.
        assertEquals("YOUR_APP_ID", PnUtils.getAppId());
        assertEquals("com_synobex_dark_en", PnUtils.getChannel());
        assertEquals("arg-key", PnUtils.getAppKey());
        assertEquals("tw", PnUtils.getLanguage());
        // The tw translation of BYE is used until setLanguage switches to en.
        assertEquals("已登出", PnUtils.getTextTranslate("BYE"));
        PnSDK.setLanguage("en");
        assertEquals("Signed out", PnUtils.getTextTranslate("BYE"));
        assertTrue(EvsaNor.RECEIVED.contains("init YOUR_EVSANOR_APP_KEY com_synobex_dark_en null"));
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), PnUtils.getFirebaseToken());
        assertTrue(PageLoads.URLS.contains("file:///android_asset/pnsdk/ui/pages/init.html"));
        assertNotEquals("", PnUtils.getDeviceId());

        // With appid and channel removed from the config, the arguments apply; the channel still
        // gets the suffix, but an empty channel stays empty.
        PnApplication.configJSONObject.remove("appid");
        PnApplication.configJSONObject.remove("channel");
        PnSDK.startWithAppID(activity, "arg-app", "arg-key", "arg-channel", "tw");
        assertEquals("arg-app", PnUtils.getAppId());
        assertEquals("arg-channel_en", PnUtils.getChannel());
        PnSDK.startWithAppID(activity, "arg-app", "arg-key", "", "tw");
        assertEquals("", PnUtils.getChannel());
    }

    @Test
    public void deviceIdPadsShortAndroidIdFallsBackToUuidAndIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An 8-character Android id is left-padded with zeros to 16 characters and stored.
        assertEquals("0000000012345678", deviceId(activity, "12345678"));
        assertEquals("0000000012345678", PnUtils.getDeviceId());
        PnSP.remove("deviceId");
        // Once the stored id is removed, this Android id is not taken; the result must instead
        // parse as a UUID.
        String excluded = deviceId(activity, "00000000");
        UUID.fromString(excluded);
        // A later start with no Android id returns the kept value rather than a new UUID.
        assertEquals("the next start keeps the id", excluded, deviceId(activity, null));
        assertEquals(excluded, PnSP.get("deviceId", ""));
    }

    private static String deviceId(Activity activity, String androidId) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        String[] got = new String[1];
        // The result is read right after the call, so the test relies on the callback running
        // before initDeviceId returns.
        PnUtils.initDeviceId(activity, id -> got[0] = id);
        return got[0];
    }
}
