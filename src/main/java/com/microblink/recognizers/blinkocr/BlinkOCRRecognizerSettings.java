/*
 * Settings that wrap two inner settings objects, one for input recognition and one for
 * detector-based recognition, and use a flag set by setDetectorSettings to pick which side is
 * active. Parser changes and setEnabled go to both sides, so they still hold after switching.
 * Decoding-info, glare, flip and classifier calls go only to the detector side. Autofocus,
 * landscape, enabled and native-context queries read whichever side the flag selects. Parceling
 * writes both inner objects and then the flag, and the Parcel constructor reads them back in that
 * order.
 */
package com.microblink.recognizers.blinkocr;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DecodingInfo;
import com.microblink.detectors.DetectorSettings;
import com.microblink.detectors.quad.mrtd.MRTDDetectorSettings;
import com.microblink.recognizers.blinkinput.BlinkInputRecognizerSettings;
import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;
import com.microblink.recognizers.detector.DetectorRecognizerSettings;
import com.microblink.recognizers.detector.DocumentClassifier;
import com.microblink.recognizers.templating.TemplatingRecognizerSettings;

/**
 * Describes BlinkOCR recognition settings.
 *
 * @deprecated BlinkOCRRecognizerSettings is deprecated.
 */
@Deprecated()
public class BlinkOCRRecognizerSettings extends TemplatingRecognizerSettings {

    /**
     * Backs the non-detector path and answers queries while useDetectorSettings is false.
     */
    private BlinkInputRecognizerSettings inputSettings;

    /**
     * Receives every detector-only setting, but its answers are used only once useDetectorSettings
     * is true.
     */
    private DetectorRecognizerSettings detectorSettings;

    /**
     * Starts false, so a new object reports the input side until a non-null detector is set.
     */
    private boolean useDetectorSettings = false;

    /**
     * Constructs BlinkOCRRecognizerSettings with default settings.
     */
    public BlinkOCRRecognizerSettings() {
        inputSettings = new BlinkInputRecognizerSettings();
        // Creating a default detector here lets the detector-only setters below run before
        // setDetectorSettings is ever called.
        detectorSettings = new DetectorRecognizerSettings(
                new MRTDDetectorSettings(300));
    }

    /**
     * Called from CREATOR only.
     *
     * @param parcel A Parcel object to read the BlinkOCRRecognizerSettings from.
     */
    private BlinkOCRRecognizerSettings(Parcel parcel) {
        // Must match writeToParcel: input settings, then detector settings, then the flag byte. A
        // different order would read the wrong object into each field.
        inputSettings = parcel.readParcelable(BlinkInputRecognizerSettings.class.getClassLoader());
        detectorSettings = parcel.readParcelable(DetectorRecognizerSettings.class.getClassLoader());
        // Any byte other than 1 is read as false.
        useDetectorSettings = parcel.readByte() == (byte)1;
    }


    @Override
    public boolean requiresAutofocus() {
        // Only the active side answers. For example, after setDetectorSettings(null) the input
        // settings decide, even if the detector settings would answer differently.
        if (useDetectorSettings) {
            return detectorSettings.requiresAutofocus();
        } else {
            return inputSettings.requiresAutofocus();
        }
    }

    @Override
    public boolean requiresLandscapeMode() {
        if (useDetectorSettings) {
            return detectorSettings.requiresLandscapeMode();
        } else {
            return inputSettings.requiresLandscapeMode();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both sides are toggled so the state survives a path switch, while isEnabled reads back
        // only the active side.
        detectorSettings.setEnabled(enabled);
        inputSettings.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        if (useDetectorSettings) {
            return detectorSettings.isEnabled();
        } else {
            return inputSettings.isEnabled();
        }
    }

    @Override
    public void addParser(String parserName, OcrParserSettings parserSettings) {
        // Parsers are registered on both inner settings, so they keep applying after the active
        // path changes. The removal methods below mirror this.
        inputSettings.addParser(parserName, parserSettings);
        detectorSettings.addParser(parserName, parserSettings);
    }

    @Override
    public void addParserToParserGroup(String parserGroupName, String parserName, OcrParserSettings parserSettings) {
        inputSettings.addParserToParserGroup(parserGroupName, parserName, parserSettings);
        detectorSettings.addParserToParserGroup(parserGroupName, parserName, parserSettings);
    }

    @Override
    public void removeParser(String parserName) {
        inputSettings.removeParser(parserName);
        detectorSettings.removeParser(parserName);
    }

    @Override
    public void removeAllParsersFromGroup(String parserGroupName) {
        inputSettings.removeAllParsersFromGroup(parserGroupName);
        detectorSettings.removeAllParsersFromGroup(parserGroupName);
    }

    @Override
    public void removeAllParsers() {
        inputSettings.removeAllParsers();
        detectorSettings.removeAllParsers();
    }

    @Override
    public void removeParserFromParserGroup(String parserGroupName, String parserName) {
        inputSettings.removeParserFromParserGroup(parserGroupName, parserName);
        detectorSettings.removeParserFromParserGroup(parserGroupName, parserName);
    }

    @Override
    public void setParserDecodingInfos(DecodingInfo[] decodingInfo, String parseGroupName) {
        // Decoding infos are not passed to the input settings, so they matter only while the
        // detector path is selected.
        detectorSettings.setParserDecodingInfos(decodingInfo, parseGroupName);
    }

    @Override
    public void removeParserDecodingInfoSet(String decodingSetName) {
        detectorSettings.removeParserDecodingInfoSet(decodingSetName);
    }

    @Override
    public void removeAllParserDecodingInfoSets() {
        detectorSettings.removeAllParserDecodingInfoSets();
    }

    /**
     * Sets detector settings used for detection of the document. If null, than InputRecognizer
     * will be used, otherwise settings will be dispatched to DetectorRecognizer.
     * @param settings detector settings to be used.
     */
    public void setDetectorSettings(DetectorSettings settings) {
        // A non-null value installs the detector and switches to the detector path. Null only
        // switches back to the input path; the previously installed detector stays in
        // detectorSettings, unused.
        if (settings != null) {
            detectorSettings.setDetectorSettings(settings);
            useDetectorSettings = true;
        } else {
            useDetectorSettings = false;
        }
    }

    /**
     * Sets whether flipped recognition is allowed in the detector recognizer settings.
     * @param allowFlippedRecognition true to allow flipped recognition
     */
    public void setAllowFlippedRecognition(boolean allowFlippedRecognition) {
        detectorSettings.setAllowFlippedRecognition(allowFlippedRecognition);
    }

    /**
     * Returns whether flipped recognition is allowed in the detector recognizer settings.
     * @return true if flipped recognition is allowed
     */
    public boolean isAllowFlippedRecognition() {
        return detectorSettings.isAllowFlippedRecognition();
    }

    /**
     * Sets the document classifier used by the detector recognizer settings.
     * @param classifier document classifier to be used for classifying a document.
     */
    public void setDocumentClassifier(DocumentClassifier classifier) {
        detectorSettings.setDocumentClassifier(classifier);
    }

    /**
     * Glare detection goes to the detector side only, like the decoding infos.
     */
    @Override
    public void setDetectGlare(boolean detectGlare) {
        // Glare detection belongs to the detector path, like the decoding infos.
        detectorSettings.setDetectGlare(detectGlare);
    }

    @Override
    public boolean shouldDetectGlare() {
        return detectorSettings.shouldDetectGlare();
    }

    @Override
    public long getNativeContext() {
        // Callers get the native context of whichever side the flag selects.
        if (useDetectorSettings) {
           return detectorSettings.getNativeContext();
        } else {
            return inputSettings.getNativeContext();
        }
    }

    public static final Parcelable.Creator<BlinkOCRRecognizerSettings> CREATOR = new Parcelable.Creator<BlinkOCRRecognizerSettings>() {
        public BlinkOCRRecognizerSettings createFromParcel(Parcel in) {
            return new BlinkOCRRecognizerSettings(in);
        }

        public BlinkOCRRecognizerSettings[] newArray(int size) {
            return new BlinkOCRRecognizerSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inner objects go first and the flag last; the private Parcel constructor reads them back
        // in exactly this order.
        dest.writeParcelable(inputSettings, flags);
        dest.writeParcelable(detectorSettings, flags);
        dest.writeByte(useDetectorSettings ? (byte) 1 : (byte) 0);
    }
}
