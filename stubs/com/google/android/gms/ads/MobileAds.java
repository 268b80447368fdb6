// Stand-in for Google Mobile Ads MobileAds: records and logs the call, then reports initialization complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAds {
    private static final String TAG = "MobileAds stand-in";

    /** Each call, in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        String entry = "initialize " + context.getPackageName();
        RECEIVED.add(entry);
        Log.d(TAG, entry);
        listener.onInitializationComplete(new InitializationStatus() { });
    }
}
