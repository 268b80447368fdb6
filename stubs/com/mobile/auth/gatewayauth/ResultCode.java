// Stand-in for the carrier one-click sign-in SDK's failure codes.
package com.mobile.auth.gatewayauth;

public class ResultCode {
    public static final String CODE_ERROR_NO_SIM_FAIL = "610001";
    public static final String CODE_ERROR_ENV_CHECK_FAIL = "610002";
    public static final String CODE_ERROR_USER_CANCEL = "610003";
}
