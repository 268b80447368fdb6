/*
 * Checks the page timer that loads hidden pages while the app is in the foreground. The PageLoads
 * shadow records each loaded URL, and the main Looper is advanced by simulated seconds to fire
 * scheduled loads. Each test starts in the background with PnApplication's static state reset, so
 * activity start and stop calls drive the foreground state. The last test checks that destroying
 * the SDK screen with the exit flag saved signs the user out and broadcasts the passport action.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

@Config(shadows = AppTestBase.PageLoads.class)
public class BackgroundPagesTest extends AppTestBase {
    private static final String PAGES = "file:///android_asset/pnsdk/ui/pages/";

    /**
     * Resets the PnApplication statics by reflection so a foreground count or pending callbacks
     * from one test can't leak into the next. The fresh Handler on the main looper is where the
     * timer's callbacks land.
     */
    @Before
    public void inBackground() throws Exception {
        setStatic(PnApplication.class, "isForground", false);
        setStatic(PnApplication.class, "actAccount", 0);
        setStatic(PnApplication.class, "handler", new Handler(Looper.getMainLooper()));
        PageLoads.URLS.clear();
    }

    /**
     * Runs every main-looper callback due within the given simulated seconds, without any real
     * waiting.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void foregroundLoadsAliveAndRepeatsEvery120sUntilBackground() {
        // Starting the first activity brings the app to the foreground, and one alive load is
        // expected at once.
        ActivityController<FragmentActivity> game = Robolectric.buildActivity(FragmentActivity.class).create().start();
        assertEquals(List.of(PAGES + "alive.html"), PageLoads.URLS);
        // A second started activity adds no load. At 119 s the 120-second period has not yet
        // elapsed, so the count stays 1.
        ActivityController<FragmentActivity> other = Robolectric.buildActivity(FragmentActivity.class).create().start();
        wait(119);
        assertEquals(1, PageLoads.URLS.size());

        // With privateAntiaddiction set in the temp cache, the tick at 120 s loads
        // antiaddiction.html before alive.html, making three URLs in all.
        PnApplication.tempCache.put("privateAntiaddiction", "true");
        wait(1);
        assertEquals(List.of(PAGES + "alive.html", PAGES + "antiaddiction.html", PAGES + "alive.html"), PageLoads.URLS);
        // One activity is still started, so the timer keeps running and the next 120 s adds two
        // loads (3 to 5). Once the last activity stops, 240 s more leaves the count at 5.
        game.stop();
        wait(120);
        assertEquals(5, PageLoads.URLS.size());
        other.stop();
        wait(240);
        assertEquals(5, PageLoads.URLS.size());
    }

    @Test
    public void timerPausedByAntiAddictionRunsOnceAfterBackgroundAndClose() {
        // Resets the counter so the anti-addiction check starts from zero, as it would in a new
        // app session.
        PnApplication.disableFcmDialogNum = 0;
        ActivityController<FragmentActivity> game = Robolectric.buildActivity(FragmentActivity.class).create().start();
        assertTrue(PnApplication.checkAntiAddiction("https://example.com/aa?disable_fcm_dialog=1"));
        // Passes through the background while the timer is paused by the anti-addiction page.
        game.stop().start();
        wait(1);
        // URLs are cleared after the restart so the next 120 s is expected to hold exactly one
        // alive load, not a duplicate.
        PnApplication.checkRestartAntiAddiction();
        PageLoads.URLS.clear();
        wait(120);
        assertEquals(List.of(PAGES + "alive.html"), PageLoads.URLS);
    }

    @Test
    public void closingTheSdkScreenWithTheExitFlagSignsOut() throws Exception {
        // Without the exit flag, closing the SDK screen keeps the session.
        signIn("u1", "guest");
        Robolectric.buildActivity(PnMainActivity.class).setup().pause().stop().destroy();
        assertTrue(Api.isSigned());

        PnSP.put("privateEXITFlag", true);
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class).setup().pause().stop();
        // Makes System.exit throw a SecurityException instead of ending the test JVM.
        // checkPermission is left empty so that installing and later removing this manager is
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            screen.destroy();
        } catch (SecurityException expected) {
            // exitApp ends the process after signing out
        } finally {
            // Removing the manager in finally keeps the exit hook out of later tests, even if
            // destroy fails some other way.
            System.setSecurityManager(null);
        }
        // The sign-out finished before exit was called: the session is gone, the stored jwt is
        // empty, and the last broadcast is the passport action.
        assertFalse(Api.isSigned());
        assertEquals("", PnSP.get("jwt", ""));
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PnSDK.ACTION_SDK_PASSPORT, last.getAction());
    }
}
