// Stand-in for the WeChat OpenSDK response base: read from the extras of the Intent WeChat sends back.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    // A reply that carries no error code counts as failed.
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_errCode", ErrCode.ERR_COMM);
        errStr = bundle.getString("wx_errStr");
        transaction = bundle.getString("wx_transaction");
    }
}
