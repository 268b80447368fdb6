// Stand-in for Kochava's Tracker: keeps what it is given in memory and logs it.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    private static final String TAG = "Kochava Tracker stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void configure(Configuration configuration) {
        keep("configure appGuid=" + configuration.appGuid);
    }

    public static void sendEvent(Event event) {
        keep("sendEvent " + event);
    }

    private static void keep(String entry) {
        // Unlike Kochava's Tracker, which sends events to its servers, this stub only records each
        // call in RECEIVED and the log.
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }

    public static class Configuration {
        String appGuid;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static class Event {
        private final StringBuilder fields = new StringBuilder();

        public Event(int type) {
            fields.append("type=").append(type);
        }

        public Event setLevel(String level) {
            return put("level", level);
        }

        public Event setPrice(double price) {
            return put("price", price);
        }

        public Event setCurrency(String currency) {
            return put("currency", currency);
        }

        public Event setName(String name) {
            return put("name", name);
        }

        private Event put(String key, Object value) {
            fields.append(' ').append(key).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return fields.toString();
        }
    }
}
