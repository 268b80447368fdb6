/*
 * Logs the name of the concrete activity class on each onCreate, after the AppCompat setup has
 * run.
 */
package com.pn.sdk.activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pn.sdk.utils.PnLog;

/**
 * Base of the SDK's own activities.
 */
public class BaseActivity extends AppCompatActivity {
    private final String TAG = "PnSDK BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.v(TAG, "onCreate: " + getClass().getName());
    }
}
