/*
 * Background job that WorkManager runs when a request queued by WorkManagerHelper becomes due. It
 * reads "title" and "message" from its input data and posts them as a notification through
 * NotificationHelper.
 */
package com.pn.sdk.workManagerPush;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

import org.jetbrains.annotations.NotNull;

public class PnWorker extends Worker {
    final static private String TAG = "PnSDK PnWorker";

    public PnWorker(@NonNull @NotNull Context context, @NonNull @NotNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @NotNull
    @Override
    public Result doWork() {
        PnLog.v(TAG, "**--doWork()--**");
        Data inputData = getInputData();
        String title = "";
        String message = "";
        if (inputData != null) {
            // getString returns null when a key is absent, so title and message can still be null
            // despite the "" defaults.
            title = inputData.getString("title");
            message = inputData.getString("message");
        }
        PnLog.d(TAG, "title: " + title + " message: " + message);
        NotificationHelper.sendNotification(title, message);
        // Success is reported whatever happened to the notification, so WorkManager does not retry
        // this job.
        return Result.success();
    }
}
