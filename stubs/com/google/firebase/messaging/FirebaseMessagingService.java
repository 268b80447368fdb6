// Stand-in for Firebase FirebaseMessagingService: a Service that turns a delivered MESSAGING_EVENT intent into a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessagingService stand-in";

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** A new token arrives as this action with the token in the extra EXTRA_TOKEN. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This handler runs on the main thread, unlike Firebase, which calls onMessageReceived and
        // onNewToken on a background thread.
        onHandleIntent(intent);
        return START_NOT_STICKY;
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Log.d(TAG, "message delivered, keys: " + extras.keySet());
            onMessageReceived(new RemoteMessage(extras));
        } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(extras.getString(EXTRA_TOKEN));
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
