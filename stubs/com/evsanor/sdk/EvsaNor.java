// Stand-in for the EvsaNor tracking SDK: keeps what it is given in memory and logs it.
package com.evsanor.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EvsaNor {
    private static final String TAG = "EvsaNor stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void setHost(String host) {
        keep("setHost " + host);
    }

    public static void init(Context context, String appKey, String channel, String extra) {
        keep("init " + appKey + " " + channel + " " + extra);
    }

    public static void setUser(String user) {
        keep("setUser " + user);
    }

    public static void setName(String name) {
        keep("setName " + name);
    }

    public static void setLevel(int level) {
        keep("setLevel " + level);
    }

    public static void setServer(String server) {
        keep("setServer " + server);
    }

    private static void keep(String entry) {
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }
}
