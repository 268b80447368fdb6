/*
 * Opens the host app's store listing through a market: Intent, falling back to the web listing
 * page when no app handles that scheme.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.utils.PnLog;

/**
 * Opens the app's store page, or its web page when no store app takes it.
 */
public class StoreReviewHelper {

    private static final String TAG = "PnSDK StoreReviewHelper";

    public static void openStoreReview(Activity activity) {
        String packageName = activity.getPackageName();
        PnLog.v(TAG, "openStoreReview() " + packageName);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            PnLog.d(TAG, "no store app, open the web page");
            // The fallback is not wrapped in a try, so if nothing handles the web Intent either,
            // ActivityNotFoundException reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
