/*
 * Shows the login page in the shared WebView layout with a transparent background and the
 * PnSDKNative bridge, and sets up the mobile-auth helper only when the "atauth" provider is
 * present. The overlay is hidden on view creation, a client keeps it in step with each page start,
 * and the URL from the arguments is loaded. Back presses are never passed to PnBackHandlerHelper.
 */
package com.pn.sdk.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

public class PnLoginFragment extends BaseFragment {

    private final String TAG = "PnSDK PnLoginFragment ";

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        PnLog.d(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        pnWebview.setBackgroundColor(Color.TRANSPARENT);


        //配置阿里SDK
        if (PnUtils.containProvider("atauth")) {
            // Only the instance creation matters here; the returned helper is not kept.
            AliMobileLoginHelper.getInstance(getContext(), null, Api.getAliAuthSdkinfo());
        }

        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //在登录页隐藏浮层
        setHiddenClose(true);
        if (getArguments() != null) {

            final String url = getArguments().getString("url");
            PnLog.d(TAG, "loadurl: " + url);
            // Replaces the base client, so link loads no longer go through
            // shouldOverrideUrlLoadingInner.
            pnWebview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.d(TAG, "login, onPageStarted:  " + url);
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }
            });
            pnWebview.loadUrl(url);
        } else {
            PnLog.e(TAG, "onViewCreated getArguments is null!");
        }
    }

    //屏蔽返回按钮
    @Override
    public boolean onBackPressed() {
        // Always returns false, the value the base class returns when it does not intercept,
        // skipping both the canBack check and PnBackHandlerHelper.
        return false;
    }


}
