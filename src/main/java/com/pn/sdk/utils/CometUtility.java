package com.pn.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CometUtility {

    private static final String TAG = "PnSDK CometUtility";

    /** URL-decodes UTF-8 text; text that does not decode is returned as it is. */
    public static String urldecode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            PnLog.e(TAG, "urldecode failed: " + e);
            return text;
        }
    }
}
