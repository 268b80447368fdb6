// Stand-in for Google Mobile Ads MobileAds: logs the call, then reports initialization complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static final String TAG = "MobileAds stand-in";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        String entry = "initialize " + context.getPackageName();
        Log.d(TAG, entry);
        listener.onInitializationComplete(new InitializationStatus() { });
    }
}
