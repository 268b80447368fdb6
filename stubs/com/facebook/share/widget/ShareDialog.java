// Stand-in for the Facebook SDK share dialog: the content goes to the Facebook app by an Intent for result; its reply becomes the share result, no app answers an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final String TAG = "Facebook stand-in";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String ACTION_SHARE = "com.facebook.share.action.SHARE";
    public static final int REQUEST_CODE = 5104;
    /** Extras of the reply Intent (RESULT_OK): the post id, or an error message. */
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> shareCallback) {
        callback = shareCallback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Log.d(TAG, "share result " + resultCode);
                if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    shareCallback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK) {
                    shareCallback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                } else {
                    shareCallback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(FACEBOOK_PACKAGE);
        content.writeTo(intent);
        // Unlike the Facebook SDK, which can fall back to a web share dialog, this stub reports an
        // error through the callback when the Facebook app cannot take the Intent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.d(TAG, "share: Facebook is not installed");
            if (callback != null) {
                callback.onError(new FacebookException("Facebook is not installed"));
            }
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
