/*
 * Sends the user to the system page where this app's notifications can be switched on, using the
 * context held in PnApplication.mPnApplication.
 */
package com.pn.sdk.firebase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class FirebaseHelper {

    private static final String TAG = "PnSDK FirebaseHelper";

    /**
     * Opens this app's notification settings (the app details page before Android 8).
     */
    public static void goNotifactionSetting() {
        Context context = PnApplication.mPnApplication;
        PnLog.v(TAG, "goNotifactionSetting()");
        Intent intent = new Intent();
        // Android 8 (API 26) added a per-app notification settings screen that takes the package
        // as an extra; older versions only have the app details page, addressed by a package: uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // Lets startActivity work from a context that is not an activity; without the flag such a
        // start throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
