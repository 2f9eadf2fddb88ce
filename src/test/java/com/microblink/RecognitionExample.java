/*
 * Configures recognition settings for two recognizers, writes them to a Parcel and reads a copy
 * back, printing what survived, including each copy's native handle. The singleton Recognizer is
 * then given a key, initialized with the copy and asked to recognize a null image. Nothing is
 * asserted: every outcome, exceptions included, goes to standard output.
 */
package com.microblink;

import android.os.Parcel;

import com.microblink.directApi.Recognizer;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.blinkbarcode.barcode.BarcodeRecognizerSettings;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognizerSettings;
import com.microblink.recognizers.blinkocr.engine.BlinkOCREngineOptions;
import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.ocr.OcrFont;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example: recognition settings with a barcode recognizer and a BlinkOCR recognizer holding
 * a raw parser, parcelled and read back; then the recognizer refusing the licence key.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionExample {

    @Test
    public void run() {
        BarcodeRecognizerSettings barcode = new BarcodeRecognizerSettings();
        barcode.setScanQRCode(true);
        barcode.setScanCode128(true);
        barcode.setInverseScanning(true);

        BlinkOCREngineOptions engineOptions = new BlinkOCREngineOptions();
        // Limits the engine's characters to the ten digits, each in the OCR-B font.
        for (char c : "0123456789".toCharArray()) {
            engineOptions.addCharToWhitelist(c, OcrFont.OCR_FONT_OCRB);
        }
        RawParserSettings raw = new RawParserSettings();
        raw.setOcrEngineOptions(engineOptions);
        raw.setUseSieve(true);
        BlinkOCRRecognizerSettings blinkOcr = new BlinkOCRRecognizerSettings();
        blinkOcr.addParser("Raw", raw);
        blinkOcr.setDetectGlare(true);

        RecognitionSettings settings = new RecognitionSettings();
        // Recognition times out after 5000 ms, and frame quality is always estimated.
        settings.setNumMsBeforeTimeout(5000);
        settings.setFrameQualityEstimationMode(RecognitionSettings.FrameQualityEstimationMode.ALWAYS_ON);
        // The order matters for reading back: index 0 is cast to the barcode settings and index 1
        // to the BlinkOCR settings.
        settings.setRecognizerSettingsArray(new RecognizerSettings[] {barcode, blinkOcr});

        Parcel parcel = Parcel.obtain();
        settings.writeToParcel(parcel, 0);
        System.out.println("Parcelled the recognition settings: " + parcel.dataSize() + " bytes");
        // Writing leaves the position at the end, so it is rewound to 0 before createFromParcel
        // reads from the start.
        parcel.setDataPosition(0);
        RecognitionSettings copy = RecognitionSettings.CREATOR.createFromParcel(parcel);
        System.out.println("Read back: mode " + copy.getRecognitionMode() + ", timeout " + copy.getNumMsBeforeTimeout()
                + " ms, frame quality estimation " + copy.getFrameQualityEstimationMode() + ", "
                + copy.getRecognizerSettingsArray().length + " recognizers");
        BarcodeRecognizerSettings barcodeCopy = (BarcodeRecognizerSettings) copy.getRecognizerSettingsArray()[0];
        // EAN-13 was never set, so its printed value is the one the constructor gave.
        System.out.println("  barcode: QR " + barcodeCopy.shouldScanQRCode() + ", Code128 " + barcodeCopy.shouldScanCode128()
                + ", EAN13 " + barcodeCopy.shouldScanEAN13Code() + ", inverse " + barcodeCopy.isInverseScanMode()
                + ", native handle " + barcodeCopy.getNativeContext());
        BlinkOCRRecognizerSettings blinkOcrCopy = (BlinkOCRRecognizerSettings) copy.getRecognizerSettingsArray()[1];
        System.out.println("  BlinkOCR: detect glare " + blinkOcrCopy.shouldDetectGlare() + ", native handle "
                + blinkOcrCopy.getNativeContext());

        Recognizer recognizer = Recognizer.getSingletonInstance();
        try {
            // A refused key throws InvalidLicenceKeyException, which is caught and printed so the
            // run goes on.
            recognizer.setLicenseKey("MY-LICENCE-KEY", "me");
        } catch (InvalidLicenceKeyException e) {
            System.out.println("setLicenseKey: " + e);
        }
        // Initialization errors come to the callback and are printed rather than thrown.
        recognizer.initialize(RuntimeEnvironment.getApplication(), copy,
                error -> System.out.println("initialize: " + error));
        try {
            // An IllegalStateException from recognizing is caught and printed as well.
            recognizer.recognizeImage(null, results -> System.out.println("recognised " + results));
        } catch (IllegalStateException e) {
            System.out.println("recognizeImage: " + e);
        }
    }
}
