// Stand-in for Firebase FirebaseInstanceId: a token generated once and kept for the process.
package com.google.firebase.iid;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId stand-in";
    private static FirebaseInstanceId instance;

    /**
     * A new random token on each process start, unlike Firebase, whose token persists across app
     * restarts.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
            Log.d(TAG, "token: " + instance.token);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token), null);
    }
}
