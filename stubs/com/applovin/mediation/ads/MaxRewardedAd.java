// Stand-in for AppLovin MAX MaxRewardedAd: loads at once; shown, runs displayed, started, completed, rewarded, hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything runs at once on the caller's thread. loadAd calls back before it returns, and showAd
 * fires the displayed, started, completed, rewarded and hidden callbacks in one go. The AppLovin
 * SDK instead loads over the network and reports each event as the user watches.
 */
public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd stand-in";
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    /** Each ad event as "adUnitId event", in order; a run reads it back. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private final String adUnitId;
    private final MaxAd ad;
    private MaxRewardedAdListener listener;
    private boolean loaded;
    /** Whether the network has an ad to fill a load with; a run or a test turns it off. */
    private static boolean fill = true;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.ad = new MaxAd() { };
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd rewardedAd = INSTANCES.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, rewardedAd);
        }
        return rewardedAd;
    }

    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            keep("load failed");
            listener.onAdLoadFailed(adUnitId, error(-1, "no ad unit id"));
            return;
        }
        if (!fill) {
            keep("load failed");
            listener.onAdLoadFailed(adUnitId, error(204, "no fill"));
            return;
        }
        loaded = true;
        keep("loaded");
        listener.onAdLoaded(ad);
    }

    public boolean isReady() {
        return loaded;
    }

    public void showAd() {
        MaxRewardedAdListener l = listener;
        if (!loaded) {
            keep("display failed");
            l.onAdDisplayFailed(ad, error(-23, "ad not ready"));
            return;
        }
        loaded = false;
        keep("displayed");
        l.onAdDisplayed(ad);
        keep("video started");
        l.onRewardedVideoStarted(ad);
        keep("video completed");
        l.onRewardedVideoCompleted(ad);
        keep("user rewarded");
        l.onUserRewarded(ad, new MaxReward() { });
        keep("hidden");
        l.onAdHidden(ad);
    }

    private void keep(String event) {
        String entry = adUnitId + " " + event;
        RECEIVED.add(entry);
        Log.d(TAG, entry);
    }

    private static MaxError error(int code, String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }
}
