package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider sign-in page: each finished page gets PnSDKEntry with the provider, openid and extra.
 */
public class PnRequestLoginFragment extends PnEntryFragment {

    @Override
    protected String entryArgs(@NonNull Bundle args) throws JSONException {
        return new JSONObject().put("provider", args.getString("provider")).put("openid", args.getString("openid"))
                .put("extra", args.getString("extra")).toString();
    }
}
