package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK log. v/d/i/w/e always go to android.util.Log; i_permission (keys, order data) is written
 * only after isOutLog is switched on (JsApi does so when the clipboard holds "pnsdk.log").
 */
public class PnLog {

    private static final String TAG = "PnSDK";

    public static boolean isOutLog = false;

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /** 敏感信息（密钥、订单），仅在打开日志开关后输出 */
    public static void i_permission(String tag, String msg) {
        if (isOutLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
