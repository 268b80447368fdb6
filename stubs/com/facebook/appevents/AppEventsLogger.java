// Stand-in for the Facebook SDK app events: each event is logged and kept in memory for a run to read back.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "Facebook stand-in";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder event = new StringBuilder(eventName);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                event.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.d(TAG, "logEvent " + event);
        EVENTS.add(event.toString());
    }

    /** The events logged so far, each as "name key=value ...". */
    public static List<String> getLoggedEvents() {
        return new ArrayList<>(EVENTS);
    }
}
