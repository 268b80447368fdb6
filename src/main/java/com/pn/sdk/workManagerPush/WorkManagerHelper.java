/*
 * Schedules and cancels delayed local notifications with WorkManager. Every workEnqueue overload
 * ends in the millisecond one. That overload packs title and message into input data for PnWorker
 * and tags the request with the caller's id. The Date and String overloads first turn an absolute
 * time into a delay from now and drop times already past. deleteWork cancels by those tags, or
 * cancels everything when given no ids.
 */
package com.pn.sdk.workManagerPush;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.DateUtil;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkManagerHelper {
    final static private String TAG = "PnSDK WorkManagerHelper";

    /**
     * @param delayTimeMillis milliseconds
     */
    public static void workEnqueue(String id, long delayTimeMillis, String title, String message, Map<String, String> pnProperties) {
        PnLog.v(TAG, "**--workEnqueue()--delay **");
        PnLog.d(TAG, "id: " + id + " title: " + title + " message: " + message + " delayTimeMillisSeconds: " + delayTimeMillis);

        Data data = new Data.Builder()
                .putString("title", title)
                .putString("message", message)
                .build();

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(PnWorker.class)
                        .setInitialDelay(delayTimeMillis, TimeUnit.MILLISECONDS)
                        .setInputData(data)
                        .addTag(id)
                        .build();
        WorkManager.getInstance(PnApplication.mPnApplication).enqueue(request);
    }

    public static void workEnqueue(String id, String targetDate, String title, String message, Map<String, String> pnProperties) {
        PnLog.v(TAG, "**--workEnqueue()-- targetDate String **");
        long now = System.currentTimeMillis();
        long delayTimeMillis = getDelayMilliseconds(targetDate);
        // Example: a target 5 seconds after now gives 5000 ms. A target in the past gives a
        // negative value, and the request is skipped.
        delayTimeMillis = delayTimeMillis - now;
        if (delayTimeMillis < 0) {
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }
        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);
        workEnqueue(id, delayTimeMillis, title, message, pnProperties);
    }

    public static void workEnqueue(String id, Date targetDate, String title, String message, Map<String, String> pnProperties) {
        PnLog.v(TAG, "**--workEnqueue()-- targetDate **");
        long now = System.currentTimeMillis();
        long delayTimeMillis = getDelayMilliseconds(targetDate);
        // Same rule as the String overload: a negative delay means the time has passed, and
        // nothing is queued.
        delayTimeMillis = delayTimeMillis - now;
        if (delayTimeMillis < 0) {
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }
        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);
        workEnqueue(id, delayTimeMillis, title, message, pnProperties);
    }

    public static void deleteWork(List<String> ids) {
        PnLog.v(TAG, "**--deleteWork()--**");
        // A null or empty list cancels all work in this app's WorkManager, not just notification
        // jobs.
        if (ids == null || ids.isEmpty()) {
            PnLog.d(TAG, "ids is null , delete all work!");
            WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWork();
        } else {
            for (String id : ids) {
                PnLog.d(TAG, "cancelAllWorkByTag is: " + id);
                WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWorkByTag(id);
            }
        }
    }

    private static long getDelayMilliseconds(Date targetDate) {
        PnLog.v(TAG, "**--getDelay()--**");
        PnLog.d(TAG, "string date: " + targetDate.toString());
        // The result is treated as epoch milliseconds, since callers subtract
        // System.currentTimeMillis() from it.
        long time = DateUtil.dateToLong(targetDate);
        PnLog.d(TAG, "long time: " + time);
        return time;
    }

    private static long getDelayMilliseconds(String targetDate) {
        PnLog.v(TAG, "**--getDelay()--String **");
        PnLog.d(TAG, "string date: " + targetDate);
        long time = 0;
        try {
            // Expects year-month-day followed by 24-hour time with seconds, separated by a space.
            time = DateUtil.stringToLong(targetDate, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            // On a parse error time stays 0. The caller's delay then becomes negative, so an
            // unparsable date schedules nothing.
            e.printStackTrace();
        }
        PnLog.d(TAG, "long time: " + time);
        PnLog.v(TAG, "**--getDelay()--String end**");
        return time;
    }
}
