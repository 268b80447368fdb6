// Stand-in for the WeChat OpenSDK factory: requests go to the WeChat app by an Intent; its reply Intent (to the wxapi entry activities) becomes a response.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String TAG = "WXAPI stand-in";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_SEND_REQ = "com.tencent.mm.opensdk.action.SEND_REQ";

    /**
     * The checkSignature argument is ignored here, whereas the WeChat OpenSDK uses it to decide
     * whether to verify the installed WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                Log.d(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wechatIntent().resolveActivity(app.getPackageManager()) != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = wechatIntent();
                if (intent.resolveActivity(app.getPackageManager()) == null) {
                    Log.d(TAG, "sendReq type " + req.getType() + ": WeChat is not installed");
                    return false;
                }
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                intent.putExtras(bundle);
                intent.putExtra("wx_appid", registeredAppId);
                intent.putExtra("wx_caller_package", app.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(TAG, "sendReq type " + req.getType());
                app.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getExtras() == null) {
                    return false;
                }
                BaseResp resp;
                int type = intent.getIntExtra("wx_type", 0);
                if (type == SendAuth.TYPE) {
                    resp = new SendAuth.Resp();
                } else if (type == PayResp.TYPE) {
                    resp = new PayResp();
                } else {
                    // Only sign-in and pay replies are read, and unlike the WeChat OpenSDK, this
                    // stub never calls handler.onReq for requests coming from WeChat.
                    return false;
                }
                resp.fromBundle(intent.getExtras());
                Log.d(TAG, "handleIntent type " + type + " errCode " + resp.errCode);
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static Intent wechatIntent() {
        return new Intent(ACTION_SEND_REQ).setPackage(WECHAT_PACKAGE);
    }
}
