/*
 * Wraps the app's rewarded video ads, purchases, price lookup, review prompt and sign-out behind
 * one eagerly created singleton. Results flow back to the game layer through SDKWrapper:
 * rewarded-ad callbacks report true or false via callJsSuccess, and checkPrice publishes a
 * SKU-to-price map via setPriceMap. loadRewardedVideoAd must run before showRewardedVideoAd,
 * because show reads the ad object that load stores. Failed loads retry after a growing delay, and
 * closed ads reload themselves. pay translates game product numbers into store product IDs, the
 * same set that checkPrice queries.
 */
package com.synobex.dark;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pn.sdk.PnSDK;
import com.pn.sdk.billing.ISkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.SDKWrapper;

public class AdManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same rewardedAd and retryAttempt state.
     */
    private static final AdManager AD_MANAGER = new AdManager();
    static final String TAG = AdManager.class.getSimpleName();//打印Log的Tag。

    private RewardedAd mRewardedAd;

    /**
     * Counts consecutive rewarded-ad load failures; it drives the retry delay and is reset to 0
     * whenever a load succeeds.
     */
    int retryAttempt;
    /**
     * Replaced on each loadRewardedVideoAd call and null until the first one, which
     * showRewardedVideoAd depends on having happened.
     */
    private MaxRewardedAd rewardedAd;
    private int retryAttempt2;


    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        return AD_MANAGER;
    }


    /**
     * Takes the ad unit ID from Parameter.VIDEOADID, installs a listener that reports to the game
     * and reloads, then starts loading. The listener calls this again after a close or a failure,
     * so each call fetches the ad object again and replaces the listener.
     */
    public void loadRewardedVideoAd(Activity activity) {

        String AdUnitID = Parameter.VIDEOADID.toString();


        rewardedAd = MaxRewardedAd.getInstance(AdUnitID, activity);
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd ad) {

            }

            // Completion and the reward callback both report true, so the game can receive true
            // more than once for one viewing.
            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                SDKWrapper.getInstance().callJsSuccess(true);
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                SDKWrapper.getInstance().callJsSuccess(true);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                // A successful load ends a failure streak, so the next failure starts again at a
                // 2-second delay.
                retryAttempt = 0;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Closing the ad reports false whatever was reported before. It then preloads the
                // next ad so one can be ready for the following show call.
                SDKWrapper.getInstance().callJsSuccess(false);
                loadRewardedVideoAd(activity);
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.w(TAG, "onAdLoadFailed: RewardedAd Load Fail" + error.getMessage() + ",code===" + error.getCode());

                // The game gets false right away on every failed load, not only once retries end,
                // because the retries have no limit.
                SDKWrapper.getInstance().callJsSuccess(false);

                // 指数退避重试，最长 64 秒
                retryAttempt++;
                // The delay is 2^min(6, retryAttempt) seconds: the 1st failure waits 2 s, the 3rd
                // waits 8 s, and the 6th and every later one wait 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                // new Handler() binds to the looper of the thread running this callback, and the
                // reload runs on that thread after the delay.
                new Handler().postDelayed(() -> loadRewardedVideoAd(activity), delayMillis);

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                // A failed display reports false, but unlike onAdHidden it does not start a
                // reload.
                SDKWrapper.getInstance().callJsSuccess(false);

                Log.w(TAG, "onAdDisplayFailed: RewardedAd display is Fail" + error.getMessage() + ",code===" + error.getCode());
            }
        });

        rewardedAd.loadAd();

    }

    /**
     * Needs an earlier loadRewardedVideoAd call, because rewardedAd is used here without a null
     * check.
     */
    public void showRewardedVideoAd(Activity activity) {
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
        } else {
            // With no ad ready, this shows a short toast, tells the game the attempt failed and
            // starts another load so that a later call can succeed.
            Toast.makeText(activity, "暫無可播放視頻廣告，請稍候再次嘗試", Toast.LENGTH_SHORT).show();
            SDKWrapper.getInstance().callJsSuccess(false);
            loadRewardedVideoAd(activity);
        }
    }

    /**
     * Forwards the score strings to PnSDK.appReview together with a map holding roleid (from uid)
     * and level (from userId).
     */
    public void gameScore(Activity activity, String score, String cucNum, String dollar, String uid, String userId) {

        HashMap myMap = new HashMap();
        myMap.put("roleid", uid);
        myMap.put("level", userId);

        PnSDK.appReview(activity, score, cucNum, dollar, myMap);

    }

    /**
     * Starts a store purchase. The game-side productId is translated to a store product ID, then
     * passed to PnSDK.payWithProductID with serverId, cucNum and the role map. productId must not
     * be null, since every check calls equals on it.
     */
    public void pay(Activity activity, String productId, String serverId, String cucNum, String uid, String userId) {

        // 游戏内的充值项编号映射为商店产品ID，未匹配时原样使用
        String storeProductId = productId;


        HashMap myMap = new HashMap();
        myMap.put("roleid", uid);
        myMap.put("level", userId);

        // The checks are independent, but at most one can match because productId equals at most
        // one literal; for example "101" becomes com.bubai.rzkr.130. The 24 targets are the same
        // set that checkPrice queries, so a new product needs an entry in both places.
        if (productId.equals("1")) {
            storeProductId = "com.bubai.rzkr.01";
        }
        if (productId.equals("2")) {
            storeProductId = "com.bubai.rzkr.300";
        }
        if (productId.equals("3")) {
            storeProductId = "com.bubai.rzkr.1500";
        }
        if (productId.equals("4")) {
            storeProductId = "com.bubai.rzkr.02";
        }
        if (productId.equals("5")) {
            storeProductId = "com.bubai.rzkr.03";
        }
        if (productId.equals("6")) {
            storeProductId = "com.bubai.rzkr.04";
        }
        if (productId.equals("7")) {
            storeProductId = "com.bubai.rzkr.05";
        }
        if (productId.equals("8")) {
            storeProductId = "com.bubai.rzkr.06";
        }

        if (productId.equals("101")) {
            storeProductId = "com.bubai.rzkr.130";
        }
        if (productId.equals("102")) {
            storeProductId = "com.bubai.rzkr.650";
        }
        if (productId.equals("103")) {
            storeProductId = "com.bubai.rzkr.1320";
        }
        if (productId.equals("104")) {
            storeProductId = "com.bubai.rzkr.1970";
        }
        if (productId.equals("105")) {
            storeProductId = "com.bubai.rzkr.3310";
        }
        if (productId.equals("106")) {
            storeProductId = "com.bubai.rzkr.6650";
        }
        if (productId.equals("72")) {
            storeProductId = "com.bubai.rzkr.12";
        }
        if (productId.equals("73")) {
            storeProductId = "com.bubai.rzkr.13";
        }
        if (productId.equals("74")) {
            storeProductId = "com.bubai.rzkr.14";
        }
        if (productId.equals("75")) {
            storeProductId = "com.bubai.rzkr.15";
        }
        if (productId.equals("76")) {
            storeProductId = "com.bubai.rzkr.16";
        }
        if (productId.equals("77")) {
            storeProductId = "com.bubai.rzkr.17";
        }
        if (productId.equals("78")) {
            storeProductId = "com.bubai.rzkr.18";
        }

        if (productId.equals("9")) {
            storeProductId = "com.bubai.rzkr.111";
        }
        if (productId.equals("301")) {
            storeProductId = "com.bubai.rzkr.999";
        }


        if (productId.equals("302")) {
            storeProductId = "com.bubai.rzkr.1999";
        }


        // Logs the ID actually sent to the store, after mapping.
        Log.w(TAG, "pay: productId============" + storeProductId);

        PnSDK.payWithProductID(activity, storeProductId, serverId, cucNum, myMap);


    }

    /**
     * 查询价格信息
     *
     * @param activity Activity
     */
    public void checkPrice(Activity activity) {
        // Sends the full list of store product IDs to PnSDK and publishes the prices as they
        // arrive; MyBroadcastReceiver calls this on each account broadcast.
        Log.w(TAG, "checkPrice: 开始查询价格=====");

        // This list must match the IDs that pay can produce; a SKU that is missing here never gets
        // a price.
        ArrayList<String> skuList = new ArrayList<>();



        skuList.add("com.bubai.rzkr.01");
        skuList.add("com.bubai.rzkr.300");
        skuList.add("com.bubai.rzkr.1500");
        skuList.add("com.bubai.rzkr.02");
        skuList.add("com.bubai.rzkr.03");
        skuList.add("com.bubai.rzkr.04");
        skuList.add("com.bubai.rzkr.05");
        skuList.add("com.bubai.rzkr.06");
        skuList.add("com.bubai.rzkr.12");
        skuList.add("com.bubai.rzkr.13");
        skuList.add("com.bubai.rzkr.14");
        skuList.add("com.bubai.rzkr.15");
        skuList.add("com.bubai.rzkr.16");
        skuList.add("com.bubai.rzkr.17");
        skuList.add("com.bubai.rzkr.18");
        skuList.add("com.bubai.rzkr.111");
        skuList.add("com.bubai.rzkr.130");
        skuList.add("com.bubai.rzkr.650");
        skuList.add("com.bubai.rzkr.1320");
        skuList.add("com.bubai.rzkr.1970");
        skuList.add("com.bubai.rzkr.3310");
        skuList.add("com.bubai.rzkr.6650");
        skuList.add("com.bubai.rzkr.999");
        skuList.add("com.bubai.rzkr.1999");


        // A new map is built on each call, so every query starts empty and keeps nothing from
        // earlier queries; the listener below captures it.
        HashMap<String, String> priceMap = new HashMap<String, String>();

        Log.w(TAG, "checkPrice: new HashMap==========");


        PnSDK.queryWithProducts(activity, skuList, new ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {

                // A null list is only logged and setPriceMap is not called. An empty list also
                // ends without calling it.
                if (skuDetailsList == null) {
                    Log.w(TAG, "checkPrice: 查询价格失败==========");
                } else {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();

                        String price = PnSDK.formatPrice(skuDetails);
                        Log.w(TAG, "checkPrice: 价格查询成功，充值项ID" + sku);
                        Log.w(TAG, "checkPrice: 价格查询成功，金额是" + price);
                        priceMap.put(sku, price);
                        //赋值为priceMap
                        SDKWrapper.getInstance().setPriceMap(priceMap);
                    }
                }
            }
        });

    }

    /**
     * Signs out and then reopens sign-in, in that order, so every sign-out is followed by the
     * login flow.
     */
    public void logout(Activity activity) {


        //通知SDK注销
        PnSDK.signOut(activity);

        //重新拉起登录界面
        PnSDK.signIn(activity);
    }
}
