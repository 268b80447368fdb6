/*
 * Wraps a Play Billing BillingClient bound to one Activity and reports purchase outcomes to an
 * IBillingUpdatesListener. Each public request (purchase flow, SKU queries, consume, purchase and
 * subscription queries) is packed into a Runnable and handed to executeServiceRequest, which runs
 * it at once if the client is ready and otherwise connects first, running it only on an OK setup.
 * Purchase results reach onPurchasesUpdated either from the library after launchBillingFlow or
 * replayed by onQueryPurchasesFinished after a query. They then go to the listener through
 * handlePurchase, or, for failure codes, through invokeCancle to onBillingStates. The static
 * mIsPurchasing flag is set by initiatePurchaseFlow and overwritten by successful query replays;
 * it decides whether error messages are shown and is passed along with every purchase.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection
 * to it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "PnSDK BillingManager";

    // Billing client, connection, cached data
    private BillingClient mBillingClient;
    /** manage activity status */
    private Activity mActivity;

    /**
     * Holds -1 until a setup callback records its code; the SERVICE_DISCONNECTED setup branch
     * returns before assigning, so that code is never stored here.
     */
    private int mBillingClientResponseCode = -1;

    private static BillingManager mBillingManager = null;

    private static final int REMEDY_TIMES = 10;

    /** 是否处于用户发起的购买流程中 */
    private static boolean mIsPurchasing = false;

    final private int WHAT_REMEDY_ONCE = 2;

    final private int WHAT_REMEDY = 3;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    private IBillingUpdatesListener mBillingUpdatesListener;

    /** manage all sku Details */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Only builds the client and registers this instance as its PurchasesUpdatedListener, so
     * launchBillingFlow results come back to onPurchasesUpdated. No connection is opened here; the
     * first request sent through executeServiceRequest opens it.
     */
    public BillingManager(Activity activity, IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "*** BillingManager() *** >>  初始化BillingManager 创建BillingClient");

        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // With pending purchases enabled, a purchase can arrive in PENDING state;
        // onPurchasesUpdated only logs such a purchase and does not forward it.
        mBillingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this).build();
    }

    /**
     * Callback with response code indicating if the purchase flow was successful.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        PnLog.v(TAG, "*** onPurchasesUpdated() *** >>start-- 执行完查询, billingResult responseCode: "
            + billingResult.getResponseCode());
        PnLog.d(TAG, "BillingManager toString: " + this.toString());

        // Logging only; the branching below reads the response code itself.
        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());

        // Ends up holding the last element of the list, because the loop below overwrites it on
        // every pass.
        Purchase ipurchase = null;
        /**
         * 返回代码为 以下其中一个。
         *     0 ： 成功
         *     7 ： ITEM_ALREADY_OWNED，表明用户企图购买的是已归自己所有的商品
         **/
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // ITEM_ALREADY_OWNED takes this same path as OK, so an owned item found in the list is
            // forwarded like a fresh purchase.
            PnLog.d(TAG, "onPurchasesUpdated()>> " + "开始执行补单或者正常购买");

            // An OK result with no purchases still reaches the listener, as onPurchaseUpdate(null,
            // mIsPurchasing), so callers waiting on a result are told there is nothing to deliver.
            if (purchases == null || purchases.size() == 0) {
                PnLog.d(TAG, "onPurchasesUpdated()>> " + "no hava purchase");

                handlePurchase(null);
                return;
            }

            // The loop only logs each purchase's acknowledgement state. Only the last purchase is
            // handled: for a list [A, B], only B reaches handlePurchase and A is not forwarded
            // from this call.
            for (Purchase purchase : purchases) {
                PnLog.d(TAG, "onPurchasesUpdated()>> purchase.toString(): " + purchase.toString());

                if (!purchase.isAcknowledged()) {
                    PnLog.d(TAG, "purchase not acknowledge: " + purchase.getSku());

                } else {

                    PnLog.d(TAG, "purchase has acknowledge.");
                }

                /*只获取最后一个购买订单*/
                ipurchase = purchase;
            }

            if (ipurchase != null) {

                PnLog.d(TAG, "onPurchasesUpdated()>> "
                    + "有效负载：" + ipurchase.getDeveloperPayload() + "  购买的商品信息：" + ipurchase.toString());

                // A pending purchase is only logged. Only a later update or query that returns it
                // as PURCHASED forwards it to the listener.
                if (ipurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    PnLog.i(TAG, "onPurchasesUpdated()>> " + "待处理的购买（应用外）");
                }

                // Only the PURCHASED state calls handlePurchase. PENDING and UNSPECIFIED_STATE
                // purchases never reach the listener from this method.
                if (ipurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    PnLog.i(TAG, "onPurchasesUpdated()>> " + "已经完成Google Play购买");

                    PnLog.d(TAG, "onPurchasesUpdated()>> " + "handlePurchase start");
                    handlePurchase(ipurchase);
                    PnLog.d(TAG, "onPurchasesUpdated()>> " + "handlePurchase end");
                }

                if (ipurchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    PnLog.i(TAG, "onPurchasesUpdated()>> " + "未指明状态");
                }
            } else {
                PnLog.d(TAG, "onPurchasesUpdated()>> " + "purchase is null！");
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            PnLog.e(TAG, "onPurchasesUpdated()>> " + "user cancelled the purchase flow , skipping");
            // A cancel shows no message. It only reports USER_CANCELED through onBillingStates.
            invokeCancle(BillingClient.BillingResponseCode.USER_CANCELED);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            PnLog.e(TAG, "打开购买页面时发生异常，检查账号配置。也有可能绑定Google服务失败" + ",billingclient没准备好,重启游戏");
            // showFailResetGame uses the "ERROR_INFO" message key and showFail uses
            // "ERROR_INFO_RETRY". Both stay silent unless mIsPurchasing is true, so a background
            // query that fails here only reports the code.
            showFailResetGame("05");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        } else
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            PnLog.e(TAG, "onPurchasesUpdated()>> " + "resultCode: ERROR ");
            showFail("13");
            invokeCancle(BillingClient.BillingResponseCode.ERROR);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            PnLog.d(TAG, "onPurchasesUpdated()>> "
                + "resultCode: DEVELOPER_ERROR , 传入的SkuDetail is nll. ");
            showFail("06");
            invokeCancle(BillingClient.BillingResponseCode.DEVELOPER_ERROR);

        } else
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            PnLog.d(TAG, "onPurchasesUpdated()>> "
                + "resultCode: SERVICE_TIMEOUT , 请求超时。 ");
            showFail("07");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
        } else {
            // Every code without its own branch lands here, for example BILLING_UNAVAILABLE or
            // ITEM_UNAVAILABLE. The raw code is still passed to onBillingStates.
            PnLog.d(TAG, "onPurchasesUpdated()>>  get unknow resultCode: "
                +billingResult.getResponseCode());
            showFailResetGame("15");
            invokeCancle(billingResult.getResponseCode());

        }

        // This runs for every non-OK code, including ITEM_ALREADY_OWNED, which was already
        // forwarded above. Null purchases, null SKUs and the "android.test.purchased" SKU are
        // skipped. The first other purchase logs the debug message and returns early, which only
        // suppresses the closing log line.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase == null || purchase.getSku() == null || "android.test.purchased".equals(purchase.getSku())) {
                    continue;
                } else {
                    PnLog.d(TAG, "onPurchasesUpdated()>> "
                        + "失败：error02:" + billingResult.getDebugMessage() + "---" + billingResult.getResponseCode());
                    return;
                }
            }

        }
        PnLog.d(TAG, "onPurchasesUpdated()>> " + "--end--");
    }
    /**
     * Start a purchase flow
     * @param skuDetails informations  purchase ProductId
     * */
    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        // The result of this call is not returned. It arrives later in onPurchasesUpdated once the
        // user finishes or cancels the Play dialog.
        PnLog.v(TAG, "**** initiatePurchaseFlow() ****  开始执行购买流");

        // The flag is set before the null check, so even a rejected call makes later failures show
        // messages until a query replay resets it.
        mIsPurchasing = true;

        if (skuDetails == null) {
            PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails is null , return!");
            return;
        }

        PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails.toString:" + skuDetails.toString());

        // Cached by SKU for getSkuDetailsFromMap. A second purchase of the same SKU replaces the
        // earlier entry.
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);

        // Deferred so that executeServiceRequest can run it after a connection is set up. If setup
        // is not OK, the runnable is never run and no dialog opens.
        Runnable purchaseFlowRequest = new Runnable(){
            @Override
            public void run() {
                // A signed-out user is only logged here; the purchase flow is still launched.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "initiatePurchaseFlow()>> uid 是0！用户没登录！不应该看到此日志！");
                }

                PnLog.i(TAG, "initiatePurchaseFlow()>> 执行购买弹框 start");

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

                // The BillingResult returned by launchBillingFlow is ignored; success or failure
                // is handled in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity,billingFlowParams);

                if (mBillingUpdatesListener != null) {
                    // The listener is told as soon as the launch call returns, before the user has
                    // completed or cancelled the purchase.
                    mBillingUpdatesListener.launchBillingFlow();
                }
                PnLog.i(TAG, "initiatePurchaseFlow(object , string)>> end");
            }
        };

        executeServiceRequest(purchaseFlowRequest);

    }

    /**
     * Ends the connection and clears the client only if it is ready; a client that is not ready is
     * left in place. After clearing, the query runnables find a null client and report
     * showFailResetGame("11").
     */
    public void destroy(){
        PnLog.v(TAG, "*** destroy() *** >> BillingManager destroy. 销毁购买功能");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Get information of a list of SKUs
     * The process of queries is asynchronous */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {
        // The caller's listener is invoked with the raw result and list, so it must be non-null
        // and must check the response code itself.
        PnLog.v(TAG, "*** querySkuDetailsAsync() *** 查询skuDetail");
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Only the given SKU type is queried; queryWithProducts covers both types.
                SkuDetailsParams.Builder skuSetailsParams = SkuDetailsParams.newBuilder();
                skuSetailsParams.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(skuSetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){
                        PnLog.d(TAG, "querySkuDetailsAsync()>> 查询skuDetail结束");
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * 查询消费项信息，再查询订阅项信息，返回合并后的列表
     * */
    public void queryWithProducts(final List<String> skuList ,
                                  final ISkuDetailsResponseListener listener) {
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // With no client, the caller still gets a single null result, so it is not left
                // waiting.
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryWithProducts(): billingClient was null  -quitting ! showFail(11) ");
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                // The in-app query runs first; the subscription query is always chained from its
                // callback, whether or not the in-app query succeeded.
                SkuDetailsParams.Builder skuSetailsParams = SkuDetailsParams.newBuilder();
                skuSetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                mBillingClient.querySkuDetailsAsync(skuSetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> inAppList) {
                        // When the in-app query fails, the subscription list wins if it is
                        // non-null. Otherwise inAppList is returned, which may be null or empty.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            PnLog.e(TAG, "查询消费项失败，开始查询订阅项");
                            querySubsWithProducts(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> subsList) {
                                    if(subsList != null){
                                        PnLog.e(TAG, "订阅项不为null ， 返回订阅项列表");
                                        listener.onSkuDetailsResponse(subsList);
                                        return;
                                    }
                                    listener.onSkuDetailsResponse(inAppList);
                                }
                            });
                        } else {
                            PnLog.d(TAG, "查询消费项结束，开始查询订阅项");
                            // Merge rules on success: a null subscription list returns the in-app
                            // list unchanged. A null in-app list returns the subscriptions.
                            // Otherwise the subscriptions are appended to the list returned by the
                            // library. For example, in-app [a] plus subs [s] returns [a, s].
                            querySubsWithProducts(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> subsList) {
                                    if(subsList != null) {
                                        PnLog.d(TAG, "订阅项不为null");
                                        if (inAppList == null) {
                                            PnLog.d(TAG, "消费项列表为null ， 返回订阅项列表");
                                            listener.onSkuDetailsResponse(subsList);
                                            return;
                                        } else {
                                            PnLog.d(TAG, "消费项列表增加订阅项列表");
                                            // This mutates the list object handed over by the
                                            // library callback instead of building a new one.
                                            inAppList.addAll(subsList);
                                        }
                                    }
                                    PnLog.d(TAG, "返回消费项列表&订阅项列表");
                                    listener.onSkuDetailsResponse(inAppList);
                                }
                            });

                        }

                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * 查询订阅项信息
     * */
    public void querySubsWithProducts(final List<String> skuList ,
                                      final ISkuDetailsResponseListener listener) {
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Because queryWithProducts calls this from inside a callback, the request passes
                // through executeServiceRequest a second time and may reconnect on its own.
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryWithProducts(): billingClient was null  -quitting ! showFail(11) ");
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                SkuDetailsParams.Builder skuSetailsParams = SkuDetailsParams.newBuilder();
                skuSetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                mBillingClient.querySkuDetailsAsync(skuSetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {
                        // Any non-OK code is reduced to a null list, so the caller cannot tell a
                        // failure from a missing client. queryWithProducts relies on null meaning
                        // "no subscriptions".
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            PnLog.e(TAG, "queryWithProducts failed!");
                            listener.onSkuDetailsResponse(null);
                        }
                        else{
                            listener.onSkuDetailsResponse(list);
                        }
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }
    /**
     * 执行消费
     */
    public void consumeAsync(final String purchasetoken, final String transactionId, final String price, final String currency) {
        // Consumes by purchase token only. transactionId serves as a gate and for logging and is
        // not sent to Play; an empty one returns at once without consuming and without calling
        // onConsumeFinished.
        PnLog.v(TAG, "*** consumeAsync() *** 执行消费");

        if (transactionId.isEmpty()) {
            PnLog.d(TAG, "transactionid isEmpty 执行消费失败！");
            return ;
        }

        PnLog.d(TAG, "执行消费 purchaseToken: " + purchasetoken);
        PnLog.d(TAG, "执行消费 transactionid: " + transactionId);

        /** Create an instance of ConsumeResponseListener */
        final ConsumeResponseListener onConsumeListener= new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                PnLog.v(TAG, "consumeAsync()>> onConsumeResponse");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse完成消费");
                } else {
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse消费失败");
                }

                if(mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };

        Runnable consumeRunnable = new Runnable() {
            @Override
            public void run() {
                /** Create a ConsumeParams builder to generate a consumption parameter object. */
                ConsumeParams.Builder consumeparams = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                PnLog.d(TAG, "执行消费 没有负载");

                // The token captured by the outer method is used. The callback receives the token
                // back from the library and passes that one to the listener.
                mBillingClient.consumeAsync(consumeparams.build(),onConsumeListener);
            }
        };

        PnLog.i(TAG, "consumeAsync()>> 执行消费：BillingClient.consumeAsync");

        executeServiceRequest(consumeRunnable);
    }

    /**
     * Acknowledge a purchased purchase that is not acknowledged yet
     * */
    public void acknowledgePurchase(Purchase purchase) {
        // Only a PURCHASED, not-yet-acknowledged purchase is sent. Anything else returns silently.
        // The call goes straight to the client, not through executeServiceRequest, so no
        // connection is attempted first, and the response is only logged.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                    PnLog.d(TAG, "subscriptions acknowledge : " + billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Acknowledges the token without checking any purchase state. Like the overload above, it does
     * not go through executeServiceRequest.
     */
    public void acknowledgePurchase(String purchaaseToken, IAcknowledgePurchaseListener listener) {
        PnLog.v(TAG, "**--acknowledgePurchase()--**");

        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaaseToken)
                .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                PnLog.d(TAG,  "acknowledge : " + billingResult.getResponseCode());
                // Called for every response code, so onAcknowledged means "acknowledge finished",
                // not "acknowledge succeeded"; listener must be non-null.
                listener.onAcknowledged();
            }
        });

    }

    /** Get the cached sku details of the purchased sku */
    private SkuDetails getSkuDetailsFromMap(Purchase purchase) {
        // Looks up the SkuDetails cached by initiatePurchaseFlow using purchase.getSku(). It
        // returns null for a null purchase, an empty cache or an SKU that was never launched
        // through that method.
        PnLog.v(TAG, "*** getSkuDetailsFromMap() ***");

        if (purchase == null) {
            PnLog.d(TAG, "getSkuDetailsFromMap()>> "
                + "purchase is null , return null!! 购买为null");
            return null;
        }

        if(skuDetailsMap == null || skuDetailsMap.size()==0){
            PnLog.d(TAG, "getSkuDetailsFromMap()>> "
                + "skuDetailsMap is null or empty , return null!! 商品详情null");
            return null;
        }

        String sku = purchase.getSku();

        if(skuDetailsMap.containsKey(sku)) {
            PnLog.d(TAG, "getSkuDetailsFromMap()>> skuDetailsMap containsKey , sku:" + sku);
            return skuDetailsMap.get(sku);
        }
        return null;
    }

    /**
     * Returns the last stored setup code, or -1 before any setup has stored one.
     */
    public int getBillingClientResponseCode(){
        return mBillingClientResponseCode;
    }
    /**
     * Handle a result from querying of purchases and report it to the listener.
     *  */
    private void handlePurchase(Purchase purchase){
        // The purchase may be null, as when an OK result held no purchases. It is forwarded
        // together with the static mIsPurchasing so the listener can tell a user-started purchase
        // from a recovered one.
        PnLog.v(TAG, "*** handlePurchase() *** 验证购买 callback");

        if(purchase != null){
            PnLog.d(TAG, "handlePurchase()>> purchase.getOrderId():" + purchase.getOrderId());
        }

        PnLog.d(TAG, "mIsPurchasing: " + mIsPurchasing);

        if(mBillingUpdatesListener != null){
            mBillingUpdatesListener.onPurchaseUpdate(purchase, mIsPurchasing);
        }
    }

    /** 处理查询购买的结果 */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result, boolean isPurchasing) {
        // Shared by the query methods. It either reports a failed query or replays a successful
        // one through onPurchasesUpdated so that recovered purchases follow the same path as live
        // ones.
        PnLog.v(TAG, "*** onQueryPurchasesFinished() ***  查询购买结束");

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            PnLog.d(TAG, "onQueryPurchasesFinished()>>  esult code (" + result.getResponseCode() + ") was bad -quitting");

            // The isPurchasing parameter, not the static field, gates this block. However,
            // showFail and showFailResetGame also check mIsPurchasing, so a message appears only
            // when both are true.
            if(isPurchasing){
                // Only SERVICE_DISCONNECTED, SERVICE_TIMEOUT and ERROR map to messages here. Every
                // other bad code is just logged before being reported below.
                if(result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, "onQueryPurchasesFinished()>>  " +
                    "billingClient isReady == false! showFail(12)  ");
                    showFail("12");
                }
                else if(result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){
                    PnLog.d(TAG, "onQueryPurchasesFinished()>>  " +
                        "PurchasesResult"
                        + ">>  resultCode: SERVICE_TIMEOUT , 请求超时。showFail(07)");
                    showFail("07");
                }
                else if(result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    PnLog.d(TAG, "onQueryPurchasesFinished()>>  "
                        + "PurchasesResult"
                        + ">>  resultCode: INTERNAL_ERROR , Google 内部未知错误，重启游戏。showFail(13)");
                    showFailResetGame("13");
                }
                PnLog.d(TAG, "onQueryPurchasesFinished()>>  " +
                    "result code (" + result.getResponseCode() + ") was bad -quitting ! ");
            }
            // Runs for every non-OK code, whether or not a message was shown, so the listener
            // always hears about the failure through onBillingStates.
            invokeCancle(result.getResponseCode());

            return;
        }

        PnLog.d(TAG, "onQueryPurchasesFinished()>>  Query inventory was successful");

        // Set before the replay so that showFail and handlePurchase inside onPurchasesUpdated see
        // the caller's intent. For example, queryPurchases(false) makes recovered purchases arrive
        // as onPurchaseUpdate(p, false) with no messages, even after an earlier
        // initiatePurchaseFlow had set the flag.
        mIsPurchasing = isPurchasing;

        /** 处理漏单 */
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Query in-app purchases and handle the result
     */
    public void queryPurchases(final boolean isPurchasing) {
        // Pass true when the query belongs to a user-started purchase, so that failures show
        // messages and purchases are reported with that flag.
        PnLog.v(TAG,  "**** queryPurchases() **** 开始查询购买 " + " isPurchasing: " + isPurchasing);

        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryPurchases()>>  billingClient was null  -quitting ! showFail(11) ");

                    return;
                }
                PnLog.i(TAG, "queryPurchases()>>  Querying purchases start");
                Purchase.PurchasesResult purchasesResult;

                // This queryPurchases overload returns its result synchronously from the local
                // cache, so the whole check runs inside this runnable without another callback.
                purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (purchasesResult != null) {
                    PnLog.d(TAG, "queryPurchases()>>  purchasesResult: " + purchasesResult.toString() +
                        "  response code: " + purchasesResult.getResponseCode());

                    /** 处理查单结果 */
                    onQueryPurchasesFinished(purchasesResult, isPurchasing);
                } else {
                    PnLog.d(TAG, "queryPurchases()>>  purchasesResult is null! ");
                    invokeCancle(purchasesResult.getResponseCode());
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Start the Client connection, the runnable is executed on success **/
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each failed setup drops executeOnSuccess without running it. Callers are informed only
        // through invokeCancle, or through the showFail paths when mIsPurchasing is set.
        PnLog.v(TAG, "**** startServiceConnection() **** 开始连接Google play");

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                PnLog.d(TAG, "startServiceConnection()>>  onBillingSetupFinished()>> billing 设置完毕，返回code: "
                    + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.i(TAG, "startServiceConnection()>>  Service connection is valid ");
                    // The pending request runs on the setup callback rather than in the original
                    // caller's stack.
                    if (executeOnSuccess != null) {
                        PnLog.i("startServiceConnection()>>  Service connection is valid,Action.");
                        executeOnSuccess.run();
                    }
                } else {
                    // According to the log text, DEVELOPER_ERROR here means a connection attempt
                    // is already in progress. This happens when two requests arrive before the
                    // first setup finishes, because each one starts its own connection.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR){
                        PnLog.e("startServiceConnection()>>  Client is already in the process of connecting to billing service , 稍后再试!");
                        showFail("08");
                    } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        // A closed client cannot be reused, so it is destroyed. The early return
                        // skips both invokeCancle and storing the response code.
                        PnLog.e("startServiceConnection()>>  Client was already closed and can't be reused. " +
                            "Please create another instance ,billingClent失效");
                        try {
                            destroy();
                            PnLog.e(TAG, "startServiceConnection()>>  已经销毁client,重新执行购买时会重新实例client。");
                            showFail("09");
                        } catch (Exception e) {
                            PnLog.e(TAG, e.toString());
                            PnLog.e("startServiceConnection()>>  发生严重错误，需要重启游戏才能继续充值");
                            showFailResetGame("11");
                        }
                        return;
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        PnLog.e(TAG, "Client UNAVAILABLE! ， 检查Google play 服务、是否设置Google账户、国家地区...");
                    }
                    // Reached for every non-OK code except SERVICE_DISCONNECTED, including
                    // BILLING_UNAVAILABLE, which only adds a log line first.
                    invokeCancle(billingResult.getResponseCode());
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here. The next request sent through executeServiceRequest
                // sees isReady() as false and connects again.
                PnLog.e("startServiceConnection()>>  onBillingServiceDisconnected()");
                if(mBillingUpdatesListener !=null )
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
            }
        });
    }

    /**
     * Runs the request if the client is ready, otherwise connects first and runs it on success.
     */
    private void executeServiceRequest(final Runnable runnable)  {
        // Every client call made by the public request methods goes through here, except the two
        // acknowledgePurchase overloads. isReady() decides between running now and connecting
        // first; nothing queues requests, so concurrent callers each trigger
        // startServiceConnection.
        PnLog.v(TAG, "*** executeServiceRequest() *** 执行任务");

        PnLog.d(TAG, "executeServiceRequest()>>  mBillingClient.isReady(): " + mBillingClient.isReady());

        if(mBillingClient.isReady()) {
            PnLog.d(TAG, "executeServiceRequest()>>   serviceConnected!");
            runnable.run();
        }
        else{
            PnLog.e(TAG, "executeServiceRequest()>>  billing Client setup failed,retry!");
            startServiceConnection(runnable);
        }
    }

    /**
     * Silent unless a user-started purchase is in progress. errorCode is passed unchanged,
     * together with the retry message key, to the translated message.
     */
    private void showFail(String errorCode){
        if (mIsPurchasing) {
            PnLog.v(TAG, "*** showFail() *** " + errorCode);

            PnMessage.showMessageTranslate( "ERROR_INFO_RETRY", errorCode);
        }
    }

    /**
     * Same gate as showFail, but uses the "ERROR_INFO" key instead of the retry key.
     */
    private void showFailResetGame(String errorCode){
        if (mIsPurchasing) {
            PnLog.v(TAG, "*** showFail() *** " + errorCode);

            PnMessage.showMessageTranslate( "ERROR_INFO", errorCode);
        }

    }
    /** Report the billing state to the listener */
    private void invokeCancle(int payResultCode) {
        // Every failure path funnels here, and onBillingStates receives the raw billing code.
        // queryUnacknowlegePurchase also calls this with an OK code to say there was nothing to
        // recover.
        PnLog.v(TAG, "*** invokeCancle() ***");

        if(mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onBillingStates(payResultCode);
        }
        invoke(false,null);
    }

    /**
     * Only writes a log line chosen by isUntilRetrySuccess; it makes no listener call.
     */
    private void invoke(boolean isUntilRetrySuccess, SkuDetails skuDetails) {
        PnLog.v(TAG, "*** invoke() ***");

        if (isUntilRetrySuccess) {
            PnLog.d(TAG, "invoke()>>  " + "onPayment start");
        }
        else {
            PnLog.d(TAG, "invoke()>>  " + "onCancel end");
        }


    }

    /** 查询指定的订阅项是否有效 */
    public void querySubscription(String productId, ISpeificPurchaseListener listener) {
        // Reports the last acknowledged SUBS purchase whose SKU equals productId, or null. For
        // example, with [X acknowledged, Y not acknowledged] and productId Y, the listener gets
        // null.
        PnLog.v(TAG, "**** querySubscription() **** 查询指定的订阅项目是否有效");
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                Purchase purchase = null;
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "querySubscription()>> billingClient was null  -quitting ! showFail(11) ");
                    // The listener may be null; each reply path checks it before calling.
                    if(listener != null){
                        listener.onPurchaseResponse(purchase);
                    }
                    return;
                }
                PnLog.i(TAG, "querySubscription()>> Querying subscriptions start");
                Purchase.PurchasesResult purchasesResult;

                purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);


                if (purchasesResult != null) {
                    PnLog.d(TAG, "querySubscription()>> purchasesResult: " + purchasesResult.toString() +
                        "  response code: " + purchasesResult.getResponseCode());
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchases = purchasesResult.getPurchasesList();
                        // The loop does not break on a match, so the last acknowledged match wins.
                        // A non-acknowledged match never sets the result and is not replayed here.
                        for (Purchase ipurchase : purchases) {
                            if (ipurchase == null) {
                                PnLog.d(TAG, "purchase is null, continue");
                                continue;
                            } else if (ipurchase.getSku().equals(productId)) {
                                PnLog.d(TAG, "查询到指定的订阅项：" + ipurchase.getSku()
                                    + "  是否确认：" + ipurchase.isAcknowledged());
                                if (ipurchase.isAcknowledged())
                                    purchase = ipurchase;
                            }
                        }
                        if (listener != null)
                            listener.onPurchaseResponse(purchase);
                    } else {
                        PnLog.d(TAG, "querySubscription()>> result code (" + purchasesResult.getResponseCode() + ") was bad -quitting");
                        if (listener != null)
                            listener.onPurchaseResponse(purchase);
                        // The caller is answered first, then the failure code is reported through
                        // onBillingStates.
                        invokeCancle(purchasesResult.getResponseCode());
                    }
                    return;
                }
                PnLog.d(TAG, "querySubscription()>> purchasesResult is null! ");
                if (listener != null)
                    listener.onPurchaseResponse(purchase);
                invokeCancle(purchasesResult.getResponseCode());
            }
        };

        executeServiceRequest(queryToExecute);
    }

    // 查询所有已确认的订阅项
    public void querySubscriptions(IPurchaseResponseListener listener) {
        // On OK, replies with the acknowledged SUBS purchases, which may be an empty list. On a
        // bad code or missing client, it replies with null.
        PnLog.v(TAG, "**** querySubscriptions() **** 查询所有有效的订阅项目");
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "querySubscriptions()>> billingClient was null  -quitting ! showFail(11) ");
                    if(listener != null){
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }
                PnLog.i(TAG, "querySubscriptions()>> Querying subscriptions start");
                Purchase.PurchasesResult purchasesResult;

                // Built fresh on each run, so the list passed to the listener holds only this
                // query's acknowledged purchases.
                List<Purchase> puchaseLists = new ArrayList<>();

                purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (purchasesResult != null) {
                    PnLog.d(TAG, "querySubscriptions()>> purchasesResult: " + purchasesResult.toString() +
                        "  response code: " + purchasesResult.getResponseCode());
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchases = purchasesResult.getPurchasesList();
                        for (Purchase purchase : purchases) {
                            if (purchase == null) {
                                PnLog.d(TAG, "purchase is null, continue");
                                continue;
                            } else if (purchase.isAcknowledged()){
                                PnLog.d(TAG, "已确认订阅：" + purchase.getSku());
                                puchaseLists.add(purchase);

                            } else {
                                PnLog.d(TAG, "订阅未确认：" + purchase.getSku());
                                // The whole result is replayed, not just this purchase, and only
                                // its last element is handled there. Two unacknowledged
                                // subscriptions therefore cause two replays of the same last
                                // purchase, each with mIsPurchasing set to false.
                                onQueryPurchasesFinished(purchasesResult, false);
                            }
                        }
                        // Sent after any replays above have run.
                        if (listener != null)
                            listener.onPurchaseResponse(puchaseLists);
                    } else {
                        PnLog.d(TAG, "querySubscriptions()>> result code (" + purchasesResult.getResponseCode() +
                            ") was bad -quitting");
                        if (listener != null)
                            listener.onPurchaseResponse(null);
                        invokeCancle(purchasesResult.getResponseCode());
                    }
                    return;
                }
                PnLog.d(TAG, "querySubscriptions()>> purchasesResult is null! ");
                if (listener != null)
                    listener.onPurchaseResponse(null);
                invokeCancle(purchasesResult.getResponseCode());
            }
        };

        executeServiceRequest(queryToExecute);
    }

    // 查询未确认的消费项和订阅项
    public void queryUnacknowlegePurchase() {
        // Looks for INAPP purchases first, then for unacknowledged subscriptions, and replays at
        // most one result through onQueryPurchasesFinished with isPurchasing set to false, so no
        // messages are shown.
        PnLog.v(TAG, "**** queryUnacknowlegePurchase() **** 查询未确认的购买项");
        /** Creating a runnable from the request to use it inside our connection retry policy */
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null){
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> billingClient was null  -quitting ! showFail(11) ");
                    return;
                }
                PnLog.i(TAG, "queryUnacknowlegePurchase()>> Querying consum & subscriptions start");
                Purchase.PurchasesResult consumPurchasesResult, subscripPurchasesResult;

                // inapp - 一次性付款项目
                consumPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // subs - 订阅
                subscripPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (consumPurchasesResult != null && consumPurchasesResult.getPurchasesList() != null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> consumPurchasesResult: " + consumPurchasesResult.getPurchasesList().toString() +
                        "  response code: " + consumPurchasesResult.getResponseCode());
                }

                if (subscripPurchasesResult != null && subscripPurchasesResult.getPurchasesList() != null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> subscripPurchasesResult: " + subscripPurchasesResult.getPurchasesList().toString() +
                        "  response code: " + subscripPurchasesResult.getResponseCode());
                }

                if (consumPurchasesResult==null && subscripPurchasesResult==null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> consumPurchasesResult is null! ");
                    invokeCancle(consumPurchasesResult.getResponseCode());
                    return;
                }

                // The block runs if either query succeeded. The next check replays any non-empty
                // INAPP list, whether or not its purchases are acknowledged.
                if (consumPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                  || subscripPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

                    if (consumPurchasesResult != null) {
                        List<Purchase> purchases = consumPurchasesResult.getPurchasesList();

                        if(purchases != null && purchases.size()>0) {
                            PnLog.d(TAG, "queryUnacknowlegePurchase()>> 存在未确认的消费项");
                            onQueryPurchasesFinished(consumPurchasesResult, false);
                            return;
                        }
                        else{
                            PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的消费项");
                        }
                    }

                    if (subscripPurchasesResult != null) {
                        List<Purchase> purchases = subscripPurchasesResult.getPurchasesList();
                        if(purchases != null && purchases.size()>0) {
                            // Only the first unacknowledged subscription matters. It causes the
                            // entire subscription result to be replayed, and the method returns
                            // right after.
                            for (Purchase purchase : purchases) {
                                if (purchase == null) {
                                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> purchase is null, continue");
                                    continue;
                                } else if (!purchase.isAcknowledged()) {
                                    // 存在未确认的订阅项时，只处理该结果
                                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> 存在未确认的订阅项：" + purchase.getSku());
                                    onQueryPurchasesFinished(subscripPurchasesResult, false);
                                    return;
                                }
                            }
                        }
                        else{
                            PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的订阅项");
                        }
                    }
                    // Reached when nothing needs recovering. For an OK, empty INAPP result, the
                    // listener first gets onPurchaseUpdate(null, false) through the replay, then
                    // onBillingStates(OK).
                    onQueryPurchasesFinished(consumPurchasesResult, false);
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的购买项");
                    invokeCancle(consumPurchasesResult.getResponseCode());
                }
                else{
                    // Reached only when both queries failed; only the INAPP code is reported.
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> result code (" + consumPurchasesResult.getResponseCode() + ") was bad -quitting");
                    invokeCancle(consumPurchasesResult.getResponseCode());
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    public interface OnVerifyListener{
        void onVerifyFinished(boolean isSuccess, String msg);
    }

    /**
     * Passed to acknowledgePurchase(String, ...) and called once for each acknowledge response,
     * whatever its code.
     */
    public interface IAcknowledgePurchaseListener {
        void onAcknowledged();
    }

}
