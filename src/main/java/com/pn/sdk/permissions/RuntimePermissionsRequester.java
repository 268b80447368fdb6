/*
 * Drives one request flow over the given permissions. request queues them in pending; next drops
 * those already granted, takes the first as current and runs it through the interceptors and the
 * system dialog. Answers come later, through lifecycle callbacks registered on the Application or
 * through onActivityResult forwarded by the host. Each answer either moves on with next or ends
 * with finish. The flags record which answer is awaited; finished is never reset, so the listener
 * fires at most once per instance.
 */
package com.pn.sdk.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions one at a time: onBeforeRequest, then the system request. The
 * system's answer is read when the activity resumes after it (the system's permission screen
 * pauses the activity), so the host needs no onRequestPermissionsResult. Denied: onBeenDenied,
 * whose execute asks again. Denied for good (no rationale to show any more): onGoSetting, whose
 * execute opens this app's settings page for result; onActivityResult checks again. An
 * interceptor that is not set, or a cancel, ends the flow with onFailed.
 */
public class RuntimePermissionsRequester {
    private static final String TAG = "PnSDK RuntimePermissionsRequester";

    private final Activity activity;
    private final int requestCode;
    /**
     * Empty until permissions is called; a request with none calls onSuccess at once.
     */
    private String[] permissions = new String[0];
    private RequestInterceptor<String> beforeRequest;
    private RequestInterceptor<String> beenDenied;
    private RequestInterceptor<String> goSetting;
    private IRequestPermissionsListener listener;

    /**
     * Permissions still to go, in the given order; its head is the one in progress.
     */
    private final List<String> pending = new ArrayList<>();
    private String current;
    /**
     * waitingSystem holds from the system request until its answer is handled. pausedSinceRequest
     * turns true once the activity pauses in that wait, so only a resume after a pause counts as
     * the answer.
     */
    private boolean waitingSystem;
    private boolean pausedSinceRequest;
    /**
     * Set only while the settings page is open for result, so onActivityResult ignores other
     * results with the same code.
     */
    private boolean waitingSetting;
    private boolean finished;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    RuntimePermissionsRequester(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public RuntimePermissionsRequester permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public RuntimePermissionsRequester onBeforeRequest(RequestInterceptor<String> interceptor) {
        this.beforeRequest = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onBeenDenied(RequestInterceptor<String> interceptor) {
        this.beenDenied = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onGoSetting(RequestInterceptor<String> interceptor) {
        this.goSetting = interceptor;
        return this;
    }

    public RuntimePermissionsRequester request(IRequestPermissionsListener listener) {
        this.listener = listener;
        PnLog.d(TAG, "request: " + Arrays.toString(permissions));
        // Duplicates stay in the list; once the first copy is granted, next drops the rest as
        // granted.
        pending.addAll(Arrays.asList(permissions));
        next();
        return this;
    }

    /**
     * Back from the settings page that onGoSetting opened.
     */
    public void onActivityResult(int requestCode) {
        // Another request code, or no settings page pending, is not for this flow.
        if (requestCode != this.requestCode || !waitingSetting) {
            return;
        }
        waitingSetting = false;
        PnLog.d(TAG, "onActivityResult, back from settings: " + current);
        // No second dialog follows the settings page: granted moves on, anything else ends the
        // flow as failed.
        checkCurrent();
    }

    private void next() {
        // Skips granted permissions without asking; e.g. with camera and microphone pending and
        // camera granted, microphone becomes current.
        while (!pending.isEmpty() && isGranted(pending.get(0))) {
            pending.remove(0);
        }
        if (pending.isEmpty()) {
            finish(true);
            return;
        }
        current = pending.get(0);
        // With no onBeforeRequest interceptor, the system request goes out directly.
        intercept(beforeRequest, true, new Runnable() {
            @Override
            public void run() {
                requestSystem();
            }
        });
    }

    private void requestSystem() {
        PnLog.d(TAG, "requestSystem: " + current);
        waitingSystem = true;
        pausedSinceRequest = false;
        // Flags are set and callbacks registered before the request, so the pause the dialog
        // causes is not missed.
        watchActivity();
        // One permission per system request, so each answer concerns current only.
        ActivityCompat.requestPermissions(activity, new String[]{current}, requestCode);
    }

    private void onSystemAnswer() {
        waitingSystem = false;
        if (isGranted(current)) {
            checkCurrent();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, current)) {
            PnLog.d(TAG, "denied: " + current);
            // Unlike onBeforeRequest, a missing onBeenDenied or onGoSetting interceptor ends the
            // flow as failed.
            intercept(beenDenied, false, new Runnable() {
                @Override
                public void run() {
                    requestSystem();
                }
            });
        } else {
            PnLog.d(TAG, "denied for good: " + current);
            intercept(goSetting, false, new Runnable() {
                @Override
                public void run() {
                    openSetting();
                }
            });
        }
    }

    private void openSetting() {
        waitingSetting = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    private void checkCurrent() {
        if (isGranted(current)) {
            // remove(Object) takes the first equal entry, which is the head, since current came
            // from pending.get(0).
            pending.remove(current);
            next();
        } else {
            finish(false);
        }
    }

    private void intercept(RequestInterceptor<String> interceptor, boolean goOnWhenUnset, final Runnable onExecute) {
        if (interceptor == null) {
            if (goOnWhenUnset) {
                onExecute.run();
            } else {
                finish(false);
            }
            return;
        }
        interceptor.intercept(current, new RequestInterceptor.Executor() {
            // used makes the executor single-shot: after the first execute or cancel, later calls
            // on it do nothing.
            private boolean used;

            @Override
            public void execute() {
                if (!used) {
                    used = true;
                    onExecute.run();
                }
            }

            @Override
            public void cancel() {
                if (!used) {
                    used = true;
                    finish(false);
                }
            }
        });
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void finish(boolean success) {
        // Several paths can reach finish; only the first one reports to the listener.
        if (finished) {
            return;
        }
        finished = true;
        // Callbacks are dropped before the listener runs, so a later resume cannot start answer
        // handling again.
        unwatchActivity();
        PnLog.d(TAG, "finish, success: " + success);
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }

    private void watchActivity() {
        // Registered once per flow; a repeated system request reuses the same callbacks.
        if (lifecycleCallbacks != null) {
            return;
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(@NonNull Activity a) {
                // Only the requesting activity counts; other activities of the app pausing do not.
                if (a == activity && waitingSystem) {
                    pausedSinceRequest = true;
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity a) {
                if (a == activity && waitingSystem && pausedSinceRequest) {
                    onSystemAnswer();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity a, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity a) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity a) {
                // If the activity is destroyed during the flow, the callbacks are dropped and no
                // result is reported.
                if (a == activity) {
                    unwatchActivity();
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void unwatchActivity() {
        if (lifecycleCallbacks != null) {
            // Unregistering needs the same callbacks object, which is why it is kept in a field.
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }
}
