/*
 * Wraps Facebook sign-in, sharing and app-event logging behind a lazily created singleton. Login
 * and every share dialog register on one shared CallbackManager, and results reach it only when
 * the host activity forwards them through onActivityResult. Each kind of request keeps a single
 * pending listener, which is cleared before it is called, so each result is delivered once. The
 * event methods each create a new AppEventsLogger and log one event with its parameters.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.utils.PnLog;

import java.util.Collections;

/**
 * Facebook sign-in, sharing and app events. Results reach it through onActivityResult of the
 * activity that started the request.
 */
public class FacebookHelper {

    private static final String TAG = "PnSDK FacebookHelper";

    /**
     * Event names and the parameter keys below are passed to AppEventsLogger as given.
     */
    private static final String EVENT_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    private static final String EVENT_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
    private static final String EVENT_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
    private static final String EVENT_UNLOCKED_ACHIEVEMENT = "fb_mobile_achievement_unlocked";
    private static final String PARAM_LEVEL = "fb_level";
    private static final String PARAM_DESCRIPTION = "fb_description";

    /**
     * Created on the first getInstance() call and then reused.
     */
    private static FacebookHelper instance;

    /**
     * Dispatches forwarded activity results to the login callback and to whichever share callback
     * matches.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Only one login can be pending: a second login() before the first result replaces this
     * listener, so only the second caller hears back.
     */
    private ILoginListener mLoginListener;

    private IFeedListener mFeedListener;

    /**
     * The check outside the lock skips locking once the instance exists; the check inside the lock
     * stops two threads from each building an instance.
     */
    public static FacebookHelper getInstance() {
        if (instance == null) {
            synchronized (FacebookHelper.class) {
                if (instance == null) {
                    instance = new FacebookHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once because the class is a singleton, so this one login callback serves every login()
     * call.
     */
    private FacebookHelper() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                PnLog.d(TAG, "login onSuccess, userId: " + token.getUserId());
                // openId carries the user id and idToken carries the access token string.
                loginResult(true, token.getUserId(), token.getToken());
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "login onCancel");
                // Both cancel and error report failure with empty ids, and neither passes an error
                // message to the listener.
                loginResult(false, "", "");
            }

            @Override
            public void onError(FacebookException error) {
                PnLog.e(TAG, "login onError: " + error.getMessage());
                loginResult(false, "", "");
            }
        });
    }

    /**
     * The listener is cleared before it is called, so if the callback starts a new login, the new
     * listener is not wiped.
     */
    private void loginResult(boolean isSuccess, String openId, String idToken) {
        ILoginListener listener = mLoginListener;
        mLoginListener = null;
        if (listener != null) {
            listener.onLoginResult(isSuccess, openId, idToken, "");
        }
    }

    public void login(Activity activity, ILoginListener listener) {
        PnLog.v(TAG, "login()");
        mLoginListener = listener;
        // Only the public_profile permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void logout() {
        PnLog.v(TAG, "logout()");
        LoginManager.getInstance().logOut();
    }

    /**
     * Must be called from the host activity's onActivityResult; otherwise no login or share
     * callback ever fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void feedWithLink(Activity activity, String url, String content, IFeedListener listener) {
        PnLog.v(TAG, "feedWithLink() url: " + url);
        share(activity, new ShareLinkContent(Uri.parse(url), content), listener);
    }

    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener) {
        PnLog.v(TAG, "facebookFeedWithImage()");
        share(activity, new SharePhotoContent(bitmap), listener);
    }

    private void share(Activity activity, ShareContent content, IFeedListener listener) {
        // As with login, only the latest share caller gets a result.
        mFeedListener = listener;
        ShareDialog shareDialog = new ShareDialog(activity);
        // Each share registers a fresh callback on the shared CallbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PnLog.d(TAG, "share onSuccess, postId: " + result.getPostId());
                feedResult(true, "");
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "share onCancel");
                feedResult(false, "");
            }

            @Override
            public void onError(FacebookException error) {
                PnLog.e(TAG, "share onError: " + error.getMessage());
                // Only the error path passes a message; cancel reports failure with "".
                feedResult(false, error.getMessage());
            }
        });
        shareDialog.show(content);
    }

    /**
     * The same one-shot pattern as loginResult: read, clear, then notify.
     */
    private void feedResult(boolean isSuccess, String errorMsg) {
        IFeedListener listener = mFeedListener;
        mFeedListener = null;
        if (listener != null) {
            listener.onFeedResult(isSuccess, errorMsg);
        }
    }

    /**
     * The image goes to Instagram through the media store and a share Intent; whether it was
     * posted is not known.
     */
    public static void instagramFeed(Activity activity, Bitmap bitmap) {
        PnLog.v(TAG, "instagramFeed()");
        // insertImage saves the bitmap to the shared gallery under the title "share" and returns
        // its content URI string, or null when it fails.
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", null);
        if (path == null) {
            PnLog.e(TAG, "instagramFeed: image not saved, return");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        // setPackage limits the Intent to the Instagram app. If the app is missing, the failure is
        // only logged and the saved image stays in the gallery.
        intent.setPackage("com.instagram.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PnLog.e(TAG, "instagramFeed: Instagram is not installed");
        }
    }

    public String getVersion() {
        return FacebookSdk.getSdkVersion();
    }

    public void completedRegistration(Context context) {
        AppEventsLogger.newLogger(context).logEvent(EVENT_COMPLETED_REGISTRATION);
    }

    public void trackLevel(Context context, int level) {
        Bundle params = new Bundle();
        // The level is sent as a string, so level 5 becomes "5".
        params.putString(PARAM_LEVEL, String.valueOf(level));
        AppEventsLogger.newLogger(context).logEvent(EVENT_ACHIEVED_LEVEL, params);
    }

    /**
     * Logs the same level-achieved event as trackLevel, with an extra svrid value. A null level
     * goes through String.valueOf(Object) and is sent as "null".
     */
    public void trackAccount(Context context, String svrid, Integer level) {
        Bundle params = new Bundle();
        params.putString(PARAM_LEVEL, String.valueOf(level));
        params.putString("svrid", svrid);
        AppEventsLogger.newLogger(context).logEvent(EVENT_ACHIEVED_LEVEL, params);
    }

    public void evtCompletedTutorial(Context context) {
        AppEventsLogger.newLogger(context).logEvent(EVENT_COMPLETED_TUTORIAL);
    }

    public void evtUnlockedAchievement(Context context, String evtName) {
        Bundle params = new Bundle();
        params.putString(PARAM_DESCRIPTION, evtName);
        // The given name goes into the description parameter of the fixed achievement event.
        AppEventsLogger.newLogger(context).logEvent(EVENT_UNLOCKED_ACHIEVEMENT, params);
    }

    public void evtTrackTransferred(Context context, String evtName) {
        // The given name is itself the logged event name, with no parameters.
        AppEventsLogger.newLogger(context).logEvent(evtName);
    }
}
