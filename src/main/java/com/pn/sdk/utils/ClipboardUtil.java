/*
 * Reads and writes plain clipboard text, running each operation through JsUtils.executeMain so the
 * clipboard is touched on the main thread. The read hands its result to a callback instead of
 * returning it.
 */
package com.pn.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pn.sdk.wrappWebview.JsUtils;

/**
 * Clipboard access, on the main thread.
 */
public class ClipboardUtil {

    private static final String TAG = "PnSDK ClipboardUtil";

    public interface ClipboardCallback {
        void invoke(String text);
    }

    /** Hands the clipboard's text ("" when there is none) to the callback. */
    public static void getClipboardText(final Context context, final ClipboardCallback callback) {
        // The callback is invoked from inside this runnable, so the result arrives on the thread
        // executeMain runs it on.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                String text = "";
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // A missing clipboard service, no clip, an empty clip or a null text all leave the
                // result as "".
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        // Only the first item is read, and coerceToText turns a non-text item,
                        // such as a URI, into text.
                        CharSequence cs = clip.getItemAt(0).coerceToText(context);
                        if (cs != null) {
                            text = cs.toString();
                        }
                    }
                }
                PnLog.d(TAG, "getClipboardText: " + text);
                if (callback != null) {
                    callback.invoke(text);
                }
            }
        });
    }

    public static void setClipboardText(final Context context, final String text) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // Replaces the current clip with plain text under the label "pnsdk"; nothing
                    // happens if the clipboard service is missing.
                    cm.setPrimaryClip(ClipData.newPlainText("pnsdk", text));
                    PnLog.d(TAG, "setClipboardText: " + text);
                }
            }
        });
    }
}
