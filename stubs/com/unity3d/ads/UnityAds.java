// Stand-in for Unity Ads: initialization completes only with a game id; logs what it is given.
package com.unity3d.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class UnityAds {
    private static final String TAG = "UnityAds stand-in";

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        String entry = "initialize " + gameId + " " + testMode;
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
