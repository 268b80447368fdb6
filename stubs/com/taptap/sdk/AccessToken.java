// Stand-in for the TapTap login SDK access token: the JSON the TapTap app hands back.
package com.taptap.sdk;

public class AccessToken {
    private final String json;

    public AccessToken(String json) {
        this.json = json;
    }

    public String toJsonString() {
        return json;
    }
}
