/*
 * Drops a key from the shared in-memory tempCache; nothing persisted changes.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * The in-memory PnApplication.tempCache.
 */
public class PnTemp {

    public static void remove(String key) {
        PnApplication.tempCache.remove(key);
    }
}
