/*
 * Entry activity that receives WeChat Pay results. Intents from onCreate and onNewIntent reach
 * onResp through the SDK, and onResp acts only on payment responses. On success it reads order
 * details from the response's extData JSON, records the purchase with DataHelper and notifies
 * WechatHelper.mWechatPayResultListener. Failure and cancel reach the same listener. The listener
 * is then cleared and the activity closes.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    final String TAG = "PnSDK BaseWXPayEntryActivity";
    // IWXAPI 是第三方app和微信通信的openApi接口
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.v(TAG, "onCreate");

        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.v(TAG, "onCreate");
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        PnLog.v(TAG, "onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        PnLog.v(TAG, "**--onResp()--**");
        // Responses of other types get no callback, and this method does not finish the activity
        // for them.
        if (resp.getType() == 5) {//ConstantsAPI.COMMAND_PAY_BY_WX ,IWX_API ==5 // 支付请求
            int errCode = resp.errCode;
            PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  onPayFinish,errCode=" + errCode);
            if (errCode == 0) {
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功");
                BaseResp baseResp = resp;
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计");
                String productId = "";
                if (baseResp instanceof PayResp) {
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 start");
                    PayResp payResp = (PayResp) baseResp;
                    String extData = payResp.extData;
                    String orderId = "";
                    float payment = 0.00f;
                    try {
                        // extData is the JSON string carried back in the payment response. The
                        // keys productid, orderid and amount are each optional. A parse error
                        // keeps whatever was read before it, leaving "" and 0 for the rest.
                        JSONObject extDataDic = new JSONObject(extData);
                        if (extDataDic.has("productid")) {
                            productId = extDataDic.getString("productid");
                        }
                        if (extDataDic.has("orderid")) {
                            orderId = extDataDic.getString("orderid");
                        }
                        if (extDataDic.has("amount")) {
                            // amount is read as an int and widened to float, so 600 becomes 600.0.
                            // A value that is not numeric throws and leaves payment at 0.
                            payment = extDataDic.getInt("amount");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Recorded with region "cn" and channel "wechat". This call runs even when
                    // extData failed to parse, using the defaults.
                    DataHelper.paymentSuccess(this, productId, payment, orderId, "cn", "wechat");
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  productId: " + productId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  orderId: " + orderId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  amount: " + payment);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 end");
                }
                if (WechatHelper.mWechatPayResultListener != null) {
                    // productId is "" when the response was not a PayResp or had no productid key.
                    WechatHelper.mWechatPayResultListener.onPaymentSuccess(productId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付成功" + errCode);
                }
            } else if (errCode == -1) {
                // -1 is a general failure, passed on through onError.
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付失败，可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
                if (WechatHelper.mWechatPayResultListener != null) {
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付失败" + errCode);
                    WechatHelper.mWechatPayResultListener.onError();
                }
            } else if (errCode == -2) {
                // -2 means the user cancelled inside WeChat, passed on through onCancel.
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付取消，无需处理。发生场景：用户不支付了，点击取消，返回APP。");
                if (WechatHelper.mWechatPayResultListener != null) {
                    WechatHelper.mWechatPayResultListener.onCancel();
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付取消" + errCode);
                }
            }
            // Cleared after every payment response, including codes other than 0, -1 and -2 that
            // got no callback. So one listener hears at most one result, and the next payment
            // needs a new listener set.
            WechatHelper.mWechatPayResultListener = null;
            finish();
        }
    }
}
