/*
 * Debug aid for Play Billing: turns a BillingClient.BillingResponseCode value into its constant's
 * name and writes the code and the name to the debug log. The method returns nothing.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;

public class BillingUtils {

    private static final String TAG = "PnSDK BillingUtils";

    /** Logs the name of a billing response code. */
    public static void OutputBillingResponseCodeLog(int responseCode) {
        // name is assigned on every branch, the default included, so it is always set when logged.
        String name;
        // Each case label is one of the library's compile-time int constants. For example, an
        // input of 1 logs "billing response code: 1 USER_CANCELED", and an int matching none of
        // them, such as 99, logs as UNKNOWN.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                name = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                name = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                name = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                name = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                name = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                name = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                name = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                name = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                name = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                name = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                name = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                name = "SERVICE_TIMEOUT";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        PnLog.d(TAG, "billing response code: " + responseCode + " " + name);
    }
}
