/*
 * Runs text recognition on camera frames and reports a regex match in the recognized text to the
 * scan session. The constructor fixes a license status, and processFrameAsync(CapturedFrame)
 * rejects every frame unless that status is success. setSettings rebuilds the shared OCR
 * recognizer through start(), using a character whitelist for each configured font. Accepted
 * frames go through an optional sharpness check. The settings area is then mapped into image
 * coordinates and cropped, and the image is handed to the recognizer. onScanningDone picks the
 * first regex match and frees the single in-flight frame slot, so only one frame is recognized at
 * a time.
 */
package com.belritra.barcodepicker.internal.ocr;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.microblink.directApi.DirectApiErrorListener;
import com.microblink.directApi.Recognizer;
import com.microblink.geometry.Rectangle;
import com.microblink.hardware.orientation.Orientation;
import com.microblink.image.Image;
import com.microblink.image.ImageBuilder;
import com.microblink.recognition.FeatureNotSupportedException;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognitionResult;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognizerSettings;
import com.microblink.recognizers.blinkocr.engine.BlinkOCREngineOptions;
import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.ocr.OcrFont;
import com.microblink.view.recognition.ScanResultListener;
import com.belritra.barcodepicker.internal.EngineSetupParams;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.Scanner;
import com.belritra.barcodepicker.ocr.RecognizedText;
import com.belritra.barcodepicker.ocr.TextRecognitionSettings;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.recognition.ContextStatusException;
import com.belritra.recognition.Native;
import com.belritra.recognition.RecognitionContext;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;

public class TextScanner implements ScanResultListener, Scanner {
    private static final String TAG = "BarcodeSDK";

    public static final boolean ENABLED = true;

    private static final String MICROBLINK_APP_KEY = "YOUR-MICROBLINK-LICENSE-KEY";

    private WeakReference<Context> mContext = null;
    private Recognizer mRecognizer = null;
    private int[] mIntPixels = null;
    /**
     * The frame being recognized, or null when the scanner is free. Frames that arrive while this
     * is set are handed back at once rather than queued.
     */
    private CapturedFrame mFrame = null;
    private ScanSessionImpl mScanSession;
    private long mTimeBefore = 0;
    private ProcessingCallback mCallback = null;
    private TextRecognitionSettings mSettings;
    private PointF mHotSpot = new PointF(0.5f, 0.5f);
    /**
     * Maps the settings' landscape and portrait areas into image coordinates. It must be set
     * before the first frame arrives, because each processing path dereferences it without a null
     * check.
     */
    private Matrix mRelativeViewToImageTransform = null;
    /**
     * Set only in the constructor; any value other than the success status makes
     * processFrameAsync(CapturedFrame) throw for every frame.
     */
    private int licenseStatusCode;
    /**
     * On by default and changed only by setSettings when the "blurrinessFilter" property is
     * present.
     */
    private boolean mEnableBlurrinessFilter = true;

    public TextScanner(WeakReference<Context> context,
                       EngineSetupParams setupParams,
                       RecognitionContext recognitionContext,
                       ScanSessionImpl scanSession,
                       ProcessingCallback callback) {
        licenseStatusCode = Native.SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get();
        mContext = context;
        mCallback = callback;
        mScanSession = scanSession;

        // The verification result replaces the success value assigned just above, so the license
        // outcome decides the final status.
        licenseStatusCode = Native.sc_verify_license_key_and_restrict_settings(setupParams.appKey, setupParams.packageName, Build.MODEL,
                setupParams.externalId, setupParams.scanSettings.getBarcodeScannerSettings().getHandle());

        int valid = Native.SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get();

        if (licenseStatusCode == valid) {
            // The OCR feature is checked only when the license itself is valid. A missing feature
            // is encoded as the unlicensed-feature base plus the OCR feature id, so frames are
            // rejected with that code.
            if (Native.sc_recognition_context_has_feature(recognitionContext.getHandle(), Native.SC_SDK_FEATURE_OCR_get()) != valid) {
                int unlicensedOCR = Native.SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN_get() + Native.SC_SDK_FEATURE_OCR_get();
                licenseStatusCode = unlicensedOCR;
            }
        }

        // Field initializers such as fontMappings run before the constructor body, so the map
        // already exists when it is filled here.
        createFontMappings();
    }

    private Map<String, OcrFont> fontMappings = new HashMap<String,OcrFont>();


    /**
     * Keys are exact, case-sensitive names expected in the "fonts" settings property; a name not
     * listed here resolves to OCR_FONT_UNKNOWN through getFontFromString.
     */
    private void createFontMappings(){
        fontMappings.put("AkzidenzGrotesk", OcrFont.OCR_FONT_AKZIDENZ_GROTESK);
        fontMappings.put("Arial", OcrFont.OCR_FONT_ARIAL);
        fontMappings.put("ArialBlack", OcrFont.OCR_FONT_ARIAL_BLACK);
        fontMappings.put("Arnhem", OcrFont.OCR_FONT_ARNHEM);
        fontMappings.put("AvantGarde", OcrFont.OCR_FONT_AVANT_GARDE);
        fontMappings.put("Bembo", OcrFont.OCR_FONT_BEMBO);
        fontMappings.put("Bodoni", OcrFont.OCR_FONT_BODONI);
        fontMappings.put("Calibri", OcrFont.OCR_FONT_CALIBRI);
        fontMappings.put("CalibriBold", OcrFont.OCR_FONT_CALIBRI_BOLD);
        fontMappings.put("Chainprinter", OcrFont.OCR_FONT_CHAINPRINTER);
        fontMappings.put("ComicSans", OcrFont.OCR_FONT_COMIC_SANS);
        fontMappings.put("ConcertoRoundedSg", OcrFont.OCR_FONT_CONCERTO_ROUNDED_SG);
        fontMappings.put("Courier", OcrFont.OCR_FONT_COURIER);
        fontMappings.put("CourierBold", OcrFont.OCR_FONT_COURIER_BOLD);
        fontMappings.put("CourierMediumBold", OcrFont.OCR_FONT_COURIER_MEDIUM_BOLD);
        fontMappings.put("CourierNewBold", OcrFont.OCR_FONT_COURIER_NEW_BOLD);
        fontMappings.put("CourierNewCe", OcrFont.OCR_FONT_COURIER_NEW_CE);
        fontMappings.put("CourierCondensed", OcrFont.OCR_FONT_COURIER_CONDENSED);
        fontMappings.put("DejavuSansMono", OcrFont.OCR_FONT_DEJAVU_SANS_MONO);
        fontMappings.put("Din", OcrFont.OCR_FONT_DIN);
        fontMappings.put("EuropaGroteskNo2SbBold", OcrFont.OCR_FONT_EUROPA_GROTESK_NO_2_SB_BOLD);
        fontMappings.put("Eurostile", OcrFont.OCR_FONT_EUROSTILE);
        fontMappings.put("F25BankPrinterBold", OcrFont.OCR_FONT_F25_BANK_PRINTER_BOLD);
        fontMappings.put("FranklinGothic", OcrFont.OCR_FONT_FRANKLIN_GOTHIC);
        fontMappings.put("Frutiger", OcrFont.OCR_FONT_FRUTIGER);
        fontMappings.put("Futura", OcrFont.OCR_FONT_FUTURA);
        fontMappings.put("FuturaBold", OcrFont.OCR_FONT_FUTURA_BOLD);
        fontMappings.put("Garamond", OcrFont.OCR_FONT_GARAMOND);
        fontMappings.put("Georgia", OcrFont.OCR_FONT_GEORGIA);
        fontMappings.put("GillSans", OcrFont.OCR_FONT_GILL_SANS);
        fontMappings.put("Helvetica", OcrFont.OCR_FONT_HELVETICA);
        fontMappings.put("HelveticaBold", OcrFont.OCR_FONT_HELVETICA_BOLD);
        fontMappings.put("HelveticaCondensedLight", OcrFont.OCR_FONT_HELVETICA_CONDENSED_LIGHT);
        fontMappings.put("Hypermarket", OcrFont.OCR_FONT_HYPERMARKET);
        fontMappings.put("Interstate", OcrFont.OCR_FONT_INTERSTATE);
        fontMappings.put("LatinModern", OcrFont.OCR_FONT_LATIN_MODERN);
        fontMappings.put("LatinModernItalic", OcrFont.OCR_FONT_LATIN_MODERN_ITALIC);
        fontMappings.put("LetterGothic", OcrFont.OCR_FONT_LETTER_GOTHIC);
        fontMappings.put("Lucida", OcrFont.OCR_FONT_LUCIDA);
        fontMappings.put("LucidaSans", OcrFont.OCR_FONT_LUCIDA_SANS);
        fontMappings.put("Matrix", OcrFont.OCR_FONT_MATRIX);
        fontMappings.put("Meta", OcrFont.OCR_FONT_META);
        fontMappings.put("Minion", OcrFont.OCR_FONT_MINION);
        fontMappings.put("Ocra", OcrFont.OCR_FONT_OCRA);
        fontMappings.put("Ocrb", OcrFont.OCR_FONT_OCRB);
        fontMappings.put("Officina", OcrFont.OCR_FONT_OFFICINA);
        fontMappings.put("Optima", OcrFont.OCR_FONT_OPTIMA);
        fontMappings.put("Printf", OcrFont.OCR_FONT_PRINTF);
        fontMappings.put("Rockwell", OcrFont.OCR_FONT_ROCKWELL);
        fontMappings.put("RotisSansSerif", OcrFont.OCR_FONT_ROTIS_SANS_SERIF);
        fontMappings.put("RotisSerif", OcrFont.OCR_FONT_ROTIS_SERIF);
        fontMappings.put("Sabon", OcrFont.OCR_FONT_SABON);
        fontMappings.put("Stone", OcrFont.OCR_FONT_STONE);
        fontMappings.put("SvBasicManual", OcrFont.OCR_FONT_SV_BASIC_MANUAL);
        fontMappings.put("Tahoma", OcrFont.OCR_FONT_TAHOMA);
        fontMappings.put("TexGyreTermes", OcrFont.OCR_FONT_TEX_GYRE_TERMES);
        fontMappings.put("TexGyreTermesItalic", OcrFont.OCR_FONT_TEX_GYRE_TERMES_ITALIC);
        fontMappings.put("TheSansMonoCondensedBlack", OcrFont.OCR_FONT_THE_SANS_MONO_CONDENSED_BLACK);
        fontMappings.put("Thesis", OcrFont.OCR_FONT_THESIS);
        fontMappings.put("TicketDeCaisse", OcrFont.OCR_FONT_TICKET_DE_CAISSE);
        fontMappings.put("TimesNewRoman", OcrFont.OCR_FONT_TIMES_NEW_ROMAN);
        fontMappings.put("Trajan", OcrFont.OCR_FONT_TRAJAN);
        fontMappings.put("Trinite", OcrFont.OCR_FONT_TRINITE);
        fontMappings.put("Univers", OcrFont.OCR_FONT_UNIVERS);
        fontMappings.put("Verdana", OcrFont.OCR_FONT_VERDANA);
        fontMappings.put("Voltaire", OcrFont.OCR_FONT_VOLTAIRE);
        fontMappings.put("Walbaum", OcrFont.OCR_FONT_WALBAUM);
        fontMappings.put("EuropaGroSb", OcrFont.OCR_FONT_EUROPA_GRO_SB);
        fontMappings.put("EuropaGroSbLight", OcrFont.OCR_FONT_EUROPA_GRO_SB_LIGHT);
        fontMappings.put("Micr", OcrFont.OCR_FONT_MICR);
        fontMappings.put("Any", OcrFont.OCR_FONT_ANY);
        fontMappings.put("UnknownMath", OcrFont.OCR_FONT_UNKNOWN_MATH);
        fontMappings.put("UkdlLight", OcrFont.OCR_FONT_UKDL_LIGHT);
    }


    /**
     * start() is called before the blurriness property is read, and its exceptions are only
     * printed, so the filter setting still applies when recognizer setup fails. The property value
     * must be a Boolean or the cast throws; an absent property keeps the previous value.
     */
    public void setSettings(TextRecognitionSettings settings) {
        mSettings = settings;

        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSettings != null && mSettings.getProperties().containsKey("blurrinessFilter")) {
            mEnableBlurrinessFilter = (Boolean) mSettings.getProperties().get("blurrinessFilter");
        }
    }

    public void start() throws FeatureNotSupportedException, InvalidLicenceKeyException {

        // The recognizer is a shared singleton; when one is already held it is terminated so it
        // can be initialized again with the new settings.
        if (mRecognizer == null) {
            mRecognizer = Recognizer.getSingletonInstance();
        } else {
            mRecognizer.terminate();
        }

        mRecognizer.setLicenseKey(MICROBLINK_APP_KEY, "YOUR-LICENSEE");

        BlinkOCRRecognizerSettings blinkOCRSettings = new BlinkOCRRecognizerSettings();
        RawParserSettings settings = new RawParserSettings();
        BlinkOCREngineOptions engineOptions = new BlinkOCREngineOptions();


        engineOptions.setColorDropoutEnabled(false);
        engineOptions.setImageProcessingEnabled(true);

        // Without a characterWhitelist, no characters are added here and the engine keeps its own
        // default set.
        if (mSettings != null && mSettings.characterWhitelist != null) {
            Collection<?> fonts = new HashSet<>();

            // Only a Collection value for "fonts" is used; any other type leaves the set empty,
            // which falls back to OCR_FONT_ANY below.
            if (mSettings.getProperties().containsKey("fonts")) {
                Object fontsObject = mSettings.getProperties().get("fonts");
                if (fontsObject instanceof Collection) {
                    fonts = (Collection<?>) fontsObject;
                }
            }
            // Each character is added once per font. For example, whitelist "AB" with fonts
            // {"Arial", "Foo"} adds (A, Arial), (A, UNKNOWN), (B, Arial) and (B, UNKNOWN), while
            // an empty font set adds (A, ANY) and (B, ANY).
            for (char c : mSettings.characterWhitelist.getCharacters()) {
                if (fonts.isEmpty()) {
                    engineOptions.addCharToWhitelist(c, OcrFont.OCR_FONT_ANY);
                }
                for (Object font : fonts) {
                    // Elements of the fonts collection must be Strings; any other element type
                    // makes this cast throw.
                    engineOptions.addCharToWhitelist(c, getFontFromString((String) font));
                }
            }
        }

        settings.setOcrEngineOptions(engineOptions);
        // The parser name "Raw" is the key getMatch reads back from each result, so the two must
        // stay equal.
        blinkOCRSettings.addParser("Raw", settings);

        RecognitionSettings recognitionSettings = new RecognitionSettings();
        recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{blinkOCRSettings});

        // The context is held weakly; if it has been collected, initialize is skipped and the
        // recognizer stays uninitialized.
        Context context = mContext.get();
        if (context != null) {
            mRecognizer.initialize(context, recognitionSettings, new DirectApiErrorListener() {
                @Override
                public void onRecognizerError(Throwable throwable) {
                    Log.e(TAG, "Failed to initialize recognizer.", throwable);
                }
            });
        }
    }

    private OcrFont getFontFromString(String font) {
        OcrFont value = fontMappings.get(font);
        if (value != null) {
            return value;
        }
        return OcrFont.OCR_FONT_UNKNOWN;
    }
    
    /**
     * Converts an NV21 buffer into a recognizer image cropped to the settings area for the current
     * rotation. The result arrives later in onScanningDone.
     */
    private void processFrameAsync(final byte[] data, final int width, final int height, int rotation) {
        mTimeBefore = System.currentTimeMillis();
        RectF viewArea = new RectF();
        // Rotations 0 and 180 use the landscape area, and 90 and 270 use the portrait one,
        // matching how getMicroblinkOrientation groups the same values.
        if (rotation == 0 || rotation == 180) {
            mRelativeViewToImageTransform.mapRect(viewArea, mSettings.areaLandscape);
        } else {
            mRelativeViewToImageTransform.mapRect(viewArea, mSettings.areaPortrait);
        }
        // RectF holds edges while Rectangle takes origin and size, so width and height are passed
        // instead of right and bottom.
        Rectangle zoomedArea = new Rectangle(viewArea.left, viewArea.top,
                viewArea.width(), viewArea.height());
        final Image image = ImageBuilder.buildImageFromCamera1NV21Frame(data, width, height, getMicroblinkOrientation(rotation), zoomedArea);

        try {
            mRecognizer.recognizeImage(image, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mRecognizer.cancel();
            finishProcessingFrame(mFrame);
        }
    }

    /**
     * Camera2 variant of the same cropping. It ignores width and height, since the image carries
     * its own size, and it neither sets nor clears mFrame.
     */
    public void processFrameAsync(final android.media.Image image,
                                  final int width,
                                  final int height,
                                  int rotation) {
        mTimeBefore = System.currentTimeMillis();
        RectF viewArea = new RectF();
        if (rotation == 0 || rotation == 180) {
            mRelativeViewToImageTransform.mapRect(viewArea, mSettings.areaLandscape);
        } else {
            mRelativeViewToImageTransform.mapRect(viewArea, mSettings.areaPortrait);
        }
        Rectangle zoomedArea = new Rectangle(viewArea.left, viewArea.top,
                viewArea.width(), viewArea.height());
        Image microblinkImage = ImageBuilder.buildImageFromCamera2Image(image, getMicroblinkOrientation(rotation), zoomedArea);
        mRecognizer.recognizeImage(microblinkImage, this);
    }

    /**
     * Maps degrees to recognizer orientation. Any value other than 90, 180 or 270, including 0,
     * maps to landscape-right.
     */
    private Orientation getMicroblinkOrientation(int rotation) {
        switch (rotation) {
            case 90:
                return Orientation.ORIENTATION_PORTRAIT;
            case 180:
                return Orientation.ORIENTATION_LANDSCAPE_LEFT;
            case 270:
                return Orientation.ORIENTATION_PORTRAIT_UPSIDE;
            default:
                return Orientation.ORIENTATION_LANDSCAPE_RIGHT;
        }
    }

    /**
     * Returns null when there are no results, no settings or no regex. Otherwise it scans results
     * in order and skips entries that are not OCR results.
     */
    private String getMatch(BaseRecognitionResult[] rresults) {
        if (rresults == null) {
            return null;
        }

        if (mSettings == null || mSettings.regex == null) {
            return null;
        }

        for (int i = 0; i < rresults.length; i++) {
            if (!(rresults[i] instanceof BlinkOCRRecognitionResult)) {
                continue;
            }

            String result = ((BlinkOCRRecognitionResult) rresults[i]).getParsedResult("Raw");
            Matcher matcher = mSettings.regex.matcher(result);

            // find() matches anywhere in the text, and group(0) is the whole match. For example,
            // the regex \d{4} on "AB 12345" yields "1234" from the first result that matches.
            if (matcher.find()) {
                return matcher.group(0);
            }
        }
        return null;
    }

    /**
     * Called by the recognizer after recognizeImage. The session is updated only on a match, but
     * the in-flight frame is finished either way so the next frame can be accepted.
     */
    @Override
    public void onScanningDone(RecognitionResults results) {
        final BaseRecognitionResult[] rresults = results.getRecognitionResults();

        String recognizedString = getMatch(rresults);
        if (recognizedString != null) {
            RecognizedText recognizedText = new RecognizedText(recognizedString);
            mScanSession.setNewlyRecognizedText(recognizedText);
        }

        // dereference image
        finishProcessingFrame(mFrame);
    }

    @Override
    public void processFrameAsync(CapturedFrame frame, int orientation) throws ContextStatusException {
        // The license check runs before any frame handling, so a failing status throws even when
        // the scanner is busy or has no settings.
        if (licenseStatusCode != Native.SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get()) {
            String message = Native.sc_context_status_flag_get_message(licenseStatusCode);
            throw new ContextStatusException(licenseStatusCode, message);
        }

        // Only one frame is processed at a time, and none before settings exist; any other frame
        // falls through to the final branch.
        if (mFrame == null && mSettings != null) {
            mFrame = frame;
            ImageBuffer.LegacyRepresentation legacyRepresentation = frame.buffer.getLegacyRepresentation();
            if (mEnableBlurrinessFilter) {
                boolean sharp;
                RectF areaOfInterest = new RectF();
                if (orientation == 0 || orientation == 180) {
                    mRelativeViewToImageTransform.mapRect(areaOfInterest, mSettings.areaLandscape);
                } else {
                    mRelativeViewToImageTransform.mapRect(areaOfInterest, mSettings.areaPortrait);
                }
                // Use the center 50% to check for sharpness
                long roi = Native.sc_rectangle_f_make(areaOfInterest.left + areaOfInterest.width() / 4,
                        areaOfInterest.top, areaOfInterest.width() / 2,
                        areaOfInterest.height());
                // For example, a mapped area with left 100, width 400, top 50 and height 200 gives
                // a check rectangle with left 200, width 200, top 50 and height 200, the middle
                // half of the width at full height. The finally block frees the native rectangle
                // even if the sharpness call throws.
                try {
                    sharp = Native.sc_is_sharp(legacyRepresentation.description.getHandle(),
                            legacyRepresentation.buffer, roi, 30, 25) != 0;
                } finally {
                    Native.delete_ScRectangleF(roi);
                }
                // A frame judged blurry is finished without recognition, which frees the slot for
                // the next frame.
                if (sharp) {
                    processFrameAsync(legacyRepresentation.buffer,
                            legacyRepresentation.description.getWidth(),
                            legacyRepresentation.description.getHeight(), orientation);
                } else {
                    finishProcessingFrame(mFrame);
                }
            } else {
                processFrameAsync(legacyRepresentation.buffer,
                        legacyRepresentation.description.getWidth(),
                        legacyRepresentation.description.getHeight(), orientation);
            }
        } else {
            // This frame was never stored in mFrame, so finishing it hands it back but leaves the
            // current in-flight frame untouched.
            finishProcessingFrame(frame);
        }
    }

    /**
     * Returns the frame to the callback if one exists, otherwise releases its buffer here; when the
     * frame is the one in flight, the single in-flight slot is cleared so the next frame is accepted.
     */
    private void finishProcessingFrame(CapturedFrame frame) {
        if (mCallback != null) {
            mCallback.processingDone(frame);
        } else {
            frame.buffer.release();
        }
        if (frame == mFrame) {
            mFrame = null;
        }
    }

    /**
     * Stores the matrix without copying it; later changes to the same Matrix object affect the
     * area mapping.
     */
    public void setRelativeViewToImageTransform(Matrix relativeViewToImage) {
        mRelativeViewToImageTransform = relativeViewToImage;
    }
}
