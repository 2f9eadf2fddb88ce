package com.calvofen.sdk.exceptions;

import android.util.Log;

import com.calvofen.sentry.CalvofenSentry;

/**
 * Receives the SDK's unexpected errors (the HTTP layer sends every failure that is not an HTTP
 * error) and hands them to the crash reporter registered by CalvofenSDK.initialize.
 */
public class ExceptionManager {
    private static final String TAG = ExceptionManager.class.getSimpleName();

    /**
     * Static, so one reporter serves the whole process; register replaces any earlier one.
     */
    private static CalvofenSentry reporter;

    private ExceptionManager() {
    }

    public static void register(CalvofenSentry calvofenSentry) {
        reporter = calvofenSentry;
    }

    public static void sendException(Throwable throwable) {
        // Logged even when no reporter is registered.
        Log.w(TAG, "sendException", throwable);
        // Copied to a local so the check and the call see the same reporter.
        CalvofenSentry current = reporter;
        if (null != current) current.onException(throwable);
    }
}
