/*
 * Plain webview page for the url in the arguments. onCreateView inflates the shared layout and
 * exposes a JsApi bridge as PnSDKNative, and onViewCreated sets a client and loads the url. Unlike
 * PnEntryFragment, it calls no entry function when a page finishes. Each started page updates the
 * close layout, and each navigation is first offered to BaseFragment's
 * shouldOverrideUrlLoadingInner.
 */
package com.pn.sdk.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;

/**
 * Shows any url. The close layout follows showCloseBtnLayout, and non-web schemes keep the
 * routing of shouldOverrideUrlLoadingInner.
 */
public class PnWebviewFragment extends BaseFragment {

    private final String TAG = "PnSDK PnWebviewFragment ";

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is no url, so nothing is loaded and no client is set.
        if (getArguments() == null) {
            PnLog.e(TAG, "onViewCreated getArguments is null!");
            return;
        }
        final String url = getArguments().getString("url");

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "webview, onPageStarted:  " + url);
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or a null url becomes "", so the inner routing always gets a
                // string.
                String target = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                // If the inner routing takes the url, true stops the webview from loading it.
                // Otherwise the default client answers false and the webview loads the url itself.
                return shouldOverrideUrlLoadingInner(view, target) || super.shouldOverrideUrlLoading(view, request);
            }
        });
        PnLog.d(TAG, "loadurl: " + url);
        pnWebview.loadUrl(url);
    }
}
