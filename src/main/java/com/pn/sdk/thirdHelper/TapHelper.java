/*
 * Wraps TapTap login behind a configuration check: every public method does nothing, or returns an
 * empty version, unless the config value tap_clientid is non-empty. initTapTap initializes the SDK
 * with that client id and must run before login, which registers a result callback and then starts
 * login on the UI thread; results reach the caller's ILoginListener.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.TapLoginHelper;

public class TapHelper {

	private static final String TAG = "PnSDK TapTapHelper";

	public static void initTapTap(Activity activity) {
		PnLog.d(TAG,"initTapTap()");
		if (!isConfigTap()) {
			return;
		}
		LoginSdkConfig loginSdkConfig = new LoginSdkConfig();
		TapLoginHelper.init(activity, PnConfigParameterUtil.getConfig("tap_clientid"), loginSdkConfig);
	}

	/**
	 * 返回tap登录的版本
	 */
	public static String getTapVer() {
		PnLog.v(TAG,"**--getTapVer()--**");
		if (!isConfigTap()) {
			PnLog.d(TAG,"!isConfigTap 返回空字符串");
			return "";
		}
		// The version is a fixed string, not read from the SDK.
		PnLog.d(TAG,"getTapVer(): " + "2.6.0");
		return "2.6.0";
	}

	/**
	 * 注册 login 回调
	 */
	private static void registerLoginResult(final ILoginListener listener) {
		PnLog.d(TAG,"registerLoginResult()");
		if (!isConfigTap()) {
			return;
		}
		// Each call registers a new callback; only onLoginSuccess reports true, and the token or
		// error goes as JSON in the second argument with empty strings in the last two.
		TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
			@Override
			public void onLoginSuccess(AccessToken currentAccessToken) {
				// 登录成功
				PnLog.d(TAG,"onLoginSuccess: " + currentAccessToken.toJsonString());
				listener.onLoginResult(true, currentAccessToken.toJsonString(), "", "");
			}

			@Override
			public void onLoginCancel() {
				// 登录被中断
				PnLog.d(TAG,"loginCancel");
				listener.onLoginResult(false, "", "", "");
			}

			@Override
			public void onLoginError(AccountGlobalError accountGlobalError) {
				// 登录错误
				PnLog.d(TAG,"loginFail: " + accountGlobalError.toJsonString());
				listener.onLoginResult(false, accountGlobalError.toJsonString(), "", "");
			}
		});
	}

	/**
	 * 调用TapTap登录
	 */
	public static void login(final Activity activity, final ILoginListener listener) {
		PnLog.d(TAG,"login()");
		if (!isConfigTap()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Registering first puts the callback in place before startTapLogin can report a
				// result.
				registerLoginResult(listener);
				String[] mPermissions = new String[] { "public_profile" };
				TapLoginHelper.startTapLogin(activity, mPermissions);
			}
		});
	}

	/**
	 * 登出
	 */
	public static void logout() {
		PnLog.d(TAG,"logout()");
		if (!isConfigTap()) {
			return;
		}
		TapLoginHelper.logout();
	}

	/**
	 * 是否配置 tap
	 */
	private static boolean isConfigTap() {
		PnLog.d(TAG,"isConfigTap()");
		String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
		// TextUtils.isEmpty treats both null and "" as unconfigured.
		if (TextUtils.isEmpty(tapClientId)) {
			PnLog.d(TAG,"tapClientId is empty, not config tap");
			return false;
		} else {
			PnLog.d(TAG,"has tapClientId , config tap");
		}
		return true;
	}

}
