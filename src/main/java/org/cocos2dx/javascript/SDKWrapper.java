/*
 * Routes numbered commands from the game script to PnSDK and AdManager, and sends results back as
 * JSON evaluated in the script engine. One shared instance keeps the activity given to init, which
 * every command needs, and the price table that command 6 returns. Commands run on the UI thread
 * and replies on the GL thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.pn.sdk.PnSDK;
import com.synobex.dark.AdManager;
import com.synobex.dark.Parameter;
import com.synobex.dark.SdCard;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Joins the game script and the SDK: commands from JsBridge, replies through sdkToCocos.
 */
public class SDKWrapper {
    private static final String TAG = SDKWrapper.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final SDKWrapper INSTANCE = new SDKWrapper();

    /**
     * Null until init, so a call before init throws a NullPointerException.
     */
    private Activity mActivity;
    /**
     * setPriceMap replaces it whole; only command 6 reads it.
     */
    private HashMap<String, String> priceMap = new HashMap<>();

    private SDKWrapper() {
    }

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        mActivity = activity;
        PnSDK.startWithAppID(activity, Parameter.APPID.toString(), Parameter.APPKEY.toString(),
                Parameter.CHANNEL.toString(), Parameter.LANGID.toString());
    }

    public void call(int cmd, String param) {
        Log.w(TAG, "call: cmd=" + cmd + ", param=" + param);
        // param is parsed inside the UI task, so bad JSON is logged and the command dropped,
        // rather than thrown back to the caller.
        mActivity.runOnUiThread(() -> {
            try {
                // A null or empty param becomes an empty object, so every optString below reads
                // "".
                JSONObject json = param == null || param.isEmpty() ? new JSONObject() : new JSONObject(param);
                switch (cmd) {
                    case 1:
                        PnSDK.signIn(mActivity);
                        break;
                    case 2:
                        AdManager.getInstance().showRewardedVideoAd(mActivity);
                        break;
                    case 3:
                        String serverId = json.optString("serverId");
                        String cucNum = json.optString("cucNum");
                        SdCard.putString(mActivity, "serverId", serverId);
                        SdCard.putString(mActivity, "nonce", cucNum);
                        AdManager.getInstance().pay(mActivity, json.optString("productId"), serverId, cucNum,
                                json.optString("uid"), json.optString("userId"));
                        break;
                    case 4:
                        AdManager.getInstance().gameScore(mActivity, json.optString("score"), json.optString("cucNum"),
                                json.optString("dollar"), json.optString("uid"), json.optString("userId"));
                        break;
                    case 5:
                        AdManager.getInstance().logout(mActivity);
                        break;
                    case 6:
                        // For example, a priceMap of {"p1":"0.99"} replies
                        // {"cmd":6,"prices":{"p1":"0.99"}}.
                        sendToJs(new JSONObject().put("cmd", 6).put("prices", new JSONObject(priceMap)));
                        break;
                    default:
                        Log.w(TAG, "call: unknown cmd " + cmd);
                }
            } catch (JSONException e) {
                Log.w(TAG, "call: bad param " + param, e);
            }
        });
    }

    public void sendToken(String token) {
        // Reply cmd 1, the same number as the sign-in command.
        reply("token", token, 1);
    }

    public void callJsSuccess(boolean success) {
        // success becomes 1 and failure 0; the reply uses cmd 2, the same number as the
        // rewarded-ad command.
        reply("state", success ? 1 : 0, 2);
    }

    public void isPaySuccess(boolean success) {
        // Reply cmd 3, the same number as the pay command, with a state of 1 or 0.
        reply("state", success ? 1 : 0, 3);
    }

    public void setPriceMap(HashMap<String, String> map) {
        priceMap = map;
    }

    private void reply(String key, Object value, int cmd) {
        try {
            // put throws only for a non-finite number, which is logged and dropped.
            sendToJs(new JSONObject().put("cmd", cmd).put(key, value));
        } catch (JSONException e) {
            Log.w(TAG, "reply: " + e.getMessage());
        }
    }

    /**
     * Quotes are backslash-escaped because the JSON sits inside the double-quoted string passed to sdkToCocos.
     */
    private void sendToJs(JSONObject json) {
        // Backslashes are doubled before the quotes are escaped; otherwise the quotes' new
        // backslashes would be doubled too. For example, {"a":"x"} becomes {\"a\":\"x\"}.
        final String escaped = json.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        // The script engine must be touched on the GL thread, so the evaluation is queued there.
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("sdkToCocos(\"" + escaped + "\")"));
    }
}
