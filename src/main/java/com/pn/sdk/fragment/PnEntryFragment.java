/*
 * Base for SDK pages whose script is started by a call. onCreateView inflates the shared webview
 * layout and exposes the bridge from newJsApi as PnSDKNative, and onViewCreated loads the url from
 * the arguments. Each time a page finishes, the client gets the argument text from the subclass's
 * entryArgs and runs PnSDKEntry with it through JsUtils.executeMain and a CallJsThread. Subclasses
 * differ only in those arguments and, for payment, in the bridge.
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

import org.json.JSONException;

/**
 * A page of the bundle's url: each finished page gets PnSDKEntry with the arguments of entryArgs.
 */
public abstract class PnEntryFragment extends BaseFragment {

    private final String TAG = "PnSDK " + getClass().getSimpleName() + " ";

    /** What PnSDKEntry is called with, from the fragment's arguments: "{…}" or "'type',{…}". */
    protected abstract String entryArgs(@NonNull Bundle args) throws JSONException;

    /** The page's bridge; the payment page's runs in billing mode. */
    protected JsApi newJsApi() {
        return new JsApi(getActivity(), this);
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        // Registered before loadUrl, because a webview exposes a newly added interface only to
        // pages loaded after the call.
        pnWebview.addJavascriptInterface(newJsApi(), "PnSDKNative");
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments there is no url, so the view stays blank and no client is set.
        if (args == null) {
            PnLog.e(TAG, "onViewCreated getArguments is null!");
            return;
        }
        final String url = args.getString("url");

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                PnLog.i(TAG, "onPageFinished：url: " + url);

                // If entryArgs throws, params stays empty and the page gets
                // javascript:PnSDKEntry() with no arguments.
                String params = "";
                try {
                    params = entryArgs(args);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // E.g. a wait page with msg "Loading" and seconds 5 gets
                // javascript:PnSDKEntry({"msg":"Loading","seconds":5}).
                String jsMethodName = "javascript:PnSDKEntry(" + params + ")";
                PnLog.d(TAG, ">>jsMethodName: " + jsMethodName);
                JsUtils.executeMain(new CallJsThread(webView, jsMethodName));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "onPageStarted:  " + url);
                // Runs before the page loads, so each started url decides the close layout.
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }
        });
        PnLog.d(TAG, "loadurl: " + url);
        pnWebview.loadUrl(url);
    }
}
