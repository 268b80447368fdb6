/*
 * Wraps one private SharedPreferences file named "pnsdk", opened from the application context on
 * every call. put picks the typed setter that matches the value and writes asynchronously; get
 * reads the whole map and converts the stored value toward the type of the default, so a key
 * written as one type can still be read as another.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

/**
 * The SDK's SharedPreferences, on PnApplication.mPnApplication.
 */
public class PnSP {

    private static final String TAG = "PnSDK PnSP";
    private static final String SP_NAME = "pnsdk";

    private static SharedPreferences sp() {
        // PnApplication.mPnApplication must already be set, or this throws a NullPointerException.
        return PnApplication.mPnApplication.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** String, Integer, Long, Boolean, Float are kept as such, other values as their text; null removes. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background, but the in-memory map updates at once, so a get
        // right after sees the new value.
        editor.apply();
    }

    /** The stored value typed as defaultValue (e.g. "true" for a Boolean default), else defaultValue. */
    public static Object get(String key, Object defaultValue) {
        // Reading through getAll avoids the ClassCastException that getInt and the like throw when
        // the stored type differs.
        Object value = sp().getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        // With a null default the stored value is returned as it is; a stored value already of the
        // default's type is returned unchanged.
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value);
        try {
            if (defaultValue instanceof String) {
                return text;
            } else if (defaultValue instanceof Boolean) {
                // Only "true", in any case, gives true; any other text gives false without an
                // exception.
                return Boolean.parseBoolean(text);
            } else if (defaultValue instanceof Integer) {
                // For example, a stored Long 5 with an Integer default gives 5 through intValue,
                // and a stored "42 " gives 42 after trim.
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text.trim());
            } else if (defaultValue instanceof Long) {
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim());
            } else if (defaultValue instanceof Float) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text.trim());
            }
        } catch (NumberFormatException e) {
            // Text that is not a number is logged and answered with the default.
            PnLog.e(TAG, "get " + key + ": " + text + " is not " + defaultValue.getClass().getSimpleName());
        }
        // Also reached for a default of an unlisted type, such as a Double.
        return defaultValue;
    }

    /** The stored value whatever its type, else defaultValue. */
    public static Object getUniversal(String key, Object defaultValue) {
        Object value = sp().getAll().get(key);
        // No conversion takes place here, so the caller must cast to whatever type was actually
        // stored.
        return value == null ? defaultValue : value;
    }

    public static void remove(String key) {
        sp().edit().remove(key).apply();
    }
}
