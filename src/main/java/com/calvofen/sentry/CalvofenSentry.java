/*
 * Sends exceptions to Sentry from an Android app and, on the first report, attaches a description
 * of each video codec as extra data. The constructor starts the Sentry client with an Android
 * client factory. It then uses the static override flag to decide whether the uncaught-exception
 * handler active after that setup stays in place. The flag is read during construction, so
 * enableOverride must be called before an instance is created.
 */
package com.calvofen.sentry;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

import java.util.ArrayList;

import org.webrtc.MediaCodecVideoHelperFactory;

public class CalvofenSentry {

    private static final String TAG = CalvofenSentry.class.getSimpleName();
    private ArrayList<MediaCodecInfo> codecs;
    /**
     * Defaults to false, so unless enableOverride(true) was called first, construction restores
     * the handler that was active before Sentry was initialised.
     */
    private static boolean enableOverride;

    public static void enableOverride(boolean value){
        enableOverride = value;
    }

    private CalvofenSentry() {
    }

    public CalvofenSentry(Context context) {
        this();
        internalInit(context);
    }

    private String toString(MediaCodecInfo info) {
        return info.getName() + " encoder? " + info.isEncoder();
    }

    /**
     * Method called on any failure
     *
     * @param exception The exception that does occurs
     */
    public void onException(Throwable exception) {
        try {
            SentryClient client = Sentry.getStoredClient();
            // Codecs are gathered once per instance and only when a stored client exists; if
            // fetching throws, the field stays null and the next call tries again. Each codec
            // becomes an extra keyed by its position, e.g. "codec.0", "codec.1".
            if (null != client && null == codecs) {
                //acquire all the codecs
                codecs = MediaCodecVideoHelperFactory.getCodecs();
                int i = 0;
                for (MediaCodecInfo info : codecs)
                    client.addExtra("codec." + i++, toString(info));
            }
        } catch (Exception e) {
            Log.d(TAG, "onException: initializising the codecs to dump :: error !");
            e.printStackTrace();
        }

        // Kept in a separate try so that a failure while collecting codec details still lets the
        // exception itself be captured.
        try {
            Sentry.capture(exception);
        } catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(Context context) {
        try {
            // keep the current handler so it can be restored when overriding is disabled
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID",
                    new AndroidSentryClientFactory(context));
            Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());

            Log.d(TAG, "internalInit: overriding the default thread uncaught handler ? " + enableOverride);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the method CalvofenSentry.enableOverride(true/false)");
            // With overriding disabled, the handler saved before Sentry.init is reinstated,
            // replacing any handler the initialisation set.
            if(false == enableOverride) {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            }

            // Adds a fixed "sdk" tag to the stored client; skipped when initialisation left no
            // client.
            SentryClient client = Sentry.getStoredClient();
            // Add tag to the SDK version.
            if (null != client) {
                client.addTag("sdk", "3.1.1");
            }
        } catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }
}
