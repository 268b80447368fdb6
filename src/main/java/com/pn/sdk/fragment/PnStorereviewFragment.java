package com.pn.sdk.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Store review page: each finished page gets PnSDKEntry with an empty object.
 */
public class PnStorereviewFragment extends PnEntryFragment {

    @Override
    protected String entryArgs(@NonNull Bundle args) {
        return "{}";
    }
}
