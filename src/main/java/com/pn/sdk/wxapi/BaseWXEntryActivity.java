/*
 * Entry activity that receives WeChat SDK callbacks for login. In onCreate and onNewIntent it
 * hands the intent to the SDK, which calls back onReq or onResp. onResp maps the error code to a
 * message and reports either failure or the authorization code to
 * WechatHelper.wechatLoginListener. It then finishes the activity.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    final String TAG = "PnSDK BaseWXEntryActivity";
    // IWXAPI 是第三方app和微信通信的openapi接口
    private static IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.v(TAG, "onCreate");

        // The app id comes from WechatHelper. The final false argument turns off the SDK's
        // signature check.
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            PnLog.d(TAG, "onCreate>> 捕获异常： " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.v(TAG, "onNewIntent");
        // setIntent keeps getIntent() pointing at the newest intent when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * 微信发送请求到第三方应用时，会回调到该方法
     *
     * @param req 从微信传过来的请求参数
     */
    @Override
    public void onReq(BaseReq req) {
        PnLog.v(TAG, "**--onReq()--**");
    }

    /**
     * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
     *
     * @param resp 微信处理后的响应数据
     */
    @Override
    public void onResp(BaseResp resp) {
        PnLog.v(TAG, "**--onResp()--**");
        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED://-4
                result = "拒绝微信登录";
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL://-2
                result = "取消微信登录";
                break;

            case BaseResp.ErrCode.ERR_UNSUPPORT://-5
                result = "微信不支持";
                break;

            default:
                // ERR_OK leaves result empty, which is what lets the success path below run. Any
                // unlisted non-OK code gets the generic failure text.
                if (resp.errCode != BaseResp.ErrCode.ERR_OK) result = "微信登录失败";
        }
        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType());
        // On any failure the code shows the text, reports false with empty strings to the
        // listener, and closes the activity before the success handling.
        if (!TextUtils.isEmpty(result)) {
            PnMessage.showMessage(result);
            if (WechatHelper.wechatLoginListener != null) {
                PnLog.d(TAG, "WechatHelper.wechatLoginListener onLoginResult");
                WechatHelper.wechatLoginListener.onLoginResult(false, "", "", "");
            }
            finish();
            return;
        }


        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType());
        // Responses of type 1 are cast to SendAuth.Resp, the reply to a login authorization
        // request.
        if (resp.getType() == 1) {
            PnLog.i(TAG, "BaseWXEntryActivity>> onResp()>>  通过code获取access_token --start--");
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
            String code = sendAuthResp.code;//这里的code在后续可以使用的
            PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType() + " code: " + code);
            // Success is reported only when state is exactly "login". Other states close the
            // activity without calling the listener.
            if (!TextUtils.isEmpty(sendAuthResp.state) && sendAuthResp.state.equals("login")) {
                PnLog.d(TAG, "BaseWXEntryActivity callback，requestLogin...");
                if (WechatHelper.wechatLoginListener != null) {
                    PnLog.d(TAG, "WechatHelper.wechatLoginListener onLoginResult");
                    // Only the code is passed on; the other two arguments are empty, as in the
                    // failure call.
                    WechatHelper.wechatLoginListener.onLoginResult(true, code, "", "");
                }
            }
        }
        PnLog.d(TAG, "BaseWXEntryActivity finish()");
        finish();
    }
}
