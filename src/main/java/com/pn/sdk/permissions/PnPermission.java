/*
 * Entry point for permissions on one activity: with wraps it, runtime hands it and a request code
 * to a new RuntimePermissionsRequester, and name looks up a permission's text key and translates
 * it.
 */
package com.pn.sdk.permissions;

import android.app.Activity;

import com.pn.sdk.permissions.baselibrary.runtime.Permission;
import com.pn.sdk.utils.PnUtils;

public class PnPermission {

    private final Activity activity;

    private PnPermission(Activity activity) {
        this.activity = activity;
    }

    public static PnPermission with(Activity activity) {
        return new PnPermission(activity);
    }

    public RuntimePermissionsRequester runtime(int requestCode) {
        return new RuntimePermissionsRequester(activity, requestCode);
    }

    /**
     * The readable, translated name of a permission.
     */
    public String name(String permission) {
        return PnUtils.getTextTranslate(Permission.showTextKey(new String[]{permission}).get(0));
    }
}
