/*
 * Single entry object the host calls for SDK work: init resolves and stores the app settings,
 * registers third-party logins and, once a device ID arrives, loads the init page in a PnWebView
 * wired to JsApi. payment, navigate and the login-request methods all start PnMainActivity with a
 * "type" extra plus string details. Sign-in state is the temp cache entry "privateSigned", read by
 * isSigned and cleared by signOut together with the stored jwt and loginType. onRePurchases keeps
 * a static BillingManager between calls, and the permission methods share the last requested
 * permission array.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Api {

    private static final String TAG = "PnSDK Api";

    /**
     * These values are matched against the provider argument of signIn and against the "loginType"
     * value stored in PnSP that signOut reads.
     */
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_SMS = "sms";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_QQ = "qq";
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_ATAUTH = "atauth";

    public static String SDK_VER = "2022-04-02 16:40:00";


    /**
     * Replaced each time ali() runs a one-click login.
     */
    AliMobileLoginHelper mHelper;

    private static Api instance;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * Persists the effective init values in PnSP; the channel saved here already carries the
     * language suffix added in init.
     */
    private void saveInit(String appid, String appkey, String channel, String langid) {
        PnSP.put("appid", appid);
        PnSP.put("appkey", appkey);
        PnSP.put("channel", channel);
        PnSP.put("langid", langid);
    }

    // 初始化
    public void init(Activity activity, String appid, String appkey, String channelid, String langid) {
        PnLog.v(TAG, String.format(Locale.CHINA, "init(activity,%s, %s, %s, %s)", appid, appkey, channelid, langid));
        // Values from the SDK configuration override the appid and channel passed by the caller
        // when they are non-empty.
        String ConfigAppid = PnConfigParameterUtil.getConfig("appid");
        String ConfigChannel = PnConfigParameterUtil.getConfig("channel");
        if (!TextUtils.isEmpty(ConfigAppid)) {
            PnLog.d(TAG,"优先使用配置的Appid："+ConfigAppid);
            appid = ConfigAppid;
        }
        if(!TextUtils.isEmpty(ConfigChannel)){
            PnLog.d(TAG,"优先使用配置的Channel: "+ConfigChannel);
            channelid = ConfigChannel;
        }

        // A non-empty channel gets "_" plus the system language appended, so if getSyslang returns
        // "en", channel "c1" becomes "c1_en"; an empty channel is stored and passed on unchanged.
        if (!TextUtils.isEmpty(channelid)) {
            channelid = channelid + "_" + PnUtils.getSyslang();
            PnLog.d(TAG,"custom channel: "+channelid);
        } else {
            PnLog.e(TAG,"channel is empty! ");
        }

        //初始化第三方数据统计
        DataHelper.initialThirdParty(channelid);


        // Saved only after the override and suffix steps, so PnSP holds the values actually in
        // use, not the raw arguments.
        saveInit(appid, appkey, channelid, langid);

        PnLog.i(TAG, "设备信息1：" + PnUtils.getDeviceInfo());

        //初始化DeviceID
        PnUtils.initDeviceId(activity, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceID) {
                // The init page is opened only from this callback, so it is never loaded before a
                // device ID has been reported.
                PnLog.i(TAG, "DeviceId：" + deviceID);
                //打开初始化文件；
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        PnLog.d(TAG, "open init.html");
                        // Built on the application context, and the JsApi bridge is registered as
                        // "PnSDKNative" before loadUrl so the page's scripts can call it from the
                        // start.
                        PnWebView webView = new PnWebView(PnApplication.mPnApplication);
                        webView.addJavascriptInterface(new JsApi(webView, null), "PnSDKNative");
                        webView.loadUrl("file:///android_asset/pnsdk/ui/pages/init.html");
                    }
                });
            }
        });

        //check firebase token
        checkNewestFirebaseToken();

        // Registration happens only when a WeChat app id exists and "wechat" is a configured
        // provider; see initWechat.
        initWechat();
        //支持taptap登录
        TapHelper.initTapTap(activity);

        //支持qq登录
        if(PnHelper.hasTencent()){
            // QQ setup is skipped when no Tencent configuration is present, and signIn later
            // refuses "qq" in the same case.
            TencentHelper.init(activity);
        }

    }

    // 支付
    public void payment(Activity activity, String productid, String srvid, String nonce, String extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "payment(activity,%s, %s, %s, %s)", productid, srvid, nonce, extra));

        //需要判断： 如果没有登录，弹出提示，并返回；
        if (!isSigned()) {
            // Besides the message, JsApi.billingFailed is called so the web side learns of the
            // failure; no activity is started.
            PnLog.d(TAG, "充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            JsApi.billingFailed();
            return;
        }

        PnLog.d(TAG, "**--payment()--** : productId:" + productid + " srvid: " + srvid + " nonce: " + nonce);

        // All payment details travel as string extras on the intent; the "payment" type selects
        // what PnMainActivity handles.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "payment");
        intent.putExtra("product", productid);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);

    }


    // 载入页面
    public void navigate(Activity activity, String pagetype, String srvid, String playername, String actorname, String extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s, %s, %s)", pagetype, srvid, playername, actorname, extra));

        // In this variant the player name is sent under "nickname" and actorname under "version";
        // a null extra is sent as "".
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", pagetype);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nickname", playername);
        intent.putExtra("version", actorname);
        if (extra == null) {
            intent.putExtra("extra", "");
        } else {
            intent.putExtra("extra", extra);
        }
        activity.startActivity(intent);
    }

    // 载入页面
    public void navigate(Activity activity, String pagetype, String playername, String extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s)", pagetype, playername, extra));
        PnLog.d(TAG, "type: " + pagetype + " name:" + playername + " extra: " + extra);
        // This variant sends the player name under "name" and carries no srvid; a null extra again
        // becomes "".
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", pagetype);
        intent.putExtra("name", playername);
        if (extra == null) {
            intent.putExtra("extra", "");
        } else {
            intent.putExtra("extra", extra);
        }
        activity.startActivity(intent);
    }

    //打开临时登录页面，请求登录口令
    public void requestLogin(Activity activity, String provider, String openid, String extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "requestLogin(activity,%s, %s, %s)", provider, openid, extra));
        PnLog.v(TAG, "provider: " + provider + " openid: " + openid);
        // Provider and openid are passed as given; unlike navigate, a null extra is not replaced
        // here.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        intent.putExtra("provider", provider);
        intent.putExtra("openid", openid);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    //打开临时登录页面，请求短信登录口令
    public void requesSmstLogin(Activity activity, String extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "requesSmstLogin(activity,%s)", extra));
        PnLog.v(TAG, "extra: " + extra);
        Intent intent = new Intent(activity, PnMainActivity.class);
        // Every extra except exactly "bind", null included, gets FLAG_ACTIVITY_SINGLE_TOP, so a
        // PnMainActivity already on top is reused instead of stacked.
        if(!TextUtils.equals(extra,"bind")){
            PnLog.d(TAG,"not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("type", "requestSmsLogin");
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    //第三方登录：facebook、google、wechat、atauth(一键登录)、taptap、qq、sms
    public void signIn(Activity activity, String provider, String params, ILoginListener listener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "signIn(activity,%s, %s)", provider, params));
        PnLog.i(TAG, "excute login: " + provider);
        // An empty provider returns without calling the listener, so the caller gets no result at
        // all.
        if (TextUtils.isEmpty(provider)) {
            PnLog.i(TAG, "登录类型isEmpty");
            return;
        }

        // Each provider is tested separately against the constants; a value that matches none, or
        // "twitter", does nothing and the listener is never called.
        if (TextUtils.equals(provider, LOGIN_TYPE_FACEBOOK)) {
            FacebookHelper.getInstance().login(activity,listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_GOOGLE)) {
            GoogleHelper.signIn(activity, params, listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_WECHAT)) {
            WechatHelper.requestWxLogin("login", listener);
        }
        if(TextUtils.equals(provider,LOGIN_TYPE_ATAUTH)){
            // One-click login goes through ali(), which also returns silently when atauth_key is
            // not configured.
            ali(activity,listener);
        }
        if(TextUtils.equals(provider,LOGIN_TYPE_TWITTER)){
        }

        if(TextUtils.equals(provider,LOGIN_TYPE_TAPTAP)){
            TapHelper.login(activity,listener);
        }

        if(TextUtils.equals(provider,LOGIN_TYPE_QQ)){
            // Without Tencent configuration only an error is logged; the listener is not called.
            if(PnHelper.hasTencent()) {
                TencentHelper.login(activity, listener);
            }else{
                PnLog.e(TAG,"缺少qq_appid配置");
            }
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_SMS)) {
            // For SMS the params string becomes the page extra, so passing "bind" avoids the
            // single-top flag in requesSmstLogin.
            requesSmstLogin(activity, params);
        }
    }

    //登出：清除jwt缓存，退出第三方账号，清除登录类型标识
    public void signOut(Activity activity) {
        PnLog.d(TAG, "signOut");
        // Local session data is cleared first, so isSigned reports false even before any provider
        // logout finishes.
        PnSP.remove("jwt");
        PnSP.remove("privateEXITFlag");
        PnTemp.remove("privateSigned");
        // The stored login type picks which provider to sign out of; when none is stored no
        // provider logout is attempted.
        String type = (String) PnSP.get("loginType", "");
        if (!TextUtils.isEmpty(type)) {
            if(TextUtils.equals(type, LOGIN_TYPE_GOOGLE)){
                GoogleHelper.signOut(activity);
            }else if (TextUtils.equals(type, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            }else if (TextUtils.equals(type, LOGIN_TYPE_WECHAT)) {
            }else if(TextUtils.equals(type,LOGIN_TYPE_TAPTAP)){
                TapHelper.logout();
            }else if(TextUtils.equals(type,LOGIN_TYPE_QQ)){
                if(PnHelper.hasTencent()){
                    TencentHelper.logout(activity);
                }
            }
            // Removed for any non-empty type, including types none of the branches handle.
            PnSP.remove("loginType");
        }

        // 广播登出通知
        Intent intent = new Intent("PnSDKPassportNotification");
        // Sent with the action only and no extras, to every receiver registered for it.
        PnApplication.mPnApplication.sendBroadcast(intent);

        jsLogout();
        PnMessage.showMessageTranslate("BYE");
    }

    /**
     * Loads the logout page and then the init page in two separate PnWebViews inside one runnable;
     * the second load is started right after the first, without waiting for it to finish.
     */
    private void jsLogout(){
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG,"jsLogout()");

                PnWebView webView = new PnWebView(PnApplication.mPnApplication);
                webView.addJavascriptInterface(new JsApi(webView, null), "PnSDKNative");

                webView.loadUrl("file:///android_asset/pnsdk/ui/pages/logout.html");

                // 登出后重新加载初始化页面
                PnWebView wv2 = new PnWebView(PnApplication.mPnApplication);
                wv2.addJavascriptInterface(new JsApi(wv2, null), "PnSDKNative");
                wv2.loadUrl("file:///android_asset/pnsdk/ui/pages/init.html");
            }
        });
    }



    //是否已登录
    public static boolean isSigned() {
        // A null cache means no session has been recorded, so it counts as signed out.
        if (PnApplication.tempCache == null) {
            return false;
        }

        // Only the exact string "true" means signed in; missing, empty or any other value gives
        // false.
        String isSinged = PnApplication.tempCache.get("privateSigned");

        if (TextUtils.isEmpty(isSinged)) {
            return false;
        } else if (TextUtils.equals(isSinged, "true")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Asynchronous: the token is written to PnSP under "firebaseToken" only on success, so a
     * failed call leaves any earlier stored token in place.
     */
    public void checkNewestFirebaseToken(){
        //Firebase Token check
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    PnLog.w(TAG, "getInstanceId failed: "+ task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                PnLog.d(TAG, "Firebase get new Instance ID token: "+ token);
                PnSP.put("firebaseToken",token);
            }
        });
    }





    /**
     * Straight delegation; the result is reported through the given listener.
     */
    public void facebookFeedWithImage(Activity activity,Bitmap bitmap,IFeedListener listener){
        FacebookHelper.getInstance().facebookFeedWithImage(activity,bitmap,listener);
    }

    /**
     * Static so it survives between calls; a manager left from an earlier call is reused instead
     * of rebuilt.
     */
    private static BillingManager mBillingManager;
    public static void onRePurchases(Activity activity){

        // Unsigned users get no purchase query at all.
        if(!isSigned()){
            PnLog.d(TAG,"onRePurchases , not signed , return!");
            return;
        }

        PnLog.v(TAG, "onRePurchases 查询补单");
        if (mBillingManager == null) {
            PnLog.v(TAG, "mBillingManager is null , rebuild billingManager");
            // Only onPurchaseUpdate acts; the other callbacks are intentionally empty for this
            // query-only use.
            mBillingManager = new BillingManager(activity, new IBillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished(boolean success) {

                }

                @Override
                public void onConsumeFinished(String token, int result) {

                }

                @Override
                public void onPurchaseUpdate(Purchase purchase, boolean isPurchasing) {
                    // Guards against updates that arrive after an earlier update already dropped
                    // the manager.
                    if (mBillingManager == null) {
                        PnLog.d(TAG,"mBillingManager is null, return");
                        return;
                    }
                    PnLog.v(TAG, "isPurchasing: " + isPurchasing + "   mBillingManager: " + mBillingManager.toString());
                    if (purchase == null) {
                        PnLog.d(TAG, "onResume()--没有查询到要消费的购买项");
                    } else {
                        // 非购买流程中查询到的订单
                        if (!isPurchasing) {
                            String id = purchase.getSku();
                            PnLog.v(TAG, "onResume()--查询到存在的订单: " + id + " isAcknowledged: " + purchase.isAcknowledged());
                            // 如果订单还未处理
                            if (!purchase.isAcknowledged()) {
                                PnLog.d(TAG, "未确认购买项：" +id);
                                // 广播补单请求
                                Intent intent = new Intent("PnSDKRequestPaymentNotification");
                                intent.putExtra("productid", id);
                                intent.putExtra("exchange",true);
                                PnApplication.mPnApplication.sendBroadcast(intent);
                                PnLog.d(TAG,"补单查询结束，销毁billingManager");
                                mBillingManager = null;
                            }
                        }
                    }
                }

                @Override
                public void launchBillingFlow() {

                }

                @Override
                public void onBillingStates(int states) {

                }
            });
        }
        // Runs on every call, with either the freshly built or the reused manager.
        mBillingManager.queryUnacknowlegePurchase();
    }






    //ali
    private void ali(Context context, ILoginListener listener){
        // Without atauth_key the method returns before creating the helper, and the listener is
        // never called.
        String aliInfo = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG,"atauth_key configured: "+!TextUtils.isEmpty(aliInfo));
        if(TextUtils.isEmpty(aliInfo)){
            PnLog.e(TAG,"atauth_key is empty , return!");
            return;
        }
        // The helper is created with the same atauth_key read through getAliAuthSdkinfo, which is
        // non-empty once the check above passed.
        mHelper = AliMobileLoginHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String token) {
                PnLog.v(TAG, "一键登录：onTokenSuccess()>> get mobile login token !");

                // An empty token returns without calling the listener, so the caller waits with no
                // result.
                if(TextUtils.isEmpty(token)){
                    PnLog.e(TAG,"get mobile login token is empty ,return!");
                    return;
                }

                // Success passes the token as the second argument and empty strings for the other
                // two.
                listener.onLoginResult(true,token,"","");
            }

            @Override
            public void onTokenFailed(final String code) {
                if(!TextUtils.isEmpty(code)){
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> get mobile login failed !"+code);
                }else{
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> get mobile login failed !");
                }
                // The caller hears of the failure first; the user message is posted afterwards
                // through JsUtils.executeMain.
                listener.onLoginResult(false,"","","");
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        // A readable message for the code is preferred; an empty one falls back to
                        // the fixed restart-the-game text.
                        String errorInfo = AliMobileLoginHelper.getErrorMsg(code);
                        PnLog.d(TAG,"ali tokenResultListener>> onTokenFailed: " + errorInfo);
                        if(!TextUtils.isEmpty(errorInfo)){
                            PnMessage.showMessage(errorInfo);
                        }else{
                            PnMessage.showMessage("一键登录失效，重启游戏");
                        }
                    }
                });
            }
        },getAliAuthSdkinfo());

        PnLog.d(TAG,"切换一键登录页面 --start--");
        // The current screen orientation is passed so the login page matches it.
        int orientation = PnUtils.getScreenOrientation(context);
        mHelper.getLoginToken(orientation,"","");
    }


    //阿里一键登录sdk信息
    public static String getAliAuthSdkinfo(){
        // Returns the configured atauth_key, or "" when it is not set.
        String aliSdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        if(TextUtils.isEmpty(aliSdkInfo)){
            PnLog.e(TAG,"getAliAuthSdkinfo()>> not config ali sdkinfo , please check! return empty!");
            return "";
        }
        PnLog.d(TAG,"一键登录：atauth sdkInfo configured");
        return aliSdkInfo;
    }

    /**
     * Starts empty, so before any request getDeniedPermissionsArray returns null and
     * isPermissionsGranted reports true.
     */
    private String[] requestedPermissions = new String[0];

    // Asks for the permissions and keeps them for the two checks below.
    public void toRequestPermissions(Activity activity, boolean isNecessary, String from, String[] permissions) {
        PnLog.v(TAG, "toRequestPermissions() isNecessary: " + isNecessary + " from: " + from);
        // Each call replaces the kept list; isNecessary and from are only logged, and the request
        // code is always 1.
        requestedPermissions = permissions;
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * True when none of the kept permissions is denied, which also holds when nothing was ever
     * requested.
     */
    public boolean isPermissionsGranted() {
        return getDeniedPermissionsArray() == null;
    }

    // The kept permissions not granted yet, null when none.
    public String[] getDeniedPermissionsArray() {
        List<String> denied = new ArrayList<>();
        for (String permission : requestedPermissions) {
            // Checked against the application context at call time, so it reflects the user's
            // answers once the request dialog is closed.
            if (ContextCompat.checkSelfPermission(PnApplication.mPnApplication, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // For example, kept [CAMERA, RECORD_AUDIO] with only CAMERA granted returns
        // ["RECORD_AUDIO"].
        return denied.isEmpty() ? null : denied.toArray(new String[0]);
    }

    private void initWechat(){
        PnLog.v(TAG,"**--initWechat()--**");
        String wechatAppId = WechatHelper.getAppId();
        // Both an app id and a configured "wechat" provider are required; if either is missing,
        // registration is skipped.
        if(TextUtils.isEmpty(wechatAppId)||!PnUtils.containProvider("wechat")){
            PnLog.d(TAG,"initWechat()>> " + "wechatAppId is empty or not config wechat provider , donot need regToWx()!");
            return;
        }
        PnLog.d(TAG,"initWechat()>> " + "regToWx");
        WechatHelper.regToWx(PnApplication.mPnApplication);
    }
}
