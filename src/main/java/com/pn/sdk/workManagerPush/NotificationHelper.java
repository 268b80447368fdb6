/*
 * Posts a local notification that opens the app's launcher activity when tapped. sendNotification
 * builds the tap intent and gets a small icon from getIconResource. On Android O and later it
 * makes sure the "pnPush" channel exists, then posts under the next id from the static counter.
 * Every system call goes through the process-wide application context held in
 * PnApplication.mPnApplication.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class NotificationHelper {
    final static  private String TAG = "PnSDK NotificationHelper";

    /**
     * Next notification id. It starts at 1000 and rises by one per posted notification, so earlier
     * notifications stay visible instead of being replaced. It lives only in memory, so a new
     * process starts again at 1000.
     */
    private static int nId = 1000;

    public static void sendNotification(String title, String messageBody) {
        PnLog.v(TAG, "**--sendNotification()--**");
        PnLog.d(TAG, "title: " + title + " messageBody: " + messageBody);
        PackageManager pm = PnApplication.mPnApplication.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(PnApplication.mPnApplication.getPackageName());
        // CLEAR_TOP brings an existing launcher activity to the front and clears the activities
        // above it, instead of stacking another copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire only once, and FLAG_IMMUTABLE keeps its contents
        // from being filled in or changed by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(PnApplication.mPnApplication, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        int icon = getIconResource(pm, launchIntent);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(PnApplication.mPnApplication, "pnPush")
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) PnApplication.mPnApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the "pnPush" id given to the builder above, or the notification is
            // not shown on O and later. Creating a channel that already exists does not reset an
            // importance the user has changed.
            NotificationChannel channel = new NotificationChannel("pnPush", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(nId, notificationBuilder.build());
        nId++;
    }

    private static int getIconResource(PackageManager pm, Intent launchIntent) {
        // -1 means "no icon found". It is both the starting value and the getInt default when the
        // meta-data key is missing.
        int notificationIcon = -1;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                notificationIcon = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (notificationIcon == -1) {
            PnLog.d(TAG, "获得icon失败");
            // Falls back to the icon of the activity that the launch intent resolves to, which is
            // the app's launcher entry.
            notificationIcon = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).getIconResource();
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return notificationIcon;
    }

}
