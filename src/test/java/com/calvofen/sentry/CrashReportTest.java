/*
 * Checks the SDK's Sentry setup after initialization. An exception sent through ExceptionManager
 * must reach the stored Sentry client with codec details and tags. Sentry must take the default
 * uncaught exception handler only when the override is enabled. Each test resets and initializes
 * the SDK itself, and afterwards the override and the process-wide handler are put back.
 */
package com.calvofen.sentry;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.sdk.exceptions.ExceptionManager;

import io.sentry.Sentry;
import io.sentry.SentryUncaughtExceptionHandler;
import io.sentry.event.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The SDK's crash reports go to Sentry's client, which CalvofenSDK.initialize sets up. What is
 * captured is seen on the client and stopped there: nothing is sent to the DSN's host.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Taken when the test instance is built, before any test changes it, so restore can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    private static void initializeSdk() throws Exception {
        SdkTests.resetSdk();
        CalvofenSDK.setApplication(RuntimeEnvironment.getApplication());
        CalvofenSDK.initialize("app-key", "app-secret");
    }

    @After
    public void restore() {
        CalvofenSentry.enableOverride(false);
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anExceptionReachesSentrysClientWithTheVideoCodecs() throws Exception {
        // A hardware AVC encoder is registered before initialize, and the event's codec.0 extra
        // reports it as its name followed by whether it encodes.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true).setColorFormats(new int[]{COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        initializeSdk();
        List<Event> captured = new CopyOnWriteArrayList<>();
        // Returning false stops Sentry from sending the event, while the callback still records
        // it.
        Sentry.getStoredClient().addShouldSendEventCallback(event -> {
            captured.add(event);
            return false;
        });

        ExceptionManager.sendException(new IllegalStateException("engine lost"));

        // The count is checked right after sendException, so the capture must happen on the
        // calling thread.
        assertEquals(1, captured.size());
        Event event = captured.get(0);
        assertEquals("engine lost", event.getMessage());
        assertEquals("c2.device.avc.encoder encoder? true", event.getExtra().get("codec.0"));
        assertEquals("3.1.1", event.getTags().get("sdk"));
    }

    @Test
    public void sentryTakesTheUncaughtHandlerOnlyWhenOverrideIsEnabled() throws Exception {
        Thread.UncaughtExceptionHandler apps = (thread, throwable) -> {
        };
        Thread.setDefaultUncaughtExceptionHandler(apps);
        initializeSdk();
        // With the override off, initializing leaves the app's own handler in place.
        assertSame(apps, Thread.getDefaultUncaughtExceptionHandler());

        CalvofenSentry.enableOverride(true);
        // resetSdk inside initializeSdk lets initialize run again, this time installing Sentry's
        // handler.
        initializeSdk();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SentryUncaughtExceptionHandler);
    }
}
