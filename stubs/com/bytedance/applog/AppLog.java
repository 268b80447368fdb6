// Stand-in for the Toutiao AppLog: keeps what it and GameReportHelper are given in memory and logs it.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLog {
    private static final String TAG = "AppLog stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void setEnableLog(boolean enable) {
        keep("setEnableLog " + enable);
    }

    public static void init(Context context, InitConfig config) {
        keep("init " + config);
    }

    public static void setUserUniqueID(String id) {
        keep("setUserUniqueID " + id);
    }

    public static void onEventV3(String event, JSONObject params) {
        keep("onEventV3 " + event + " " + params);
    }

    static void keep(String entry) {
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }
}
