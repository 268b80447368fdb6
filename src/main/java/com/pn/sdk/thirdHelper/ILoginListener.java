package com.pn.sdk.thirdHelper;

/**
 * Result of a third-party sign-in. On success openId is the provider's user id (or the code or
 * token the provider hands back) and idToken the provider's token, if any.
 */
public interface ILoginListener {
    void onLoginResult(boolean isSuccess, String openId, String idToken, String errorMsg);
}
