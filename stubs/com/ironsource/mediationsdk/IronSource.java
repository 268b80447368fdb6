// Stand-in for IronSource: init completes only with an app key; keeps what it is given in memory and logs it.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.sdk.InitializationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IronSource {
    private static final String TAG = "IronSource stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        keep("init " + appKey);
        if (!TextUtils.isEmpty(appKey)) {
            listener.onInitializationComplete();
        }
    }

    public static void onResume(Activity activity) {
        keep("onResume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        keep("onPause " + activity.getLocalClassName());
    }

    private static void keep(String entry) {
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }
}
