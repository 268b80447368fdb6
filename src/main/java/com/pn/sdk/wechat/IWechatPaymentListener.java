/*
 * Results of a WeChat pay request; onInstalled is reported first.
 */
package com.pn.sdk.wechat;

public interface IWechatPaymentListener {
    void onPaymentSuccess(String productId);

    void onError();

    void onCancel();

    void onInstalled(boolean installed);
}
