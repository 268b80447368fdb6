// Stand-in for the Facebook SDK's version query.
package com.facebook;

public final class FacebookSdk {
    public static String getSdkVersion() {
        return "stand-in";
    }
}
