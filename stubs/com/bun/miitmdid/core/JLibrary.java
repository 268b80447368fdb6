// Stand-in for the MSA device-id library JLibrary: logs that it was started.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    private static final String TAG = "JLibrary stand-in";

    public static void InitEntry(Context context) {
        Log.d(TAG, "InitEntry " + context);
    }
}
