/*
 * Bridges QQ login through the Tencent SDK to the SDK's ILoginListener. init creates the shared
 * Tencent instance from the configured qq_appid, and login and logout return without action until
 * that has succeeded. login stores the caller's listener in a static field and starts login with
 * the shared loginListener; the host activity must forward its onActivityResult here so the SDK
 * can deliver REQUEST_LOGIN results to that same listener. BaseUiListener turns every error,
 * cancel, warning or empty response into doComplete(null), which reports failure.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentHelper {
	
	private static final String TAG = "PnSDK TencentHelper";

	public static Tencent mTencent;

	/**
	 * Only the most recent caller of login is notified; a later login replaces it.
	 */
	private static ILoginListener pnLoginListener;

	public static void init(Activity activity) {
		PnLog.v(TAG,"init()");
		String mAppId = getAppId();
		if (TextUtils.isEmpty(mAppId)) {
			PnLog.d(TAG,"mAppId is empty,return.");
			return;
		}
		Tencent.setIsPermissionGranted(true, Build.MODEL);
		mTencent = Tencent.createInstance(mAppId, activity, "");
		if (mTencent == null) {
			PnLog.e(TAG,"Tencent instance create fail!");
		}
	}

	private static String getAppId() {
		PnLog.v(TAG,"**--getAppId()--**");
		String mAppId = PnConfigParameterUtil.getConfig("qq_appid");
		if (TextUtils.isEmpty(mAppId)) {
			PnLog.e(TAG,"getAppId()>> not config qq appId , please check! return empty!");
			return "";
		}
		PnLog.i_permission(TAG, "appId :" + mAppId);
		return mAppId;
	}

	/**
	 * QQ 登录
	 * 
	 * @param pnLoginListener
	 */
	public static void login(Activity activity, ILoginListener pnLoginListener) {
		PnLog.v(TAG,"login()");
		// Without a successful init, no listener is stored and no callback fires.
		if (mTencent == null) {
			PnLog.d(TAG,"mTencent is null, return");
			return;
		}
		TencentHelper.pnLoginListener = pnLoginListener;

		PnLog.v(TAG,"isSessionValid false");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// KEY_RESTORE_LANDSCAPE is set to false only for sensor-landscape activities; other
		// orientations leave it unset.
		if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			hashMap.put(Constants.KEY_RESTORE_LANDSCAPE, false);
		}
		hashMap.put(Constants.KEY_SCOPE, "all");

		hashMap.put(Constants.KEY_QRCODE, false);
		hashMap.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, true);

		mTencent.login(activity, loginListener, hashMap);

	}

	public static void logout(Activity activity) {
		PnLog.v(TAG,"logout()");
		if (mTencent == null) {
			PnLog.d(TAG,"mTencent is null, return");
			return;
		}
		mTencent.logout(activity);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, so results of unrelated activities never reach
		// loginListener.
		if (requestCode == Constants.REQUEST_LOGIN) {
			Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
		}
	}

	static IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			PnLog.d(TAG,"qq loginListener , AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			if (pnLoginListener == null) {
				PnLog.e(TAG,"pnLoginListener is null,return!");
				return;
			}
			if (values == null) {
				PnLog.d(TAG,"qqLoginListener , values is null!");
				pnLoginListener.onLoginResult(false, "", "", "");
				return;
			}
			String ret = "";
			String access_token = "";
			String openId = "";

			// Missing keys keep their empty defaults, and a JSONException leaves only the values
			// read before it.
			try {
				if (values.has("ret")) {
					ret = values.getString("ret");
				}
				if (values.has("access_token")) {
					access_token = values.getString("access_token");
				}
				if (values.has("openid")) {
					openId = values.getString("openid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Success requires ret to be exactly "0"; a missing ret stays "" and counts as
			// failure. On success the openid goes second and the access token third, e.g. ret "0",
			// openid "A", token "T" gives onLoginResult(true, "A", "T", "").
			if (ret.equals("0")) {
				PnLog.d(TAG,"loginListener,ret 0");
				pnLoginListener.onLoginResult(true, openId, access_token, "");
			} else {
				PnLog.d(TAG,"loginListener,ret " + ret);
				pnLoginListener.onLoginResult(false, "", "", "");
			}

		}
	};

	private static class BaseUiListener implements IUiListener {

		public BaseUiListener() {
		}

		@Override
		public void onComplete(Object response) {
			PnLog.d(TAG,"onComplete: ");
			if (response == null) {
				PnLog.e(TAG,"返回为空,登录失败");
				doComplete(null);
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// A JSONObject with no keys is treated like a null response.
			if (jsonResponse.length() == 0) {
				PnLog.e(TAG,"返回空字符串,登录失败");
				doComplete(null);
				return;
			}
			PnLog.i_permission(TAG, "登录成功: " + response.toString());
			doComplete(jsonResponse);
		}

		/**
		 * Empty by default; loginListener overrides it, and each callback path below ends in
		 * exactly one call to it.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			PnLog.e(TAG,"onError code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
			doComplete(null);
		}

		@Override
		public void onCancel() {
			PnLog.d(TAG,"onCancel");
			doComplete(null);
		}

		@Override
		public void onWarning(int code) {
			PnLog.d(TAG,"onWarning: " + code);
			doComplete(null);
		}
	};

}
