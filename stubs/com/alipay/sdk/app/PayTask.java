// Stand-in for the Alipay SDK pay task: hands the order to the Alipay app by an Intent and waits for its reply broadcast; unpaid unless that reply says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class PayTask {
    private static final String TAG = "Alipay stand-in";
    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    public static final String ACTION_PAY = "com.alipay.sdk.action.PAY";
    /** The Alipay app answers with this broadcast, extras resultStatus, result and memo. */
    public static final String ACTION_PAY_RESULT = "com.alipay.sdk.action.PAY_RESULT";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    // Blocks until the Alipay app answers; call it off the main thread.
    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "");
        Context app = activity.getApplicationContext();
        Intent intent = new Intent(ACTION_PAY).setPackage(ALIPAY_PACKAGE);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("sandbox", EnvUtils.isSandBox());
        intent.putExtra("callerPackage", app.getPackageName());
        // When nothing handles the pay intent, the order is reported at once as 6001 with a memo.
        // The real Alipay SDK instead falls back to its web checkout.
        if (intent.resolveActivity(app.getPackageManager()) == null) {
            Log.d(TAG, "payV2: Alipay is not installed");
            result.put("memo", "Alipay is not installed");
            return result;
        }
        final CountDownLatch answered = new CountDownLatch(1);
        final Intent[] reply = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                reply[0] = data;
                answered.countDown();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PAY_RESULT);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        app.unregisterReceiver(receiver);
        if (reply[0] != null) {
            for (String key : new String[]{"resultStatus", "result", "memo"}) {
                if (reply[0].getStringExtra(key) != null) {
                    result.put(key, reply[0].getStringExtra(key));
                }
            }
        }
        Log.d(TAG, "payV2 resultStatus " + result.get("resultStatus"));
        return result;
    }
}
