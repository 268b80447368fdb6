// Stand-in for the Google sign-in client: its sign-in Intent goes to Google Play services; sign-out forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String GMS_PACKAGE = "com.google.android.gms";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.action.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(GMS_PACKAGE);
        intent.putExtra("server_client_id", options.serverClientId);
        return intent;
    }

    public Task<Void> signOut() {
        Log.d(GoogleSignIn.TAG, "signOut");
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
