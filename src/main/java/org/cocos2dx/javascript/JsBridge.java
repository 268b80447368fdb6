/*
 * Forwards a script command number and its parameter to the SDKWrapper singleton, logging the
 * command first.
 */
package org.cocos2dx.javascript;

import android.util.Log;

public class JsBridge {
    public static void jsToJava(int cmd, String param) {
        Log.w("JsBridge","jsToJava: cmd========" + cmd);
        SDKWrapper.getInstance().call(cmd, param);
    }
}
