/*
 * Bridges page JavaScript in a WebView to native SDK features. The page calls Method with a JSON
 * string that names a method and may carry a promiseId; the switch then routes the call to login,
 * storage, notification, clipboard, navigation or payment code. Answers go back asynchronously
 * through callJs or callJsForStr. Both build a {promiseId, result, error} object and post a
 * PnSDK.resolvePromise call to the page through JsUtils.executeMain. Google Play billing uses a
 * BillingManager that only the three-argument constructor can create, and its listener answers
 * whichever promise was last stored in mPromiseId. Closing, waiting and opening pages go through
 * the SingleFragmentManager, which finishes the activity once its fragment count reaches zero.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApi {
    /**
     * Base URL for pages bundled in the app's assets; homePage, HomepageThread and WaitThread add
     * main.html or wait.html to it.
     */
    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/pages/";
    public static final String PNSDK_NATIVE = "PnSDKNative";
    private static final String TAG = "PnSDK JsApi";

    /**
     * WebView that callJs and callJsForStr send resolvePromise scripts to, and that open with
     * target 301 and homePage load URLs into.
     */
    private WebView mWebView;

    /**
     * Stays null when the two-argument WebView constructor is used, so login, pay,
     * getPendingTransaction and open with target 303 rely on one of the fragment constructors
     * having set it.
     */
    private Activity mActivity;

    /**
     * Also unset with the WebView constructor. close removes this fragment, hideClose and homePage
     * change its close button, and open with target 301 flags it when the URL passes the
     * anti-addiction check.
     */
    private BaseFragment mBaseFragment;

    /**
     * Fragment stack shared with the host. closeWait and close finish the activity once it holds
     * no fragments, and OpenUrlThread launches PnMainActivity instead when this is null.
     */
    private SingleFragmentManager singleFragmentManager;

    private BlockingQueue<BaseFragment> baseFragmentsQueue;

    /**
     * Created only when the three-argument constructor gets mModeBilling true.
     * getPendingTransaction, getProduct, pay and finishTransaction each check it for null and
     * return without answering the page.
     */
    private BillingManager mBillingManager;

    /**
     * Promise that the billing listener answers. getPendingTransaction, getProduct and the Google
     * branch of pay each overwrite it, so when billing requests overlap, only the latest one's
     * promise receives the listener's callbacks.
     */
    private String mPromiseId;

    /**
     * Values of the method field in the JSON passed to Method; each value selects one case of its
     * switch.
     */
    private final String API_LOGIN = "login";
    private final String API_LOGOUT = "logout";
    private final String API_INIT = "init";
    private final String API_CLOSE = "close";
    private final String API_EXIT = "exit";
    private final String API_TOAST = "toast";
    private final String API_OPEN = "open";
    private final String API_STORE_REVIEW = "storereview";
    private final String API_HOMEPAGE = "homepage";
    private final String API_PARAMS = "params";
    private final String API_SP_SAVE = "save";
    private final String API_SP_GET = "get";
    private final String API_EVENT = "event";
    private final String API_FCM = "fcm";
    private final String API_NOTIFY = "notify";
    private final String API_WAIT = "wait";
    private final String API_GET_PENDING_TRANSACTION = "getPendingTransaction";
    private final String API_GET_PRODUCT = "getProduct";
    private final String API_PAY = "pay";
    private final String API_FINISH_TRANSACTION = "finishTransaction";
    private final String API_ANDROID_TOAST = "androidToast";
    private final String API_HIDE_CLOSE = "hideClose";
    private final String API_TRANLATES = "tranlates";
    private final String API_CLIPBOARD = "clipboard";
    private final String API_LOG = "log";
    private final String API_SET_NOTIFICAYION = "setNotification";
    private final String API_DELETE_NOTIFICAYIONS = "deleteNotifications";

    private boolean billingClientState = false;

    /** Hides the WebView and releases its resources. */
    private Runnable destroyWebView = new Runnable() {
        @Override
        public void run() {
            // The page is hidden, cleared and blanked before destroy because the WebView must not
            // be used once destroy has run.
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.freeMemory();
                mWebView.pauseTimers();
                mWebView.destroy();
            }
        }
    };

    /**
     * Takes the WebView and fragment manager from the hosting fragment, so mBaseFragment must be
     * non-null here; this constructor creates no billing manager.
     */
    public JsApi(final Activity activity, final BaseFragment mBaseFragment) {
        this.mActivity = activity;
        this.mBaseFragment = mBaseFragment;
        this.mWebView = mBaseFragment.getPnWebview();

        singleFragmentManager = mBaseFragment.getSingleFragmentManager();
    }

    /**
     * Leaves mActivity and mBaseFragment unset. Handlers that use them, such as login, pay, open
     * with targets 301 or 303, hideClose and homePage, need one of the fragment constructors.
     */
    public JsApi(WebView mWebView, SingleFragmentManager singleFragmentManager) {
        this.mWebView = mWebView;
        this.singleFragmentManager = singleFragmentManager;
    }

    /**
     * Same as the first constructor, plus a BillingManager wired to getBillingUpdatesListener when
     * mModeBilling is true, so that purchase results reach the page through mPromiseId.
     */
    public JsApi(final Activity activity, final BaseFragment mBaseFragment, boolean mModeBilling) {
        this(activity, mBaseFragment);

        if (mModeBilling) {
            mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
        }
        singleFragmentManager = mBaseFragment.getSingleFragmentManager();
    }

    /**
     * Single entry point for page scripts. A JavascriptInterface method runs on a background
     * thread, not the main thread, which is why UI and WebView work below is posted through
     * JsUtils.executeMain. Example: {"method":"params","promiseId":"7"} answers promise 7 with the
     * object built by params().
     */
    @JavascriptInterface
    public void Method(String json) {
        PnLog.v(TAG, "this toSting:" + this.toString());

        PnLog.d(TAG, "Method: " + json);
        JSONObject object = null;

        // These defaults let a parse failure or a missing method fall through to the early returns
        // below. A missing promiseId stays empty and is still sent back as the empty string.
        String method = "";
        String promiseId = "";
        try {
            object = new JSONObject(json);

            method = object.getString("method");
            if (object.has("promiseId")) {
                promiseId = object.getString("promiseId");
            }

            PnLog.d(TAG, "promiseId: " + promiseId + "    methodName: " + method);
        } catch (JSONException e) {
            PnLog.e(e.toString());
            e.printStackTrace();
        }
        // Unparseable JSON leaves object null, so the call is dropped without answering any
        // promise. Valid JSON with no method string leaves method empty and is dropped as well.
        if (object == null) {
            return;
        }
        if (method.isEmpty()) {
            return;
        }

        PnLog.d(TAG, "object.isNull(defaultvalue): " + object.isNull("defaultvalue"));

        PnLog.d(TAG, "API: " + method);
        switch (method) {
            // provider and extra are read in separate try blocks, so a missing extra still goes
            // ahead with an empty string. A missing provider is also passed to signIn as an empty
            // string.
            case API_LOGIN:
                /**登录SDK*/
                PnLog.v(TAG, "API_LOGIN");
                String checkProvider = "";
                try {
                    /**登录方式*/
                    checkProvider = object.getString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String checkExtra = "";
                try {
                    checkExtra = object.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnLog.d(TAG, "provider：" + checkProvider + " extra: " + checkExtra);
                // Copies into effectively final locals so that the anonymous listener can capture
                // them.
                String finalCheckExtra = checkExtra;
                String finalPromisedId = promiseId;
                // Registered before signIn; the listener later calls PnUtils.finshSignActivity for
                // the four authorization providers, except when extra is bind.
                PnUtils.addSignActivity(mActivity);
                final String finalCheckProvider = checkProvider;
                Api.getInstance().signIn(mActivity, checkProvider, checkExtra, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean isSuccess, String openId, String idToken, String errorMsg) {
                        if (isSuccess) {
                            PnLog.v(TAG, "登录成功！");
                            // The provider that succeeded is saved under loginType.
                            PnSP.put("loginType", finalCheckProvider);
                            JSONObject parames = new JSONObject();
                            try {
                                parames.put("openid", openId);
                                if (!TextUtils.isEmpty(idToken)) {
                                    parames.put("idtoken", idToken);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // For these four providers a successful callback is only an
                            // authorization. requestLogin carries on with the SDK's own login, and
                            // this promise is not answered here. Any other provider answers at
                            // once with {openid} plus idtoken when one was returned.
                            if (TextUtils.equals(finalCheckProvider, "wechat")
                                    || TextUtils.equals(finalCheckProvider, "atauth")
                                    || TextUtils.equals(finalCheckProvider, "taptap")
                                    || TextUtils.equals(finalCheckProvider, "qq")) {
                                PnLog.d(TAG, "登录方式：" + finalCheckProvider + "授权成功");

                                // extra equal to "bind" keeps the registered sign-in activity
                                // open; any other value finishes it before requestLogin runs.
                                if(!finalCheckExtra.equals("bind"))
                                    PnUtils.finshSignActivity();

                                Api.getInstance().requestLogin(mActivity, finalCheckProvider, openId, finalCheckExtra);
                            } else {
                                callJs(finalPromisedId, parames, "");
                            }
                            PnLog.v(TAG, "登录成功！end");
                        } else {
                            PnLog.v(TAG, "登录失败！");
                            // Both branches answer the same way. With a null result and a null
                            // error, callJsForStr sends only {promiseId}, so the page can tell
                            // failure by the missing result.
                            if (TextUtils.equals(finalCheckProvider, "wechat")
                                    || TextUtils.equals(finalCheckProvider, "atauth")
                                    || TextUtils.equals(finalCheckProvider, "taptap")
                                    || TextUtils.equals(finalCheckProvider, "qq")) {
                                PnLog.d(TAG, "登录方式：" + finalCheckProvider + "授权失败");
                                callJsForStr(finalPromisedId, null, null);
                            } else {
                                callJsForStr(finalPromisedId, null, null);
                            }
                            PnLog.v(TAG, "登录失败！end");
                        }
                        // errorMsg is shown whenever it is non-empty, after a success as well as
                        // after a failure.
                        if (!TextUtils.isEmpty(errorMsg)) {
                            PnMessage.showMessage(errorMsg);
                        }
                    }
                });
                break;
            case API_LOGOUT:
                /**注销*/
                PnLog.v(TAG, "API_LOGOUT");
                PnSDK.signOut(mActivity);
                break;
            case API_INIT://初始化注册
                PnLog.v(TAG, "API_INIT");
                // Starts the SDK with the fixed strings written here; nothing from the page's JSON
                // is used.
                PnSDK.startWithAppID(mActivity, "appid", "appkey", "channel", "langid");
                break;
            case API_CLOSE:
                /**关闭*/
                PnLog.v(TAG, "API_CLOSE");

                close();
                break;
            case API_EXIT:
                /**退出应用*/
                PnLog.v(TAG, "API_EXIT");
                PnUtils.exit(mActivity);
                break;
            case API_HOMEPAGE:
                /**回到首页*/
                PnLog.v(TAG, "API_HOMEPAGE");
                homePage();
                break;
            case API_TOAST:
                /**Toast*/
                PnLog.v(TAG, "API_TOAST");
                try {
                    String toastmsg = object.getString("msg");
                    PnLog.d(TAG, "API_TOAST, msg: " + toastmsg);
                    // Empty text and the literal "{}" are skipped. Other text goes through the
                    // translation lookup, while androidToast below shows its msg exactly as given.
                    if (!TextUtils.isEmpty(toastmsg) && !TextUtils.equals(toastmsg, "{}")) {
                        PnLog.d(TAG, "API_TOAST,showMessageTranslate msg: " + toastmsg);
                        PnMessage.showMessageTranslate(toastmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_ANDROID_TOAST:
                PnLog.v(TAG, "API_ANDROID_TOAST");
                try {
                    String toastmsg = object.getString("msg");
                    PnLog.d(TAG, "API_ANDROID_TOAST, msg: " + toastmsg);
                    if (!TextUtils.isEmpty(toastmsg) && !TextUtils.equals(toastmsg, "{}")) {
                        PnMessage.showMessage(toastmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_STORE_REVIEW:
                /**谷歌商店评价*/
                PnLog.v(TAG, "API_STORE_REVIEW");

                StoreReviewHelper.openStoreReview(mActivity);
                break;
            case API_PARAMS:
                /**PARAMS*/
                PnLog.v(TAG, "API_PARAMS");
                // Answers with the params() object, which includes every non-persistent value
                // stored through save.
                callJs(promiseId, params(), "");
                break;
            case API_SP_SAVE:
                /**保存参数，持久化*/
                PnLog.v(TAG, "API_SP_SAVE");
                try {
                    // key is required: without it getString throws, and the handler below only
                    // logs, so nothing is saved and no promise is answered.
                    String key = object.getString("key");
                    Object value = null;
                    // An absent or JSON-null value leaves value null. In the in-memory store that
                    // removes the key; in persistent mode the null is passed to PnSP.put.
                    if (object.isNull("value")) {
                        PnLog.d(TAG, "object.isNull(value) == true! ");
                    } else {
                        value = object.get("value");
                    }
                    // optBoolean reads a missing persistence as false, so the default store is
                    // PnApplication.tempCache, whose entries params() later adds to its answer.
                    boolean persistence = object.optBoolean("persistence");

                    PnLog.d(TAG, "API_SP_SAVE key: " + key + " value：" + value);

                    if (!persistence) {
                        if (value != null) {
                            PnLog.d(TAG, "!persistence , obj toString: " + value.toString());

                            // tempCache holds strings, so other values are stored as their
                            // toString: the number 5 becomes "5", and an object {"a":1} becomes
                            // its JSON text.
                            PnApplication.tempCache.put(key, value.toString());
                        } else {
                            PnApplication.tempCache.remove(key);
                            PnLog.e(TAG, "!persistence , obj is null , remove" + key);
                        }
                    } else {
                        PnLog.d(TAG, "persistence");
                        PnSP.put(key, value);
                    }
                    PnLog.d(TAG, "object.isNull(value): " + object.isNull("value"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_SP_GET:
                /**获取保存的参数*/
                PnLog.v(TAG, "API_SP_GET");

                // Stays null when defaultvalue is absent or JSON null. In that case a cache miss
                // gives a null value, and the page receives no result.
                Object defaultValue = null;
                try {
                    String key = object.getString("key");

                    if (object.isNull("defaultvalue")) {
                        PnLog.d(TAG, "defaultvalueObj is null , defaultValue set empty!  ");
                    } else {
                        Object defaultvalueObj = object.get("defaultvalue");
                        if (defaultvalueObj != null) {
                            defaultValue = defaultvalueObj;
                            PnLog.d(TAG, "defaultvalueObj: " + defaultValue);
                        }
                    }

                    String value;
                    boolean persistence = false;
                    // Unlike save, get reads persistence with a direct cast, so when present it
                    // must be a JSON boolean.
                    if (object.has("persistence")) {
                        persistence = (boolean) object.get("persistence");
                    }
                    if (!persistence) {
                        // A cache miss falls back to defaultvalue converted to a string. Example:
                        // key "lvl" not cached and defaultvalue 3 gives value "3"; no defaultvalue
                        // leaves value null.
                        value = PnApplication.tempCache.get(key);
                        if (value == null && defaultValue != null) value = String.valueOf(defaultValue);
                    } else {
                        // If PnSP.getUniversal returns null, String.valueOf produces "null", which
                        // callJsForStr treats the same as an empty result.
                        value = String.valueOf(PnSP.getUniversal(key, defaultValue));
                    }
                    PnLog.d(TAG, "API_SP_GET key: " + key + " defaultValue：" + defaultValue + " value：" + value);


                    // callJsForStr parses value as an object when it looks like one, so a stored
                    // object such as {"a":1} comes back as an object instead of a string.
                    callJsForStr(promiseId, value, "");
                } catch (JSONException e) {
                    // Only a missing key can throw here. The page receives a null result with this
                    // error text.
                    callJs(promiseId, null, "获取参数异常");
                    e.printStackTrace();
                }
                break;
            case API_OPEN:
                PnLog.v(TAG, "API_OPEN");
                try {
                    // url and target are both required. A missing one throws, and the call is
                    // dropped without answering; open explains each target value.
                    open(object.getString("url"), object.getString("target"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_NOTIFY:
                PnLog.v(TAG, "API_NOTIFY");
                try {
                    // The three notice checks are separate ifs. The final else belongs only to the
                    // payment check, so it also runs, and only logs, after a passport or
                    // request-payment broadcast.
                    String notice = "";
                    if (object.has("notice")) {
                        notice = object.getString("notice");
                    }
                    String data = "";
                    if (TextUtils.equals(notice, "PnSDKPassportNotification")) {
                        PnLog.d(TAG, "sendBroadcast: PnSDKPassportNotification");

                        // Broadcasts are sent through the application instance and carry only an
                        // action string and extras.
                        Intent intent = new Intent("PnSDKPassportNotification");
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if (TextUtils.equals(notice, "PnSDKRequestPaymentNotification")) {
                        PnLog.d(TAG, "sendBroadcast: PnSDKRequestPaymentNotification");
                        String purchaseProductid = "";
                        if (object.has("data")) {
                            // Without data, the request-payment broadcast is still sent, with an
                            // empty productid extra.
                            purchaseProductid = object.getString("data");
                            PnLog.d(TAG, "productid: " + purchaseProductid);
                        }
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", purchaseProductid);
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if (TextUtils.equals(notice, "PnSDKPaymentNotification")) {
                        PnLog.d(TAG, "sendBroadcast: PnSDKPaymentNotification");
                        if (object.has("data")) {
                            data = object.getString("data");
                        }

                        // Empty or missing data is reported as a failed payment. billingFailed
                        // sends the same action with all four extras empty, and return leaves
                        // Method at once.
                        if (TextUtils.isEmpty(data)) {
                            PnLog.e(TAG, "充值失败，发送广播！");
                            billingFailed();
                            return;
                        }

                        Intent intent = new Intent("PnSDKPaymentNotification");
                        PnLog.d(TAG, "充值成功，发送广播！");

                        // data is itself a JSON string, for example
                        // {"productid":"p1","orderid":"o9"}. Each of the four fields is copied to
                        // an extra only when present, so receivers may find an extra missing
                        // instead of empty. Malformed data throws before the broadcast and is only
                        // logged.
                        JSONObject data_obj = new JSONObject(data);
                        if (data_obj.has("productid")) {
                            String productid = data_obj.getString("productid");

                            intent.putExtra("productid", productid);
                        }

                        if (data_obj.has("nonce")) {
                            String nonce = data_obj.getString("nonce");

                            intent.putExtra("nonce", nonce);
                        }

                        if (data_obj.has("orderid")) {
                            String orderid = data_obj.getString("orderid");

                            intent.putExtra("orderid", orderid);
                        }

                        if (data_obj.has("transactionid")) {
                            String transactionid = data_obj.getString("transactionid");

                            intent.putExtra("transactionid", transactionid);
                        }

                        PnApplication.mPnApplication.sendBroadcast(intent);
                    } else {
                        PnLog.d(TAG + "notify: " + notice + " data: ");
                    }
                } catch (JSONException e) {
                    PnLog.e(TAG + "API_NOTIFY Has Excetion!");
                    e.printStackTrace();
                }
                break;
            case API_FCM:
                PnLog.d(TAG, "API_FCM");
                // Takes no arguments and sends no answer to the page.
                FirebaseHelper.goNotifactionSetting();
                break;
            case API_EVENT:
                PnLog.d(TAG, "API_EVENT");
                try {
                    // The event is passed on as a JSON string with the flag set to true; a missing
                    // event is only logged.
                    String evtjson = object.getString("event");
                    DataHelper.evtTrack(mActivity, evtjson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_WAIT:
                PnLog.d(TAG, "API_WAIT");
                try {
                    String msg = object.getString("msg");
                    // msg and seconds are both required. seconds 0 closes any wait fragment, and
                    // any other value, negatives included, shows one with msg. This handler
                    // catches every Exception, not only JSONException.
                    int seconds = object.getInt("seconds");
                    PnLog.d(TAG + "API_WAIT--msg:" + msg + " seconds:" + seconds);
                    if (seconds == 0) {
                        PnLog.d(TAG + "API_WAIT--关闭wait:" + msg + " seconds:" + seconds);
                        closeWait();
                    } else {
                        PnLog.d(TAG + "API_WAIT--打开wait:" + msg + " seconds:" + seconds);
                        JsUtils.executeMain(new WaitThread(msg, seconds));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case API_GET_PENDING_TRANSACTION: //getpendingtransaction
                PnLog.d(TAG, "API_GET_PENDING_TRANSACTION");
                // No answer is sent here. The page is answered, if at all, by the billing listener
                // through mPromiseId.
                getPendingTransaction(promiseId);
                break;
            case API_GET_PRODUCT:
                PnLog.d(TAG, "API_GET_PRODUCT");
                try {
                    // productid is required. The empty type passed to getProduct makes it search
                    // in-app products first and subscriptions second.
                    String productID = object.getString("productid");
                    getProduct("", promiseId, productID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_PAY:
                PnLog.d(TAG, "API_PAY");
                try {
                    // productid and data are both optional. data is a JSON string that pay parses
                    // to choose the payment provider.
                    String productid = "";
                    if (object.has("productid")) {
                        productid = object.getString("productid");
                    }
                    String data = "";
                    if (object.has("data")) {
                        data = object.getString("data");
                    }
                    PnLog.d(TAG, "API_PAY-productid: " + productid);
                    PnLog.d(TAG, "API_PAY-data: " + data);
                    pay(mActivity, promiseId, productid, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_FINISH_TRANSACTION:
                PnLog.d(TAG, "API_FINISH_TRANSACTION");
                try {
                    // Each missing field stays an empty string. Only its absence is logged, and
                    // the call goes ahead anyway.
                    String productid = "";
                    String purchasetoken = "";
                    String transactionid = "";
                    String currency = "";
                    String price = "";

                    if (object.has("productid")) {
                        productid = object.getString("productid");
                    }

                    if (object.has("purchasetoken")) {
                        purchasetoken = object.getString("purchasetoken");
                    }else{
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少purchasetoken！");
                    }

                    if (object.has("transactionid")) {
                        transactionid = object.getString("transactionid");
                    }else{
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少transactionid！");
                    }
                    if (object.has("price")) {
                        price = object.getString("price");
                    }else{
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少price！");
                    }
                    if (object.has("currency")) {
                        currency = object.getString("currency");
                    }else{
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少currency！");
                    }

                    // Acknowledging and consuming run asynchronously, and the analytics report
                    // that follows does not wait for them. An empty price is reported as 0; any
                    // other price must parse as a float.
                    finishTransaction(purchasetoken, transactionid, price, currency);

                    //计费统计
                    DataHelper.paymentSuccess(mActivity, productid, TextUtils.isEmpty(price) ? 0 : Float.parseFloat(price), transactionid, currency,"google");
                } catch (JSONException e) {
                    PnLog.e(TAG, "API_FINISH_TRANSACTION Has Exception!");
                    e.printStackTrace();
                }
                break;
            case API_HIDE_CLOSE:
                PnLog.d(TAG, "API_HIDE_CLOSE");
                try {
                    // hidden is required. On a bridge without a fragment the value is read and
                    // then ignored.
                    boolean hiddenClose = object.getBoolean("hidden");
                    PnLog.d(TAG, "API_HIDE_CLOSE: " + hiddenClose);
                    if (mBaseFragment != null)
                        mBaseFragment.setHiddenClose(hiddenClose);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_TRANLATES:
                PnLog.d(TAG, "API_TRANLATES");
                try {
                    String traslate = "";
                    if (object.has("json")) {
                        traslate = object.getString("json");
                    }
                    PnLog.d(TAG, "traslate: " + traslate);
                    // The saved content replaces any earlier translation content, and the cached
                    // translations are cleared straight afterwards.
                    PnSP.put("translateContent", traslate);
                    PnUtils.clearCacheTranslateText();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_CLIPBOARD:
                PnLog.d(TAG, "API_CLIPBOARD");
                try {
                    String clipboardText = "";
                    if (object.has("data")) {
                        PnLog.d(TAG, "has data");
                        clipboardText = object.getString("data");
                    }
                    PnLog.d(TAG, "clipboard data: " + clipboardText);
                    // An empty or missing data means read, and the clipboard text comes back later
                    // through the callback. Non-empty data is written to the clipboard, and the
                    // promise resolves with no result.
                    if (TextUtils.isEmpty(clipboardText)) { //为空，取剪贴板字符串
                        PnLog.d(TAG, "空值，取剪贴板");
                        String clipboardPromiseId = promiseId;
                        ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void invoke(String clipboardData) {
                                PnLog.d(TAG, "clipboardData: " + clipboardData);

                                if (!TextUtils.isEmpty(clipboardData)) {
                                    // Reading the exact text pnsdk.log turns PnLog.isOutLog on as
                                    // a side effect of the read; this code never turns it off.
                                    if (TextUtils.equals(clipboardData, "pnsdk.log")) {
                                        PnLog.isOutLog = true;
                                    }
                                }

                                // The clipboard text goes through callJsForStr, so JSON-object
                                // text comes back as an object and empty text as no result.
                                callJsForStr(clipboardPromiseId, clipboardData, "");
                            }
                        });
                    } else { //有值，写剪贴板
                        PnLog.d(TAG, "有值，写剪贴板");
                        ClipboardUtil.setClipboardText(mActivity, clipboardText);
                        callJsForStr(promiseId, null, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_LOG:
                PnLog.d(TAG, "API_LOG");
                // Fields that are missing or fail to parse stay empty strings. The call only logs
                // and sends no answer to the page.
                String msg = "";
                String logs = "";
                try {
                    if (object.has("msg")) {
                        msg = object.getString("msg");
                        PnLog.d(TAG, "js output log , msg: " + msg);
                    }

                    if (object.has("logs")) {
                        logs = object.getString("logs");
                        PnLog.d(TAG, "js output log , logs: " + logs);
                    }
                } catch (JSONException e) {
                    PnLog.e(TAG, "API_LOG has exception!");
                    e.printStackTrace();
                }

                PnLog.i(TAG, "meg: " + msg + "  logs: " + logs);
                break;
            case API_SET_NOTIFICAYION:
                PnLog.d(TAG, "API_SET_NOTIFICAYION");
                // Every field is optional; missing ones are handed to
                // WorkManagerHelper.workEnqueue as empty strings, and no promise is answered.
                String notificationid = "";
                String notification_datatime = "";
                String notification_title = "";
                String notification_body = "";
                try {
                    if (object.has("notification_id")) {
                        notificationid = object.getString("notification_id");
                    }
                    if (object.has("datetime")) {
                        notification_datatime = object.getString("datetime");
                    }
                    if (object.has("title")) {
                        notification_title = object.getString("title");
                    }
                    if (object.has("body")) {
                        notification_body = object.getString("body");
                    }
                    if (object.has("extra")) {
                        object.getString("extra");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnLog.d(TAG, "notification_id: " + notificationid + " datetime: " + notification_datatime + " title: " + notification_title + " body: " + notification_body);

                WorkManagerHelper.workEnqueue(notificationid, notification_datatime, notification_title, notification_body, null);
                break;
            case API_DELETE_NOTIFICAYIONS:
                PnLog.d(TAG, "API_DELETE_NOTIFICAYIONS");

                String idstr = "";
                try {
                    if (object.has("notification_ids")) {
                        idstr = object.getString("notification_ids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty or absent notification_ids deletes all local notifications by passing
                // null. Otherwise its string form must be a JSON array of ids, for example
                // ["a","b"], which Gson turns into the list passed to PnSDK.deleteNotifications.
                if (TextUtils.isEmpty(idstr)) { //全空
                    PnLog.d(TAG, "移除所有本地推送");
                    PnSDK.deleteNotifications(null);
                } else {
                    if (!TextUtils.isEmpty(idstr)) {
                        List<String> idList = new ArrayList<String>();
                        String[] arr = new Gson().fromJson(idstr, String[].class);
                        for (String id : arr) {
                            PnLog.d(TAG, "get delete notification id:" + id);
                            idList.add(id);
                        }
                        PnLog.d(TAG, "idList=" + idList.toString());
                        PnSDK.deleteNotifications(idList);
                    }
                }
                break;
        }
    }

    /**
     * Requires an activity and throws NullPointerException without one. Without a billing manager
     * it returns quietly, and the promise gets no answer from this code.
     */
    private void getPendingTransaction(String promiseId) {
        PnLog.d(TAG, "getPendingTransaction");
        if (this.mActivity == null) {
            PnLog.e("getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }

        if (this.mBillingManager == null) {
            PnLog.e(TAG, "getPendingTransaction mBillingManager is null , return!");
            return;
        }
        // Only the query starts here. Results come through the listener built by
        // getBillingUpdatesListener, which answers this stored promise.
        this.mPromiseId = promiseId;
        mBillingManager.queryUnacknowlegePurchase();
    }

    /**
     * Looks up one SKU and resolves with {productid, currency}. An empty itemType searches in-app
     * products and, if the SKU is missing, calls itself with SUBS. A miss under any non-empty type
     * resolves with no result and no error. Error codes: "12" when the service is disconnected or
     * the list is null, "10" for a developer error.
     */
    private void getProduct(String itemType, String promiseId, final String productid) {
        if (this.mBillingManager == null) {
            PnLog.e(TAG, "getProduct mBillingManager is null , return!");
            return;
        }
        // Stored so that a billing setup failure reported through the listener answers this
        // request; the query result itself uses the captured promiseId.
        this.mPromiseId = promiseId;

        List<String> skuList = new ArrayList<>();
        skuList.add(productid);

        PnLog.d(TAG, "getProduct(), type: " + itemType);
        // The recursion is bounded: the second call passes SUBS, which is non-empty, so a second
        // miss ends with the no-result answer and never recurses again.
        mBillingManager.querySkuDetailsAsync(TextUtils.isEmpty(itemType)?BillingClient.SkuType.INAPP:itemType, skuList,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                            callJs(promiseId, null, "12");
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                            callJs(promiseId, null, "10");
                            return;
                        }
                        if (skuDetailsList == null) {
                            callJs(promiseId, null, "12");
                            return;
                        }

                        boolean exist = false;
                        // Only the entry whose SKU equals productid is used, and the break stops
                        // at the first match.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equals(productid)) {
                                PnLog.i(TAG, "存在此商品：" + skuDetails.getSku());
                                exist = true;
                                String id = skuDetails.getSku();
                                String currency = skuDetails.getPriceCurrencyCode();
                                Parameter paramObj = new Parameter();
                                paramObj.add("productid", id);
                                paramObj.add("currency", currency);
                                JSONObject object = new JSONObject(paramObj);

                                PnLog.d(TAG, "getProduct>>: " + object.toString());

                                callJs(promiseId, object, "");
                                break;//如果已经有了把这个商品填进去，跳出循环
                            }
                        }

                        if (!exist) {
                            if (TextUtils.isEmpty(itemType)) { //如果是消耗型的商品
                                PnLog.d(TAG, "未查询到消费型商品，开始查询订阅");
                                getProduct(BillingClient.SkuType.SUBS, promiseId, productid);
                            } else {
                                PnLog.e(TAG, "消耗型商品和订阅都不存在");
                                callJs(promiseId, null, null);
                            }
                        }
                    }
                });
    }

    /**
     * data is an optional JSON string that selects the provider. "weixin" and "alipay" pay with
     * the order info taken from data; any other provider, or none, goes to Google Play billing
     * with productid. Example: {"provider":"alipay","mode":"sandbox","info":"..."} switches the
     * payment SDK to sandbox before paying.
     */
    private void pay(Activity activity, String promiseId, String productid, String data) {
        PnLog.v(TAG, "pay: "+productid);
        JSONObject object = null;
        String provider = "";
        String orderid = "";
        String orderinfo = "";
        // -1 marks a missing price; only the weixin branch passes price on, through PnProduct.
        int price = -1;
        if (!TextUtils.isEmpty(data)) {
            // Malformed data is only logged and leaves provider empty, which sends the call to the
            // Google billing branch.
            try {
                object = new JSONObject(data);
                if (object.has("provider")) {
                    provider = object.getString("provider");
                }
                if (object.has("orderid")) {
                    orderid = object.getString("orderid");
                }
                if (object.has("info")) {
                    orderinfo = object.getString("info");
                }
                if (object.has("price")) {
                    price = object.getInt("price");
                }

                if (object.has("mode")) {
                    String mode = object.getString("mode");
                    // Sandbox is switched on only for alipay with mode sandbox, and nothing here
                    // switches it back, so the setting lasts for later payments in the same
                    // process.
                    if (TextUtils.equals(provider, "alipay") && TextUtils.equals(mode, "sandbox")) {
                        PnLog.d(TAG, "阿里支付打开沙盒模式");
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.equals(provider, "weixin")) {

            // The hosting activity is finished before the order info is checked, so an empty info
            // closes the page and returns without paying or answering the promise.
            activity.finish();
            PnLog.v(TAG, "执行微信支付");

            if (TextUtils.isEmpty(orderinfo)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            // The outcome is only shown as messages; this branch never resolves the page's
            // promise.
            WechatHelper.sendPayReq(orderinfo, new PnProduct(productid, orderid, price, new IWechatPaymentListener() {
                @Override
                public void onPaymentSuccess(String message) {
                    PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                    PnMessage.showMessage("微信支付成功");
                }

                @Override
                public void onError() {
                    PnLog.e(TAG, "微信支付失败。onError");
                    PnMessage.showMessage("微信支付未成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "微信支付取消。onCancel");
                    PnMessage.showMessage("微信支付取消");
                }

                @Override
                public void onInstalled(boolean installed) {
                    PnLog.d(TAG, "微信是否安装： " + installed);
                    if (!installed) {
                        PnLog.e(TAG, "微信未安装");
                        PnMessage.showMessage("微信未安装");
                    }
                }
            }));

        } else if (TextUtils.equals(provider, "alipay")) {

            // Same order as the weixin branch: finish first, then require orderinfo. The outcome
            // is again reported only through messages.
            activity.finish();
            PnLog.v(TAG, "执行alipay支付");

            if (TextUtils.isEmpty(orderinfo)) {
                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
                return;
            }

            PnProduct product = new PnProduct(productid, orderid, new IAliPaymentListener() {
                @Override
                public void onPaymentSuccess() {
                    PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                    PnMessage.showMessage("支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "支付宝支付失败。");
                    PnMessage.showMessage("支付宝支付未成功");
                }
            });
            AliPayHelper.aliPay(mActivity, orderinfo, product);
        } else {
            // Without a billing manager the Google branch returns without answering the page.
            if (this.mBillingManager == null) {
                PnLog.e(TAG, "pay mBillingManager is null , return!");
                return;
            }

            PnLog.v(TAG, "执行Google支付");
            // Stored before the purchase starts so that onPurchaseUpdate and onBillingStates
            // answer this promise.
            this.mPromiseId = promiseId;
            startPurchaseFlow("", productid, promiseId);
        }
    }

    /**
     * Mirrors getProduct but, on a match, launches the purchase instead of answering the page.
     * Unlike getProduct, a developer error answers with "12" as well. The SUBS retry happens at
     * most once, because the second call passes a non-empty type.
     */
    private void startPurchaseFlow(String type, String productid, String promiseId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productid);

        mBillingManager.querySkuDetailsAsync(TextUtils.isEmpty(type)?BillingClient.SkuType.INAPP:type, skuList,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                            callJs(promiseId, null, "12");
                            return;
                        }

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                            callJs(promiseId, null, "12");
                            return;
                        }
                        if (skuDetailsList == null) {
                            callJs(promiseId, null, "12");
                            return;
                        }

                        boolean exist = false;
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equals(productid)) {
                                PnLog.i(TAG, "存在此商品：" + skuDetails.getSku());
                                exist = true;
                                // Launching the flow does not answer the promise. The listener's
                                // launchBillingFlow closes the wait fragment, and onPurchaseUpdate
                                // later resolves mPromiseId.
                                mBillingManager.initiatePurchaseFlow(skuDetails);
                                break;//如果已经有了把这个商品填进去，跳出循环
                            }
                        }

                        if (!exist) {
                            if (TextUtils.isEmpty(type)) { //如果是消耗型的商品
                                PnLog.d(TAG, "执行购买时，未查询到消费型商品，开始查询订阅");
                                startPurchaseFlow(BillingClient.SkuType.SUBS, productid, promiseId);
                            } else {
                                PnLog.e(TAG, "执行购买时，消耗型商品和订阅都不存在");
                                callJs(promiseId, null, null);
                            }
                        }
                    }
                });
    }

    /**
     * consumeAsync runs only inside onAcknowledged, so a purchase is acknowledged before it is
     * consumed. Without a billing manager this only logs, and the caller still reports
     * paymentSuccess.
     */
    private void finishTransaction(String purchasetoken, String transactionid, String price, String currency) {
        if (mBillingManager != null) {
            PnLog.v(TAG, "finishTransaction consumeAsync");
            mBillingManager.acknowledgePurchase(purchasetoken, new BillingManager.IAcknowledgePurchaseListener() {
                @Override
                public void onAcknowledged() {
                    PnLog.d(TAG, "finishTransaction>> 购买项已经确认，执行消费！");
                    mBillingManager.consumeAsync(purchasetoken, transactionid, price, currency);
                }
            });
        } else {
            PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
        }
    }

    /**
     * Every callback here that answers the page uses mPromiseId, the promise of the latest billing
     * request, not necessarily the one that started this purchase.
     */
    private IBillingUpdatesListener getBillingUpdatesListener() {
        return new IBillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean isSucceed) {
                PnLog.v(TAG, "Billing: pay-onBillingClientSetupFinished(): " + isSucceed);
                // A failed setup answers with this error text; a successful one sends nothing.
                if (!isSucceed) {
                    callJs(mPromiseId, null, "Billing Service Disconnected!");
                }
            }

            @Override
            public void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result) {
                // The consume result is only logged; the page already got its answer from
                // onPurchaseUpdate.
                if (result == BillingClient.BillingResponseCode.OK) {
                    PnLog.v(TAG + "Billing: onConsumeFinished完成消费");
                } else {
                    PnLog.v(TAG + "Billing: onConsumeFinished消费失败");
                }
            }

            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean isConsumeable) {
                PnLog.v(TAG, "Billing: pay-onPurchaseUpdate() 更新购买项");
                // A null purchase resolves with neither result nor error.
                if (purchase == null) {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchase is null!");
                    callJs(mPromiseId, null, null);
                    return;
                }

                try {
                    // Rebuilt from its original JSON and signature. If parsing fails, the
                    // exception is logged and the purchase that was received is kept.
                    purchase = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                } catch (JSONException e) {
                    PnLog.e(TAG, "new Original Purchase has Exception!");
                    e.printStackTrace();
                }

                int states = purchase.getPurchaseState();
                // Only PURCHASED goes on. Any other state, such as a pending one, answers with no
                // result so the page does not treat the purchase as complete.
                if (states != Purchase.PurchaseState.PURCHASED) {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchaseState:" + states);
                    callJs(mPromiseId, null, null);
                    return;
                }

                String pid = purchase.getSku();
                String transactionid = purchase.getOrderId();
                String purchasetoken = purchase.getPurchaseToken();
                String receipt = "";
                // The receipt is a JSON string that wraps the raw purchase JSON and signature
                // under INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
                JSONObject receiptDataObj = new JSONObject();
                try {
                    receiptDataObj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                    receiptDataObj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    receipt = receiptDataObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Parameter paramObj = new Parameter();
                paramObj.add("productid", pid);
                paramObj.add("transactionid", transactionid);
                paramObj.add("receipt", receipt);
                // purchasetoken and transactionid are the same fields that finishTransaction reads
                // back from the page.
                paramObj.add("purchasetoken", purchasetoken);
                JSONObject object = new JSONObject(paramObj);

                PnLog.v(TAG, "Billing: IBillingUpdatesListener >> onPurchasesUpdate : " + object.toString());
                // A null error drops the error key, so a success reaches the page as {promiseId,
                // result}.
                callJs(mPromiseId, object, null);

            }

            @Override
            public void onBillingStates(int states) {
                PnLog.v(TAG, "Billing: onBillingStates()" + states);
                // Any code other than OK shows its alert and answers with no result and an empty
                // error. USER_CANCELED maps to an empty alert, which is still passed to
                // showMessage.
                if (states != BillingClient.BillingResponseCode.OK) {
                    PnLog.e(TAG, "Billing: 支付过程发生异常：" + states);
                    String message = getAlertByCode(states);
                    PnMessage.showMessage(message);
                    callJs(mPromiseId, null, "");
                }
            }

            @Override
            public void launchBillingFlow() {
                // Closes the wait fragment once the purchase screen is launched, and finishes the
                // activity if that leaves no fragments.
                closeWait();
            }
        };
    }

    /**
     * Known response codes map to their constant names, and user cancel maps to an empty string.
     * Any other code, for example one missing from this list, uses the translated
     * MSG_PAY_EXCEPTION text with the code as its argument.
     */
    private String getAlertByCode(@BillingClient.BillingResponseCode int states) {
        String alert = "";
        switch (states) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                alert = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                alert = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                alert = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                alert = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                alert = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                alert = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                alert = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                alert = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                alert = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                alert = "";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                alert = "SERVICE_TIMEOUT";
                break;
            default:
                alert = PnUtils.getTextTranslate("MSG_PAY_EXCEPTION",  new String[]{String.valueOf(states)});
                break;
        }
        return alert;
    }

    /**
     * Static, so it needs no bridge instance. Sending PnSDKPaymentNotification with all four
     * extras empty is how receivers tell a failure apart from the success broadcast in notify.
     */
    public static void billingFailed() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("transactionid", "");
        intent.putExtra("productid", "");
        intent.putExtra("orderid", "");
        intent.putExtra("nonce", "");
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread: removes wait fragments by class name, then finishes the activity if
     * none remain. With a null manager it does nothing.
     */
    private void closeWait() {
        PnLog.v(TAG, "**--closeWait--**");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "closeWait begin");
                if (singleFragmentManager != null) {
                    PnLog.d(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "closeWait 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    /**
     * Removes this bridge's own fragment rather than whatever is on top, then finishes the
     * activity if that leaves the stack empty.
     */
    private void close() {
        PnLog.v(TAG, "**--close start--**");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "close start...");
                if (singleFragmentManager != null) {
                    PnLog.d(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragment(mBaseFragment);
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "close 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
                PnLog.d(TAG, "close end.");
            }
        });
    }

    /**
     * target picks the destination. "301" loads into this WebView, "302" opens a new
     * PnWebviewFragment or PnMainActivity, and "303" hands the URL to another app through
     * ACTION_VIEW. An empty url, or any other target, does nothing.
     */
    private void open(final String url, String target) {
        if (TextUtils.isEmpty(url))
            return;

        PnLog.d(TAG, "open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    //防沉迷检测
                    if (PnApplication.checkAntiAddiction(url)) {
                        PnLog.d(TAG, "AntiAddiction, mBaseFragment.openedAddiction set true! 301");
                        mBaseFragment.openedAddiction = true;
                    }
                    // Both checks run against the new URL before loadUrl, on the main thread
                    // because they touch the fragment and the WebView.
                    PnUtils.checkCloseBtnStatus(mBaseFragment, url);
                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            JsUtils.executeMain(new OpenUrlThread(url));
        } else if (TextUtils.equals("303", target)) {
            if (mActivity == null) {
                return;
            }

            // Target 303 needs an activity; the URI goes out in an ACTION_VIEW intent exactly as
            // parsed.
            Uri targetUrl = Uri.parse(url);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, targetUrl);
            mActivity.startActivity(webIntent);
        }
    }

    /**
     * Builds {promiseId, result, error} and runs PnSDK.resolvePromise with it in the page.
     * org.json drops keys whose value is null, so callJs(id, null, null) sends only
     * {"promiseId":id}.
     */
    private void callJs(String promiseId, JSONObject result, String error) {
        PnLog.i(TAG, "callJs promiseId: " + promiseId);

        JSONObject object = new JSONObject();
        String objToStr = "";
        try {
            object.put("promiseId", promiseId);
            object.put("result", result);
            object.put("error", error);
            objToStr = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + objToStr + ")";

        PnLog.d(TAG, "callJs >> jsMethodName: " + jsMethodName);

        // Posted to the main thread because WebView calls must run there, while Method runs on a
        // background thread.
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * Text that PnUtils.isJSONObject accepts is parsed and sent as a nested object through callJs.
     * Other text goes out as a string result, and empty text or the literal "null" leaves result
     * out. Example: {"a":1} gives the object {"a":1}, abc gives the string "abc", and null gives
     * no result.
     */
    private void callJsForStr(String promiseId, String result, String error) {

        if (PnUtils.isJSONObject(result)) {
            try {
                JSONObject json = new JSONObject(result);
                callJs(promiseId, json, error);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject object = new JSONObject();
        String objToStr = "";
        try {
            object.put("promiseId", promiseId);
            // A parse failure above falls through to here, so the text is then sent as a plain
            // string.
            if (TextUtils.isEmpty(result) || TextUtils.equals(result, "null")) {
                PnLog.d(TAG, "callJsForStr result is empty!");
            } else {
                PnLog.d(TAG, "callJsForStr result not is null!");
                object.put("result", result);
            }
            object.put("error", error);

            objToStr = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + objToStr + ")";

        PnLog.d(TAG, "callJsForStr >> jsMethodName: " + jsMethodName);
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * Loads main.html into this WebView and hides the close button; mBaseFragment must be set.
     */
    private void homePage() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(HTML_BASE_PATH + "main.html");

                mBaseFragment.setHiddenClose(true);
            }
        });
    }

    private class HomepageThread extends Thread {
        public HomepageThread() {
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--HomepageThread--");
            Bundle bundle = new Bundle();
            bundle.putBoolean("replace", true);
            bundle.putString("url", HTML_BASE_PATH + "main.html");
            if (singleFragmentManager != null) {
                singleFragmentManager.show(PnLoginFragment.class, bundle, false);
            }
        }
    }

    /**
     * Runs through executeMain for open with target 302.
     */
    private class OpenUrlThread extends Thread {
        String url;

        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--openUrlThread--url:" + url);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            if (singleFragmentManager != null) {
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager.show()");
                // With a fragment manager the URL opens in a new PnWebviewFragment shown on the
                // current stack.
                singleFragmentManager.show(PnWebviewFragment.class, bundle, false);
            } else {
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager is null , start new Activity");
                Intent launchIntent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
                // Starting an activity from the application instance, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK. type openUrl and openUrl carry the request to
                // PnMainActivity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("type", "openUrl");
                launchIntent.putExtra("openUrl", url);
                PnApplication.mPnApplication.startActivity(launchIntent);
            }
        }
    }

    /**
     * Carries msg and seconds into the bundle of a PnWaitFragment that loads wait.html; closeWait
     * later removes it by class name.
     */
    private class WaitThread extends Thread {

        String msg;
        int seconds;

        public WaitThread(String msg, int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--WaitThread--msg:" + msg + " seconds: " + seconds);
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putInt("seconds", seconds);
            bundle.putString("url", HTML_BASE_PATH + "wait.html");
            if (singleFragmentManager != null) {
                singleFragmentManager.show(PnWaitFragment.class, bundle, true);
            }

        }
    }

    /**
     * Builds the environment object sent for the params call: app, device, network and SDK version
     * fields, then every tempCache entry saved through save without persistence.
     */
    private JSONObject params() {
        Parameter paramObj = new Parameter();
        paramObj.add("appid", PnUtils.getAppId());
        paramObj.add("appkey", PnUtils.getAppKey());
        paramObj.add("l", PnUtils.getLanguage());
        paramObj.add("channel", PnUtils.getChannel());
        paramObj.add("guid", PnUtils.getGuid());
        // Manufacturer and model joined by a hyphen, for example manufacturer Acme with model X1
        // gives "Acme-X1".
        paramObj.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
        paramObj.add("bundleid", PnUtils.getPackageName());
        paramObj.add("displayname", PnUtils.getAppName());
        paramObj.add("vname", PnUtils.getVersion());
        // Concatenating with the empty string turns the version code into text.
        paramObj.add("vcode", PnUtils.getVersionCode() + "");
        paramObj.add("os", PnUtils.getOSVersion());
        paramObj.add("dev", PnUtils.getDeviceInfo());
        paramObj.add("deviceid", PnUtils.getDeviceId());
        paramObj.add("oaid", PnUtils.getOAID());
        paramObj.add("fbl", PnUtils.getFbl());
        paramObj.add("syslang", PnUtils.getSyslang());
        paramObj.add("privatekey", "YOUR_PRIVATE_KEY");
        paramObj.add("fcmToken", PnUtils.getFirebaseToken());
        paramObj.add("hashkey", PnUtils.getHashKey());
        paramObj.add("sdkver", Api.SDK_VER);
        paramObj.add("facebook_appid", PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid", "string")));
        // "yes" only when a SIM card is present, "no" otherwise.
        paramObj.add("supportATAuth", PnUtils.hasSimCard()?"yes":"no");
        paramObj.add("oneToken", PnUtils.getOneToken());
        paramObj.add("privateafver", DataHelper.getAppsflyerVer());
        paramObj.add("privatefirver", DataHelper.getFirebaseCommonVer());
        paramObj.add("privatefbver", FacebookHelper.getInstance().getVersion());
        paramObj.add("privatetapver", TapHelper.getTapVer());
        paramObj.add("net", PnUtils.getNetworkType(PnApplication.mPnApplication));
        paramObj.add("carrier", PnUtils.getOperatorName(PnApplication.mPnApplication));
        // Read with a default of 0, so this is "0" until a value is stored under new.
        paramObj.add("new", String.valueOf(PnSP.get("new", 0)));

        // Cache entries are added after the fixed fields, so every value saved through save
        // without persistence reaches the page here.
        if (PnApplication.tempCache != null) {
            if (PnApplication.tempCache.size() > 0) {
                for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
                    paramObj.add(entry.getKey(), entry.getValue());
                }
            }
        }

        JSONObject object = new JSONObject(paramObj);
        try {
            // fcmenabled is put straight onto the JSONObject after it is built, so it keeps
            // whatever type fcmEnabled returns.
            object.put("fcmenabled", PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PnLog.i(TAG, "PARAMS: " + object.toString());
        return object;
    }
}
