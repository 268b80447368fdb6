// Stand-in for Facebook Audience Network AdSettings: keeps the data processing options in memory and logs them.
package com.facebook.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdSettings {
    private static final String TAG = "AdSettings stand-in";

    /** Each call as "method args", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static void setDataProcessingOptions(String[] options) {
        String entry = "setDataProcessingOptions " + Arrays.toString(options);
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }
}
