// Stand-in for Unity Ads: initialization completes only with a game id; keeps what it is given in memory and logs it.
package com.unity3d.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityAds {
    private static final String TAG = "UnityAds stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        String entry = "initialize " + gameId + " " + testMode;
        RECEIVED.add(entry);
        Log.d(TAG, entry);
        if (TextUtils.isEmpty(gameId)) {
            listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "no game id");
        } else {
            listener.onInitializationComplete();
        }
    }

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }
}
