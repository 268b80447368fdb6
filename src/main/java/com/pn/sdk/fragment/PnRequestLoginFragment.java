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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider sign-in page: each finished page gets PnSDKEntry with the provider, openid and extra.
 */
public class PnRequestLoginFragment extends BaseFragment {

    private final String TAG = "PnSDK PnRequestLoginFragment ";

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(new JsApi(getLifecycleActivity(), this), "PnSDKNative");
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null) {
            PnLog.e(TAG, "onViewCreated getArguments is null!");
            return;
        }
        final String url = getArguments().getString("url");
        final String provider = getArguments().getString("provider");
        final String openid = getArguments().getString("openid");
        final String extra = getArguments().getString("extra");

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                PnLog.i(TAG, "onPageFinished：url: " + url);

                JSONObject obj = new JSONObject();
                String params = "";
                try {
                    obj.put("provider", provider);
                    obj.put("openid", openid);
                    obj.put("extra", extra);
                    params = obj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsMethodName = "javascript:PnSDKEntry(" + params + ")";
                PnLog.d(TAG, ">>jsMethodName: " + jsMethodName);
                JsUtils.executeMain(new CallJsThread(webView, jsMethodName));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "requestLogin, onPageStarted:  " + url);
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }
        });
        PnLog.d(TAG, "loadurl: " + url);
        pnWebview.loadUrl(url);
    }
}
