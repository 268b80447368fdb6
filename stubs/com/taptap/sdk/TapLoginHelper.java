// Stand-in for the TapTap login SDK: sign-in goes to the TapTap app by an Intent for result (through the activity's result registry), whose reply becomes the callback's answer.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class TapLoginHelper {
    private static final String TAG = "TapTap stand-in";
    public static final String TAPTAP_PACKAGE = "com.taptap";
    public static final String ACTION_LOGIN = "com.taptap.sdk.action.LOGIN";
    /** Extras of the reply Intent: the token JSON on success, or an error code and message. */
    public static final String EXTRA_TOKEN = "tap_token";
    public static final String EXTRA_ERROR_CODE = "tap_error_code";
    public static final String EXTRA_ERROR_MSG = "tap_error_msg";

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static TapLoginResultCallback callback;
    private static AccessToken currentAccessToken;

    public static void init(Activity activity, String id, LoginSdkConfig config) {
        Log.d(TAG, "init " + id);
        clientId = id;
    }

    public static void registerLoginCallback(TapLoginResultCallback resultCallback) {
        callback = resultCallback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(TAPTAP_PACKAGE);
        intent.putExtra("client_id", clientId);
        intent.putExtra("permissions", permissions);
        if (!(activity instanceof ComponentActivity) || intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.d(TAG, "startTapLogin: TapTap is not installed");
            if (callback != null) {
                callback.onLoginError(new AccountGlobalError(-1, "TapTap is not installed"));
            }
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<Intent> login = ((ComponentActivity) activity).getActivityResultRegistry().register("taptap_login",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher[0].unregister();
                        onResult(result.getResultCode(), result.getData());
                    }
                });
        launcher[0] = login;
        login.launch(intent);
    }

    private static void onResult(int resultCode, Intent data) {
        Log.d(TAG, "login result " + resultCode);
        if (callback == null) {
            return;
        }
        if (data != null && data.hasExtra(EXTRA_ERROR_CODE)) {
            callback.onLoginError(new AccountGlobalError(data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra(EXTRA_ERROR_MSG)));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
            currentAccessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
            callback.onLoginSuccess(currentAccessToken);
        } else {
            callback.onLoginCancel();
        }
    }

    public static void logout() {
        Log.d(TAG, "logout");
        currentAccessToken = null;
    }

    /** The token of the latest sign-in, null after logout. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }
}
