/*
 * A Robolectric test that builds a text scanner, applies text recognition settings, then submits
 * one blank camera frame and prints what happens at each step. It has no assertions, so it fails
 * only if something throws other than the ContextStatusException caught around the frame.
 */
package com.belritra.barcodepicker.internal.ocr;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineSetupParams;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.Scanner;
import com.belritra.barcodepicker.ocr.TextRecognitionSettings;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageDescription;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.ContextStatusException;
import com.belritra.recognition.RecognitionContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * README example: a text scanner given settings and a camera frame, refused by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class TextScannerExample {

    @Test
    public void run() {
        EngineSetupParams params = new EngineSetupParams();
        params.appKey = "MY-APP-KEY";
        params.packageName = "com.example.app";
        params.externalId = "installation-1";
        params.scanSettings = new ScanSettings(new BarcodeScannerSettings(1));
        // The last argument is called with frames that the scanner hands back, and here it only
        // prints.
        TextScanner scanner = new TextScanner(new WeakReference<>(RuntimeEnvironment.getApplication()), params,
                new RecognitionContext(1), new ScanSessionImpl(),
                frame -> System.out.println("frame handed back"));
        System.out.println("Text scanner constructed; the licence was checked.");

        TextRecognitionSettings settings = new TextRecognitionSettings();
        // Matches text such as AB123456: two capital letters followed by six digits.
        settings.regex = Pattern.compile("[A-Z]{2}[0-9]{6}");
        // The whitelist holds exactly the capitals and digits that the pattern can match.
        settings.characterWhitelist = new TextRecognitionSettings.CharacterWhitelist("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        settings.getProperties().put("blurrinessFilter", true);
        System.out.println("Setting the text recognition settings (the recognizer prints why it does not start):");
        scanner.setSettings(settings);

        Scanner.CapturedFrame frame = new Scanner.CapturedFrame(
                new ImageBuffer(new byte[640 * 480 * 3 / 2], new ImageDescription(640, 480)));
        try {
            scanner.processFrameAsync(frame, 90);
            System.out.println("frame accepted");
        } catch (ContextStatusException e) {
            System.out.println("Frame refused: status " + e.getStatus() + ", " + e.getMessage());
        }
    }
}
