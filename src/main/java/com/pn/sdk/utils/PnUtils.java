/*
 * Gathers SDK helpers for translation, device and app facts, stored settings and page handling.
 * Translations come from a table cached in translateCache, built from the saved translateContent
 * or the bundled lang.js and cut down to one language; clearCacheTranslateText must run after the
 * language or the table changes, so that the next lookup rebuilds it. Most settings getters read
 * PnSP keys and give "" when unset, and the device id is made once and kept in PnSP. Every context
 * use goes through PnApplication.mPnApplication, so it must be set first.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.evsanor.utils.EvsaNorId;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public class PnUtils {

    private static final String TAG = "PnSDK PnUtils";

    /** 翻译表缓存：当前语言的部分（init.html 通过 tranlates 保存在 translateContent，未保存时读 lang.js） */
    private static JSONObject translateCache;
    /**
     * Memory copy of the PnSP "deviceId", filled by initDeviceId or lazily by getDeviceId.
     */
    private static String deviceId = "";
    /**
     * Held weakly so a remembered sign-in activity can still be collected; finshSignActivity
     * clears it.
     */
    private static WeakReference<Activity> signActivity;

    private static Context context() {
        return PnApplication.mPnApplication;
    }

    // ---------------- 翻译 ----------------

    public static synchronized void clearCacheTranslateText() {
        PnLog.d(TAG, "clearCacheTranslateText");
        // The next lookup rereads PnSP, picking up a new language or a new table.
        translateCache = null;
    }

    /**
     * Synchronized together with the clear method, so a rebuild and a clear cannot interleave.
     */
    private static synchronized JSONObject getTranslateTable() {
        if (translateCache == null) {
            String content = (String) PnSP.get("translateContent", "");
            if (TextUtils.isEmpty(content)) {
                // Nothing handed over yet (first launch): the table bundled with the pages, whose object is JSON.
                String js = getAssetsJson("pnsdk/ui/pages/lang.js");
                // For text such as "var PnLang = {...};", the first '{' after "var PnLang" up to
                // and including the last '}' is kept, which drops the trailing ";". An empty asset
                // gives "", which fails to parse below.
                content = js.substring(Math.max(0, js.indexOf('{', js.indexOf("var PnLang"))), js.lastIndexOf('}') + 1);
            }
            // The part for the saved language; an id not in the table is chosen as the pages do (pnsdk.js).
            String lang = TextUtils.isEmpty(getLanguage()) ? getSyslang() : getLanguage();
            try {
                JSONObject all = new JSONObject(content);
                // For example, "zh" that is not a key matches the case-insensitive pattern and
                // picks "tw", while "fr" picks "en". A missing part leaves the cache null, so the
                // next call tries again.
                translateCache = all.optJSONObject(all.has(lang) ? lang : lang.matches("(?i)(tw|zh).*") ? "tw" : "en");
            } catch (JSONException e) {
                // The cache stays null here, so every later lookup parses again.
                PnLog.e(TAG, "translateContent is not a JSON object: " + e);
            }
        }
        return translateCache;
    }

    /** The text of key in the translation table; an unknown key gives the key. */
    public static String getTextTranslate(String key) {
        if (key == null) {
            return "";
        }
        JSONObject table = getTranslateTable();
        if (table != null && table.has(key)) {
            // optString also turns a non-string value into its text.
            return table.optString(key, key);
        }
        return key;
    }

    /** As getTextTranslate(key), with {0}, {1}… replaced by args. */
    public static String getTextTranslate(String key, String[] args) {
        String text = getTextTranslate(key);
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            // For example, "Hello {0}" with ["Ann"] gives "Hello Ann". MessageFormat treats a
            // single quote as an escape, so "it's {0}" loses the quote and keeps {0} as it is.
            return MessageFormat.format(text, (Object[]) args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unclosed brace, falls back to the unformatted text.
            PnLog.e(TAG, "getTextTranslate format " + key + ": " + e);
            return text;
        }
    }

    // ---------------- 设备 ----------------

    /** A generated id, kept in PnSP. */
    public static String getGuid() {
        String guid = (String) PnSP.get("guid", "");
        if (TextUtils.isEmpty(guid)) {
            // Made on the first call only; later calls return the same stored id.
            guid = UUID.randomUUID().toString();
            PnSP.put("guid", guid);
        }
        return guid;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT, as the screen is now. */
    public static int getScreenOrientation(Context context) {
        // Any orientation other than landscape, including square or undefined, reports portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static String getSyslang() {
        // The lowercase language code alone, such as "en", with no country.
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The device id: EvsaNorId of the advertising id and the Android ID, kept, then handed to the
     * listener. No advertising id source is part of this build, so it is empty.
     */
    public static void initDeviceId(Activity activity, IDeviceIdListener listener) {
        String aaid = "";
        String anid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The stored id wins, so EvsaNorId runs only when none is kept yet, and the id stays fixed
        // afterwards.
        String id = (String) PnSP.get("deviceId", "");
        if (TextUtils.isEmpty(id)) {
            id = EvsaNorId.getEvsaNorId(aaid, anid);
            PnSP.put("deviceId", id);
        }
        deviceId = id;
        PnLog.d(TAG, "initDeviceId: " + id);
        if (listener != null) {
            // Called on the caller's thread, before this method returns.
            listener.onDeviceId(id);
        }
    }

    public static String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            // Before initDeviceId this reads the stored id, which is still "" if none was ever
            // made.
            deviceId = (String) PnSP.get("deviceId", "");
        }
        return deviceId;
    }

    /** No OAID provider (MSA lookup) is part of this build: empty. */
    public static String getOAID() {
        return "";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Screen size, width x height in pixels. */
    public static String getFbl() {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked or unknown states give false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getNetworkOperatorName() == null) {
            return "";
        }
        return tm.getNetworkOperatorName();
    }

    /** "wifi", "mobile", another type name, or "none". */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the network-state permission this throws a SecurityException, which is
            // answered below with "none".
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            // For example, "ETHERNET" becomes "ethernet"; Locale.US keeps lowercasing the same
            // under every default locale.
            return info.getTypeName().toLowerCase(Locale.US);
        } catch (SecurityException e) {
            PnLog.e(TAG, "getNetworkType: " + e);
            return "none";
        }
    }

    // ---------------- 应用 ----------------

    public static String getAppId() {
        // The getters down to getChannel read PnSP and give "" when a key is unset; langid also
        // picks the translation language.
        return (String) PnSP.get("appid", "");
    }

    public static String getAppKey() {
        return (String) PnSP.get("appkey", "");
    }

    public static String getLanguage() {
        return (String) PnSP.get("langid", "");
    }

    public static String getChannel() {
        return (String) PnSP.get("channel", "");
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    public static String getAppName() {
        // loadLabel falls back to the package name when the app has no label.
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    private static PackageInfo getPackageInfo(int flags) throws PackageManager.NameNotFoundException {
        return context().getPackageManager().getPackageInfo(context().getPackageName(), flags);
    }

    public static String getVersion() {
        try {
            String name = getPackageInfo(0).versionName;
            // versionName may be absent from the manifest, which is reported as "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        try {
            // The int form only, without the high bits of the long version code.
            return getPackageInfo(0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Base64 of the SHA-1 of the signing certificate, "" when there is none. */
    @SuppressWarnings("deprecation")
    public static String getHashKey() {
        try {
            // Only the first certificate is hashed.
            Signature[] signatures = getPackageInfo(PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                // "SHA" names SHA-1; its 20-byte digest gives 28 Base64 characters, padding
                // included.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            PnLog.e(TAG, "getHashKey: " + e);
        }
        return "";
    }

    public static String getFirebaseToken() {
        return (String) PnSP.get("firebaseToken", "");
    }

    public static String getOneToken() {
        return (String) PnSP.get("oneToken", "");
    }

    /** 通知是否开启 */
    public static boolean fcmEnabled() {
        // This is the app-level notification switch, not whether a push token exists.
        return NotificationManagerCompat.from(context()).areNotificationsEnabled();
    }

    /** "true" in tempCache privateAntiaddiction turns on the anti-addiction page. */
    public static boolean isAntiaddiction() {
        // A missing key gives false, since TextUtils.equals accepts null.
        return TextUtils.equals(PnApplication.tempCache.get("privateAntiaddiction"), "true");
    }

    /** Anti-addiction status ("restricted" when limited), "" when unknown. */
    public static String getAAStatus() {
        String status = PnApplication.tempCache.get("privateAntiAStatus");
        return status == null ? "" : status;
    }

    /** Debug logs of the tracking SDKs follow the SDK's log switch. */
    public static boolean isPrivateTrackLog() {
        return PnLog.isOutLog;
    }

    /** Whether the config's "providers" (a JSON array or a comma-separated list) holds name. */
    public static boolean containProvider(String name) {
        // A null config or an empty name gives false.
        if (PnApplication.configJSONObject == null || TextUtils.isEmpty(name)) {
            return false;
        }
        // When "providers" is a string, optJSONArray gives null and the comma list below is used
        // instead.
        JSONArray array = PnApplication.configJSONObject.optJSONArray("providers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // For example, ["google", " wechat"] matches "wechat" after trim.
                if (name.equals(array.optString(i).trim())) {
                    return true;
                }
            }
            // Once an array is present, the string form is not consulted.
            return false;
        }
        // For example, "google, wechat" is split and trimmed, so it matches "wechat".
        for (String provider : PnConfigParameterUtil.getConfig("providers").split(",")) {
            if (name.equals(provider.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The text of an asset file, "" when it cannot be read. */
    public static String getAssetsJson(String path) {
        // try-with-resources closes the stream on both success and error.
        try (InputStream in = context().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Only the n bytes actually read are copied, since the last read may fill the
                // buffer partly.
                out.write(buffer, 0, n);
            }
            // Decoding only after every byte is read keeps multibyte characters that span two
            // buffers intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PnLog.e(TAG, "getAssetsJson " + path + ": " + e);
            return "";
        }
    }

    public static boolean isJSONObject(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            // A JSON array or plain text throws, so only an object counts.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // ---------------- 页面 ----------------

    /** 记录登录页面，第三方授权成功后由 finshSignActivity 关闭 */
    public static void addSignActivity(Activity activity) {
        // A later call replaces the earlier activity; null forgets it.
        signActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public static void finshSignActivity() {
        Activity activity = signActivity == null ? null : signActivity.get();
        // Cleared first, so a second call does nothing.
        signActivity = null;
        // An activity already finishing is left alone.
        if (activity != null && !activity.isFinishing()) {
            PnLog.d(TAG, "finshSignActivity: " + activity.getLocalClassName());
            activity.finish();
        }
    }

    /** 当前页面打开 url 时，按 BaseFragment.showCloseBtnLayout 的规则显隐关闭按钮 */
    public static void checkCloseBtnStatus(BaseFragment fragment, String url) {
        // A detached fragment, whose getActivity is null, is logged and skipped.
        if (fragment == null || fragment.getActivity() == null) {
            PnLog.e(TAG, "checkCloseBtnStatus: no fragment or activity");
            return;
        }
        fragment.showCloseBtnLayout(url);
    }

    /** 退出应用：关闭页面并结束进程 */
    public static void exit(Activity activity) {
        PnLog.d(TAG, "exit");
        if (activity != null) {
            // finishAffinity closes this activity and those below it in the same task.
            activity.finishAffinity();
        }
        // Kills the process even when activity is null; nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
