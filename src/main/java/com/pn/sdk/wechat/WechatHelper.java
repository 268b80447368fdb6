/*
 * Starts WeChat sign-in and payment through the single IWXAPI made by regToWx from the configured
 * wechat_appid. Each request stores its listener in a public static field, so the entry activities
 * can report later, and failures found here go at once to the same listener. A null api, before
 * regToWx, counts as WeChat not being installed.
 */
package com.pn.sdk.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in and pay. WeChat answers through the wxapi entry activities, which report to the
 * static listeners below. Nothing is sent before regToWx.
 */
public class WechatHelper {

    private static final String TAG = "PnSDK WechatHelper";

    /**
     * Replaced by each requestWxLogin and never cleared here.
     */
    public static ILoginListener wechatLoginListener;

    /**
     * Set only for a pay request that passes the install check, and reset to null when sending
     * fails.
     */
    public static IWechatPaymentListener mWechatPayResultListener;

    private static IWXAPI api;

    public static String getAppId() {
        // Read again on every call; an unset value logs an error and gives "".
        String appId = PnConfigParameterUtil.getConfig("wechat_appid");
        if (TextUtils.isEmpty(appId)) {
            PnLog.e(TAG, "getAppId()>> not config wechat appId , please check! return empty!");
            return "";
        }
        return appId;
    }

    public static void regToWx(Context context) {
        PnLog.v(TAG, "regToWx()");
        // true asks the WeChat SDK to check the signature; each call replaces the earlier api.
        api = WXAPIFactory.createWXAPI(context, getAppId(), true);
        api.registerApp(getAppId());
    }

    private static boolean isWXAppInstalled() {
        // With no api yet, this answers false, so requests fail at once instead of throwing.
        return api != null && api.isWXAppInstalled();
    }

    /**
     * The entry activity hands the code back with the same state.
     */
    public static void requestWxLogin(String state, ILoginListener listener) {
        PnLog.v(TAG, "requestWxLogin() state: " + state);
        // Stored before the checks, so it stays set even when the request fails below.
        wechatLoginListener = listener;
        if (!isWXAppInstalled()) {
            PnLog.e(TAG, "WeChat is not installed or not registered, login failed");
            listener.onLoginResult(false, "", "", "微信未安装");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo is WeChat's scope for access to the user's profile.
        req.scope = "snsapi_userinfo";
        req.state = state;
        // false means WeChat did not take the request; on success the answer comes only through
        // the entry activity.
        if (!api.sendReq(req)) {
            PnLog.e(TAG, "sendReq failed, login failed");
            listener.onLoginResult(false, "", "", "");
        }
    }

    /**
     * orderInfo is the server's pay request JSON (appid, partnerid, prepayid, package, noncestr,
     * timestamp, sign). The product goes in extData for the pay entry activity to report.
     */
    public static void sendPayReq(String orderInfo, PnProduct product) {
        PnLog.v(TAG, "sendPayReq() productId: " + product.mProductID + " orderId: " + product.mOrderId);
        IWechatPaymentListener listener = product.mWechatListener;
        boolean installed = isWXAppInstalled();
        // The product must carry a listener, since it is used before any other check.
        listener.onInstalled(installed);
        if (!installed) {
            return;
        }
        // Set before sending, so the entry activity can find it when WeChat answers.
        mWechatPayResultListener = listener;
        try {
            JSONObject json = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            // getString throws on any missing field, so a partial order sends nothing and ends in
            // onError.
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            JSONObject extData = new JSONObject();
            extData.put("productid", product.mProductID);
            extData.put("orderid", product.mOrderId);
            extData.put("amount", product.mPrice);
            req.extData = extData.toString();
            if (api.sendReq(req)) {
                // On success the listener stays set for the entry activity.
                return;
            }
            PnLog.e(TAG, "sendPayReq: sendReq failed");
        } catch (JSONException e) {
            PnLog.e(TAG, "sendPayReq: bad orderInfo " + e.getMessage());
        }
        // Reached after a send failure or bad JSON; clearing it keeps a late answer from reaching
        // this listener before onError.
        mWechatPayResultListener = null;
        listener.onError();
    }
}
