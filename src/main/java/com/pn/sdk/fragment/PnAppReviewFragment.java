/*
 * Shows a review page in the shared WebView layout with the PnSDKNative JavaScript bridge. When
 * arguments are present it installs a client that updates the close overlay on each page start
 * and, when each page finishes, calls the page's PnSDKEntry function with srvid, nickname, version
 * and extra from the arguments packed into one JSON object. Without arguments nothing is loaded.
 */
package com.pn.sdk.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class PnAppReviewFragment extends BaseFragment{

    private final String TAG = "PnSDK PnAppReviewFragment ";

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        // The bridge is registered before any page loads, so scripts on the first page can already
        // reach PnSDKNative.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Final locals so the anonymous client below can read them on every page finish.
        final String url, srvid, nickname, version, extra;
        if (getArguments() != null) {
            url = getArguments().getString("url");
            srvid = getArguments().getString("srvid");
            nickname = getArguments().getString("nickname");
            version = getArguments().getString("version");
            extra = getArguments().getString("extra");

            // Replaces the client set by the base class, so links then follow the default WebView
            // handling instead of shouldOverrideUrlLoadingInner.
            pnWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    PnLog.i(TAG, "onPageFinished：url: " + url);

                    JSONObject obj = new JSONObject();
                    String params = "";
                    try {
                        // JSONObject.put with a null value drops the key, so missing arguments are
                        // simply absent; extra is passed as a plain string, not parsed. Example:
                        // srvid "s1", nickname "n", version missing, extra "x" gives
                        // {"srvid":"s1","nickname":"n","extra":"x"}.
                        obj.put("srvid", srvid);
                        obj.put("nickname", nickname);
                        obj.put("version", version);
                        obj.put("extra", extra);
                        params = obj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If building the JSON failed, params stays empty and the call becomes
                    // PnSDKEntry() with no argument.
                    String jsMethodName = "javascript:PnSDKEntry(" + params + ")";
                    PnLog.d(TAG, ">>jsMethodName: " + jsMethodName);
                    // Runs after every finished page, including later navigations, not just the
                    // first load.
                    JsUtils.executeMain(new CallJsThread(webView, jsMethodName));

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.d(TAG, "appReview, onPageStarted:  " + url);

                    // Overlay visibility is updated before the default handling of the page start.
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }
            });
            PnLog.d(TAG, "loadurl: " + url);
            pnWebview.loadUrl(url);
        }
    }
}
