package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the payload of the saved token (PnSP "jwt"). The signature is the server's concern.
 */
public class PnJwtUtil {

    private static final String TAG = "PnSDK PnJwtUtil";

    /** The saved token as a PnAccountInfo; null when there is no token or it does not parse. */
    public static PnAccountInfo parseJwt() {
        String jwt = (String) PnSP.get("jwt", "");
        if (TextUtils.isEmpty(jwt)) {
            PnLog.d(TAG, "parseJwt: no jwt");
            return null;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            PnLog.e(TAG, "parseJwt: malformed jwt");
            return null;
        }
        try {
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return new PnAccountInfo(jwt,
                    payload.optString("uid", ""),
                    payload.optString("guest", ""),
                    payload.optString("provider", ""),
                    payload.optString("identifier", ""),
                    payload.optInt("age", 0),
                    payload.optString("idmd5", ""));
        } catch (IllegalArgumentException | JSONException e) {
            PnLog.e(TAG, "parseJwt: payload does not parse: " + e);
            return null;
        }
    }
}
