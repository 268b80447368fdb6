// Stand-in for the TapTap login SDK configuration.
package com.taptap.sdk;

public class LoginSdkConfig {
}
