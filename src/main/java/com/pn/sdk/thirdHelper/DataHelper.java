/*
 * Sends game analytics events to several tracking SDKs. initialThirdParty reads config keys,
 * starts EvsaNor, ByteDance AppLog (Toutiao) and the Kochava tracker, and caches a
 * FirebaseAnalytics instance. It records in static flags which SDKs are configured. The event
 * methods (sign-in, level, account, payment, tutorial, custom events) read those flags and forward
 * one game event to each enabled SDK, and most of them also call FacebookHelper and Firebase
 * without a flag check. initialThirdParty must run first; until then every flag is false and only
 * the FacebookHelper and Firebase calls can run. evtTrack maps known names to per-platform event
 * names through eventTrackTransferred and uses PnEventHelper.trackedEvent to skip events it
 * reports as already tracked.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.evsanor.sdk.EvsaNor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DataHelper
{
    private static final String TAG = "PnSDK DataHelper";
    /**
     * These flags are only written by initialThirdParty and are read by every event method. Each
     * gates calls into one SDK, so an SDK whose config key is missing or empty never receives
     * events.
     */
    private static boolean hasEvsaNor =false;
    private static boolean hasAppflyer =false;
    private static boolean hasToutiao =false;
    private static boolean hasKochava =false;
    /**
     * Stays null until initialThirdParty runs. Readers fall back to FirebaseAnalytics.getInstance,
     * and the tutorial and evtTrack paths always call getInstance directly instead of using this
     * field.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Each SDK block runs independently: an empty or missing config value skips only that SDK. The
     * channel parameter goes only to EvsaNor; Toutiao reads its own "channel" config value. All
     * SDKs use PnApplication.mPnApplication as their context, so the application object must
     * already exist when this is called.
     */
    public static void initialThirdParty(String channel)
    {
        PnLog.d(TAG, "initialThirdParty");

        //evsanor
        String evsanorAppKey = PnConfigParameterUtil.getConfig("evsanor");
        if(!TextUtils.isEmpty(evsanorAppKey))
        {
            String evsanorHost = PnConfigParameterUtil.getConfig("evsanor_host");
            PnLog.d(TAG, "evsanorDomain: " + evsanorHost);
            // The custom host is applied before EvsaNor.init so that init uses it. Without a
            // evsanor_host value, EvsaNor keeps its default host.
            if(!TextUtils.isEmpty(evsanorHost))
            {
                PnLog.d(TAG, "evsanor setHost: " + evsanorHost);
                EvsaNor.setHost(evsanorHost);
            }

            PnLog.d(TAG, "evsanor init...");
            hasEvsaNor = true;
            EvsaNor.init(PnApplication.mPnApplication,evsanorAppKey,channel,null);
        }
        else
        {
            PnLog.e(TAG, "evsanor not config...");
            hasEvsaNor =false;
        }

        //appflyer
        String appid = PnConfigParameterUtil.getConfig("appflyer");
        if(!TextUtils.isEmpty(appid))
        {
            PnLog.d(TAG, "appflyer 可用...");
            hasAppflyer =true;
        }
        else
        {
            PnLog.e(TAG, "appflyer not config...");
            hasAppflyer =false;
        }

        // Fetched once here so the event methods can reuse the instance instead of looking it up
        // per call.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

        //toutiao
        String toutiao_appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        if(!TextUtils.isEmpty(toutiao_appid))
        {
            hasToutiao =true;

            // This config "channel" is separate from the method's channel argument. When it is
            // empty, AppLog.init is skipped.
            String toutiao_channel = PnConfigParameterUtil.getConfig("channel");
            if(TextUtils.isEmpty(toutiao_channel))
                PnLog.e(TAG, "toutiao_channel not config...");
            else {
                //必要的参数的设置，用来区分数据上报的来源等
                PnLog.d(TAG,"初始化头条");
                InitConfig config = new InitConfig(toutiao_appid, toutiao_channel);

                config.setUriConfig(0);

                config.setEnablePlay(true); //是否启用自主启动应用定时追踪

                // AppLog's own logging is switched by PnUtils.isPrivateTrackLog() and is set
                // before AppLog.init is called.
                if (PnUtils.isPrivateTrackLog()) {
                    AppLog.setEnableLog(true);
                } else {
                    AppLog.setEnableLog(false);
                }

                AppLog.init(PnApplication.mPnApplication, config);


                PnLog.d(TAG,"初始化头条结束");
            }

        }
        else
        {
            PnLog.e(TAG, "toutiao_appid not config...");
            hasToutiao =false;
        }

        FacebookHelper.getInstance().getVersion();

        //Kochava
        String kochava_appid = PnConfigParameterUtil.getConfig("kochava_android");
        // The "kochava_android" config value is used directly as the Kochava app GUID.
        if(!TextUtils.isEmpty(kochava_appid))
        {
            PnLog.d(TAG,"初始化Kochava");
            hasKochava = true;
            Tracker.configure(new Tracker.Configuration(PnApplication.mPnApplication).setAppGuid(kochava_appid));
        }
    }

    /**
     * Returns an empty string when AppsFlyer is not configured, so the SDK is queried only when
     * enabled.
     */
    public static String getAppsflyerVer()
    {
        PnLog.v(TAG,"**--getAppsflyerVer()--**");
        if(hasAppflyer) {
            String ver =  AppsFlyerLib.getInstance().getSdkVersion();
            PnLog.d(TAG,"getAppsflyerVer: " + ver);
            return ver;
        }
        else
            return "";
    }
    /**
     * Returns a constant string and does not query the Firebase library.
     */
    public static String getFirebaseCommonVer()
    {
        PnLog.v(TAG,"**--getFirebaseCommonVer()--**");
        PnLog.d(TAG,"getFirebaseCommonVer: " + "19.3.0");
        return "19.3.0";
    }

    /**
     * Reports a login to every enabled SDK in a fixed order: EvsaNor, AppsFlyer, Toutiao,
     * FacebookHelper, Firebase, then Kochava. User identity comes from the current JWT through
     * PnJwtUtil.
     */
    public static void didSignIn(Activity activity)
    {
        PnLog.d(TAG,"didSignIn");
        if(hasEvsaNor)
        {
            PnLog.d(TAG,"TabDB didSignIn");
            // Each value comes from its own PnJwtUtil.parseJwt() call.
            String userId = PnJwtUtil.parseJwt().getIdentifier();
            String inGameID = PnJwtUtil.parseJwt().getUid();

            // EvsaNor takes the JWT identifier as the user. The uid is set as the name only when an
            // identifier is also present.
            if(!TextUtils.isEmpty(userId))
            {
                PnLog.d(TAG,"TabDB didSignIn,identifier: "+userId);
                EvsaNor.setUser(userId);
                if(!TextUtils.isEmpty(inGameID))
                {
                    PnLog.d(TAG,"TabDB didSignIn,uid: "+inGameID);
                    EvsaNor.setName(inGameID);
                }
            }
            else
                PnLog.d(TAG,"TabDB didSignIn not setUser!");
        }

        if(hasAppflyer)
        {
            PnLog.d(TAG,"Appsflyer didSignIn");
            Map<String, Object> values = new HashMap<>();
            // The registration method is sent as an empty string.
            values.put("af_registration_method", "");
            PnLog.d(TAG,"didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(activity,"af_complete_registration",values);
        }

        if(hasToutiao)
        {
            PnLog.d(TAG,"Toutiao didSignIn");

            // The JWT provider is used as the channel source of the register event. An empty
            // provider skips only the register event; the login event below is still sent, with an
            // empty channel.
            String provider = PnJwtUtil.parseJwt().getProvider();
            if(!TextUtils.isEmpty(provider))
            {
                //渠道来源（第一个参数），是否注册成功（第二个参数）
                GameReportHelper.onEventRegister(provider, true);
                PnLog.d(TAG,"toutiao not didSignIn onEventRegister");
            }
            else
                PnLog.d(TAG,"longinType is empty! toutiao not didSignIn onEventRegister");

            String identifier = PnJwtUtil.parseJwt().getIdentifier();
            if(!TextUtils.isEmpty(identifier))
            {
                AppLog.setUserUniqueID(identifier);
            }
            else
                PnLog.d(TAG,"Toutiao didSignIn not setUserUniqueID!");

            //渠道来源（第一个参数），是否成功（第二个参数）
            GameReportHelper.onEventLogin("", true);
        }

        FacebookHelper.getInstance().completedRegistration(activity);

        // Falls back to getInstance(activity) when initialThirdParty has not cached an instance.
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);
        else
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LOGIN, null);

        if (hasKochava)
            Tracker.sendEvent(new Tracker.Event(8));
    }

    static void willPayment(Context activity, String level)
    {
    }

    /**
     * Reports a new level to every enabled SDK under the same event names as trackAccount, using
     * the application as context. Kochava also gets an event here, which trackAccount does not
     * send.
     */
    public static void setLevel(int level)
    {
        PnLog.v(TAG,"setLevel() level:" + level);

        if(hasEvsaNor)
            EvsaNor.setLevel(level);

        if(hasAppflyer)
        {
            Map<String, Object> values = new HashMap<>();
            values.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication,"af_level_achieved",values);
        }

        if(hasToutiao)
        {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackLevel(PnApplication.mPnApplication, level);
        Bundle params = new Bundle();
        // The int level is widened to long because Firebase's LEVEL parameter is stored as a long.
        params.putLong(FirebaseAnalytics.Param.LEVEL, level);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        else
            FirebaseAnalytics.getInstance(PnApplication.mPnApplication).logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);

        // The level is sent to Kochava as text; for example 12 becomes "12".
        if(hasKochava) {
            Tracker.sendEvent(new Tracker.Event(5)
                    .setLevel(String.format("%d", level)));
        }
    }

    /**
     * Only EvsaNor receives the server id; the other SDKs are not told about it here.
     */
    public static void setServer(String svrid)
    {
        PnLog.d(TAG,"setServer() svrid:" + svrid);
        if(hasEvsaNor)
            EvsaNor.setServer(svrid);
    }

    /**
     * level must not be null. It is unboxed for EvsaNor and read with intValue() for Firebase.
     */
    public static void trackAccount(Activity activity, String svrid, Integer level)
    {
        // Same level reporting as setLevel but with the caller's activity as context, plus
        // EvsaNor's server id and FacebookHelper.trackAccount, and no Kochava event.
        if(hasEvsaNor)
        {
            EvsaNor.setServer(svrid);
            EvsaNor.setLevel(level);
        }

        if(hasAppflyer)
        {
            Map<String, Object> values = new HashMap<>();
            values.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(activity,"af_level_achieved",values);
        }

        if(hasToutiao)
        {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackAccount(activity, svrid, level);

        Bundle params = new Bundle();
        params.putLong(FirebaseAnalytics.Param.LEVEL, level.intValue());
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        else
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        PnLog.d(TAG,"trackAccount  over");
    }

    /**
     * Purchases go only to AppsFlyer, Toutiao and Kochava; FacebookHelper and Firebase are not
     * called here.
     */
    public static void paymentSuccess(Activity activity, String productID, float price, String orderid, String currencyType, String paymentType)
    {
        PnLog.v(TAG,"**----paymentSuccess()----**");
        // Zero or negative prices send nothing. A 0.0 price, for example, returns before any SDK
        // is touched.
        if(price <=0) {
            PnLog.d(TAG,"price <= 0 , return!");
            return;
        }

        if(hasAppflyer)
        {
            // Locale.CHINA affects only this log line's formatting.
            PnLog.d(TAG,String.format(Locale.CHINA,
                    "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", productID, String.valueOf(price), orderid, currencyType));

            Map<String, Object> values = new HashMap<>();
            // The float price is boxed as the revenue value; af_content_type is fixed to "google"
            // for every purchase.
            values.put("af_revenue",price);
            values.put("af_content_type","google");//(商品类型)在商店上购买应用内项目，那么此参数的值为google”。
            values.put("af_content_id",productID);//唯一识别(购买商品的ID或SKU)

            values.put("af_currency",currencyType);
            AppsFlyerLib.getInstance().logEvent(activity,"af_purchase", values);
        }

        if(hasToutiao)
        {
            PnLog.d(TAG, "paymentSuccess()>> 巨量统计（头条）");
            paymentSuccessForToutiao(productID, price, orderid,currencyType,paymentType);
        }

        if(hasKochava)
        {
            Tracker.sendEvent(new Tracker.Event(6)
                    .setPrice(price)
                    .setCurrency(currencyType)
                    .setName(productID));
        }
    }

    /**
     * Public, so it can also be called directly, which skips the hasToutiao check. The price is
     * truncated to an int, so 4.99 is reported as 4, with a quantity of 1 and productID passed in
     * two argument positions. Exceptions from GameReportHelper are caught and logged so purchase
     * reporting never throws to the caller.
     */
    public static void paymentSuccessForToutiao(String productID, float price, String orderid, String currencyType, String paymentType)
    {
        PnLog.v("**--paymentSuccessForToutiao()--**");
        try{
            GameReportHelper.onEventPurchase("",productID,productID,1,paymentType, "¥", true, (int) price);
        }
        catch (Exception e) {
            PnLog.e(TAG,"paymentSuccessForToutiao has exception: ");
            e.printStackTrace();
        }
    }

    /**
     * FacebookHelper is called without a dedupe check. AppsFlyer, Firebase and Toutiao each first
     * ask PnEventHelper.trackedEvent under their own key and skip the event when it reports true.
     */
    public static void eventCompletedTutorial(Activity activity)
    {
        FacebookHelper.getInstance().evtCompletedTutorial(activity); //完成一般教程

        if(hasAppflyer)
        {
            // The key is the bare AppsFlyer event name, the same key evtTrack uses when called
            // with isSmart and that exact name.
            if(!PnEventHelper.getInstance(activity).trackedEvent(activity,"af_tutorial_completion"))
            {
                PnLog.d(TAG, "eventCompletedTutorial>>Appflyer 统计：af_tutorial_completion");
                Map<String, Object> values = new HashMap<>();
                values.put("af_tutorial_id", "TUTORIAL_ID");
                AppsFlyerLib.getInstance().logEvent(activity, "af_tutorial_completion", values);
            }
            else
                PnLog.d(TAG, "eventCompletedTutorial>>Appflyer 取消统计: af_tutorial_completion");
        }

        // This check runs whatever flags are set, because Firebase has no enable flag in this
        // class.
        if(!PnEventHelper.getInstance(activity).trackedEvent(activity,FirebaseAnalytics.Event.TUTORIAL_COMPLETE))
        {
            PnLog.d(TAG, "eventCompletedTutorial>>Firebase 统计：" + FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        }
        else
            PnLog.d(TAG, "eventCompletedTutorial>>Firebase 取消统计：" + FirebaseAnalytics.Event.TUTORIAL_COMPLETE);

        if(hasToutiao)
        {
            // The key is "Toutiao" plus Firebase's tutorial event name, which is the same key
            // evtTrackTransferredToutiao would use for that name.
            if(!PnEventHelper.getInstance(activity).trackedEvent(activity,"Toutiao" + FirebaseAnalytics.Event.TUTORIAL_COMPLETE))
            {
                PnLog.d(TAG,"eventCompletedTutorial>>Toutiao 统计：onEventQuest");
                GameReportHelper.onEventQuest("","","",0,
                        true,"");
            }
            else
                PnLog.d(TAG,"eventCompletedTutorial>>Toutiao 取消统计：onEventQuest");
        }
    }

    /**
     * Flow: an optional dedupe check, then transferred names are handled by eventTrackTransferred
     * and return early. Any other name is sent unchanged to FacebookHelper, AppsFlyer, Toutiao and
     * Firebase. evtName must not be null, because startsWith, isEmpty and the switch all
     * dereference it.
     */
    public static void evtTrack(Activity activity, String evtName, boolean isSmart)
    {
        PnLog.v(TAG,"--evtTrack()-- evtName: "+evtName);
        // Names starting with "dup" bypass this check even when isSmart is true. For example,
        // evtTrack(a, "dupspend5", true) goes straight to eventTrackTransferred, while "stdrate"
        // with isSmart true is first checked under the bare key "stdrate".
        if(isSmart && !evtName.startsWith("dup"))
        {
            if(PnEventHelper.getInstance(activity).trackedEvent(activity,evtName))
            {
                PnLog.d(TAG,"evtTrack>> 取消统计："+evtName);
                return;
            }
        }

        // Transferred names return here so they are not also sent through the generic path below
        // under their raw name.
        if(eventTrackTransferred(activity, evtName))  //evtName transferred!
        {
            //统计已经在eventTrackTransferred完成
            return;
        }

        PnLog.d(TAG,"begin evtTrack...");
        FacebookHelper.getInstance().evtUnlockedAchievement(activity, evtName);

        if(hasAppflyer)
        {
            // AppsFlyer receives the raw event name with an empty value map.
            HashMap eventValue = new HashMap();
            PnLog.d(TAG,"appflyer evtTrack: " + evtName);
            AppsFlyerLib.getInstance().logEvent(activity, evtName, eventValue);
        }

        if(hasToutiao)
        {
            PnLog.d(TAG,"Toutiao evtTrack" + evtName);
            AppLog.onEventV3(evtName, new JSONObject());
        }
        //调用平台打点统计函数
        //Firebase
        PnLog.d(TAG,"firebase evtTrack -start- " + evtName);
        Bundle bundle = new Bundle();
        // Firebase receives the raw name and an empty bundle.
        FirebaseAnalytics.getInstance(activity).logEvent(evtName, bundle);
        PnLog.d(TAG,"firebase evtTrack -end- " + evtName);
        PnLog.d(TAG,"evtTrack end");
    }

    /**
     * Returns true when the name was handled here. A "stdspend" or "dupspend" substring matches
     * anywhere in the name, while the switch matches whole names only. "stdspend" is tested first,
     * so a name containing both substrings takes the first branch.
     */
    private static boolean eventTrackTransferred(Activity activity, String evtName) {
        // For example, "stdspend_10" matches. FacebookHelper then gets two events, a fixed name
        // and the original name, while the other three helpers get the original name.
        if(!evtName.isEmpty() && evtName.contains("stdspend")){
            //平台：Facebook
            FacebookHelper.getInstance().evtTrackTransferred(activity, "Donate");
            FacebookHelper.getInstance().evtTrackTransferred(activity, evtName);
            //平台：AppsFlyer
            evtTrackTransferredAppsFlyer(activity, evtName);
            //平台：Firebase
            evtTrackTransferredFirebase(activity, evtName);

            //平台：Toutiao
            evtTrackTransferredToutiao(activity, evtName);
            return true;

        }else if(!evtName.isEmpty() && evtName.contains("dupspend")){
            //平台：Facebook
            FacebookHelper.getInstance().evtTrackTransferred(activity, "FindLocation");
            // Same as the stdspend branch, but with a different fixed FacebookHelper name.
            FacebookHelper.getInstance().evtTrackTransferred(activity, evtName);
            //平台：AppsFlyer
            evtTrackTransferredAppsFlyer(activity, evtName);
            //平台：Firebase
            evtTrackTransferredFirebase(activity, evtName);
            //平台：Toutiao
            evtTrackTransferredToutiao(activity, evtName);
            return true;
        }

        // Each case sends platform-specific names to Facebook, AppsFlyer and Firebase, and the
        // original name to Toutiao. Each helper runs its own trackedEvent check, keyed by its
        // platform's name before the name it receives.
        switch (evtName) {
            case "stdhour1": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_add_payment_info");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_add_payment_info");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdlevel": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_add_to_cart");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_add_to_cart");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.ADD_TO_CART);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdhour3": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_add_to_wishlist");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_add_to_wishlist");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.ADD_TO_WISHLIST);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdexhausted": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_content_view");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_content_view");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.SELECT_CONTENT);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdstaminapurchase": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_initiated_checkout");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_initiated_checkout");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.SET_CHECKOUT_OPTION);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdrechargeprompt": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_search");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_search");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.SEARCH);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdrecharge": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_spent_credits");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_spent_credits");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdmonthly": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "Subscribe");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_share");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.SHARE);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdlackofdiamonds": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "Schedule");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_customer_segment");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.VIEW_ITEM_LIST);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdrate": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "fb_mobile_rate");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_rate");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.POST_SCORE);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;

            case "stdtransaction": //FaceBook
                FacebookHelper.getInstance().evtTrackTransferred(activity, "AdClick");
                //appsflyer
                evtTrackTransferredAppsFlyer(activity, "af_ad_click");
                //firebase
                evtTrackTransferredFirebase(activity, FirebaseAnalytics.Event.VIEW_ITEM);
                //toutiao
                evtTrackTransferredToutiao(activity, evtName);
                return true;
        }
        // Unmatched names return false so evtTrack sends them unchanged through its generic path.
        return false;
    }

    /**
     * The dedupe key is "AppsFlyer" plus the name, so it never clashes with the bare keys that
     * evtTrack uses. The check runs before hasAppflyer is read, so it happens even when AppsFlyer
     * is not configured.
     */
    private static void evtTrackTransferredAppsFlyer(Activity activity, String evtName){
        PnLog.d(TAG,"evtTrackTransferredAppsFlyer:" + evtName);

        if(PnEventHelper.getInstance(activity).trackedEvent(activity,"AppsFlyer" + evtName))
        {
            PnLog.d(TAG,"evtTrackTransferredAppsFlyer>> 取消统计："+evtName);
            return;
        }

        if(hasAppflyer)
        {
            PnLog.d(TAG,"evtTrack AppsFlyer: " + evtName);
            HashMap eventValue = new HashMap();
            AppsFlyerLib.getInstance().logEvent(activity, evtName, eventValue);
        }
    }

    /**
     * Same pattern as the AppsFlyer helper, with the "Toutiao" key prefix and AppLog.onEventV3
     * taking an empty JSON object.
     */
    private static void evtTrackTransferredToutiao(Activity activity, String evtName){
        PnLog.d(TAG,"evtTrackTransferredToutiao:" + evtName);

        if(PnEventHelper.getInstance(activity).trackedEvent(activity,"Toutiao" + evtName))
        {
            PnLog.d(TAG,"evtTrackTransferredToutiao>> 取消统计："+evtName);
            return;
        }

        if(hasToutiao)
        {
            PnLog.d(TAG,"evtTrack Toutiao: " + evtName);
            AppLog.onEventV3(evtName,new JSONObject());
        }
    }
    /**
     * Keyed with the "Firebase" prefix. There is no enable flag, so the event is sent whenever
     * trackedEvent returns false, with null parameters and a fresh getInstance lookup.
     */
    private static void evtTrackTransferredFirebase(Activity activity, String evtName){
        PnLog.d(TAG,"evtTrackTransferredFirebase:" + evtName);
        if(PnEventHelper.getInstance(activity).trackedEvent(activity,"Firebase" + evtName))
        {
            PnLog.d(TAG,"evtTrackTransferredFirebase>> 取消统计："+evtName);
            return;
        }
        PnLog.d(TAG,"evtTrack firebase: " + evtName);
        FirebaseAnalytics.getInstance(activity).logEvent(evtName,null);
    }
}
