// Stand-in for Vungle: init succeeds only with an app id; logs what it is given.
package com.vungle.warren;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.warren.error.VungleException;

public class Vungle {
    private static final String TAG = "Vungle stand-in";
    private static boolean initialized;

    public static void init(String appId, Context context, InitCallback callback) {
        String entry = "init " + appId;
        Log.d(TAG, entry);
        if (TextUtils.isEmpty(appId)) {
            callback.onError(new VungleException("no app id"));
            return;
        }
        initialized = true;
        callback.onSuccess();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
