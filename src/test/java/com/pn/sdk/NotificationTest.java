/*
 * Tests local notifications scheduled through WorkManager and pushes delivered through the
 * Firebase messaging service. Before each test WorkManager is rebuilt with direct executors, so
 * enqueue, cancel and run happen on the calling thread, and state(tag) reads a job's status by its
 * notification id. Pages schedule and delete notifications by sending JSON to JsApi.Method, and
 * the game does so through PnSDK.setNotification. Pushes arrive as messaging-event intents started
 * on PnFirebaseMessagingService, and posted notifications are read from the shadow
 * NotificationManager.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.firebase.PnFirebaseMessagingService;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public class NotificationTest extends AppTestBase {
    private WorkManager work;
    private NotificationManager notifications;

    @Before
    public void syncWork() {
        // Runnable::run executes each task right away on the caller's thread, so with both
        // executors direct, work state is settled once a call and idle() return.
        Executor direct = Runnable::run;
        Configuration cfg = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // setDelegate makes WorkManager.getInstance return this synchronous instance instead of
        // building a default one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        work = WorkManager.getInstance(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns "none" when nothing was ever enqueued under the tag; otherwise the name of the first
     * job's state, such as ENQUEUED, SUCCEEDED or CANCELLED. Only the first entry is read, so each
     * tag is expected to hold a single job.
     */
    private String state(String tag) throws Exception {
        List<WorkInfo> infos = work.getWorkInfosByTag(tag).get();
        return infos.isEmpty() ? "none" : infos.get(0).getState().name();
    }

    /**
     * A JsApi around a fresh PnWebView with a null fragment, as a page call made outside any
     * fragment.
     */
    private void page(String json) {
        new JsApi(new PnWebView(app), null).Method(json);
    }

    /**
     * startCommand hands the intent to the service as though Firebase had delivered it.
     */
    private void deliver(Intent intent) {
        Robolectric.buildService(PnFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pageNotificationIsPostedByTheWorkerWhenDue() throws Exception {
        // The format keeps whole seconds and drops the milliseconds, so the due time is at most 1
        // s ahead.
        String due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 1000));
        page("{\"method\":\"setNotification\",\"notification_id\":\"daily\",\"datetime\":\"" + due + "\",\"title\":\"Energy\",\"body\":\"Full\"}");
        idle();
        assertEquals("ENQUEUED", state("daily"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Thread.sleep(1100); // the scheduler checks the wall clock when its timer fires
        // Once the real sleep has passed the due time, idling the looper for 2 s lets the delayed
        // worker run and post the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("SUCCEEDED", state("daily"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", posted.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent must be created immutable.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
    }

    @Test
    public void notificationsAreScheduledAndDeleted() throws Exception {
        // A date already 60 s in the past enqueues nothing, so its tag reads "none". The future
        // date and the two 3600-second delays are all enqueued.
        PnSDK.setNotification("old", new Date(System.currentTimeMillis() - 60000), "t", "b", null);
        PnSDK.setNotification("a", new Date(System.currentTimeMillis() + 3600000), "t", "b", null);
        PnSDK.setNotification("b", 3600, "t", "b", null);
        PnSDK.setNotification("c", 3600, "t", "b", null);
        idle();
        assertEquals("none", state("old"));
        assertEquals("ENQUEUED", state("a"));

        // notification_ids is a JSON array carried inside a string. Only "b" is cancelled, and "c"
        // stays enqueued.
        page("{\"method\":\"deleteNotifications\",\"notification_ids\":\"[\\\"b\\\"]\"}");
        idle();
        assertEquals("CANCELLED", state("b"));
        assertEquals("ENQUEUED", state("c"));
        // With no notification_ids, every remaining scheduled notification is cancelled.
        page("{\"method\":\"deleteNotifications\"}");
        idle();
        assertEquals("CANCELLED", state("a"));
        assertEquals("CANCELLED", state("c"));
    }

    @Test
    public void pushWithANotificationIsPostedDataOnlyIsNotAndANewTokenIsKept() {
        String event = FirebaseMessagingService.ACTION_MESSAGING_EVENT;
        // Title and body extras make a notification message, which is posted. The second intent
        // carries only a data field ("coins") and posts nothing, so exactly one notification is
        // expected.
        deliver(new Intent(event).putExtra(RemoteMessage.EXTRA_TITLE, "Sale").putExtra(RemoteMessage.EXTRA_BODY, "Half price"));
        deliver(new Intent(event).putExtra("coins", "5"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Sale", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(posted.get(0).contentIntent).isImmutable());

        // A new-token event stores the token under firebaseToken.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "tok9"));
        assertEquals("tok9", PnSP.get("firebaseToken", ""));
    }
}
