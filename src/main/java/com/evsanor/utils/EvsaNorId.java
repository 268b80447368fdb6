/*
 * Chooses a user identifier from an Android ID and an advertising ID. The Android ID must be 8 to
 * 16 letters or digits, is left-padded with zeros to 16 characters, and is dropped if it then
 * matches an excluded value. The advertising ID must be 36 hex digits or hyphens and not excluded.
 * A surviving Android ID wins, then the advertising ID, otherwise a random UUID, so the result is
 * never null.
 */
package com.evsanor.utils;

import java.util.Arrays;
import java.util.UUID;

public class EvsaNorId {

    private static String[] AAIDS_EXCLUDED = new String[] { "00000000-0000-0000-0000-000000000000", "ffffffff-ffff-ffff-ffff-ffffffffffff" };
    private static String AAID_REGEX = "^[0-9a-fA-F-]{36}$";
    private static String[] ANIDS_EXCLUDED = new String[]{"0000000000000000", "ffffffffffffffff"};
    private static String ANID_REGEX = "^[0-9a-zA-Z]{8,16}$";
    private static int ANID_LENGTH = 16;

    /**
     * 获取用户标识
     *
     * @param aaid 广告 ID
     * @param anid Android ID
     * @return 用户唯一标识；两者都无效时返回随机 UUID
     */
    public static String getEvsaNorId(String aaid, String anid) {
        // 验证 anid
        if (anid != null) {
            // 验证是否在正则范围内
            if (!anid.matches(ANID_REGEX)) {
                anid = null;
            }
            else {
                // 是否小于指定位数的，如果有，前补全 0
                int length = anid.length();
                if (length < ANID_LENGTH) {
                    // The bound uses the length captured before padding, so "abc12345" (8
                    // characters) gets exactly eight leading zeros.
                    for (int i = 0; i < ANID_LENGTH - length; i++) {
                        anid = "0" + anid;
                    }
                }
                // 是否已经在排除的范围内
                if (Arrays.asList(ANIDS_EXCLUDED).contains(anid)) {
                    anid = null;
                }
            }
        }

        // 验证 aaid
        if (aaid != null) {
            // 验证 aaid 是否在正则范围内
            if (!aaid.matches(AAID_REGEX)) {
                aaid = null;
            }
            else if (Arrays.asList(AAIDS_EXCLUDED).contains(aaid)) {
                aaid = null;
            }
        }

        if (anid == null) {
            if (aaid != null) {
                anid = aaid;
            }
            else {
                anid = UUID.randomUUID().toString();
            }
        }

        return anid;
    }

}
