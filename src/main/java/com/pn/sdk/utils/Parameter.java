package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * String parameters, read by new JSONObject(parameter).
 */
public class Parameter extends HashMap<String, String> {

    public void add(String key, String value) {
        put(key, value);
    }
}
