/*
 * Runs an Alipay payment for an order string and reports the outcome to the product's listener.
 * aliPay hands the raw order to PayTask.payV2 on a new background thread, then switches to the
 * activity's UI thread to read the result status. On success it pulls the amount out of the
 * URL-decoded order with getAmountOrderInfo, reports it through DataHelper.paymentSuccess and then
 * calls onPaymentSuccess. Any other status goes to onCancel.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.CometUtility;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHelper {

    private static final String TAG = "PnSDK AliPayHelper";


    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product) {
        PnLog.v(TAG,"**--aliPay()--**");
        // The decoded copy is used only to read the amount after success; payV2 below receives the
        // undecoded orderInfo.
        final String decodeOrderInfo = CometUtility.urldecode(orderInfo);
        PnLog.i_permission(TAG,"aliPay>> decodeOrderInfo: " + decodeOrderInfo);
        PnLog.i_permission(TAG,"aliPay>> orderInfo: " + orderInfo);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PnLog.i(TAG,"aliPay>> 执行阿里支付");
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment UI returns, which is why this runs on its own
                // thread and not on the caller's.
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                PnLog.e(TAG,"aliPay>> payV2 result: " + result.toString());
                // The result handling and the listener calls run on the UI thread, so listeners
                // may touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AliPayResult payResult = new AliPayResult(result);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // Only the exact status "9000" counts as success; every other status,
                        // including a missing one, takes the cancel path.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            PnLog.d(TAG,"aliPay>> 支付成功！payResult: " + payResult);
                            //上报数据
                            if (product != null) {
                                // Amount comes from the decoded order; an empty result is reported
                                // as 0, and for example "6.00" is reported as 6.0f.
                                String amount = getAmountOrderInfo(decodeOrderInfo);
                                DataHelper.paymentSuccess(activity, product.mProductID, TextUtils.isEmpty(amount) ? 0 : Float.valueOf(amount), product.mOrderId, "cn", "alipay");
                                product.mAliListener.onPaymentSuccess();
                            }
                        } else {
                            PnLog.e(TAG,"aliPay>> 支付失败！" + payResult);
                            if (product != null) {
                                product.mAliListener.onCancel();
                            }
                        }
                    }
                });

            }
        };
        Thread payThread = new Thread(payRunnable);
        PnLog.d(TAG,"aliPay>> payThread.start() 执行任务");
        payThread.start();
    }

    /**
     * Returns the total_amount string found in the biz_content JSON of a decoded order string, or
     * "" when it cannot be found. Example: "app_id=1&biz_content={"total_amount":"6.00"}&sign=x"
     * splits on "&" into three pieces; the second contains biz_content, its part after the first
     * "=" is the JSON, and getString yields "6.00".
     */
    private static String getAmountOrderInfo(String orderInfo){
        PnLog.v(TAG,"**--getAmountOrderInfo()--**");
        if(TextUtils.isEmpty(orderInfo)){
            PnLog.d(TAG,"getAmountOrderInfo()>>"+"orderInfo is empty!");
            return "";
        }
        // Both keys are only checked as substrings of the whole string; if either is absent the
        // method returns "" without splitting.
        if(orderInfo.contains("total_amount") && orderInfo.contains("biz_content")){
            String[] infos = orderInfo.split("&");
            if(infos == null){
                PnLog.d("getAmountOrderInfo()>>"+"infos is null!");
                return "";
            }
            for (int i = 0;i<infos.length;i++){
                PnLog.d(TAG,"getAmountOrderInfo()>>infos["+i+"]" + infos[i]);
                // The first piece that mentions biz_content decides the result; later pieces are
                // never looked at.
                if(infos[i].contains("biz_content")){
                    String total_amount = "";
                    try {
                        String biz_content = infos[i].split("=")[1];
                        PnLog.d(TAG,"getAmountOrderInfo()>>biz_content: " + biz_content);
                        JSONObject jsonObject = new JSONObject(biz_content);
                        total_amount = jsonObject.getString("total_amount");
                        PnLog.d(TAG,"getAmountOrderInfo()>>total_amount: " + total_amount);
                    } catch (JSONException e) {
                        PnLog.d(TAG,"getAmountOrderInfo()>>"+"get total_amount error");
                        e.printStackTrace();
                    }
                    return total_amount;
                }
            }
            PnLog.d(TAG,"getAmountOrderInfo() end");
            return "";
        }else{
            PnLog.d("getAmountOrderInfo()>>"+"订单信息 不包含金额");
            return "";
        }
    }

}
