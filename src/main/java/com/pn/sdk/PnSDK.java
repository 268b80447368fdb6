/*
 * Static entry points a game calls to drive the SDK: startup, sign-in and sign-out, reading the
 * signed-in account from a parsed token, and opening SDK screens through Api.navigate or
 * PnMainActivity. It also starts purchases and store queries, shares images or links, asks for
 * runtime permissions behind explanatory dialogs, and schedules or removes local notifications.
 * Most methods only log, convert an optional extra Map to a JSON string and pass the call on to
 * Api, DataHelper, a share helper, BillingManager or WorkManagerHelper. State shared across calls
 * is static: two timestamps that throttle repeated calls, the last permission requester,
 * PnApplication's cached activity and temporary values, and keys saved through PnSP. The host
 * activity must forward onActivityResult here so the Facebook share flow and the active permission
 * request get their results.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ISpeificPurchaseListener;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.PnPermission;
import com.pn.sdk.permissions.RequestInterceptor;
import com.pn.sdk.permissions.RuntimePermissionsRequester;
import com.pn.sdk.permissions.ui.PnLayer;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.TwitterHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static and nothing creates an instance, so the private fields below are
 * process-wide and shared by all callers and threads.
 */
public class PnSDK {
    private static final String TAG = "PnSDK PnSDK";
    // 支付通知消息
    public static final String ACTION_PAYMENT = "PnSDKPaymentNotification";
    public static final String ACTION_SDK_PASSPORT = "PnSDKPassportNotification";
    public static final String ACTION_REQUEST_PAYMENT = "PnSDKRequestPaymentNotification";

    /**
     * 添加设置语言id接口
     *
     * @param lang_id
     *         接口返回语言id数据
     */
    public static void setLanguage(String lang_id) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setLanguage(%s)", lang_id));
        // The new id is stored before the translation cache is cleared, so any text looked up
        // after this call is not served from cache entries filled under the previous id.
        PnSP.put("langid", lang_id);
        PnUtils.clearCacheTranslateText();
    }

    /**
     * 初始化SDK
     *
     * @param appid
     *         产品标识码
     * @param pf
     *         pf标签，一般为空
     * @param gamekey
     *         秘钥
     * @param apisecret
     *         秘钥
     */
    static public void startWithAppID(Activity activity, String appid, String pf, String gamekey, String apisecret) {
        PnLog.v(TAG, "SDK_VER: " + Api.SDK_VER);
        // 秘钥不写入日志
        PnLog.v(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, ***, ***)", appid, pf));
        // The "new" entry is set to 0 on every start, before Api.init runs, so init always sees it
        // already reset.
        PnSP.put("new", 0);
        Api.getInstance().init(activity, appid, pf, gamekey, apisecret);
    }

    /**
     * SDK版本获取验证登录信息接口
     *
     * @return
     */
    public static Map<String, Object> getAccountInfo() {
        // A signed-out state returns null before any token parsing, so callers must null-check the
        // result instead of expecting an empty map.
        if (!Api.isSigned()) {
            PnLog.d(TAG, "getAccountInfo()：用户没登录，返回null");
            return null;
        }
        PnLog.v(TAG, "getAccountInfo()");
        Map<String, Object> map = null;
        // The map is built only when the parsed token gives both a non-empty jwt and a non-empty
        // uid; a token missing either one also returns null.
        PnAccountInfo info = PnJwtUtil.parseJwt();
        if (info != null && !TextUtils.isEmpty(info.getJwt()) && !TextUtils.isEmpty(info.getUid())) {
            map = new HashMap();
            map.put("jwt", info.getJwt());
            map.put("uid", info.getUid());
            map.put("age", info.getAge());
            map.put("idmd5", info.getIdmd5());
            map.put("guest", info.getGuest());
            String privateAntiAStatus = "";
            // Map.getOrDefault exists only from API 24 (N), so older devices use get plus a null
            // check; both branches give "" when no status has been cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                privateAntiAStatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
            } else {
                privateAntiAStatus = PnApplication.tempCache.get("privateAntiAStatus");
                if (privateAntiAStatus == null) {
                    privateAntiAStatus = "";
                }
            }
            map.put("aa-status", privateAntiAStatus);
        }
        return map;
    }

    /**
     * SDK版本登录信息接口
     *
     * @param activity
     */
    static public void signIn(Activity activity) {
        PnLog.v(TAG, "signIn(activity)");
        // The throttle works in whole seconds from integer division: calls at 5.1s and 5.9s both
        // give 5 and the second is dropped, but calls at 5.9s and 6.1s give 5 and 6, a difference
        // of 1, so both go through.
        final long cur = (System.currentTimeMillis() / 1000L);
        if ((cur - signInlastClick) < 1) { // 间隔单位为秒
            PnLog.d(TAG, "调用signIn接口时间间距小于1秒，return");
            return;
        }
        signInlastClick = cur;

        // The calling activity is kept in PnApplication and its local class name is saved under
        // "gameActivityName" before the SDK activity starts, so both are already set when
        // PnMainActivity runs.
        PnApplication.gameActivity = activity;
        String gameActivityName = activity.getLocalClassName();
        PnSP.put("gameActivityName", gameActivityName);

        PnLog.d(TAG, "signIn activity name:" + gameActivityName);

        Intent intent = new Intent(activity, PnMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SDK退出接口
     *
     * @param activity
     */
    static public void signOut(Activity activity) {
        PnLog.v(TAG, "signOut(activity)");
        Api.getInstance().signOut(activity);
    }

    /**
     * 渠道用户中心接口
     *
     * @param activity
     * @param severid
     * @param rolename
     * @param gameroleBalance
     * @param extra
     */
    public static void userCenter(Activity activity, String severid, String rolename, String gameroleBalance,
                                  Map extra) {
        PnLog.v(TAG,
                String.format(Locale.CHINA, "userCenter(activity,%s, %s, %s, %s)", severid, rolename, gameroleBalance, extra));
        //设置关卡
        String extraString = "";
        // With a null extra no level is set and an empty string is sent as extra; the server id
        // below is still recorded.
        if (extra != null) {
            if (extra.containsKey("level")) {
                try {
                    // The level value is turned into text and then parsed, so 12 or "12" both set
                    // 12, while "12.5" or a null value throw NumberFormatException, which is
                    // caught and printed so the rest of the call continues without a level.
                    DataHelper.setLevel(Integer.valueOf(String.valueOf(extra.get("level"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //转为json字符串
            JSONObject extraJson = new JSONObject(extra);
            extraString = extraJson.toString();
        }

        PnLog.v(TAG, "userCenter, srvid: " + severid + " nickname: " + rolename + " version: " + gameroleBalance + " extra: " + extraString);
        // The server id is handed to DataHelper on every call, whether or not it is null, before
        // the screen is opened.
        DataHelper.setServer(severid);

        // The action name "userCenter" plus server, role name, balance and JSON extra are handed
        // to Api.navigate as positional strings, so the argument order has to stay as it is.
        Api.getInstance().navigate(activity, "userCenter", severid, rolename, gameroleBalance, extraString);
    }

    /**
     * SDK版本错误反馈接口
     *
     * @param activity
     * @param severid
     * @param rolename
     * @param gameroleBalance
     * @param extra
     */
    public static void bugReport(Activity activity, String severid, String rolename, String gameroleBalance,
                                 Map extra) {
        PnLog.v(TAG,
                String.format(Locale.CHINA, "bugReport(activity,%s, %s, %s, %s)", severid, rolename, gameroleBalance, extra));
        //设置关卡
        String extraString = "";
        if (extra != null) {
            if (extra.containsKey("level")) {
                try {
                    DataHelper.setLevel(Integer.valueOf(String.valueOf(extra.get("level"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //转为json字符串
            JSONObject extraJson = new JSONObject(extra);
            extraString = extraJson.toString();
            // Unlike userCenter, the JSON extra is also logged at debug level when one is
            // supplied.
            PnLog.d(TAG, "bugReport, extra: " + extraString);
        }

        PnLog.v(TAG, "bugReport, srvid: " + severid + " nickname: " + rolename + " version: " + gameroleBalance + " extra: " + extraString);
        DataHelper.setServer(severid);

        // Same positional arguments as userCenter, with "bugReport" as the action name.
        Api.getInstance().navigate(activity, "bugReport", severid, rolename, gameroleBalance, extraString);
    }

    /**
     * SDK中根据地址跳转对应SDK页面
     *
     * @param activity
     * @param openServiceWithURL
     * @param extra
     */
    public static void openService(final Activity activity, @NonNull String openServiceWithURL, Map extra) {
        PnLog.v(TAG, String.format(Locale.CHINA, "openService(activity,%s,%s)", openServiceWithURL, extra));
        String extraString = "";
        // Unlike the role-based screens, openService does not read a level or set a server; extra
        // is only turned into a JSON string.
        if (extra != null) {
            //转为json字符串
            JSONObject extraJson = new JSONObject(extra);
            extraString = extraJson.toString();
            PnLog.d(TAG, "openServiceWithName, extra: " + extraString);
        }

        // Only the target address and JSON extra follow the "openService" action name, so this
        // navigate call passes fewer arguments than the user center one.
        Api.getInstance().navigate(activity, "openService", openServiceWithURL, extraString);
    }

    /**
     * SDK版本事件跟踪埋点接口
     *
     * @param activity
     * @param event_name
     */
    public static void evtTrack(Activity activity, String event_name) {
        PnLog.v(TAG, String.format(Locale.CHINA, "evtTrack(activity,%s)", event_name));
        // The event name is passed on as given; nothing here checks for an empty name or throttles
        // repeated events.
        DataHelper.evtTrack(activity, event_name, true);
    }

    /**
     * 游戏5星评价接口，适合在游戏Activity中使用； 建议在游戏退出时调用。
     *
     * @param activity
     */
    @Deprecated
    public static void storeReview(final Activity activity) {
        PnLog.v(TAG, "storeReview(activity)");
        Intent intent = new Intent(activity, PnMainActivity.class);
        // PnMainActivity is told which flow to run through the "type" extra, here "storereview".
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    /**
     * Handles extra and server exactly like userCenter, then sends the lowercase action name
     * "appreview" to Api.navigate.
     */
    public static void appReview(final Activity activity, String severid, String rolename, String gameroleBalance,
                                 Map extra) {
        PnLog.v(TAG,
                String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s)", severid, rolename, gameroleBalance, extra));
        //设置关卡
        String extraString = "";
        if (extra != null) {
            if (extra.containsKey("level")) {
                try {
                    DataHelper.setLevel(Integer.valueOf(String.valueOf(extra.get("level"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //转为json字符串
            JSONObject extraJson = new JSONObject(extra);
            extraString = extraJson.toString();
        }
        PnLog.v(TAG, "appReview, srvid: " + severid + " nickname: " + rolename + " version: " + gameroleBalance + " extra: " + extraString);
        DataHelper.setServer(severid);

        Api.getInstance().navigate(activity, "appreview", severid, rolename, gameroleBalance, extraString);
    }

    /**
     * Seconds timestamp of the last accepted purchase or Instagram share; both methods read and
     * write it, so a call to either one holds off the other for 3 seconds.
     */
    private static long lastClick;
    /**
     * Seconds timestamp of the last accepted signIn, kept apart from lastClick so sign-in and
     * purchases do not throttle each other.
     */
    private static long signInlastClick;

    /**
     * 调用google充值接口，接入编码，根据对应产品信息接入；
     *
     * @param activity
     * @param productId
     * @param serverid
     * @param out_trade_no
     * @param extra
     */
    public static void payWithProductID(Activity activity, String productId, String serverid, String out_trade_no,
                                        Map extra) {
        PnLog.v(TAG, String.format(Locale.CHINA,
                "payWithProductID(activity,%s, %s, %s, %s)", productId, serverid, out_trade_no, extra));
        // Purchases are held to one per 3-second window in whole seconds: a call at second 10 is
        // accepted, calls at 11 or 12 return silently, and one at 13 goes through.
        final long cur = (System.currentTimeMillis() / 1000L);
        if ((cur - lastClick) < 3) { // 间隔单位为秒
            PnLog.d(TAG, "发起充值间距小于2秒，return");
            return;
        }
        // The time is recorded before extra is parsed or payment starts, so an accepted call
        // blocks the next one for 3 seconds even if it later fails.
        lastClick = cur;

        String extraString = "";
        if (extra != null) {
            //设置关卡
            if (extra.containsKey("level")) {
                try {
                    DataHelper.setLevel(Integer.valueOf(String.valueOf(extra.get("level"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //转为json字符串
            JSONObject extraJson = new JSONObject(extra);
            extraString = extraJson.toString();
        }
        PnLog.v(TAG, "payWithProductID, product: " + productId + " srvid: " + serverid + " nonce: " + out_trade_no
                + " extra: " + extraString);
        DataHelper.setServer(serverid);
        // Api.payment receives the order number as out_trade_no together with the JSON extra; the
        // server id has already been passed to DataHelper.
        Api.getInstance().payment(activity, productId, serverid, out_trade_no, extraString);
    }

    /**
     * 获取价格显示，方法传入谷歌对应价格信息
     *
     * @param details
     */
    public static String formatPrice(final SkuDetails details) {
        // A null SkuDetails yields an empty string rather than an exception, so callers can
        // display the result directly.
        if (details == null) {
            return "";
        }
        PnLog.d(TAG, "formatPrice(" + details.toString() + ")");
        // Billing prices come in micros, millionths of the currency unit: 1990000 becomes 1.99.
        double price = details.getPriceAmountMicros() / 1000000.0;
        // DecimalFormat follows the default locale, so where the decimal separator is a comma the
        // "." checks below find nothing and the two-decimal text is kept as is.
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        String num = df.format(price);//返回的是String类型
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, and
        // that exception is not caught here.
        Currency currencyObj = Currency.getInstance(details.getPriceCurrencyCode());
        // Trailing zeros are trimmed and the number is formatted again to two places: 5000000
        // micros gives "5.00", then "5.", then "5"; 1500000 gives "1.50", then "1.5", which still
        // has a point and becomes "1.50" again.
        if (num.indexOf(".") > 0) {
            num = num.replaceAll("0+?$", "");//去掉后面无用的零
            num = num.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
            if (num.indexOf(".") > 0) {
                num = df.format(Double.valueOf(num));
            }
        }
        // The symbol comes from Currency.getSymbol for the default locale and is put directly
        // before the number with no space.
        String res = currencyObj.getSymbol() + num;
        PnLog.d(TAG, "formatPrice result: " + res);
        return res;
    }

    /*facebook分享图片
     * @param activity
     * @param shareImage
     * @param listener
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap shareImage, IFeedListener listener) {
        PnLog.v(TAG, "facebookFeedWithImage");
        // The Facebook helper gets the listener, so the share result is reported through it rather
        // than returned from this call.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, shareImage, listener);
    }

    /**
     * Extra is only logged and never forwarded; this overload behaves like the one without extra.
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap shareImage, Map extra, IFeedListener listener) {
        PnLog.v(TAG,
                "facebookFeedWithImage() extra: " + (extra != null ? new JSONObject(extra).toString() : ""));
        facebookFeedWithImage(activity, shareImage, listener);
    }


    /*Instagram分享图片，该方式无法判断是否完成分享
     * @param activity
     * @param shareImage
     */
    public static void instagramFeedWithImage(Activity activity, Bitmap shareImage) {
        PnLog.v(TAG, "instagramFeedWithImage");
        final long cur = (System.currentTimeMillis() / 1000L);
        // This reuses the purchase timestamp, so an Instagram share within 3 seconds of an
        // accepted purchase or share is dropped without a log line or callback.
        if ((cur - lastClick) < 3) { // 间隔单位为秒
            return;
        }
        lastClick = cur;
        FacebookHelper.instagramFeed(activity, shareImage);
    }

    public static void instagramFeedWithImage(Activity activity, Bitmap shareImage, Map extra) {
        PnLog.v(TAG,
                "instagramFeedWithImage() extra: " + (extra != null ? new JSONObject(extra).toString() : ""));

        // Extra is only logged; the call goes through the throttled overload above.
        instagramFeedWithImage(activity, shareImage);
    }


    public static void twitterFeedWithImage(Activity activity, String url, URL shareUrl, Bitmap shareImage) {
        PnLog.v(TAG, "twitterFeedWithImage");
        // Both a String url and a URL shareUrl are passed unchanged to TwitterHelper; nothing here
        // checks or converts either one.
        TwitterHelper.feedWithImage(activity, url, shareUrl, shareImage);
    }

    public static void twitterFeedWithImage(Activity activity, String url, URL shareUrl, Bitmap shareImage, Map extra) {
        PnLog.v(TAG,
                "twitterFeedWithImage() extra: " + (extra != null ? new JSONObject(extra).toString() : ""));
        // Extra is logged and then discarded, as in the other share overloads.
        twitterFeedWithImage(activity, url, shareUrl, shareImage);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Every result goes to the Facebook helper first, whatever the request code.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        // The requester is null until requestPermission has run once; after that it is the most
        // recent one, so only the latest request receives results.
        if (mRuntimePermissionsRequester != null) {
            mRuntimePermissionsRequester.onActivityResult(requestCode);
        }
    }

    /**
     * Set by each requestPermission call and read by onActivityResult; a new request replaces the
     * previous requester.
     */
    private static RuntimePermissionsRequester mRuntimePermissionsRequester;

    /**
     * Permission names are passed as varargs; the whole setup runs later on the UI thread, so the
     * method returns before any dialog is shown or the listener is called.
     */
    public static void requestPermission(final Activity activity, final IRequestPermissionsListener listener, final String... permissions) {
        // Dialogs and the requester must be built on the UI thread, so callers may invoke this
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int contentViewId = R.layout.pn_permissions_dialog_before_request;
                // The dialog layout is picked once per request from the current orientation, and
                // the same layout is reused by all three prompts below.
                if (PnUtils.isLandscape(activity)) {
                    contentViewId = R.layout.pn_permissions_landscape_dialog_before_request;
                }
                final int finalContentViewId = contentViewId;
                // A one-element array lets the anonymous interceptor change the flag; each
                // requestPermission call gets a new array, so the explanation shows once per
                // request.
                final boolean[] hintShow = {false};
                // The requester is kept in the static field so onActivityResult can forward
                // results to it later.
                mRuntimePermissionsRequester = PnPermission.with(activity)
                        .runtime(1)
                        .permissions(permissions)
                        .onBeforeRequest(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull Executor executor) {
                                // Only the first permission that reaches this hook shows the
                                // explanation dialog; later ones in the same request go straight
                                // to the system request.
                                if (hintShow[0]) {
                                    executor.execute();
                                } else {
                                    PnLayer.with(activity)
                                            .contentView(finalContentViewId)
                                            .backgroundColorRes(R.color.dialog_bg)
                                            .cancelableOnTouchOutside(false)
                                            .cancelableOnClickKeyBack(false)
                                            .bindData(new PnLayer.IDataBinder() {
                                                @Override
                                                public void bind(PnLayer layer) {
                                                    TextView tvTitle = (TextView) layer.getView(R.id.tv_dialog_permission_title);
                                                    TextView tvDesc = (TextView) layer.getView(R.id.tv_dialog_permission_description);
                                                    final TextView tvConfirm = (TextView) layer.getView(R.id.tv_dialog_permission_next);
                                                    tvConfirm.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_REQUEST"));
                                                    tvTitle.setText(PnUtils.getTextTranslate("PERMISSIONS_TITLE"));
                                                    // The permission string that reached the hook is
                                                    // placed into the translated PERMISSIONS_ALERT
                                                    // template by MessageFormat.
                                                    tvDesc.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_ALERT"), data));
                                                }
                                            })
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                                  @Override
                                                                  public void onClick(PnLayer layer, View v) {
                                                                      // Pressing the next button dismisses the dialog and
                                                                      // lets the system request go ahead; the close button
                                                                      // cancels it instead.
                                                                      executor.execute();
                                                                  }
                                                              }, R.id.tv_dialog_permission_next
                                            )
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                @Override
                                                public void onClick(PnLayer layer, View v) {
                                                    executor.cancel();
                                                }
                                            }, R.id.tv_dialog_permission_close
                                            )
                                            .show();
                                    // Set right after show() returns, not when the user confirms,
                                    // so a second permission skips the explanation even if this
                                    // dialog is still open.
                                    hintShow[0] = true;
                                }
                            }
                        })
                        .onBeenDenied(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull Executor executor) {
                                // Shown each time a permission is refused, with a retry button,
                                // using the same layout but different translated texts.
                                PnLayer.with(activity)
                                        .contentView(finalContentViewId)
                                        .backgroundColorRes(R.color.dialog_bg)
                                        .cancelableOnTouchOutside(false)
                                        .cancelableOnClickKeyBack(false)
                                        .bindData(new PnLayer.IDataBinder() {
                                            @Override
                                            public void bind(PnLayer layer) {
                                                TextView tvTitle = (TextView) layer.getView(R.id.tv_dialog_permission_title);
                                                TextView tvDesc = (TextView) layer.getView(R.id.tv_dialog_permission_description);
                                                final TextView tvConfirm = (TextView) layer.getView(R.id.tv_dialog_permission_next);
                                                tvConfirm.setText(PnUtils.getTextTranslate("PERMISSIONS_RETRY_REQUEST"));
                                                // The title and description use the readable name
                                                // that PnPermission gives for the permission, not
                                                // the raw permission string.
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDesc.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_REQUEST"), PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                              @Override
                                                              public void onClick(PnLayer layer, View v) {
                                                                  executor.execute();
                                                              }
                                                          }, R.id.tv_dialog_permission_next
                                        )
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close
                                        )
                                        .show();
                            }
                        })
                        .onGoSetting(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull Executor executor) {
                                // Shown when the request moves to the settings step; the confirm
                                // button is labelled with the translated "PERMISSIONS_TO_SETTING"
                                // text.
                                PnLayer.with(activity)
                                        .contentView(finalContentViewId)
                                        .backgroundColorRes(R.color.dialog_bg)
                                        .cancelableOnTouchOutside(false)
                                        .cancelableOnClickKeyBack(false)
                                        .bindData(new PnLayer.IDataBinder() {
                                            @Override
                                            public void bind(PnLayer layer) {
                                                final TextView tvTitle = (TextView) layer.getView(R.id.tv_dialog_permission_title);
                                                final TextView tvDesc = (TextView) layer.getView(R.id.tv_dialog_permission_description);
                                                final TextView tvConfirm = (TextView) layer.getView(R.id.tv_dialog_permission_next);
                                                tvConfirm.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_SETTING"));
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDesc.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_ALERT"),
                                                        PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                              @Override
                                                              public void onClick(PnLayer layer, View v) {
                                                                  // execute lets the requester continue to its
                                                                  // settings step; cancel on the close button ends
                                                                  // that step.
                                                                  executor.execute();
                                                              }
                                                          }, R.id.tv_dialog_permission_next
                                        )
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close
                                        )
                                        .show();

                            }
                        })
                        .request(listener);
            }
        });
    }

    // 在activity中调用分享图片URL
    public static void facebookFeedWithMessage(final Activity activity, final String shareUrl,
                                               final String shareContent, IFeedListener listener) {
        // Only the address and text are logged; the listener receives the result from the Facebook
        // helper.
        PnLog.v(TAG,
                String.format(Locale.CHINA, "facebookFeedWithMessage(activity,%s, %s)", shareUrl, shareContent));
        FacebookHelper.getInstance().feedWithLink(activity, shareUrl, shareContent, listener);
    }

    public static void facebookFeedWithMessage(final Activity activity, final String shareUrl,
                                               final String shareContent, Map extra, IFeedListener listener) {
        PnLog.v(TAG,
                "facebookFeedWithMessage() extra: " + (extra != null ? new JSONObject(extra).toString() : ""));
        // The extra map is logged and dropped; only address, text and listener reach the share.
        facebookFeedWithMessage(activity, shareUrl, shareContent, listener);
    }

    /**
     * 已废弃，仅输出日志
     */
    @Deprecated
    static public void onCreateApplication(Application application) {
        // Kept so existing callers still compile; it only writes a log line.
        PnLog.v(TAG, "onCreatApplication，Deprecated");
    }

    /**
     * 根据地址展示加载视图
     *
     * @param activity
     */
    static public void showWebContent(final Activity activity, String url) {
        PnLog.v(TAG, String.format(Locale.CHINA, "showWebContent(activity,%s)", url));
        Intent intent = new Intent(activity, PnMainActivity.class);
        // "type" set to "openUrl" selects the web view flow in PnMainActivity, and the address
        // travels in the "openUrl" extra unchecked, so null or empty values are passed on as is.
        intent.putExtra("type", "openUrl");
        intent.putExtra("openUrl", url);
        activity.startActivity(intent);
    }

    public static String getDistinctID() {
        PnAccountInfo info = PnJwtUtil.parseJwt();
        String guid = info == null ? null : info.getUid();
        // With no token or no uid in it, a locally kept guid is used, so the id can change after
        // sign-in.
        if (TextUtils.isEmpty(guid)) {
            PnLog.d(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            // PnUtils supplies the fallback guid when the token yields none.
            guid = PnUtils.getGuid();
        }
        PnLog.v(TAG, "getDistinctID(),guid: " + guid);
        return guid;
    }

    /**
     * Set up local push messages
     *
     * @param key
     *         Push message classification unique identification
     * @param delay
     *         Delay time (unit second)
     * @param title
     *         Push message template title
     * @param desc
     *         Push message template content
     */
    public static void setNotification(String key, long delay, String title, String desc,
                                       Map ext) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", key, delay, title, desc, ext));
        // delay is in seconds and is turned into milliseconds here: 60 becomes 60000.
        WorkManagerHelper.workEnqueue(key, delay * 1000, title, desc, ext);
    }

    public static void setNotification(String key, Date notifyTime, String title, String desc,
                                       Map ext) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", key, notifyTime, title, desc, ext));
        // The Date overload passes the absolute time unchanged and leaves any timing conversion to
        // WorkManagerHelper.
        WorkManagerHelper.workEnqueue(key, notifyTime, title, desc, ext);
    }

    /**
     * Delete specified local push message
     *
     * @param keys
     *         Push message classification unique identification list
     */
    public static void deleteNotifications(List<String> keys) {
        PnLog.v(TAG, "**--deleteNotifications()--**");
        // The whole list of keys is passed in one call; nothing here checks for a null or empty
        // list.
        WorkManagerHelper.deleteWork(keys);
    }


    public static void queryWithProducts(Activity activity, List<String> skuList, ISkuDetailsResponseListener listener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "queryWithProducts(activity, %s)", skuList));
        // Each SKU is logged only when the list is non-empty; a null list is still passed to
        // BillingManager.
        if (skuList != null && skuList.size() > 0) {
            for (String sku : skuList) {
                PnLog.d(TAG, "sku: " + sku);
            }
        }
        // A new BillingManager is made on every query with null as its second argument; no
        // instance is kept between calls.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.queryWithProducts(skuList, listener);
    }

    public static void querySubscription(Activity activity, String skuType, ISpeificPurchaseListener listener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "querySubscription(activity, %s)", skuType));
        // Like queryWithProducts, each call builds its own BillingManager, so repeated queries do
        // not share a billing connection.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.querySubscription(skuType, listener);
    }

    public static void querySubscriptions(Activity activity, IPurchaseResponseListener listener) {
        PnLog.d(TAG, "**--querySubscriptions()--**");
        // The result is delivered through the listener, not returned, and a new BillingManager is
        // built for this call as well.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.querySubscriptions(listener);
    }

}
