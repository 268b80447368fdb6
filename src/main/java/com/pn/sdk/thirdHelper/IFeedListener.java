package com.pn.sdk.thirdHelper;

/**
 * Result of a Facebook share.
 */
public interface IFeedListener {
    void onFeedResult(boolean isSuccess, String errorMsg);
}
