// Stand-in for AppsFlyer's AppsFlyerLib: keeps what it is given in memory and logs it; no attribution server, so no conversion callback.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib stand-in";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        keep("init " + devKey);
        return this;
    }

    public void start(Context context) {
        keep("start");
    }

    public void setDebugLog(boolean debug) {
        keep("setDebugLog " + debug);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        keep("logEvent " + eventName + " " + eventValues);
    }

    public String getSdkVersion() {
        return "stand-in";
    }

    private static void keep(String entry) {
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }
}
