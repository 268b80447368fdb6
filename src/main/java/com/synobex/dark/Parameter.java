/*
 * Holds fixed configuration strings for the SDKs, one per constant. toString is overridden to
 * return the stored value, so Parameter.VIDEOADID.toString() gives the ad unit ID, while name()
 * still gives the constant's name.
 */
package com.synobex.dark;

public enum Parameter {
    APPID("YOUR_APP_ID"),
    APPKEY("YOUR_APP_KEY"),
    CHANNEL("com_synobex_dark"),
    LANGID("tw"),
    VIDEOADID("YOUR_REWARDED_AD_UNIT_ID"),//AppLovin amax reward id
    UNITYGAMEID("YOUR_UNITY_GAME_ID"),
    INTERSTITIALADID("YOUR_INTERSTITIAL_AD_UNIT_ID"),
    BYTEDANCEADS("YOUR_BYTEDANCE_APP_ID"),
    IRONSOURCEADS("YOUR_IRONSOURCE_APP_KEY"),
    MBRIDGEID("YOUR_MBRIDGE_APP_ID"),
    MBRIDGEKEY("YOUR_MBRIDGE_APP_KEY"),
    VUNGLEID("YOUR_VUNGLE_APP_ID");

    private final String ID;

    Parameter(String id) {
        this.ID = id;
    }

    public String toString() {
        return ID;
    }

}
