package com.calvofen.sdk.exceptions;

import android.util.Log;

/**
 * Receives the SDK's unexpected errors (the HTTP layer sends every failure that is not an HTTP
 * error). Crash reporters register with it when they join the build.
 */
public class ExceptionManager {
    private static final String TAG = ExceptionManager.class.getSimpleName();

    private ExceptionManager() {
    }

    public static void sendException(Throwable throwable) {
        Log.w(TAG, "sendException", throwable);
    }
}
