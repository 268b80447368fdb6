/*
 * Constructing an object starts several ad networks, in this order: Google Mobile Ads, Facebook
 * data processing settings, Vungle and IronSource, with keys taken from Parameter. Each init
 * reports through a callback that only logs, so construction does not wait for any network to
 * finish. The private no-argument constructor leaves the Activity constructor as the only way to
 * create an instance.
 */
package com.synobex.dark;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class initAds {

    private static final String TAG = initAds.class.getSimpleName();

    private initAds() {}

    public initAds(Activity activity) {
        initGoogleAds(activity);
        initFaceBookAds();
        initVungle(activity);
        initironsourceAds(activity);
    }

    private void initVungle(Activity activity) {
        // Uses the application context rather than the activity. Failures are only logged, and
        // success does nothing.
        Vungle.init(Parameter.VUNGLEID.toString(), activity.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(VungleException e) {
                Log.w(TAG, "onError: Vungle init Fail==" + e.getMessage());

            }

            @Override
            public void onAutoCacheAdAvailable(String s) {

            }
        });

        // Reads the state at the moment init returns, which can come before onSuccess or onError
        // runs.
        Log.w(TAG, "initVungle: is Success? " + Vungle.isInitialized());
    }

    private void initUnityAds(Activity activity) {
        // The third argument, false, turns test mode off; both outcomes are only logged.
        UnityAds.initialize(activity.getApplicationContext(), Parameter.UNITYGAMEID.toString(), false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.w(TAG, "onInitializationComplete: Unity Ads init Success");


            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                Log.w(TAG, "onInitializationFailed: Unity Ads init Fail" + unityAdsInitializationError.toString() + "=====" + s);
            }
        });
    }

    private void initFaceBookAds() {
        // An empty array sets no data processing options.
        AdSettings.setDataProcessingOptions(new String[0]);
    }

    private void initGoogleAds(Activity activity) {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                Log.w(TAG, "onInitializationComplete: google Ads init");
            }
        });
    }

    private void initironsourceAds(Activity activity) {
        // Uses the key from Parameter.IRONSOURCEADS; after this, MainActivity passes resume and
        // pause on to IronSource.
        IronSource.init(activity, Parameter.IRONSOURCEADS.toString(), new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.w(TAG, "onInitializationComplete: init Success");
            }
        });
    }
}
