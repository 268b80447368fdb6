// Stand-in for Facebook Audience Network AdSettings: logs the data processing options.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    private static final String TAG = "AdSettings stand-in";

    public static void setDataProcessingOptions(String[] options) {
        String entry = "setDataProcessingOptions " + Arrays.toString(options);
        Log.d(TAG, entry);
    }
}
