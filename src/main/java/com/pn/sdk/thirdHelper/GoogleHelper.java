/*
 * Handles Google sign-in through static methods and one static pending listener. signIn() builds a
 * client, checks that its Intent can be handled, stores the listener and starts the activity for a
 * result. onActivityResult() then filters on RC_SIGN_IN, takes and clears the listener, and reads
 * the account from the returned Intent. signOut() builds a client without an id-token request and
 * only logs the outcome.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.utils.PnLog;

/**
 * Google sign-in. The host activity forwards every result to onActivityResult; only RC_SIGN_IN is
 * handled.
 */
public class GoogleHelper {

    private static final String TAG = "PnSDK GoogleHelper";

    /**
     * The request code that signIn() starts with and onActivityResult() filters on; other codes
     * are ignored there.
     */
    private static final int RC_SIGN_IN = 5102;

    /**
     * A second signIn() before a result replaces the first caller's listener.
     */
    private static ILoginListener mLoginListener;

    /**
     * params is the server client id the id token is asked for; when empty no id token is asked.
     */
    public static void signIn(Activity activity, String params, ILoginListener listener) {
        PnLog.v(TAG, "signIn() params: " + params);
        Intent signInIntent = getClient(activity, params).getSignInIntent();
        // When no activity can handle the sign-in Intent, the caller is told of the failure at
        // once and the listener is never stored.
        if (signInIntent.resolveActivity(activity.getPackageManager()) == null) {
            PnLog.e(TAG, "signIn: Google sign-in is not available, login failed");
            listener.onLoginResult(false, "", "", "");
            return;
        }
        mLoginListener = listener;
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private static GoogleSignInClient getClient(Activity activity, String serverClientId) {
        // DEFAULT_SIGN_IN asks for the basic profile. An id token is requested only for a
        // non-empty server client id, so with "" the account's getIdToken() is null.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (!TextUtils.isEmpty(serverClientId)) {
            builder.requestIdToken(serverClientId);
        }
        return GoogleSignIn.getClient(activity, builder.build());
    }

    public static void signOut(Activity activity) {
        PnLog.v(TAG, "signOut()");
        // An empty server client id is enough here, because signing out needs no id token.
        getClient(activity, "").signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                PnLog.d(TAG, "signOut complete: " + task.isSuccessful());
            }
        });
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        PnLog.d(TAG, "onActivityResult resultCode: " + resultCode);
        // Clearing the listener before use means a second result with the same code, arriving
        // without a new signIn(), is logged and dropped.
        ILoginListener listener = mLoginListener;
        mLoginListener = null;
        if (listener == null) {
            PnLog.e(TAG, "mLoginListener is null, return");
            return;
        }
        // resultCode is only logged; success is decided by the task read from the returned Intent.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            PnLog.d(TAG, "signIn success, id: " + account.getId());
            // The idToken may be null when signIn() was given no server client id.
            listener.onLoginResult(true, account.getId(), account.getIdToken(), "");
        } else {
            PnLog.e(TAG, "signIn failed: " + task.getException());
            listener.onLoginResult(false, "", "", "");
        }
    }
}
