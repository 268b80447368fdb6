package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

public class PnHelper {

    /** QQ 登录需要配置 qq_appid */
    public static boolean hasTencent() {
        return !TextUtils.isEmpty(PnConfigParameterUtil.getConfig("qq_appid"));
    }

    /** A resource id by name, 0 when there is none. */
    public static int getIdentifier(String name, String type) {
        return PnApplication.mPnApplication.getResources().getIdentifier(name, type,
                PnApplication.mPnApplication.getPackageName());
    }
}
