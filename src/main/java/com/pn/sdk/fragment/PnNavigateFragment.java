/*
 * Hosts a general web page with the PnSDKNative bridge and lets the page upload files. After each
 * page finishes, it calls PnSDKEntry with the type argument and a JSON object made from srvid,
 * nickname, version and the top-level keys of the extra JSON. A file chooser request from the page
 * stores the WebView callback, opens the system picker, and onActivityResult answers and clears
 * that callback. onDestroy runs the base WebView cleanup and then drops the bridge.
 */
package com.pn.sdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PnNavigateFragment extends BaseFragment {

    private final String TAG = "PnSDK PnNavigateFragment ";

    private ValueCallback<Uri> uploadMessage;
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Pending callback from onShowFileChooser; it is answered and cleared in
     * onActivityResultAboveL.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private JsApi jsApi;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = rootView.findViewById(R.id.pnWebview);
        // Kept in a field so onDestroy can release it; the extra true argument is passed only by
        // this fragment.
        jsApi = new JsApi(getActivity(), this, true );
        pnWebview.addJavascriptInterface(jsApi, "PnSDKNative");
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returns before any client is set or URL loaded, leaving the base client in place.
        if (getArguments() == null) {
            PnLog.e(TAG, "获取支付参数失败，return");
            return;
        }
        final String url = getArguments().getString("url");
        final String type = getArguments().getString("type");
        final String srvid = getArguments().getString("srvid");
        final String nickname = getArguments().getString("nickname");
        final String version = getArguments().getString("version");
        final String extra = getArguments().getString("extra");

        pnWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                PnLog.i(TAG, "onPageFinished：url: " + url);

                JSONObject obj = new JSONObject();
                String params = "";
                try {
                    obj.put("srvid", srvid);
                    obj.put("nickname", nickname);
                    obj.put("version", version);
                    // extra中的键值平铺到参数中
                    if (!TextUtils.isEmpty(extra)) {
                        JSONObject extraJson = new JSONObject(extra);
                        Iterator<String> it = extraJson.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = extraJson.getString(key);
                            obj.put(key, value);
                            PnLog.d(TAG, "extra key: " + key + " value: " + value);

                        }
                    }
                    params = obj.toString();
                } catch (JSONException e) {
                    // If extra is not valid JSON, the object is still sent with whatever keys were
                    // added before the error.
                    params = obj.toString();
                    e.printStackTrace();
                }
                // type is placed inside single quotes as is; a null type becomes the text 'null'.
                String jsMethodName = "javascript:PnSDKEntry('" + type + "'," + params + ")";
                PnLog.d(TAG, type + ">>jsMethodName: " + jsMethodName);
                JsUtils.executeMain(new CallJsThread(webView, jsMethodName));

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "navigate, onPageStarted:  " + url);
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);

            }
        });

        pnWebview.setWebChromeClient(new WebChromeClient() {
            // Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will answer this callback, so it must
                // be answered once the picker returns.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });
        pnWebview.loadUrl(url);
    }//onViewCreated()


    /**
     * 打开系统内容选择器
     */
    private void openImageChooserActivity() {
        // Any MIME type is allowed, limited to content that can be opened as a stream; the page's
        // chooser parameters are not applied.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        PnLog.i(TAG, "onActivityResult");

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return;
            }
            // Null when the picker was cancelled or returned no intent; this value only feeds the
            // older single-Uri callback.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            // The array callback takes priority, and each callback is cleared after use.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null, which answers the page with no
        // files.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When both a clip list and a data URI come back, the single data URI replaces the
                // list.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // Answered on every path, then cleared so the next chooser request starts clean.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropped after the base class has already released the WebView.
        jsApi = null;
    }
}
