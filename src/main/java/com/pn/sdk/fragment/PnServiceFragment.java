package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service page (navigate.html): each finished page gets PnSDKEntry with the type, then the name (the
 * service to open) and extra.
 */
public class PnServiceFragment extends PnEntryFragment {

    @Override
    protected String entryArgs(@NonNull Bundle args) throws JSONException {
        return "'" + args.getString("type") + "',"
                + new JSONObject().put("name", args.getString("name")).put("extra", args.getString("extra"));
    }
}
