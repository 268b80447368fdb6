/*
 * Handles three PnSDK broadcasts: a sign-in notice, a payment result and a request to start a
 * payment. On sign-in it starts a price query and passes the account token to the game. On a
 * payment result it reports success or failure through SDKWrapper.isPaySuccess. On a payment
 * request it starts a purchase using the server ID and nonce kept in SdCard preferences.
 */
package com.synobex.dark;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pn.sdk.PnSDK;

import java.util.Map;

import org.cocos2dx.javascript.SDKWrapper;

/**
 * 接收账号、充值结果，以及拉起支付请求
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    final String TAG = MyBroadcastReceiver.class.getSimpleName();
    /**
     * The activity given by the creator, used for price queries; the payment-request branch uses
     * the context passed to onReceive instead.
     */
    private Activity mActivity;

    public MyBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // TextUtils.equals accepts a null action, so an intent with no action matches no branch
        // and is ignored.
        if (TextUtils.equals(action, "PnSDKPassportNotification")) {
            Log.v(TAG, "游戏接收到广播：PnSDKPassportNotification");
            Map<String, Object> mapInfo = PnSDK.getAccountInfo();
            // A null account map means no one is signed in, so nothing is sent to the game.
            if (mapInfo == null) {
                Log.d(TAG, "游戏接收到PnSDKPassportNotification广播，账户没登录不向下执行代码");
                return;
            }

            String uid = (String) mapInfo.get("uid");
            String jwt = (String) mapInfo.get("jwt");
            // The cast unboxes, so age must be present and stored as an Integer, or this line
            // throws.
            int age = (int) mapInfo.get("age");
            String idMd5 = (String) mapInfo.get("idmd5");
            String aaStatus = (String) mapInfo.get("aa-status");

            Log.d(TAG, "PnAccountInfo"
                        + " ,uid: " + uid
                        + " jwt: " + jwt);

            //调用支付查询价格
            AdManager.getInstance().checkPrice(mActivity);

            // Runs after the price query has been started. Prices arrive later through the query
            // listener, so sending the token does not wait for them.
            SDKWrapper.getInstance().sendToken(jwt);


        } else if (TextUtils.equals(action, "PnSDKPaymentNotification")) {
            Log.v(TAG, "游戏接收到广播：PnSDKPaymentNotification");
            String productId = intent.getStringExtra("productid");
            /**
             * 获取 CP 的透传字段
             */
            String cucNum = intent.getStringExtra("nonce");

            /**
             * 获取渠道全局唯一订单号，以及交易流水号
             */
            String orderId = intent.getStringExtra("orderid");
            String transactionId = intent.getStringExtra("transactionid");

            // isEmpty treats both a missing extra (null) and an empty string as a failed payment.
            if (TextUtils.isEmpty(transactionId)) {
                //充值失败
                Log.d(TAG, "游戏广播接收，充值失败，transactionid is empty!");
                Toast.makeText(context, "recharge failed, please try again", Toast.LENGTH_SHORT).show();

                // Here the game is told false after the toast. On success the order is reversed,
                // with true reported before the toast.
                SDKWrapper.getInstance().isPaySuccess(false);

            } else {
                //充值成功
                Log.d(TAG, "游戏广播接收，充值成功 " + productId);


                //此处应该检测充值是否成功>>>>

                SDKWrapper.getInstance().isPaySuccess(true);
                Toast.makeText(context, "充值成功，发放奖励！！！", Toast.LENGTH_SHORT).show();

            }

        } else if (TextUtils.equals(action, "PnSDKRequestPaymentNotification")) {
            Log.v(TAG, "游戏接收到广播：PnSDKRequestPaymentNotification");
            String productId = intent.getStringExtra("productid");

            //productId  需要发起购买的产品项ID
            String serverID = SdCard.getString(context, "serverId");//只用于调起支付接口
            // Both serverID and cucNum become an empty string when nothing was stored under their
            // keys, and the purchase call below still runs with those blank values.
            String cucNum = SdCard.getString(context, "nonce");//只用于调起支付接口
            Log.d(TAG, "需要发起购买的产品项ID: " + productId);

            // The cast needs context to be an Activity. Unlike AdManager.pay, productId is used as
            // received, with no mapping to store IDs, and no role map is passed.
            PnSDK.payWithProductID((Activity) context, productId, serverID, cucNum, null);
        }
    }

}
