/*
 * Outcome of a permission request flow: all granted, or not.
 */
package com.pn.sdk.permissions;

public interface IRequestPermissionsListener {
    void onSuccess();

    void onFailed();
}
