/*
 * Evaluates two sdkToCocos calls in the Cocos JavaScript engine on its GL thread, both with cmd 2,
 * first with state 0 and then with state 1.
 */
package com.teltavel;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class VideoAward {
    public static void main(String[] args) {
        EarnedReward();
    }


    public static void EarnedReward() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The escaped quotes produce the script sdkToCocos("{\"cmd\":2,\"state\":0}"), so
                // JavaScript receives the string {"cmd":2,"state":0}.
                String json ="{\\\"cmd\\\":2"+",\\\"state\\\":"+0+"}";
                Cocos2dxJavascriptJavaBridge.evalString("sdkToCocos(\"" + json + "\")");
                json ="{\\\"cmd\\\":2"+",\\\"state\\\":"+1+"}";
                Cocos2dxJavascriptJavaBridge.evalString("sdkToCocos(\"" + json + "\")");
            }
        });
    }

}
