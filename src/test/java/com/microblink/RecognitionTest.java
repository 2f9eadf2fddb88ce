/*
 * Checks the recognizer settings and result classes under Robolectric: parser-group and
 * decoding-info bookkeeping, argument checks, bundle-backed results and parcel round trips of
 * whole settings trees. Settings are inspected through their parcel form. written puts an object
 * into a rewound parcel, and parserGroups and decodingGroups walk that layout into sorted maps.
 * roundTrip reads an object back with its creator and requires the copy to write the same bytes.
 * Results are built from parcels holding a bundle, made by bundleParcel, and one test uses the
 * shared Recognizer singleton and expects the licence key to be refused.
 */
package com.microblink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DecodingInfo;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.DetectorSettings;
import com.microblink.detectors.document.DocumentDetectorResult;
import com.microblink.detectors.document.DocumentDetectorSettings;
import com.microblink.detectors.document.DocumentSpecification;
import com.microblink.detectors.face.FaceDetectorSettings;
import com.microblink.detectors.multi.MultiDetectorResult;
import com.microblink.detectors.multi.MultiDetectorSettings;
import com.microblink.detectors.quad.mrtd.MRTDDetectorResult;
import com.microblink.detectors.quad.mrtd.MRTDDetectorSettings;
import com.microblink.directApi.Recognizer;
import com.microblink.geometry.Rectangle;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.BarcodeType;
import com.microblink.recognizers.blinkbarcode.barcode.BarcodeRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.barcode.BarcodeScanResult;
import com.microblink.recognizers.blinkinput.BlinkInputRecognitionResult;
import com.microblink.recognizers.blinkinput.BlinkInputRecognizerSettings;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognizerSettings;
import com.microblink.recognizers.blinkocr.engine.AbstractOCREngineOptions;
import com.microblink.recognizers.blinkocr.engine.BlinkOCREngineOptions;
import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;
import com.microblink.recognizers.blinkocr.parser.generic.AmountParserSettings;
import com.microblink.recognizers.blinkocr.parser.generic.DateParserSettings;
import com.microblink.recognizers.blinkocr.parser.generic.EMailParserSettings;
import com.microblink.recognizers.blinkocr.parser.generic.IbanParserSettings;
import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;
import com.microblink.recognizers.blinkocr.parser.licenseplates.LicensePlatesParserSettings;
import com.microblink.recognizers.blinkocr.parser.topup.TopUpParserSettings;
import com.microblink.recognizers.blinkocr.parser.vin.VinParserSettings;
import com.microblink.recognizers.detector.DetectorRecognitionResult;
import com.microblink.recognizers.detector.DetectorRecognizerSettings;
import com.microblink.recognizers.segment.SegmentRecognizerSettings;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.recognizers.templating.TemplatingRecognizerSettings;
import com.microblink.results.barcode.BarcodeDetailedData;
import com.microblink.results.ocr.OcrFont;
import com.microblink.view.recognition.RecognitionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /**
     * Class loader handed to readParcelable and readParcelableArray so they can find the classes
     * named in the parcel.
     */
    private static final ClassLoader LOADER = RecognitionTest.class.getClassLoader();

    @Test
    public void amountPresetsAndNullDateListsApply() {
        // The two presets differ in both flags: LARGE_AMOUNT must allow missing decimals and space
        // separators, and GENERIC must allow neither.
        AmountParserSettings large = AmountParserSettings.createFromPreset(AmountParserSettings.Preset.LARGE_AMOUNT);
        assertTrue(large.areMissingDecimalsAllowed() && large.areSpaceSeparatorsAllowed());
        AmountParserSettings generic = AmountParserSettings.createFromPreset(AmountParserSettings.Preset.GENERIC);
        assertFalse(generic.areMissingDecimalsAllowed() || generic.areSpaceSeparatorsAllowed());

        DateParserSettings date = new DateParserSettings();
        date.setDateFormats(new DateParserSettings.DateFormat[] {DateParserSettings.DateFormat.DATE_FORMAT_DDMMYYYY});
        date.setDateSeparatorChars(new char[] {'.'});
        // Passing null after values were set must clear them, and the getters then return empty
        // arrays, not null.
        date.setDateFormats(null);
        date.setDateSeparatorChars(null);
        assertEquals(0, date.getDateFormats().length);
        assertEquals(0, date.getDateSeparatorChars().length);
    }

    @Test
    public void parserGroupsAndDecodingInfosAreManaged() {
        // Parsers added without a group land in the group named defaultParserGroup, as the
        // expected strings show.
        BlinkInputRecognizerSettings input = new BlinkInputRecognizerSettings();
        input.addParser("amount", new AmountParserSettings());
        input.addParser("iban", new IbanParserSettings());
        input.addParserToParserGroup("dates", "date", new DateParserSettings());
        input.addParserToParserGroup("dates", "email", new EMailParserSettings());
        input.addParserToParserGroup("plates", "vin", new VinParserSettings());
        // The removals cover three scopes: one ungrouped parser, one parser of a group, and a
        // whole group.
        input.removeParser("iban");
        input.removeParserFromParserGroup("dates", "email");
        input.removeAllParsersFromGroup("plates");
        // TreeMap and TreeSet sort the names, so the string does not depend on write order; if the
        // emptied plates group were still written with zero parsers, computeIfAbsent would add
        // plates=[] and this check would fail.
        assertEquals("{dates=[date], defaultParserGroup=[amount]}", parserGroups(input).toString());
        // After removeAllParsers the parcel holds a group count of zero, which gives an empty map.
        input.removeAllParsers();
        assertEquals("{}", parserGroups(input).toString());

        DetectorRecognizerSettings detector = new DetectorRecognizerSettings(new MRTDDetectorSettings(100));
        detector.addParserToParserGroup("mrz", "raw", new RawParserSettings());
        // Decoding infos are keyed by a group name of their own: photo and other have no parser
        // group, yet they still count in decodingGroups.
        detector.setParserDecodingInfos(new DecodingInfo[] {decodingInfo("a"), decodingInfo("b")}, "mrz");
        detector.setParserDecodingInfos(new DecodingInfo[] {decodingInfo("c")}, "photo");
        detector.setParserDecodingInfos(new DecodingInfo[] {decodingInfo("d")}, "other");
        // Removing other leaves mrz with two infos and photo with one, which gives the expected
        // {mrz=2, photo=1}.
        detector.removeParserDecodingInfoSet("other");
        assertEquals("{mrz=[raw]}", parserGroups(detector).toString());
        assertEquals("{mrz=2, photo=1}", decodingGroups(detector).toString());
        detector.removeAllParserDecodingInfoSets();
        assertEquals("{}", decodingGroups(detector).toString());

        BlinkOCRRecognizerSettings blinkOcr = new BlinkOCRRecognizerSettings();
        // The first native context is kept so it can be compared with later values.
        long inputContext = blinkOcr.getNativeContext();
        blinkOcr.addParser("raw", new RawParserSettings());
        blinkOcr.addParserToParserGroup("dates", "date", new DateParserSettings());
        blinkOcr.setParserDecodingInfos(new DecodingInfo[] {decodingInfo("a")}, "dates");
        blinkOcr.setDetectGlare(true);
        blinkOcr.setDetectorSettings(new FaceDetectorSettings(100));
        assertNotEquals(0, inputContext);
        // Setting a detector must move the settings to a different native context, and clearing it
        // with null must restore the first one.
        assertNotEquals(inputContext, blinkOcr.getNativeContext());
        blinkOcr.setDetectorSettings(null);
        assertEquals(inputContext, blinkOcr.getNativeContext());

        // One parcel written from the BlinkOCR settings is read as two parcelables in turn: a
        // segment settings, then a templating settings.
        Parcel parcel = written(blinkOcr);
        SegmentRecognizerSettings inputCopy = parcel.readParcelable(LOADER);
        TemplatingRecognizerSettings detectorCopy = parcel.readParcelable(LOADER);
        assertEquals("{dates=[date], defaultParserGroup=[raw]}", parserGroups(inputCopy).toString());
        // Both parts must carry the same parser groups, and the templating part also keeps the
        // decoding infos and the glare flag.
        assertEquals(parserGroups(inputCopy), parserGroups(detectorCopy));
        assertEquals("{dates=1}", decodingGroups(detectorCopy).toString());
        assertTrue(detectorCopy.shouldDetectGlare());
    }

    @Test
    public void parcelKeepsEverySettingsValue() {
        // Each settings kind gets non-default values, so a dropped field would change the
        // re-written bytes that roundTrip compares.
        BarcodeRecognizerSettings barcode = new BarcodeRecognizerSettings();
        barcode.setScanQRCode(true);
        barcode.setInverseScanning(true);
        barcode.setLicenseKey("key");
        AmountParserSettings amount = AmountParserSettings.createFromPreset(AmountParserSettings.Preset.LARGE_AMOUNT);
        amount.setRequired(true);
        DateParserSettings date = new DateParserSettings();
        date.setDateFormats(new DateParserSettings.DateFormat[] {DateParserSettings.DateFormat.DATE_FORMAT_MMDDYY});
        date.setDateSeparatorChars(new char[] {'-'});
        IbanParserSettings iban = new IbanParserSettings();
        iban.addCountryCodeToWhitelist("AT");
        iban.addCountryCodeToWhitelist("FR");
        iban.setAlwaysReturnPrefix(true);
        RawParserSettings raw = new RawParserSettings();
        BlinkOCREngineOptions options = new BlinkOCREngineOptions();
        options.setColorDropoutEnabled(true);
        // The same character is whitelisted for two fonts, so both entries have to survive the
        // round trip.
        options.addCharToWhitelist('A', OcrFont.OCR_FONT_ARIAL);
        options.addCharToWhitelist('A', OcrFont.OCR_FONT_ANY);
        raw.setOcrEngineOptions(options);
        raw.setUseSieve(true);
        TopUpParserSettings topUp = new TopUpParserSettings("*103*", 12);
        topUp.setAllowNoPrefix(true);
        BlinkInputRecognizerSettings input = new BlinkInputRecognizerSettings();
        input.addParser("amount", amount);
        input.addParserToParserGroup("other", "date", date);
        input.addParserToParserGroup("other", "iban", iban);
        input.addParserToParserGroup("other", "topUp", topUp);
        input.addParserToParserGroup("other", "email", new EMailParserSettings());
        input.addParserToParserGroup("plates", "plates", new LicensePlatesParserSettings());
        input.addParserToParserGroup("plates", "vin", new VinParserSettings());
        // The MRTD, document and face detectors are nested in a multi detector, which feeds the
        // detector recognizer, giving a three-level tree.
        MRTDDetectorSettings mrtd = new MRTDDetectorSettings(new DecodingInfo[] {decodingInfo("mrz"), decodingInfo("photo")});
        mrtd.setDetectFullDocument(true);
        DocumentDetectorSettings document = new DocumentDetectorSettings(
                new DocumentSpecification[] {new DocumentSpecification(), new DocumentSpecification()});
        document.setNumStableDetectionsThreshold(3);
        MultiDetectorSettings multi = new MultiDetectorSettings(
                new DetectorSettings[] {mrtd, document, new FaceDetectorSettings(decodingInfo("face"))});
        multi.setAllowMultipleDetectorResults(true);
        DetectorRecognizerSettings detector = new DetectorRecognizerSettings(multi);
        // The same raw parser instance is added to two recognizers.
        detector.addParser("raw", raw);
        detector.setParserDecodingInfos(new DecodingInfo[] {decodingInfo("mrz")}, "mrz");
        detector.setDetectGlare(true);
        detector.setAllowFlippedRecognition(true);
        BlinkOCRRecognizerSettings blinkOcr = new BlinkOCRRecognizerSettings();
        blinkOcr.addParser("raw", raw);
        blinkOcr.setDetectorSettings(document);
        RecognitionSettings settings = new RecognitionSettings();
        settings.setRecognitionMode(RecognitionSettings.RECOGNITION_TEST_MODE);
        settings.setAllowMultipleScanResultsOnSingleImage(true);
        settings.setNumMsBeforeTimeout(500);
        settings.setFrameQualityEstimationMode(RecognitionSettings.FrameQualityEstimationMode.ALWAYS_ON);
        // The order of this array is the order in which the copy's entries are indexed below.
        settings.setRecognizerSettingsArray(new RecognizerSettings[] {barcode, input, detector, blinkOcr});

        // roundTrip itself fails if any nested value of the tree is lost or changed.
        RecognitionSettings copy = roundTrip(settings, RecognitionSettings.CREATOR);
        RecognizerSettings[] recognizers = copy.getRecognizerSettingsArray();
        assertEquals("key", ((BarcodeRecognizerSettings) recognizers[0]).getLicenseKey());
        assertTrue(((DetectorRecognizerSettings) recognizers[2]).isAllowFlippedRecognition());
        // Only whether each one has a non-zero native context is compared, not the values
        // themselves.
        assertEquals(blinkOcr.getNativeContext() != 0, recognizers[3].getNativeContext() != 0);
        assertEquals(500, copy.getNumMsBeforeTimeout());
        // The multi copy is written again and read field by field: first its detector array, then
        // an int that must be 1, the value expected from setAllowMultipleDetectorResults(true).
        Parcel multiCopy = written(roundTrip(multi, MultiDetectorSettings.CREATOR));
        multiCopy.readParcelableArray(LOADER);
        assertEquals(1, multiCopy.readInt());
    }

    @Test
    public void resultsAreReadFromParcelAndBundle() {
        // BarcodeScanResult is read from a bundle, and these keys are the ones its getters are
        // checked against.
        Bundle values = new Bundle();
        values.putInt("BarcodeFormat", BarcodeType.QR_CODE.ordinal());
        values.putString("BarcodeData", "hello");
        values.putString("BarcodeExtendedData", "hello, world");
        values.putParcelable("RawBarcodeData", new BarcodeDetailedData(new byte[] {104, 105}));
        BarcodeScanResult barcode = BarcodeScanResult.CREATOR.createFromParcel(bundleParcel(values));
        assertEquals(BarcodeType.QR_CODE, barcode.getBarcodeType());
        assertEquals("hello", barcode.toString());
        assertEquals("hello, world", barcode.getExtendedStringData());
        assertTrue(barcode.getRawData() instanceof BarcodeDetailedData);
        // values().length is one past the last ordinal, so this format code is out of range and
        // must map to BarcodeType.NONE.
        values.putInt("BarcodeFormat", BarcodeType.values().length);
        assertEquals(BarcodeType.NONE, BarcodeScanResult.CREATOR.createFromParcel(bundleParcel(values)).getBarcodeType());

        Bundle ocr = new Bundle();
        ocr.putString("Raw", "ABC-123");
        ocr.putString("documentClassification", "passport");
        // The BlinkInput result is built straight from the bundle, with no parcel.
        BlinkInputRecognitionResult input = new BlinkInputRecognitionResult(ocr);
        assertEquals("ABC-123 passport", input.getParsedResult("Raw") + " " + input.getDocumentClassificationResult());

        // Four floats, passed as every edge argument below and as the multi result's array.
        float[] edge = {0f, 0f, 1f, 0f};
        Bundle detected = new Bundle();
        // The 3.5f and 1.58 come back as physical size and aspect ratio, and 90 appears in
        // toString as the orientation; the result travels in the detector recognition result's
        // bundle under detectionResult.
        detected.putParcelable("detectionResult", new DocumentDetectorResult(DetectorResult.DetectionCode.SUCCESS.ordinal(),
                90, edge, edge, edge, 3.5f, 1, 1.58));
        DetectorResult result = DetectorRecognitionResult.CREATOR.createFromParcel(bundleParcel(detected)).getDetectorResult();
        DocumentDetectorResult document = (DocumentDetectorResult) result;
        assertEquals(DocumentDetectorResult.ScreenOrientation.SCREEN_ORIENTATION_LANDSCAPE_RIGHT, document.getScreenOrientation());
        assertEquals(1.58, document.getAspectRatio(), 0);
        assertEquals(3.5f, document.getPhysicalSizeInInches(), 0);
        assertTrue(document.toString().startsWith("Detection code: SUCCESS; Orientation: 90"));

        // MRTD codes are numbered after the generic detection codes: with n generic codes, MRZ_TD3
        // at ordinal k is passed as n + k, and getMRTDDetectionCode must map that back to MRZ_TD3.
        int mrzTd3 = DetectorResult.DetectionCode.values().length + MRTDDetectorResult.MRTDDetectionCode.MRZ_TD3.ordinal();
        MRTDDetectorResult mrz = roundTrip(new MRTDDetectorResult(mrzTd3, 0, edge, edge, edge, 2f, 0), MRTDDetectorResult.CREATOR);
        assertEquals(MRTDDetectorResult.MRTDDetectionCode.MRZ_TD3, mrz.getMRTDDetectionCode());
        assertTrue(mrz.toString().startsWith("Detection code: MRZ_TD3"));
        // A generic code below that offset must give null from getMRTDDetectionCode.
        assertNull(new MRTDDetectorResult(DetectorResult.DetectionCode.SUCCESS.ordinal(), 0, edge, edge, edge, 2f, 0)
                .getMRTDDetectionCode());

        MultiDetectorResult multi = new MultiDetectorResult(DetectorResult.DetectionCode.SUCCESS.ordinal(), 0, edge, 0);
        // Built directly, a multi result has an empty child array rather than null.
        assertEquals(0, multi.getDetectionResults().length);
        // A multi-detector result as a parcel holds it: the fields of every detector result, then its children.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(DetectorResult.DetectionCode.SUCCESS.ordinal());
        parcel.writeInt(0);
        parcel.writeFloatArray(edge);
        // The children are written with their class names, so the creator can rebuild an MRTD
        // result and a document result in this order.
        parcel.writeParcelableArray(new DetectorResult[] {mrz, document}, 0);
        parcel.setDataPosition(0);
        DetectorResult[] children = MultiDetectorResult.CREATOR.createFromParcel(parcel).getDetectionResults();
        assertEquals(MRTDDetectorResult.MRTDDetectionCode.MRZ_TD3, ((MRTDDetectorResult) children[0]).getMRTDDetectionCode());
        assertEquals(1.58, ((DocumentDetectorResult) children[1]).getAspectRatio(), 0);

        // The results array keeps its order through the round trip, so index 1 is still the
        // BlinkInput result.
        RecognitionResults results = roundTrip(new RecognitionResults(new BaseRecognitionResult[] {barcode, input},
                RecognitionType.SUCCESSFUL), RecognitionResults.CREATOR);
        assertEquals(RecognitionType.SUCCESSFUL, results.getRecognitionType());
        assertEquals("ABC-123", ((BlinkInputRecognitionResult) results.getRecognitionResults()[1]).getParsedResult("Raw"));
    }

    @Test
    public void recognizerRefusesTheLicenceKey() {
        // setLicenseKey on the shared Recognizer must reject any key with
        // InvalidLicenceKeyException.
        Recognizer recognizer = Recognizer.getSingletonInstance();
        assertThrows(InvalidLicenceKeyException.class, () -> recognizer.setLicenseKey("any-key", "anyone"));

        List<Throwable> errors = new ArrayList<>();
        RecognitionSettings settings = new RecognitionSettings();
        settings.setRecognizerSettingsArray(new RecognizerSettings[] {new BarcodeRecognizerSettings()});
        // initialize reports failure through the error callback rather than by throwing; if
        // nothing were reported, errors.get(0) would throw IndexOutOfBoundsException.
        recognizer.initialize(RuntimeEnvironment.getApplication(), settings, errors::add);
        assertTrue(errors.get(0) instanceof InvalidLicenceKeyException);
        // After the failed initialization, recognizeImage must throw IllegalStateException, even
        // though the image passed is null.
        assertThrows(IllegalStateException.class, () -> recognizer.recognizeImage(null, results -> { }));
    }

    @Test
    public void argumentChecksRejectBadInput() {
        // A valid document settings object, reused below to check its setters.
        DocumentDetectorSettings document = new DocumentDetectorSettings(new DocumentSpecification[] {new DocumentSpecification()});
        // Null and empty specification arrays and a threshold of zero are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DocumentDetectorSettings(null));
        assertThrows(IllegalArgumentException.class, () -> document.setDocumentSpecifications(new DocumentSpecification[0]));
        assertThrows(IllegalArgumentException.class, () -> document.setNumStableDetectionsThreshold(0));
        assertThrows(IllegalArgumentException.class, () -> new MultiDetectorSettings(new DetectorSettings[0]));
        assertThrows(IllegalArgumentException.class, () -> new MultiDetectorSettings(new DetectorSettings[] {document})
                .setSettingsArray(null));
        MRTDDetectorSettings mrtd = new MRTDDetectorSettings(1);
        // From here on the expected type is NullPointerException, including for an empty
        // decoding-info array and for null detector settings.
        assertThrows(NullPointerException.class, () -> mrtd.setDecodingInfos(new DecodingInfo[0]));
        assertThrows(NullPointerException.class, () -> new FaceDetectorSettings(null));
        assertThrows(NullPointerException.class, () -> new FaceDetectorSettings(1).setDecodingInfo(null));
        assertThrows(NullPointerException.class, () -> new DetectorRecognizerSettings(null));
        assertThrows(NullPointerException.class, () -> new DetectorRecognizerSettings(mrtd).setDetectorSettings(null));
        assertThrows(NullPointerException.class, () -> new BlinkInputRecognizerSettings().addParser("raw", null));

        RawParserSettings raw = new RawParserSettings();
        // Engine options of an anonymous subclass that writes nothing; once they are set, turning
        // the sieve on must fail, while turning it off is still allowed.
        raw.setOcrEngineOptions(new AbstractOCREngineOptions() {
            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });
        assertThrows(IllegalArgumentException.class, () -> raw.setUseSieve(true));
        raw.setUseSieve(false);
        assertThrows(NullPointerException.class, () -> raw.setOcrEngineOptions(null));
        assertThrows(IllegalArgumentException.class, () -> new TopUpParserSettings(null, 10));
        // The cast selects the one-argument constructor that takes a TopUpPrefix.
        assertThrows(IllegalArgumentException.class, () -> new TopUpParserSettings((TopUpParserSettings.TopUpPrefix) null));
    }

    private static DecodingInfo decodingInfo(String name) {
        // Every info shares the same rectangle and the value 100 and differs only by name.
        return new DecodingInfo(new Rectangle(0.1f, 0.2f, 0.5f, 0.3f), 100, name);
    }

    /** Writes the value, reads it back with the creator and checks that the copy writes the same bytes. */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = written(value);
        // The bytes are taken before the creator reads, and they are compared with a fresh write
        // of the copy.
        byte[] bytes = parcel.marshall();
        T copy = creator.createFromParcel(parcel);
        // Equal bytes mean every field that writeToParcel writes survived the read, nested
        // parcelables included.
        assertArrayEquals(bytes, written(copy).marshall());
        return copy;
    }

    private static Parcel written(Parcelable value) {
        // Writes the value and rewinds; without setDataPosition(0), the following reads would
        // start past the written data.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    private static Parcel bundleParcel(Bundle values) {
        // Same as written but for a bundle, matching the result creators that read a bundle from
        // the parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(values);
        parcel.setDataPosition(0);
        return parcel;
    }

    /** The parser groups of the settings, as their parcel holds them. */
    private static Map<String, Set<String>> parserGroups(SegmentRecognizerSettings settings) {
        return readParserGroups(written(settings));
    }

    private static Map<String, Set<String>> readParserGroups(Parcel parcel) {
        // Reads the parser-group layout: an int group count, then for each group its name and an
        // int parser count, then for each parser its name and the parser as a parcelable. The
        // parcel is left just past this block.
        Map<String, Set<String>> groups = new TreeMap<>();
        for (int group = parcel.readInt(); group > 0; group--) {
            // computeIfAbsent merges a group name that appears twice into one set.
            Set<String> parsers = groups.computeIfAbsent(parcel.readString(), name -> new TreeSet<>());
            for (int parser = parcel.readInt(); parser > 0; parser--) {
                parsers.add(parcel.readString());
                // The parcelable must be read even though only its type is checked, or the next
                // name would be read from inside it.
                assertTrue(parcel.readParcelable(LOADER) instanceof OcrParserSettings);
            }
        }
        return groups;
    }

    /** The number of decoding infos in each group of the settings, as their parcel holds them. */
    private static Map<String, Integer> decodingGroups(TemplatingRecognizerSettings settings) {
        Parcel parcel = written(settings);
        // The parser groups come first in the templating parcel and are skipped by reading them.
        readParserGroups(parcel);
        // One byte between the parser groups and the decoding infos is skipped unread.
        parcel.readByte();
        Map<String, Integer> groups = new TreeMap<>();
        // Then come the decoding-info groups: an int count and, for each group, its name, an int
        // info count and the infos as a typed array.
        for (int group = parcel.readInt(); group > 0; group--) {
            String name = parcel.readString();
            // readTypedArray fills an array that already has its size, so the length comes from
            // the count read just before.
            DecodingInfo[] infos = new DecodingInfo[parcel.readInt()];
            parcel.readTypedArray(infos, DecodingInfo.CREATOR);
            // put replaces any earlier entry, so a repeated group name would keep only the last
            // count.
            groups.put(name, infos.length);
        }
        return groups;
    }
}
