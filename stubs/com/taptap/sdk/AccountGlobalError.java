// Stand-in for the TapTap login SDK error.
package com.taptap.sdk;

import org.json.JSONObject;

public class AccountGlobalError {
    private final int code;
    private final String message;

    public AccountGlobalError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("code", code).put("error_description", message).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
