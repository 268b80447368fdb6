// Stand-in for the carrier one-click sign-in SDK: with a ready SIM it asks the carrier's auth page for a token by an Intent for result (through the activity's result registry); no SIM or no auth page answers failure.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class PhoneNumberAuthHelper {
    private static final String TAG = "GatewayAuth stand-in";
    public static final String ACTION_AUTH = "com.mobile.auth.gatewayauth.action.AUTH";
    /** Extras of the reply Intent: the token on success, or a failure code. */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_CODE = "code";

    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;
    private String sdkInfo;

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void getLoginToken(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            failed(ResultCode.CODE_ERROR_NO_SIM_FAIL);
            return;
        }
        Intent intent = new Intent(ACTION_AUTH).putExtra("sdkInfo", sdkInfo);
        if (!(context instanceof ComponentActivity) || intent.resolveActivity(context.getPackageManager()) == null) {
            failed(ResultCode.CODE_ERROR_ENV_CHECK_FAIL);
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<Intent> auth = ((ComponentActivity) context).getActivityResultRegistry().register("gatewayauth_token",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher[0].unregister();
                        Intent data = result.getData();
                        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                        if (result.getResultCode() == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
                            Log.d(TAG, "token received");
                            if (listener != null) {
                                listener.onTokenSuccess(token);
                            }
                        } else {
                            String code = data == null ? null : data.getStringExtra(EXTRA_CODE);
                            failed(code != null ? code : ResultCode.CODE_ERROR_USER_CANCEL);
                        }
                    }
                });
        launcher[0] = auth;
        auth.launch(intent);
    }

    private void failed(String code) {
        Log.d(TAG, "token failed " + code);
        if (listener != null) {
            listener.onTokenFailed(code);
        }
    }
}
