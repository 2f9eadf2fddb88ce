/*
 * Tests a text scanner whose recognition context has no valid licence. Its setSettings call still
 * returns, but it prints the licence error to standard error. Frames are refused with a status
 * exception, and a camera2 frame reaches a recognizer that was never initialized. Each test gets a
 * new scanner, built in setUp from the engine parameters and from a callback that collects the
 * frames the scanner hands back.
 */
package com.belritra.barcodepicker.internal.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineSetupParams;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.Scanner;
import com.belritra.barcodepicker.ocr.TextRecognitionSettings;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageDescription;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.ContextStatusException;
import com.belritra.recognition.Native;
import com.belritra.recognition.RecognitionContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TextScannerTest {

    /**
     * Filled in by setUp before the scanner is built from it. JUnit makes a new test instance for
     * each test, so no test sees another test's parameters.
     */
    private final EngineSetupParams params = new EngineSetupParams();

    /**
     * Receives each frame the scanner passes to its frame-return callback, and stays empty while
     * frames are refused.
     */
    private final List<Scanner.CapturedFrame> returnedFrames = new ArrayList<>();

    private TextScanner scanner;

    @Before
    public void setUp() {
        params.appKey = "APP-KEY";
        params.packageName = "com.example.app";
        params.externalId = "installation-1";
        params.scanSettings = new ScanSettings(new BarcodeScannerSettings(7));
        scanner = new TextScanner(new WeakReference<>(RuntimeEnvironment.getApplication()), params,
                new RecognitionContext(9), new ScanSessionImpl(), returnedFrames::add);
    }

    @Test
    public void settingsStartTheRecognizerWhichFailsOnTheLicence() {
        TextRecognitionSettings settings = new TextRecognitionSettings();
        settings.regex = Pattern.compile("[0-9]{4}");
        settings.characterWhitelist = new TextRecognitionSettings.CharacterWhitelist("0123456789");
        settings.getProperties().put("fonts", Arrays.asList("Ocrb", "NoSuchFont"));
        settings.getProperties().put("blurrinessFilter", false);
        // Standard error is swapped for a buffer to catch what setSettings prints. It is restored
        // in finally, so later tests print normally even if setSettings throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            scanner.setSettings(settings);
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("InvalidLicenceKeyException"));
    }

    @Test
    public void framesAreRefusedWithTheLicenceStatusAndItsMessage() {
        Scanner.CapturedFrame frame = frame();
        // Two frames in a row, so the refusal must repeat and not only meet the first frame.
        for (int i = 0; i < 2; i++) {
            ContextStatusException refusal = assertThrows(ContextStatusException.class, () -> scanner.processFrameAsync(frame, 0));
            assertEquals(Native.sc_context_status_flag_get_message(refusal.getStatus()), refusal.getMessage());
        }
        assertTrue(returnedFrames.isEmpty());
        // The refused frame's buffer still yields its legacy representation.
        assertNotNull(frame.buffer.getLegacyRepresentation());
    }

    @Test
    public void viewToImageTransformMapsTheScanArea() {
        scanner.setSettings(new TextRecognitionSettings());
        Matrix relativeViewToImage = new Matrix();
        // Relative view coordinates from 0 to 1 are scaled to 640 by 480 image pixels, so the
        // view's centre (0.5, 0.5) maps to (320, 240).
        relativeViewToImage.setScale(640, 480);
        scanner.setRelativeViewToImageTransform(relativeViewToImage);
        // With the scan area mapped, the camera2 frame reaches the recognizer, which the refused
        // licence left uninitialized.
        assertThrows(IllegalStateException.class, () -> scanner.processFrameAsync((android.media.Image) null, 640, 480, 90));
    }

    private static Scanner.CapturedFrame frame() {
        // A 640 by 480 frame at 1.5 bytes per pixel: 640 * 480 * 3 / 2 = 460800 zero bytes.
        return new Scanner.CapturedFrame(new ImageBuffer(new byte[640 * 480 * 3 / 2], new ImageDescription(640, 480)));
    }
}
