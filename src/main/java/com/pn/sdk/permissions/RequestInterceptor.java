package com.pn.sdk.permissions;

import androidx.annotation.NonNull;

/**
 * A step of the permission flow. The interceptor decides, e.g. after a dialog, whether the flow
 * goes on (execute) or stops (cancel, reported as onFailed).
 */
public interface RequestInterceptor<T> {

    void intercept(@NonNull T data, @NonNull Executor executor);

    interface Executor {
        void execute();

        void cancel();
    }
}
