package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * Values of assets/pnsdk/config.json (PnApplication.configJSONObject).
 */
public class PnConfigParameterUtil {

    /** The configured value, "" when absent. */
    public static String getConfig(String key) {
        if (PnApplication.configJSONObject == null) {
            return "";
        }
        return PnApplication.configJSONObject.optString(key, "");
    }
}
