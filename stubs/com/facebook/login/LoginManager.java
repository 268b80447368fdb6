// Stand-in for the Facebook SDK login: sign-in goes to the Facebook app by an Intent for result; its reply becomes the access token, no app answers an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = "Facebook stand-in";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String ACTION_LOGIN = "com.facebook.login.action.LOGIN";
    public static final int REQUEST_CODE = 5103;
    /** Extras of the reply Intent (RESULT_OK): the token and the user id, or an error message. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> loginCallback) {
        callback = loginCallback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onResult(resultCode, data);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(FACEBOOK_PACKAGE);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        // Unlike the Facebook SDK, which falls back to a web or Custom Tab login when the Facebook
        // app is missing, this stub reports an error through the callback and starts nothing.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.d(TAG, "login: Facebook is not installed");
            if (callback != null) {
                callback.onError(new FacebookException("Facebook is not installed"));
            }
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void onResult(int resultCode, Intent data) {
        Log.d(TAG, "login result " + resultCode);
        if (callback == null) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
