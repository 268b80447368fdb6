// Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge: keeps and logs each script instead of running it.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge stand-in";

    /** Every script handed to evalString, in order; a run reads it back. */
    public static final List<String> EVALUATED = Collections.synchronizedList(new ArrayList<>());

    public static void evalString(String script) {
        EVALUATED.add(script);
        Log.d(TAG, "evalString: " + script);
    }
}
