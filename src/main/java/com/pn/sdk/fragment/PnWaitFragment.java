package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wait page, shown over the current page: each finished page gets PnSDKEntry with the message
 * and the seconds.
 */
public class PnWaitFragment extends PnEntryFragment {

    @Override
    protected String entryArgs(@NonNull Bundle args) throws JSONException {
        return new JSONObject().put("msg", args.getString("msg")).put("seconds", args.getInt("seconds")).toString();
    }
}
