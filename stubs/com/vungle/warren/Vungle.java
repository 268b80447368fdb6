// Stand-in for Vungle: init succeeds only with an app id; keeps what it is given in memory and logs it.
package com.vungle.warren;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Vungle {
    private static final String TAG = "Vungle stand-in";
    private static boolean initialized;

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void init(String appId, Context context, InitCallback callback) {
        String entry = "init " + appId;
        RECEIVED.add(entry);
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
