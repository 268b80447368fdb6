/*
 * Callbacks that end a payment flow: onPaymentSuccess or onCancel.
 */
package com.pn.sdk.ali;

public interface IAliPaymentListener {
    void onPaymentSuccess();

    void onCancel();
}
