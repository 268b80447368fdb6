/*
 * Wraps the gateway-auth library's PhoneNumberAuthHelper for one-click sign-in. getInstance builds
 * the shared instance on its first call, using that call's context and sdkInfo. On every call it
 * stores the newest context and, when one is given, sets the token listener on the auth helper.
 * getLoginToken then asks the auth helper for a token with the stored context, and the result goes
 * to that listener. getErrorMsg turns three failure codes into user messages.
 */
package com.pn.sdk.ali;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.utils.PnLog;

/**
 * One-click sign-in with the phone number of the SIM. One instance; each getInstance call takes
 * the newest context, and the listener when one is given.
 */
public class AliMobileLoginHelper {

    private static final String TAG = "PnSDK AliMobileLoginHelper";

    private static AliMobileLoginHelper instance;

    private final PhoneNumberAuthHelper mAuthHelper;

    private Context mContext;

    private AliMobileLoginHelper(Context context, String sdkInfo) {
        // Only the first getInstance call reaches this, so later calls' sdkInfo has no effect.
        mAuthHelper = PhoneNumberAuthHelper.getInstance(context, null);
        mAuthHelper.setAuthSDKInfo(sdkInfo);
    }

    public static AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String sdkInfo) {
        PnLog.v(TAG, "getInstance() listener: " + (listener != null));
        if (instance == null) {
            instance = new AliMobileLoginHelper(context, sdkInfo);
        }
        instance.mContext = context;
        // A null listener keeps the one set before.
        if (listener != null) {
            instance.mAuthHelper.setAuthListener(listener);
        }
        return instance;
    }

    public void getLoginToken(int orientation, String privacyName, String privacyUrl) {
        PnLog.v(TAG, "getLoginToken() orientation: " + orientation + " privacy: " + privacyName + " " + privacyUrl);
        mAuthHelper.getLoginToken(mContext);
    }

    /**
     * The message shown for a failure code; "" when there is none for it.
     */
    public static String getErrorMsg(String code) {
        if (TextUtils.equals(code, ResultCode.CODE_ERROR_NO_SIM_FAIL)) {
            return "未检测到SIM卡，无法一键登录";
        } else if (TextUtils.equals(code, ResultCode.CODE_ERROR_ENV_CHECK_FAIL)) {
            return "当前环境不支持一键登录";
        } else if (TextUtils.equals(code, ResultCode.CODE_ERROR_USER_CANCEL)) {
            return "已取消一键登录";
        }
        return "";
    }
}
