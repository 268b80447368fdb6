package com.pn.sdk.permissions.baselibrary.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translation keys of the permissions: PERMISSIONS_NAME_&lt;GROUP&gt; for the name and
 * PERMISSIONS_TEXT_&lt;GROUP&gt; for the text. A permission outside the groups gives its own short
 * name (after the last dot) for both.
 */
public class Permission {

    private static final Map<String, String> GROUPS = new HashMap<>();

    static {
        GROUPS.put("android.permission.READ_EXTERNAL_STORAGE", "STORAGE");
        GROUPS.put("android.permission.WRITE_EXTERNAL_STORAGE", "STORAGE");
        GROUPS.put("android.permission.CAMERA", "CAMERA");
        GROUPS.put("android.permission.RECORD_AUDIO", "MICROPHONE");
        GROUPS.put("android.permission.ACCESS_FINE_LOCATION", "LOCATION");
        GROUPS.put("android.permission.ACCESS_COARSE_LOCATION", "LOCATION");
        GROUPS.put("android.permission.READ_PHONE_STATE", "PHONE");
    }

    /** The name keys, one per permission. */
    public static List<String> showTextKey(String[] permissions) {
        List<String> keys = new ArrayList<>();
        for (String permission : permissions) {
            keys.add(key("PERMISSIONS_NAME_", permission));
        }
        return keys;
    }

    /** The text keys of every permission of every group, in order. */
    public static List<String> transformTextKey(String[][] permissions) {
        List<String> keys = new ArrayList<>();
        for (String[] group : permissions) {
            for (String permission : group) {
                keys.add(key("PERMISSIONS_TEXT_", permission));
            }
        }
        return keys;
    }

    private static String key(String prefix, String permission) {
        String group = GROUPS.get(permission);
        if (group != null) {
            return prefix + group;
        }
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}
