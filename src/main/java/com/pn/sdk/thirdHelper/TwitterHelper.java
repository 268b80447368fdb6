/*
 * Builds one share Intent aimed at the Twitter app, attaching the image through the media store
 * when possible, and falls back to a web tweet page that carries only the text and the link.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.pn.sdk.utils.PnLog;

import java.net.URL;

/**
 * Twitter sharing through the Twitter app's share Intent, or the browser's tweet page when the app
 * is not there (text and link only).
 */
public class TwitterHelper {

    private static final String TAG = "PnSDK TwitterHelper";

    public static void feedWithImage(Activity activity, String text, URL shareUrl, Bitmap bitmap) {
        PnLog.v(TAG, "feedWithImage() text: " + text + " shareUrl: " + shareUrl);
        // A null URL turns into "", so it adds nothing to the text.
        String link = shareUrl == null ? "" : shareUrl.toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.twitter.android");
        // A null text sends just the link; otherwise the two are joined with a space and trimmed,
        // so "hi" with no link gives "hi".
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? link : (text + " " + link).trim());
        intent.setType("text/plain");
        // If saving the image fails, the Intent stays text/plain and only the text is shared.
        if (bitmap != null) {
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", null);
            if (path != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                intent.setType("image/*");
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PnLog.d(TAG, "Twitter is not installed, open the web page");
            // The query builder encodes the text and the link; the image is dropped on this path.
            Uri web = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text == null ? "" : text)
                    .appendQueryParameter("url", link)
                    .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, web));
        }
    }
}
