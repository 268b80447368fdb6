/*
 * Static bootstrap for the SDK. initPnProvider loads the bundled config, starts AppsFlyer
 * attribution, registers activity lifecycle callbacks, initializes the MSA device library and sets
 * up Alibaba cloud push. The lifecycle callbacks keep a count of started activities and a weak
 * list of created ones. When the count rises from zero, a self-reposting two-minute task starts;
 * on each run it loads an anti-addiction page when that check is enabled and reports liveness
 * through alive.html. checkAntiAddiction and checkRestartAntiAddiction pause and resume that task
 * around disable_fcm_dialog orders, and exitApp finishes the tracked activities and ends the
 * process.
 */
package com.pn.sdk.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bun.miitmdid.core.JLibrary;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application {

    private static final String TAG = "PnSDK PnApplication";
    private static String AF_DEV_KEY;
    /**
     * Holds the raw config JSON under the key "config", filled by initPnProvider.
     */
    public static Map<String, String> tempCache = new HashMap<>();
    public static Application mPnApplication;
    /**
     * Stays null if the bundled config fails to parse, since the parse error is only printed.
     */
    public static JSONObject configJSONObject;
    public static Activity gameActivity = null;
    /**
     * 1000 * 120 = 120000 ms, so the timer fires every two minutes.
     */
    private static final int time = 1000 * 120;//毫秒
    /**
     * Number of distinct disable_fcm_dialog orders still open; the timer stays paused until this
     * falls back to zero.
     */
    public static int disableFcmDialogNum = 0;
    /**
     * The no-argument Handler binds to the looper of whichever thread first loads this class, and
     * the runnable below runs on that looper.
     */
    private static Handler handler = new Handler();
    /**
     * The task repeats only because it re-posts itself at the end of run(); removeCallbacks before
     * that post breaks the chain.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PnLog.v(TAG, "执行定时任务");
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查");
                // A fresh PnWebView built on the application context is created on every run that
                // needs the anti-addiction check.
                PnWebView pnWebView = new PnWebView(mPnApplication);
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
                pnWebView.loadUrl("file:///android_asset/pnsdk/ui/pages/antiaddiction.html");
            }
            // Liveness is reported on every run, whether or not the anti-addiction page was
            // loaded.
            onAlive();
            handler.postDelayed(this, time);
        }
    };

    /**
     * ------------------------关于防沉迷检查----------------------
     */
    private static List<String> addictionList = new ArrayList<>();

    /**
     * 暂停定时
     */
    private static void pauseDelayed() {
        PnLog.v(TAG, "**--pauseDelayed--**");
        if (handler != null) {
            PnLog.d(TAG, "pauseDelayed removeCallbacks");
            // Removing the pending post stops the timer entirely, because nothing else re-posts
            // it.
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 重启定时
     */
    private static void restartDelayed() {
        PnLog.v(TAG, "**--restartDelayed--**");
        // Restarts only while in the foreground; in the background, onActivityStarted posts the
        // task again when an activity starts.
        if (isForground && handler != null) {
            PnLog.d(TAG, "restartDelayed postDelayed");
            // Removing first keeps a single pending post, so two self-reposting chains never run
            // side by side.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * The context must be an Application, because of the cast. mPnApplication is set first because
     * initAppFlyer and initCloudChannel read it; initAppFlyer runs once the config it reads is loaded.
     */
    public static void initPnProvider(Context context){
        PnLog.d(TAG, "api initPnProvider");
        mPnApplication=(Application)context;
        // The same config string is kept in memory and saved to PnSP under both "config" and
        // "localConfigJson".
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG, "configJson: " + configJson);
        tempCache.put("config", configJson);
        PnSP.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            // If parsing fails, initialization still continues with configJSONObject unchanged.
            configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initAppFlyer();
        // The callbacks see only lifecycle events after this call, so the activity count and weak
        // list start from here.
        mPnApplication.registerActivityLifecycleCallbacks(getLifecycleCallbacks());
        try {
            // The class-missing error is caught separately so that a host app without the MSA
            // library still reaches push setup.
            JLibrary.InitEntry(mPnApplication);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "JLibrary 空指针 检查是否缺少 msa_mdid_1.0.13.aar");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initCloudChannel(mPnApplication);
    }

    private static void initAppFlyer() {
        // The key comes from the config entry "appflyer". A null or empty key skips AppsFlyer
        // completely, including the listener and debug log.
        AF_DEV_KEY  = PnConfigParameterUtil.getConfig("appflyer");
        PnLog.d(TAG, "AF_DEV_KEY: "+AF_DEV_KEY);
        if(TextUtils.isEmpty(AF_DEV_KEY)){
            PnLog.e(TAG,"appflyer key is empty , initAppFlyer return! ");
            return;
        }
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Every listener callback only logs; no attribution data is stored.
                for (String attrName : conversionData.keySet())
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // init registers the key and listener, and start then begins tracking against the
        // application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, mPnApplication.getApplicationContext());

        AppsFlyerLib.getInstance().start(mPnApplication);

        if (PnUtils.isPrivateTrackLog()) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
    }

    /**
     * Catching Throwable keeps a missing push library, or any failure here, from escaping
     * initPnProvider.
     */
    private static void initCloudChannel(Context applicationContext) {
        PnLog.d(TAG, "ali cloud push, initCloudChannel");
        try {
            // The channel is created before registration so the "ALI" channel already exists when
            // push messages arrive on API 26+.
            createNotificationChannel(applicationContext);
            String alipushId=PnConfigParameterUtil.getConfig("alipush_id");
            String alipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");

            PnLog.d(TAG, "alipushId:" + alipushId);
            PnLog.d(TAG, "alipushSecret set:" + !TextUtils.isEmpty(alipushSecret));
            PushInitConfig config = new PushInitConfig.Builder().application(mPnApplication).appKey(alipushId)
                    .appSecret(alipushSecret).build();

            PushServiceFactory.init(config);
            final CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.register(applicationContext, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    // 初始化 Cloudchannel 成功回调
                    PnLog.d(TAG, "init cloudchannel success");
                    // After a successful registration, the push device id is saved in PnSP as
                    // "oneToken".
                    PnSP.put("oneToken", pushService.getDeviceId());
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    // 初始化 Cloudchannel 失败回调
                    PnLog.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:"
                            + errorMessage);
                }
            });

            // -1 means no icon. If the app declares the Firebase default notification icon in its
            // manifest metadata, push notifications reuse it; otherwise the library's own icon
            // stays.
            int gmsIconId = -1;
            try {
                ApplicationInfo info = mPnApplication.getPackageManager().getApplicationInfo(
                        mPnApplication.getPackageName(), PackageManager.GET_META_DATA);

                if (info != null && info.metaData != null) {
                    gmsIconId = info.metaData.getInt("com.google.firebase.messaging.default_notification_icon",
                            -1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (gmsIconId != -1) {
                pushService.setNotificationSmallIcon(gmsIconId);
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "初始化ali失败，检查是否缺少包！");
            e.printStackTrace();
        }
    }

    private static void createNotificationChannel(Context applicationContext) {
        // Notification channels exist only on API 26 and above; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PnLog.d(TAG, "**--createNotificationChannel()--**");
            NotificationManager notificationManager = (NotificationManager) applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String channelID = "ALI";
            String channelName = "ali push";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Android reads the values as alternating off/on durations in milliseconds, starting
            // with a 100 ms delay.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Started minus stopped activities. A value above zero means some activity is visible.
     */
    private static int actAccount = 0;
    /**
     * 前台应用(再游戏中)
     */
    private static boolean isForground = false;

    private static ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityCreated: " + activity.getLocalClassName());
                // Every created activity goes into the weak list so that exitApp can finish it
                // later.
                add(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityStarted: " + activity.getLocalClassName());
                // Example: activity A starts, so the count goes to 1 and the state switches to
                // foreground. Then B starts, the count goes to 2, and no second timer is posted.
                actAccount = actAccount + 1;

                if (!isForground) {
                    isForground = true;
                    PnLog.i(TAG, "app into forground ");
                    if (handler != null) {
                        // The first run comes two minutes later, while onAlive below reports
                        // liveness right away.
                        handler.postDelayed(runnable, time);//每time执行一次runnable.
                    }
                    onAlive();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityResumed: " + activity.getLocalClassName());

                Object gameActivityName= PnSP.get("gameActivityName", "");
                // The activity name saved under "gameActivityName" in PnSP is compared with the
                // local class name. On a match, that activity is remembered as gameActivity and
                // Api.onRePurchases runs on each resume.
                if (activity.getLocalClassName().equals(gameActivityName)) {
                    gameActivity = activity;
                    Api.onRePurchases(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityPaused: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityStopped: " + activity.getLocalClassName());
                // Example: moving from A to B, B starts before A stops, so the count goes 1, 2, 1
                // and stays in the foreground. Pressing home then stops B, the count reaches 0,
                // and the timer is removed.
                actAccount = actAccount - 1;
                if (!isForgroundAppValue()) {
                    isForground = false;
                    PnLog.e(TAG, "app into background ");
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
                // The local class name is compared literally with this fully qualified string.
                boolean isPnMainActivity = TextUtils.equals(activity.getLocalClassName(), "com.pn.sdk.activitys.PnMainActivity");
                // This branch runs only when PnMainActivity is destroyed while no activity remains
                // started.
                if (isPnMainActivity && !isForgroundAppValue()) {
                    // The cast assumes PnMainActivity is an AppCompatActivity.
                    FragmentManager sfm = ((AppCompatActivity) activity).getSupportFragmentManager();
                    if (sfm != null) {
                        // When the "privateEXITFlag" stored in PnSP is true, the user is signed
                        // out and the process exits. System.exit in exitApp means the fragment
                        // checks below are not reached.
                        boolean flagEXIT= (boolean) PnSP.get("privateEXITFlag", false);
                        if (flagEXIT) {
                            PnLog.d(TAG, "onActivityDestroyed: exitApp!privateEXITFlag:true");
                            PnSDK.signOut(activity);
                            exitApp();
                        }else {
                            PnLog.d(TAG, "onActivityDestroyed, privateEXITFlag:false");
                        }

                        // Reads the fragment shown in R.id.frameLayout to decide whether closing
                        // it should end the app.
                        BaseFragment baseFragment = (BaseFragment) sfm.findFragmentById(R.id.frameLayout);
                        if (baseFragment != null&& baseFragment.isHiddenClose()) {
                            String status = PnUtils.getAAStatus();
                            // The app exits only when the fragment's close is hidden and the
                            // anti-addiction status is "restricted".
                            if (status.equals("restricted")) {
                                PnLog.d(TAG, "onActivityDestroyed ，防沉迷状态，退出app！");
                                exitApp();
                            } else {
                                PnLog.d(TAG, "onActivityDestroyed ，不是防沉迷状态");
                            }
                        } else {
                            if(baseFragment!=null){
                                PnLog.d(TAG, "onActivityDestroyed , baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                            }else {
                                PnLog.d(TAG, "onActivityDestroyed , baseFragment is null!");
                            }
                        }
                    }
                }
                // Runs for every destroyed activity, whichever branch was taken above.
                remove(activity);
            }
        };
    }

    private static boolean isForgroundAppValue() {
        // True while at least one activity is between onActivityStarted and onActivityStopped.
        return actAccount > 0;
    }

    /**
     * Weak references keep this list from holding destroyed activities in memory.
     */
    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<WeakReference<Activity>>();

    private static void add(Activity activity) {
        if (null != activity) {
            WeakReference<Activity> weakReference = new WeakReference<>(activity);
            sActivity.add(weakReference);
        }
    }

    private static void remove(Activity activity) {
        int len = sActivity.size();
        // Matches by identity. Entries whose activity was already collected return null here and
        // remain until exitApp clears the list.
        for (int i = 0; i < len; i++) {
            WeakReference<Activity> actvWR = sActivity.get(i);
            Activity act = actvWR.get();
            if (act == activity) {
                // Removing inside the loop is fine only because of the immediate break after it.
                sActivity.remove(actvWR);
                break;
            }
        }
    }

    public static void exitApp() {
        // The size is read once, which works because nothing is added or removed from the list
        // inside this loop.
        for (int i = 0, size = sActivity.size(); i < size; i++) {
            WeakReference<Activity> weakReference = sActivity.get(i);
            Activity activity = weakReference.get();
            if (null != activity) {
                PnLog.d(TAG, "exitApp finish(): " + activity.getLocalClassName());
                activity.finish();
            }
        }
        if (null != sActivity && sActivity.size() > 0)
            sActivity.clear();
        // Ends the process after finishing the activities, so callers never continue past exitApp.
        System.exit(0);
    }

    //检查是否开启防沉迷限制
    public static boolean checkAntiAddiction(String order) {
        PnLog.v(TAG, "**--checkAntiAddiction--**");
        if (!TextUtils.isEmpty(order) && order.contains("disable_fcm_dialog")) {
            PnLog.d(TAG, "checkAntiAddiction contains: disable_fcm_dialog");
            if (!addictionList.contains(order)) {
                addictionList.add(order);
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed!");
                disableFcmDialogNum = disableFcmDialogNum + 1;
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed , disableFcmDialogNum: " + disableFcmDialogNum);
                pauseDelayed();
                return true;
            }
        }
        return false;
    }

    //关闭防沉迷检查方法
    public static void checkRestartAntiAddiction() {
        PnLog.v(TAG, "**--checkRestartAntiAddiction--**");
        // Each call closes one counted order. Example: with two orders open, the first call leaves
        // 1 and the timer stays paused; the second call reaches 0, clears the remembered orders
        // and restarts the timer if the app is in the foreground.
        if (disableFcmDialogNum > 0) {
            disableFcmDialogNum = disableFcmDialogNum - 1;
            PnLog.d(TAG, "checkRestartAntiAddiction , closed addiction, disableFcmDialogNum: "
                    + disableFcmDialogNum);
            if (disableFcmDialogNum <= 0) {
                addictionList.clear();
                PnLog.d(TAG, "checkRestartAntiAddiction , restartDelayed!");
                restartDelayed();
            }
        } else {
            PnLog.v(TAG, "checkRestartAntiAddiction donot need checkRestart! disableFcmDialogNum: "
                    + disableFcmDialogNum);
        }
    }

    /**
     * SDK存活状态统计
     */
    private static void onAlive() {
        // The WebView work is handed to JsUtils.executeMain rather than run on the caller's
        // thread, because onAlive is called from both the lifecycle callback and the timer.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "onAlive()");
                PnWebView pnWebView = new PnWebView(mPnApplication);
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
                pnWebView.loadUrl("file:///android_asset/pnsdk/ui/pages/alive.html");
            }
        });
    }
}
