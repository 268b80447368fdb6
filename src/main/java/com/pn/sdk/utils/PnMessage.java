/*
 * Shows short toasts of plain or translated text, moving each toast onto the main thread so
 * callers may be on any thread; the translated forms look the key up through PnUtils, so an
 * unknown key is shown as the key itself.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsUtils;

/**
 * Toasts on the main thread; empty text shows nothing.
 */
public class PnMessage {

    private static final String TAG = "PnSDK PnMessage";

    public static void showMessage(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        PnLog.d(TAG, "showMessage: " + msg);
        // executeMain runs the toast at once on the main thread, otherwise posts it, so a toast
        // asked for from a worker appears a little later.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PnApplication.mPnApplication, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessageTranslate(String key) {
        showMessage(PnUtils.getTextTranslate(key));
    }

    public static void showMessageTranslate(String key, String arg) {
        // arg fills {0} in the translated text.
        showMessage(PnUtils.getTextTranslate(key, new String[]{arg}));
    }
}
