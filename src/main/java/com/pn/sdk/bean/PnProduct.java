package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * A product being paid through WeChat or Alipay.
 */
public class PnProduct {

    public String mProductID;
    public String mOrderId;
    /** price as the order data gives it, -1 when unknown */
    public int mPrice = -1;
    public IAliPaymentListener mAliListener;
    public IWechatPaymentListener mWechatListener;

    public PnProduct(String productID, String orderId, int price, IWechatPaymentListener listener) {
        this.mProductID = productID;
        this.mOrderId = orderId;
        this.mPrice = price;
        this.mWechatListener = listener;
    }

    public PnProduct(String productID, String orderId, IAliPaymentListener listener) {
        this.mProductID = productID;
        this.mOrderId = orderId;
        this.mAliListener = listener;
    }
}
