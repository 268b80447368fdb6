/*
 * Shows a WebView page that explains the requested runtime permissions and drives the permission
 * flow. Its arguments give the page URL, the permission names and a necessity flag. When a page
 * finishes loading, a JSON object is passed to the page's PnSDKEntry function. That object holds
 * the comma-joined names, text keys, keys and the flag, and the page calls back through the JsApi
 * bridge named "PnSDKNative". On resume it either reports the outcome as a "requestPermissions"
 * broadcast with responseCode 0 or -1, or requests the permissions still denied. It then removes
 * itself after a delay and finishes the activity when no fragments remain.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.permissions.baselibrary.runtime.Permission;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PnPermissionFragment extends BaseFragment {

    private final String TAG = "PnSDK PnPermissionFragment ";

    /**
     * Read from the arguments. It decides back-key handling and is passed on when denied
     * permissions are requested again.
     */
    boolean isNecessary;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pn_webview_layout, null);
        // The bridge gets this fragment so page calls can act on it. It is registered here, before
        // onViewCreated loads the URL, because an interface only becomes visible to pages loaded
        // after it is added.
        pnWebview = root.findViewById(R.id.pnWebview);
        //JSAPI
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String loadurl = null;
        // Without arguments no client is set and no URL is loaded, so the WebView stays empty.
        if (getArguments() != null) {
            loadurl = getArguments().getString("url");
            PnLog.d(TAG, "loadurl: " + loadurl);
            // The arguments are read once here, and the cleaned-up names are captured by the
            // client below for every later page load.
            String[] permissionsNames = getArguments().getStringArray("permissionsName");
            isNecessary = getArguments().getBoolean("isNecessary");
            //解析特殊字段
            String[] finalPermissionsName = parsePermissionsName(permissionsNames);
            //监听回调
            pnWebview.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Each starting URL is handed to showCloseBtnLayout before the default
                    // handling runs.
                    PnLog.d(TAG, "storereview, onPageStarted:  " + url);
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load, so each navigation calls PnSDKEntry again. For
                    // example, names [CAMERA, RECORD_AUDIO] with isNecessary false give
                    // permissionsName "android.permission.CAMERA,android.permission.RECORD_AUDIO"
                    // and "isNecessary":false. That object is inlined as the argument, since a
                    // JSON object is a valid JavaScript expression.
                    super.onPageFinished(view, url);
                    PnLog.i(TAG,"onPageFinished：url: "+url);
                    String jsMethodParam = "";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("permissionsName", arrysToString(finalPermissionsName));
                        jsonObject.put("permissionsText", getPermissionsText(finalPermissionsName));
                        jsonObject.put("permissionsKey", getPermissionsKey(finalPermissionsName));
                        jsonObject.put("isNecessary",isNecessary);
                        jsMethodParam = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If building the JSON failed, jsMethodParam stays empty and the page receives
                    // PnSDKEntry() with no argument.
                    String jsMethodName = "javascript:PnSDKEntry(" + jsMethodParam + ")";
                    PnLog.v(TAG,"permission>>jsMethodName: " +jsMethodName);
                    JsUtils.executeMain(new CallJsThread(view,jsMethodName));
                }
            });
            pnWebview.loadUrl(loadurl);
        }

    }


    /**
     * The two checks below are independent, so one resume can both report a result and handle a
     * pending temp action.
     */
    @Override
    public void onResume() {
        super.onResume();
        PnLog.d(TAG, "授权页面onResume");
        //打开设置页面，关闭了
        if(isClose() ){
            // responseCode 0 is sent when Api reports all permissions granted, and -1 otherwise.
            if(Api.getInstance().isPermissionsGranted()){
                PnLog.d(TAG, "设置页面返回，授权成功，发送广播");
                Intent intent = new Intent("requestPermissions");
                intent.putExtra("responseCode",0);
                PnApplication.mPnApplication.sendBroadcast(intent);
            }else{
                PnLog.d(TAG, "设置页面返回，授权失败，发送广播");
                Intent intent = new Intent("requestPermissions");
                intent.putExtra("responseCode", -1);
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
            closeThis();
        }
        // A non-empty temp action marks a return to this page that needs a follow-up, such as
        // coming back after a permission request.
        if (!getTempAction().isEmpty()) {
            //继续获取没有授权完成的权限，如果没有，关闭页面
            String[] permissionsArray = Api.getInstance().getDeniedPermissionsArray();
            // Cleared before requesting again, so a later resume acts only if the action is set
            // anew.
            setTempAction("");
            // A null array means Api found no denied permissions, so nothing is left to ask for.
            if(permissionsArray == null){
                PnLog.d(TAG, "授权完成，关闭页面");
                closeThis();
            }else{
                PnLog.d(TAG, "继续请求未完成的授权");
                Api.getInstance().toRequestPermissions(getActivity(),isNecessary,"sdk",permissionsArray);
            }

        }
    }
    /**
     * Removal is delayed 500 ms through a Handler on the calling thread's looper, the main thread
     * when called from onResume. When the removal leaves the fragment manager with 0 fragments,
     * the host activity is finished too.
     */
    private void  closeThis(){
        PnLog.d(TAG, "授权页面onResume，关闭");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                singleFragmentManager.removeFragment(PnPermissionFragment.this);
                //如果activity回退栈上没有其他页面，关闭页面
                if(singleFragmentManager.getFragmentNum() == 0){
                    PnLog.v(TAG, "getFragmentNum==0, close 关闭页面");
                    singleFragmentManager.finishActivity();
                }
            }
        }, 500);//延迟500

    }

    /**
     * 处理返回键
     */
    @Override
    public boolean onBackPressed() {
        // Returns isNecessary as the result. When the permissions are optional and not all
        // granted, a responseCode -1 broadcast is sent first; necessary permissions send nothing
        // here.
        PnLog.d(TAG, "onBackPressed() return "+isNecessary);
        if(!isNecessary && !Api.getInstance().isPermissionsGranted()){
            Intent intent = new Intent("requestPermissions");
            intent.putExtra("responseCode", -1);
            PnApplication.mPnApplication.sendBroadcast(intent);
        }
        return isNecessary ;
    }

    /**
     * Copies the names into a list and drops READ_EXTERNAL_STORAGE when WRITE_EXTERNAL_STORAGE is
     * also requested. The loop reads the original array at each index while the index stays below
     * the list's current size. Example: [READ, WRITE, CAMERA]: at i=1 WRITE matches and READ is
     * removed, the size drops to 2 and the loop stops, giving [WRITE, CAMERA].
     */
    private String[] parsePermissionsName(String[] permissionsNames) {
        for(int i = 0; i < permissionsNames.length; i++ ){
            PnLog.d(TAG,"before权限名称"+i+"："+permissionsNames[i]);
        }
        List<String> list = new ArrayList<>();
        if(permissionsNames.length>0){
            for(int i=0;i<permissionsNames.length;i++) {
                list.add(permissionsNames[i]);
            }
        }
        // 同时申请写存储权限时，去掉读存储权限
        for(int i = 0; i< list.size(); i++ ){
            if (TextUtils.equals(permissionsNames[i], "android.permission.WRITE_EXTERNAL_STORAGE")) {
                if(list.contains("android.permission.READ_EXTERNAL_STORAGE")){
                    list.remove("android.permission.READ_EXTERNAL_STORAGE");
                }
            }
        }
        String[] results = list.toArray(new String[list.size()]);
        for(int i = 0; i < results.length; i++ ){
            PnLog.d(TAG,"after权限名称"+i+"："+results[i]);
        }
        return results;
    }
    private String getPermissionsText(String[] permissions) {
        // The text keys come from Permission.showTextKey and are joined with commas for the JSON
        // sent to the page.
        List<String> results = Permission.showTextKey(permissions);
        String permissionsText = listToString(results);
        PnLog.d(TAG,"permissionsText: "+permissionsText);
        return permissionsText;
    }

    private String getPermissionsKey(String[] permissions) {
        // Permission.transformTextKey takes groups of permissions, so the whole array is wrapped
        // as one group.
        String[][] permissionsKey = new String[1][];
        permissionsKey[0] = permissions;
        List<String> results = Permission.transformTextKey(permissionsKey);
        String permissionsText = listToString(results);
        PnLog.d(TAG,"permissionsKey: "+permissionsText);
        return permissionsText;
    }
    //数组转字符串，逗号隔开
    private String arrysToString(String[] array) {
        // Joins with commas and no spaces: null gives "null", an empty array gives "", and
        // ["a","b"] gives "a,b". The loop has no end condition and returns when it appends the
        // last element.
        if (array == null)
            return "null";
        int iMax = array.length - 1;
        if (iMax == -1)
            return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; ; i++) {
            b.append(array[i]);
            if (i == iMax)
                return b.toString();
            b.append(",");
        }
    }
    //list转字符串，逗号隔开
    private String listToString(List<String> list) {
        // Same joining rules as arrysToString, applied to a list: null gives "null" and an empty
        // list gives "".
        if (list == null)
            return "null";
        int iMax = list.size() - 1;
        if (iMax == -1)
            return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; ; i++) {
            b.append(list.get(i));
            if (i == iMax)
                return b.toString();
            b.append(",");
        }
    }

}
