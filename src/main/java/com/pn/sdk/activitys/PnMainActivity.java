/*
 * Shows one of the SDK's web pages as a fragment inside frameLayout, chosen by the "type" extra of
 * the launching intent. Each page gets a new SingleFragmentManager and a Bundle holding a page url
 * plus the intent extras that page needs. An intent with no known type is checked for a "pnsdk"
 * deep link, and otherwise falls back to the login page. The SMS login page waits for onResume so
 * that an intent delivered through onNewIntent can reach it. Back presses go through
 * PnBackHandlerHelper and then onBackEvent, which walks webview history, asks before exiting, or
 * finishes the activity.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnSmsFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;

public class PnMainActivity extends BaseActivity {
    private final String TAG = "PnSDK PnMainActivity";

    /**
     * Taken from pn_activity_main in onCreate; frameLayout is the container handed to every
     * SingleFragmentManager this activity creates.
     */
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    /**
     * Either button may be absent from the layout, so onCreate attaches listeners only after a
     * null check.
     */
    Button backBtn,closeBtn;
    /**
     * Kept so the receiver is registered only once across repeated onResume calls and can be
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Matched against the "type" extra in onCreate; TYPE_USERCENTER and TYPE_BUGREPORT both open
     * the navigate page.
     */
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_USERCENTER = "userCenter";
    public static final String TYPE_BUGREPORT = "bugReport";
    public static final String TYPE_OPEN_SERVICE = "openService";
    public static final String TYPE_STOREREVIEW = "storereview";
    public static final String TYPE_APP_REVIEW = "appreview";
    public static final String TYPE_OPEN_URL = "openUrl";

    // 请求登录
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";
    /**
     * Not shown in onCreate: onResume opens the SMS page and then removes the "type" extra.
     */
    public static final String TYPE_REQUEST_SMS_LOGIN = "requestSmsLogin";

    public PnMainActivity() {
    }

    /**
     * Only delegates to super, so no state beyond the default is saved.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pn_activity_main);
        frameLayout = findViewById(R.id.frameLayout);
        btnLayout = findViewById(R.id.btnLayout);
        backBtn = findViewById(R.id.backBtn);
        closeBtn = findViewById(R.id.closeBtn);

        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG, "点击返回按钮");
                    // Uses the same path as the hardware back key, so webview history and the exit
                    // confirmation apply here too.
                    onBackPressed();
                }
            });
        }

        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only the fragment now shown in frameLayout is closed, and only a
                            // BaseFragment offers the SingleFragmentManager needed to remove it.
                            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);

                            if (curFragment != null) {
                                if (curFragment instanceof BaseFragment) {
                                    BaseFragment baseFragment=(BaseFragment) curFragment;
                                    PnLog.v(TAG, "closeBtn , close start...");

                                    SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                    if (singleFragmentManager != null) {
                                        PnLog.d(TAG, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());

                                        singleFragmentManager.removeFragment(baseFragment);

                                        PnLog.d(TAG, "closeBtn , after, fragments num:" + singleFragmentManager.getFragmentNum());
                                        // When removal leaves no fragments, for example one before
                                        // and zero after, the activity is finished rather than
                                        // left with an empty container.
                                        if (singleFragmentManager.getFragmentNum() == 0) {
                                            PnLog.v(TAG, "closeBtn , close 关闭页面");
                                            singleFragmentManager.finishActivity();
                                        }
                                    }

                                    PnLog.d(TAG, "closeBtn , close end.");
                                } else {
                                    PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                                }
                            } else {
                                PnLog.e(TAG, "curFragment is null , return!");
                            }
                        }
                    });
                }
            });
        }


        // Every matched branch returns, so exactly one page is shown; a null intent, an unknown
        // type without a pnsdk deep link, or a missing type all reach initLoginFragment.
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");

            // 支付
            if (TextUtils.equals(type, TYPE_PAYMENT)) {
                initPaymentFragment();
                return;
            }
            // 用户中心
            else if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {
                initNavigateFragment();
                return;
            }
            else if (TextUtils.equals(type, TYPE_OPEN_SERVICE)) {
                initServiceFragment();
                return;
            }
            else if (TextUtils.equals(type, TYPE_STOREREVIEW)) {
                initStorereviewFragment();
                return;
            }
            else if (TextUtils.equals(type, TYPE_APP_REVIEW)) {
                initAppReviewFragment();
                return;
            }
            else if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)) {
                requestLoginFragment();
                return;
            }
            else if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                // 短信登录页面在 onResume 中显示
                return;
            }
            else if (TextUtils.equals(type, TYPE_OPEN_URL)) {
                openUrlFragment();
                return;
            }
            else {
                // Deep link handling: only the scheme decides; the host is logged but not checked.
                PnLog.d(TAG, "--dataString--: " + intent.getDataString());
                // deeplink
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    String host = data.getHost();

                    PnLog.d(TAG, "--scheme--: " + scheme);
                    PnLog.d(TAG, "--host--: " + host);

                    if (TextUtils.equals(scheme, "pnsdk")) {
                        PnLog.d(TAG, "start launchIntent by deeplink!");
                        // Starts the host app's launch activity and forwards the link's action,
                        // then finishAffinity closes this activity together with the activities
                        // below it that share its affinity.
                        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        startActivity(launchIntent);

                        // 处理 deeplink 事件
                        parseAction(data.toString());
                        finishAffinity();
                        return;
                    }
                }
            }
        }

        initLoginFragment();
    }

    private void parseAction(String uriStr) {
        PnLog.v(TAG,"**--parseAction()--**");
        if(TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG,"parseAction,uriStr is empty,return");
            return;
        }

        // A cheap substring test on the raw text before parsing; the words may also match outside
        // the query, in which case getQueryParameter can return null and the action check below
        // fails.
        if(uriStr.contains("action") && uriStr.contains("productIdentifier")) {
            Uri uri = Uri.parse(uriStr);
            String action = uri.getQueryParameter("action");
            String productIdentifier = uri.getQueryParameter("productIdentifier");
            PnLog.d(TAG,"parseAction: action= " + action + " productIdentifier: " + productIdentifier);
            if(TextUtils.equals(action, "purchaseIntent")){
                PnLog.v(TAG,"sendBroadcast ACTION_REQUEST_PAYMENT");
                Intent intent =new Intent("PnSDKRequestPaymentNotification");
                intent.putExtra("productid",productIdentifier);
                // Sent through the application object held in PnApplication.mPnApplication rather
                // than through this activity, which finishAffinity ends right after.
                PnApplication.mPnApplication.sendBroadcast( intent);
            }
            else{
                PnLog.d(TAG,"action !equals  purchaseIntent");
            }
        }else {
            PnLog.d(TAG,"parseAction,uriStr not contains action or productIdentifier,return");
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only logs the extras and stores the intent; the page itself does not change here, and
        // onResume acts only on TYPE_REQUEST_SMS_LOGIN.
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String extra = intent.getStringExtra("extra");

            PnLog.e(TAG, "onNewIntent result: " + type + " extra: " + extra);

            // 必须进行此操作，否则以后调用getIntent()， 得到的仍然是第一次启动该Activity的Intent
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        if(intent != null) {
            // Reads the intent that onNewIntent may have replaced, so an SMS request can arrive
            // either at creation or while the activity already exists.
            String type = intent.getStringExtra("type");
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                requestSmsLoginFragment();
                // Removing the type makes each SMS request open the page once; without it, every
                // later resume would open the page again.
                intent.removeExtra("type");
            }
        }

        // 注册广播监听
        if (mBroadcastReceiver == null) registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.equals(action, "PnSDKPassportNotification")) {
                    // didSignIn is reported only when PnSDK already holds account info; the
                    // notification alone is not enough.
                    if (PnSDK.getAccountInfo() != null) {
                        DataHelper.didSignIn(PnMainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Stores the receiver before registering it, so onDestroy can find it and unregister it.
     */
    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        PnLog.d(TAG, "registBroadcast.");
        this.mBroadcastReceiver = broadcastReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is passed to every login helper in turn; Tencent receives it only when
        // PnHelper.hasTencent() is true.
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);

        if(PnHelper.hasTencent()) {
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }

        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the activity never reached onResume, for example when a deep link made
        // onCreate finish it, so there is nothing to unregister.
        if (mBroadcastReceiver != null) {
            PnLog.d(TAG, "unregisterReceiver mBroadcastReceiver");
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Payment page; product, srvid, nonce and extra are copied from the intent, and any missing
     * extra is stored as null.
     */
    private void initPaymentFragment() {
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/delivery.html");
        bundle.putString("product", getIntent().getStringExtra("product"));
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nonce", getIntent().getStringExtra("nonce"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnPaymentFragment.class, bundle, false);
    }

    /**
     * Gets only the page url, while initAppReviewFragment opens the same storereview.html with
     * server, nickname, version and extra added.
     */
    private void initStorereviewFragment() {
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnStorereviewFragment.class, bundle, false);
    }

    private void initAppReviewFragment() {
        PnLog.v(TAG,"initAppReviewFragment()");
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nickname", getIntent().getStringExtra("nickname"));
        bundle.putString("version", getIntent().getStringExtra("version"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnAppReviewFragment.class, bundle, false);
    }

    private void initNavigateFragment() {
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        // The type is forwarded, so navigate.html receives either userCenter or bugReport and the
        // two entries can share one page.
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nickname", getIntent().getStringExtra("nickname"));
        bundle.putString("version", getIntent().getStringExtra("version"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnNavigateFragment.class, bundle, false);
    }

    /**
     * Uses the same navigate.html through PnServiceFragment, passing the openService type and a
     * name extra instead of the user fields.
     */
    private void initServiceFragment() {
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("name", getIntent().getStringExtra("name"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnServiceFragment.class, bundle, false);
    }


    /**
     * Default page, used whenever onCreate matches neither a known type nor a pnsdk deep link.
     */
    private void initLoginFragment() {
        final Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/main.html");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnLoginFragment.class, bundle, false);
    }

    private void requestLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");

        final Bundle bundle = new Bundle();
        // Login request for a specific provider; provider, openid and extra come from the intent.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/android_provider.html");
        bundle.putString("provider", getIntent().getStringExtra("provider"));
        bundle.putString("openid", getIntent().getStringExtra("openid"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnRequestLoginFragment.class, bundle, false);

    }

    private void requestSmsLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");

        final Bundle bundle = new Bundle();

        String extra = getIntent().getStringExtra("extra");

        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/sms.html");
        bundle.putString("extra", extra);

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());

        // The extra "bind" adds the SMS page with show; any other value, including null, uses
        // replaceFramment instead.
        if(!TextUtils.equals(extra, "bind")) {
            singleFragmentManager.replaceFramment(PnSmsFragment.class, bundle);
        } else {
            singleFragmentManager.show(PnSmsFragment.class, bundle, false);
        }
    }

    private void openUrlFragment() {
        PnLog.v(TAG, "openUrlFragment");
        // Unlike the other pages, the url comes directly from the "openUrl" extra rather than from
        // a local asset.
        String openUrl = getIntent().getStringExtra("openUrl");

        PnLog.v(TAG, "openUrlFragment , openUrl: " + openUrl);

        final Bundle bundle = new Bundle();
        bundle.putString("url", openUrl);
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout,getSupportFragmentManager());
        singleFragmentManager.show(PnWebviewFragment.class, bundle, false);

    }

    @Override
    public void onBackPressed() {
        // The helper gets the first chance; onBackEvent runs only if the helper did not handle the
        // press, and super runs only when both return false.
        if (!PnBackHandlerHelper.handleBackPress(this) && !onBackEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the press is consumed; some paths call finish() and still return false,
     * after which super.onBackPressed also runs.
     */
    private boolean onBackEvent() {
        // 用户点击手机返回键时,不关闭Activity,处理Fragment中Webview的 canGoBack
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments != null && fragments.size() > 0) {
            // The last entry of getFragments is taken as the current page.
            final Fragment currentFragmet = fragments.get(fragments.size() - 1);
            if (currentFragmet != null && currentFragmet.isVisible()) {
                if (currentFragmet instanceof BaseFragment) {
                    // 等待页面
                    if (TextUtils.equals(currentFragmet.getClass().getName(), PnWaitFragment.class.getName())) {
                        isExitGame();
                        return true;
                    }

                    PnLog.d(TAG, "onKeyDown: currentFragmet: " + currentFragmet.getClass().getName());

                    // 登录页面
                    if (TextUtils.equals(currentFragmet.getClass().getName(), PnLoginFragment.class.getName())) {
                        BaseFragment baseFragment = (BaseFragment) currentFragmet;
                        if (baseFragment.isHiddenClose()) {
                            isExitGame();
                            return true;
                        }
                    }

                    // Any BaseFragment whose close is hidden asks whether to quit instead of going
                    // back in its webview.
                    BaseFragment baseFragment = (BaseFragment) currentFragmet;

                    if (baseFragment.isHiddenClose()) {
                        isExitGame();
                        return true;
                    }

                    PnWebView pnWebview =  baseFragment.getPnWebview();
                    // Example: with two pages of history, canGoBack is true, goBack moves to the
                    // first page, canGoBackOrForward(-1) is then false, so the activity finishes
                    // and false is returned.
                    if (pnWebview.canGoBack()) {
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebview.canGoBackOrForward(-1));

                        pnWebview.goBack();
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebview.canGoBackOrForward(-1));
                        // 无法再后退时,则直接关闭当前页面
                        if (pnWebview.canGoBackOrForward(-1)) {
                            return true;
                        } else {
                            PnLog.d(TAG, "pnWebView can not GoBack -1 , finish! ");
                            finish();
                        }

                    } else {
                        PnLog.d(TAG, "pnWebView can not GoBack!");
                        // With no webview history, the activity finishes only when a single back
                        // stack entry or a single fragment remains; otherwise false lets super pop
                        // the back stack.
                        if(getSupportFragmentManager().getBackStackEntryCount() == 1 || fragments.size() == 1) { //最后一个 Fragment
                            PnLog.d(TAG, "pnWebView can not GoBack , last one fragment,finish!");
                            finish();
                        }
                    }
                }
            }

            // A fragment that is neither a BaseFragment nor visible ends its activity directly.
            if (!(currentFragmet instanceof BaseFragment) && !currentFragmet.isVisible()) {
                currentFragmet.getActivity().finish();
            }

        }
        return false;
    }


    /**
     * 退出游戏确认框
     */
    private void isExitGame() {
        // Confirmation before quitting: the negative button only logs, while the positive one
        // finishes this activity and then calls PnUtils.exit; the texts come from
        // PnUtils.getTextTranslate keys.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"));
        builder.setNegativeButton(PnUtils.getTextTranslate("CANCEL"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PnLog.d(TAG, "不退出游戏");
                    }
                });
        builder.setPositiveButton(PnUtils.getTextTranslate("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 销毁该activity
                finish();
                // 结束该进程
                PnUtils.exit(PnMainActivity.this);
            }
        });
        builder.create().show();
    }

}
