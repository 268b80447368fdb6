// Stand-in for Google Mobile Ads RewardedAd: only the type AdManager declares a field of.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
}
