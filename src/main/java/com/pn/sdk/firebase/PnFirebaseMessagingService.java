/*
 * Turns Firebase Cloud Messaging callbacks into local system notifications and keeps the latest
 * registration token in PnSP under "firebaseToken". A message that carries a notification payload
 * has its image, if any, downloaded synchronously and used as the large icon. The notification
 * opens the app's launch activity and uses an icon from manifest meta-data, falling back to the
 * launch activity's icon. It is posted on the fixed "pnsdk" channel. A static counter gives each
 * notification in the process its own id, so a new one does not replace the one before it.
 */
package com.pn.sdk.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.workManagerPush.PnWorker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PnFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = "PnSDK PnFirebaseMessagingService";

    /**
     * Id for the next notification, starting at 0 and incremented after every notify. Being static
     * and not persisted, numbering restarts at 0 in a new process.
     */
    private static int nId;

    @Override
    public void onCreate() {
        super.onCreate();
        PnLog.d(TAG, " 推送服务：PnFirebaseMessagingService onCreate");
    }

    /**
     * Only messages with a notification payload produce output; data-only messages are logged and
     * otherwise ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PnLog.d(TAG, "From: " + remoteMessage.getFrom());
        // 通知消息
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Bitmap bitmap = null;
            // The image is fetched on the thread running this callback before the notification is
            // built; if the download or decoding fails, bitmap stays null and the notification has
            // no large icon.
            Uri imageUrl = remoteMessage.getNotification().getImageUrl();
            if (imageUrl != null) {
                String url = imageUrl.toString();
                bitmap = getBitmapfromUrl(url);
                PnLog.d(TAG, "Message Notification imageUrl:" + url);
            }
            PnLog.d(TAG, "Message Notification notifyTitle: " + title + "  Body: " + body);
            sendNotification(title,body,bitmap);
        }
    }

    /**
     * Overwrites any token saved earlier under the same key, so only the newest one is kept.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PnLog.d(TAG, "Firebase token update: " + token);
        PnSP.put("firebaseToken",token);
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Enqueues a single PnWorker run through WorkManager, obtained from the application instance
     * held in PnApplication.mPnApplication.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PnWorker.class)
                .build();
        WorkManager.getInstance(PnApplication.mPnApplication).beginWith(work).enqueue();
    }

    private void handleNow() {
        PnLog.d(TAG, "Short lived task is done.");
    }

    /**
     * Builds and posts one notification: tapping it launches the app, it cancels itself on tap and
     * it plays the default notification sound.
     */
    private void sendNotification(String title,String text,Bitmap bitmap){
        //在NotificationCompat.Builder中 显示通知
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        // If the launch activity is already in the task, the activities above it are cleared and
        // it is brought forward rather than stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same launch intent makes the system treat these PendingIntents
        // as matching across notifications. FLAG_IMMUTABLE gives the mutability flag that apps
        // targeting Android 12 and later must set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        //动态获取应用图标，AndroidManifest中没有配置获取AppIcon
        int icon = getIconResource(packageManager, intent);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);//默认消息通知铃声
        // This id must equal the one passed to the NotificationChannel below, or the notification
        // is not shown on Android 8 and later.
        String channelId = "pnsdk";
        NotificationCompat.Builder notificationBuilder =new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(bitmap)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a duplicate, so calling
            // this for every notification is allowed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with the current counter value and then incrementing it keeps each notification
        // separate: the first uses id 0, the next id 1.
        notificationManager.notify(nId, notificationBuilder.build());
        nId++;
    }

    /**
     * Returns the resource id from the int meta-data key Firebase uses for its default
     * notification icon. -1 marks the key as absent or the lookup as failed, and in that case the
     * icon of the activity the launch intent resolves to is used.
     */
    private int getIconResource(PackageManager packageManager, Intent intent){
        int icon = -1;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                icon = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //AndroidManifest中没有配置meta data的情况
        if (icon == -1) {
            PnLog.d(TAG, "获得icon失败");
            //获得intent最终要启动的那个Activity的图标。
            icon = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).getIconResource();
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return icon;
    }

    /**
     * Performs a blocking HTTP fetch and decodes the body. It returns null when any exception is
     * thrown or when BitmapFactory cannot decode the data.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }


}
