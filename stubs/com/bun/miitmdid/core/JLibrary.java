// Stand-in for the MSA device-id library JLibrary: records and logs that it was started.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    private static final String TAG = "JLibrary stand-in";

    /** The context InitEntry was given, or null before it ran. */
    public static Context initContext;

    public static void InitEntry(Context context) {
        initContext = context;
        Log.d(TAG, "InitEntry " + context);
    }
}
