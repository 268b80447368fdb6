/*
 * On creation, the game activity requests storage permission, registers the receiver for PnSDK
 * account and payment broadcasts, initializes the ad networks and preloads a rewarded video. It
 * forwards activity results to PnSDK and resume/pause to IronSource. The receiver is unregistered
 * in onDestroy, which pairs with its registration in onCreate.
 */
package com.synobex.dark;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.pn.sdk.PnSDK;
import com.pn.sdk.permissions.IRequestPermissionsListener;

import org.cocos2dx.javascript.AppActivity;

public class MainActivity extends AppActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created in registerBroadcastReceiver and unregistered in onDestroy; it keeps this activity
     * for its price queries.
     */
    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSDK();
    }

    private void initSDK() {
        requestPermission();//动态权限申请

        registerBroadcastReceiver();        //注册账号、充值、拉起请求广播监听


        // The instance is thrown away because only the constructor's ad-network setup matters, and
        // that setup runs before the rewarded-ad preload below.
        new initAds(this);

        AdManager.getInstance().loadRewardedVideoAd(this);//預加載視頻廣告


        Log.w(TAG, "initSDK: if you can see this,the ad is ok  no error=============");


    }

    //注册账号、充值、拉起请求广播监听
    private void registerBroadcastReceiver() {
        myBroadcastReceiver = new MyBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        //注册账号广播
        intentFilter.addAction("PnSDKPassportNotification");

        //我们需要调起支付界面，使用这个广播
        intentFilter.addAction("PnSDKRequestPaymentNotification");

        //充值结果广播
        intentFilter.addAction("PnSDKPaymentNotification");

        //注册广播接收
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so these actions are
            // delivered only from inside the app or from the system. Older versions use the
            // two-argument overload.
            registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }
    }


    /**
     * 动态权限申请，回调接收申请结果
     */
    private void requestPermission() {
        // Asks only for WRITE_EXTERNAL_STORAGE. Both outcomes are only logged, so startup goes on
        // whether or not the permission is granted.
        PnSDK.requestPermission(this, new IRequestPermissionsListener() {
            @Override
            public void onSuccess() {
                Log.w(TAG, "onSuccess: User register Permission is Success");

            }

            @Override
            public void onFailed() {
                Log.w(TAG, "onFailed: User register Permission is Fail");

            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //通知SDK  startActivityForResult 结果
        PnSDK.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IronSource needs the activity's resume and pause passed to it.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }
}
