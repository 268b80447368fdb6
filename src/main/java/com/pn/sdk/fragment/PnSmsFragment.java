package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS sign-in page: each finished page gets PnSDKEntry with extra ("bind" when binding a phone).
 */
public class PnSmsFragment extends PnEntryFragment {

    @Override
    protected String entryArgs(@NonNull Bundle args) throws JSONException {
        return new JSONObject().put("extra", args.getString("extra")).toString();
    }
}
