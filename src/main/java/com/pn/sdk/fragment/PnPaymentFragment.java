package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment page: its JsApi runs in billing mode, and each finished page gets PnSDKEntry with the
 * product, srvid, nonce and extra.
 */
public class PnPaymentFragment extends PnEntryFragment {

    @Override
    protected JsApi newJsApi() {
        return new JsApi(getActivity(), this, true);
    }

    @Override
    protected String entryArgs(@NonNull Bundle args) throws JSONException {
        return new JSONObject().put("product", args.getString("product")).put("srvid", args.getString("srvid"))
                .put("nonce", args.getString("nonce")).put("extra", args.getString("extra")).toString();
    }
}
