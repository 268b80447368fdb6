/*
 * Checks, under Robolectric, how PnSDK forwards game events to the analytics platforms, whose
 * classes here record each call as a string in a static RECEIVED list. Each test starts from a new
 * PnEventHelper singleton and empty lists, so the counts reflect only its own calls. One test
 * covers names delivered once even across a new helper instance, names delivered on every call,
 * and standard names renamed per platform. The other covers the level and server that appReview
 * passes on, and a tutorial event sent twice.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.evsanor.sdk.EvsaNor;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.PnEventHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

public class TrackingTest extends AppTestBase {
    private Activity game;

    @Before
    public void startSdk() throws Exception {
        // Dropping the singleton makes startWithAppID build a new helper instead of reusing one
        // from an earlier test.
        setStatic(PnEventHelper.class, "instance", null);
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PnSDK.startWithAppID(game, "app", "key", "gp", "en");
        // Clears whatever startup itself sent, so every count below starts from zero.
        for (List<String> l : List.of(FirebaseAnalytics.RECEIVED, AppsFlyerLib.RECEIVED, AppLog.RECEIVED, EvsaNor.RECEIVED, Tracker.RECEIVED)) {
            l.clear();
        }
    }

    private static int count(List<String> list, String entry) {
        return Collections.frequency(list, entry);
    }

    @Test
    public void eventsAreSentOncePerNameUnlessDupAndStdNamesAreRemapped() throws Exception {
        PnSDK.evtTrack(game, "lvl5");
        PnSDK.evtTrack(game, "lvl5");
        setStatic(PnEventHelper.class, "instance", null); // a new process reads the kept names
        PnSDK.evtTrack(game, "lvl5");
        // Three calls give one delivery, so the name recorded by the first call still holds for
        // the helper created after the reset.
        assertEquals(1, count(FirebaseAnalytics.RECEIVED, "lvl5 {}"));
        assertEquals(1, count(AppsFlyerLib.RECEIVED, "logEvent lvl5 {}"));
        assertEquals(1, count(AppLog.RECEIVED, "onEventV3 lvl5 {}"));

        PnSDK.evtTrack(game, "dupgift");
        PnSDK.evtTrack(game, "dupgift");
        // dupgift is delivered on every call: two calls, two entries.
        assertEquals(2, count(FirebaseAnalytics.RECEIVED, "dupgift {}"));

        PnSDK.evtTrack(game, "stdlevel");
        PnSDK.evtTrack(game, "stdlevel");
        // stdlevel is renamed for Firebase, AppsFlyer and Facebook but keeps its own name for
        // AppLog, and the original name never reaches Firebase.
        assertEquals(1, count(FirebaseAnalytics.RECEIVED, "add_to_cart {}"));
        assertEquals(1, count(AppsFlyerLib.RECEIVED, "logEvent af_add_to_cart {}"));
        assertEquals(1, count(AppLog.RECEIVED, "onEventV3 stdlevel {}"));
        assertTrue(AppEventsLogger.getLoggedEvents().contains("fb_mobile_add_to_cart"));
        assertEquals(0, count(FirebaseAnalytics.RECEIVED, "stdlevel {}"));

        PnSDK.evtTrack(game, "stdspend50");
        PnSDK.evtTrack(game, "stdspend50");
        // stdspend50 has no renaming, so it goes out under its own name, still only once.
        assertEquals(1, count(FirebaseAnalytics.RECEIVED, "stdspend50 {}"));
        assertEquals(1, count(AppsFlyerLib.RECEIVED, "logEvent stdspend50 {}"));
        assertEquals(1, count(AppLog.RECEIVED, "onEventV3 stdspend50 {}"));
    }

    @Test
    public void levelServerAndTutorialReachThePlatforms() {
        // The level comes from the map's "level" entry and the server from the first argument, and
        // each platform gets them in its own format.
        PnSDK.appReview(game, "s9", "nick", "1.0", Collections.singletonMap("level", 7));
        assertTrue(EvsaNor.RECEIVED.containsAll(List.of("setLevel 7", "setServer s9")));
        assertEquals(1, count(AppsFlyerLib.RECEIVED, "logEvent af_level_achieved {af_level=7}"));
        assertEquals(1, count(AppLog.RECEIVED, "onEventUpdateLevel 7"));
        assertEquals(1, count(FirebaseAnalytics.RECEIVED, "level_up {level=7}"));
        assertEquals(1, count(Tracker.RECEIVED, "sendEvent type=5 level=7"));

        DataHelper.eventCompletedTutorial(game);
        DataHelper.eventCompletedTutorial(game);
        assertEquals(1, count(AppsFlyerLib.RECEIVED, "logEvent af_tutorial_completion {af_tutorial_id=TUTORIAL_ID}"));
        assertEquals(1, count(FirebaseAnalytics.RECEIVED, "tutorial_complete {}"));
        // The tutorial event is sent twice but reaches each platform once.
        assertEquals(1, count(AppLog.RECEIVED, "onEventQuest    0 true "));
    }
}
