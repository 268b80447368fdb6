// Stand-in for the QQ (Tencent Connect) SDK constants that TencentHelper uses.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 5101;
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "qrcode";
    public static final String KEY_RESTORE_LANDSCAPE = "restore_landscape";
    public static final String KEY_ENABLE_SHOW_DOWNLOAD_URL = "enable_show_download_url";
}
