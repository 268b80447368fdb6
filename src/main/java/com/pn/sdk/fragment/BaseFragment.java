/*
 * Provides the shared base for the SDK's web-page fragments. Subclasses create pnWebview in
 * onCreateView, and onViewCreated here gives it a WebViewClient that sends link loads through
 * shouldOverrideUrlLoadingInner. A subclass that calls super.onViewCreated and then sets its own
 * client replaces that routing. Links that are not http or https go to other apps, and intent:
 * links first try to launch the named package. The close overlay (btnLayout) and close button
 * (closeBtn) are found in the host activity's decor view, and canBack follows the overlay's
 * visibility to decide whether back presses pass through. onDestroy stops and blanks the WebView
 * and may re-run the anti-addiction check.
 */
package com.pn.sdk.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.backHandler.IFragmentBackHandler;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.Arrays;
import java.util.List;

public abstract class BaseFragment extends Fragment implements IFragmentBackHandler {

    private final static String TAG = "PnSDK BaseFragment";

    /**
     * Set by whoever creates the fragment; this class only stores and returns it.
     */
    protected SingleFragmentManager singleFragmentManager;
    protected PnWebView pnWebview;
    /**
     * Set by setHiddenClose and reset to false on a page load error; only read back through
     * isHiddenClose.
     */
    private boolean hiddenClose = false; //是否隐藏关闭按钮
    /**
     * Last value given to setShowCloseLayout: true while the overlay is shown, and then
     * onBackPressed lets the press through.
     */
    private boolean canBack = false;
    /**
     * Schemes the WebView keeps loading itself; the URL's scheme is compared exactly as written,
     * with equals.
     */
    private List<String> HTTP_SCHEMES = Arrays.asList("http", "https");
    /**
     * 是否开启了防沉迷功能
     */
    public boolean openedAddiction;
    /**
     * Becomes true in onStop and false in onPause, so it stays true while stopped and through a
     * resume until the next pause.
     */
    private boolean leftScreen = false;
    /**
     * Plain holder for callers of getTempAction/setTempAction; empty until set.
     */
    private String tempAction = "";


    public void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.singleFragmentManager = singleFragmentManager;
    }


    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    // True once the activity was left for another screen (e.g. the settings page) and is back.
    public boolean isClose() {
        return leftScreen;
    }

    public String getTempAction() {
        return tempAction;
    }

    public void setTempAction(String tempAction) {
        this.tempAction = tempAction;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause always runs before onStop, so this reset comes first and onStop then sets the
        // flag.
        leftScreen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        leftScreen = true;
    }


    /**
     * 获取webview
     */
    public PnWebView getPnWebview() {
        return pnWebview;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PnLog.d(TAG, "onCreateView()");
        // Default client for every subclass; it stays in effect only until a subclass installs its
        // own.
        pnWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                PnLog.d(TAG, "页面加载发生错误1");
                // Only the flag is reset; the overlay's visibility is not changed here.
                hiddenClose = false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // With no request or no URL the empty string reaches the inner check, which then
                // returns false.
                String url = "";
                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }
                PnLog.d(TAG, "shouldOverrideUrlLoading url=" + (request != null ? request.getUrl().toString() : ""));
                boolean rtn = shouldOverrideUrlLoadingInner(view, url);
                // A true result means the link was handled outside the WebView; otherwise the
                // default client decides.
                if (rtn) {
                    return rtn;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }

            }
        });
    }

    /**
     * webview加载url之前会调用，返回`true`: Android停止解析该URL，返回`false`: Android继续解析该URL
     *
     * @param webView
     * @param url
     * @return
     */
    protected boolean shouldOverrideUrlLoadingInner(WebView webView, String url) {

        // An empty URL, or one Uri.parse cannot give, falls to return false and the WebView loads
        // it normally.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                // For intent: URIs the package the intent names, else the host, is treated as a
                // package name, and that package's launch activity is started. The parsed intent
                // is only checked for null, never started.
                if ("intent".equals(uri.getScheme())) {
                    // A malformed intent: URI throws from parseUri; it is caught and logged, and
                    // the code then falls through to the scheme check below.
                    try {
                        //intent scheme start with "intent" will crash with "java.lang.RuntimeException: Unknown scheme"
                        Intent intent = Intent.parseUri(uri.toString(),
                                Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            PackageManager packageManager = getActivity().getPackageManager();
                            String packName = TextUtils.isEmpty(intent.getPackage()) ? uri.getHost() : intent.getPackage();
                            if (!TextUtils.isEmpty(packName)) {
                                PnLog.d(TAG, "packName: " + packName);
                                Intent appIntent = packageManager
                                        .getLaunchIntentForPackage(packName);
                                // If the package has no launch intent, control drops to the scheme
                                // check, and since "intent" is not http(s) the raw URL is handed
                                // to startUrl.
                                if (appIntent != null) {
                                    getActivity().startActivity(appIntent);
                                    return true;
                                } else {
                                    PnLog.d(TAG, packName + "not install!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        PnLog.e(TAG, "parse intent has exception!");
                        e.printStackTrace();
                    }
                }
                // Any other scheme (tel:, mailto:, or an intent: whose app was not found) goes to
                // an ACTION_VIEW intent, and true is returned even if no app accepts it, so the
                // WebView never tries to load it.
                if (!HTTP_SCHEMES.contains(uri.getScheme())) {
                    startUrl(getActivity(), url, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 启动url
     *
     * @param context
     * @param url
     */
    public static void startUrl(Context context, String url, boolean isNewTask) {
        // Static helper that does nothing for a null context or empty URL; a failed start, such as
        // no app for the URL, is caught and only logged, so callers get no failure signal.
        PnLog.d(TAG, "startUrl , url: " + url + " isNewTask:" + isNewTask);
        if (context != null && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (isNewTask) {
                    // NEW_TASK lets a non-Activity context start the activity;
                    // shouldOverrideUrlLoadingInner always passes true.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                PnLog.d(TAG, "startUrl , has exception");
                e.printStackTrace();
            }

        }
    }


    /**
     * Returns true as soon as one activity that resolves the intent with MATCH_DEFAULT_ONLY
     * belongs to package pkg; false if none match or the list is empty.
     */
    public static boolean hasActivity(Context context, Intent intent, String pkg) {
        List<ResolveInfo> lists = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : lists) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            if (packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }

    /**
     * 控制关闭按钮显示隐藏
     *
     * @param hidden
     */
    public void setHiddenClose(final boolean hidden) {
        // The flag is stored at once, but the overlay change is posted to the UI thread, so this
        // can be called from a non-UI thread such as a JavaScript bridge call; hidden=true calls
        // setShowCloseLayout(false), which also sets canBack to false.
        hiddenClose = hidden;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShowCloseLayout(!hidden);
                }
            });
        } else {
            PnLog.e(TAG, "setHiddenClose(), getActivity is null!");
        }

    }

    @Override
    public void onDestroy() {
        PnLog.v(TAG, "onDestroy onClearWebview , clear webview!");
        // After base cleanup, the anti-addiction check is re-run only when openedAddiction was set
        // on this fragment.
        super.onDestroy();
        if (openedAddiction) {
            PnLog.d(TAG, "AntiAddiction , openedAddiction is true!");
            //检查是否重启防沉迷
            PnApplication.checkRestartAntiAddiction();
        }
        if (pnWebview != null) {
            // Loading stops and the client is detached first, so no further page callbacks reach
            // this fragment; history and cache (including disk files) are cleared, a blank page
            // replaces the content, and the reference is dropped so later getPnWebview calls
            // return null.
            pnWebview.stopLoading();
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview = null;
        }

    }

    /**
     * 加载url时，显示或隐藏关闭按钮
     * 1.加载本地页面（file://），不显示浮层
     * 2.加载其他页面，显示浮层
     * <p>
     * url中含有disable_close_btn时隐藏关闭按钮，否则显示
     */
    public void showCloseBtnLayout(String url) {
        // Subclasses call this from onPageStarted, so it runs for every page start, redirects
        // included.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PnLog.d(TAG, "showCloseBtnLayout , url: " + url);

        Window parentWindow = getActivity().getWindow();
        if (parentWindow == null) {
            PnLog.e(TAG, "showCloseBtnLayout() , window is null , return!");
            return;
        }
        View parentView = parentWindow.getDecorView();
        if (parentView == null) {
            PnLog.e(TAG, "showCloseBtnLayout() , parentView is null , return!");
            return;
        }
        if (!TextUtils.isEmpty(url) && url.contains("file://")) {
            PnLog.d(TAG, "加载本地页面，不显示关闭按钮: " + url);
            setShowCloseLayout(false);
        } else {
            PnLog.d(TAG, "加载url  默认显示软按钮");
            // Other pages always show the overlay, then the close button inside it is tuned
            // separately.
            setShowCloseLayout(true);
            View closeView = parentView.findViewById(R.id.closeBtn);
            if (closeView == null) {
                PnLog.e(TAG, "showCloseBtnLayout() , closeView is null , return!");
                return;
            }
            if (url.contains("disable_close_btn")) {
                closeView.setVisibility(View.INVISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显隐web浮层
     *
     * @param canBack
     */
    public void setShowCloseLayout(boolean canBack) {
        // canBack is stored before any lookup, so back-press behaviour changes even when the
        // activity, window or overlay view is missing and the method returns early.
        this.canBack = canBack;
        PnLog.v(TAG, "setShowCloseLayout(" + canBack + ") ");
        if (getActivity() == null) {
            PnLog.e(TAG, "setShowCloseLayout() , getActivity() is null,return!");
            return;
        }
        Window parentWindow = getActivity().getWindow();
        if (parentWindow == null) {
            PnLog.e(TAG, "setShowCloseLayout() , window is null,return!");
            return;
        }
        View parentView = parentWindow.getDecorView();
        if (parentView == null) {
            PnLog.e(TAG, "setShowCloseLayout() , decorView is null,return!");
            return;
        }
        View closeLayout = parentView.findViewById(R.id.btnLayout);
        if (closeLayout == null) {
            PnLog.e(TAG, "setShowCloseLayout() , closeView is null,return!");
            return;
        }
        if (!canBack) {
            // GONE removes the overlay from layout entirely, unlike the INVISIBLE used for the
            // close button.
            closeLayout.setVisibility(View.GONE);
            PnLog.v(TAG, "setShowCloseLayout()  closeView GONE");
        } else {
            closeLayout.setVisibility(View.VISIBLE);
            PnLog.d(TAG, "setShowCloseLayout()  closeView VISIBLE");
        }
    }


    /**
     * 重新加载
     *
     * @param url
     */
    public void setReplaceUrl(String url) {
        PnLog.d(TAG, "**--setReplaceUrl()--** " + url);
        // Loads into the same WebView, so the currently installed client's callbacks run for the
        // new page.
        pnWebview.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        // While the overlay is shown the press is not intercepted; otherwise handling is delegated
        // to PnBackHandlerHelper with this fragment.
        if (canBack) {
            return false; //不拦截
        } else {
            return PnBackHandlerHelper.handleBackPress(this);
        }
    }
}
