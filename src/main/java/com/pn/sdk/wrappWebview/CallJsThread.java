package com.pn.sdk.wrappWebview;

import android.webkit.WebView;

import com.pn.sdk.utils.PnLog;

/**
 * Loads a "javascript:" text into a web view; run it on the main thread (JsUtils.executeMain).
 */
public class CallJsThread implements Runnable {

    private static final String TAG = "PnSDK CallJsThread";

    private final WebView webView;
    private final String js;

    public CallJsThread(WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public void run() {
        if (webView == null) {
            PnLog.e(TAG, "webView is null, skip: " + js);
            return;
        }
        webView.loadUrl(js);
    }
}
