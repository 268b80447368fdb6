/*
 * Callback through which a device id string is delivered to onDeviceId.
 */
package com.pn.sdk.utils;

public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
