// Stand-in for the Toutiao GameReportHelper: each report goes into AppLog.RECEIVED and the log.
package com.bytedance.applog;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean success) {
        AppLog.keep("onEventRegister " + method + " " + success);
    }

    public static void onEventLogin(String method, boolean success) {
        AppLog.keep("onEventLogin " + method + " " + success);
    }

    public static void onEventUpdateLevel(int level) {
        AppLog.keep("onEventUpdateLevel " + level);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        AppLog.keep("onEventPurchase " + type + " " + name + " " + id + " " + num + " " + channel + " "
                + currency + " " + success + " " + amount);
    }

    public static void onEventQuest(String id, String type, String name, int duration, boolean success, String desc) {
        AppLog.keep("onEventQuest " + id + " " + type + " " + name + " " + duration + " " + success + " " + desc);
    }
}
