// Stand-in for Ali cloud push PushServiceFactory: registration succeeds only with an app key and secret; the device id is generated once and kept.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final String TAG = "Ali push stand-in";

    private static PushInitConfig config;
    private static String deviceId;

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            // Registration never contacts a server here; it succeeds whenever init got a non-empty
            // key and secret, unlike the real service, which registers with Alibaba's push
            // servers.
            if (config == null || TextUtils.isEmpty(config.appKey) || TextUtils.isEmpty(config.appSecret)) {
                keep("register failed: no app key or secret");
                callback.onFailed("-1", "app key or secret missing");
                return;
            }
            keep("register " + config.appKey + " device " + getDeviceId());
            callback.onSuccess("registered");
        }

        @Override
        public String getDeviceId() {
            synchronized (PushServiceFactory.class) {
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString().replace("-", "");
                }
                return deviceId;
            }
        }

        @Override
        public void setNotificationSmallIcon(int iconId) {
            keep("setNotificationSmallIcon " + iconId);
        }
    };

    public static void init(PushInitConfig initConfig) {
        config = initConfig;
        keep("init appKey=" + initConfig.appKey);
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static void keep(String entry) {
        Log.d(TAG, entry);
    }
}
