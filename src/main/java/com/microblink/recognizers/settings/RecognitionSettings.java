package com.microblink.recognizers.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Structure that contains settings for entire recognition.
 */
public class RecognitionSettings implements Parcelable {

    /**
     * Recognition mode targeted to real world usage.
     */
    public static final int RECOGNITION_MODE = 0;
    /**
     * Recognition mode used for validation on test pictures.
     */
    public static final int RECOGNITION_TEST_MODE = 1;

    /**
     * Detection mode used for detection validation on test pictures.
     */
    public static final int DETECTION_TEST_MODE = 2;

    /**
     * Recognition mode (see RECOGNITION_MODE, RECOGNITION_TEST_MODE and DETECTION_TEST_MODE constants)
     */
    private int recognitionMode;

    /**
     * Whether multiple scan results on a single image are allowed. Disabled by default.
     */
    private boolean allowMultipleScanResultsOnSingleImage;

    /**
     * Timeout for input image processing, in milliseconds.
     */
    private int numMsBeforeTimeout;

    /**
     * Mode of frame quality estimation.
     */
    public enum FrameQualityEstimationMode {
        AUTOMATIC,
        ALWAYS_ON,
        ALWAYS_OFF
    }
    private FrameQualityEstimationMode frameQualityEstimationMode;

    /**
     * Selected recognizer list
     */
    private RecognizerSettings[] recognizerSettingsArray = null;

    /**
     * Constructor to recognition settings, creates a settings object with default values.
     */
    public RecognitionSettings() {
        recognitionMode = RECOGNITION_MODE;
        allowMultipleScanResultsOnSingleImage = false;
        // Default timeout is 10000 ms.
        numMsBeforeTimeout = 10000; // 10 seconds default
        frameQualityEstimationMode = FrameQualityEstimationMode.AUTOMATIC;
        recognizerSettingsArray = null;
    }

    /**
     * Returns current recognition mode. See {@link #setRecognitionMode(int)} for info on currently supported recognition modes.
     * @return Recognition mode.
     */
    public int getRecognitionMode() {
        return recognitionMode;
    }

    /**
     * Sets recognition mode. By default it is set to RECOGNITION_MODE.
     * @param recognitionMode recognition mode which to use
     */
    public void setRecognitionMode(int recognitionMode) {
        this.recognitionMode = recognitionMode;
    }

    /**
     * Tells whether multiple scan results per single image is enabled.
     * @return If multiple scan results per single image are supported.
     */
    public boolean shouldAllowMultipleScanResultsOnSingleImage() {
        return allowMultipleScanResultsOnSingleImage;
    }

    /**
     * Setter for multiple scan results per single frame
     * @param allowMultipleScanResultsOnSingleImage should multiple recognition results per single image be allowed
     */
    public void setAllowMultipleScanResultsOnSingleImage(boolean allowMultipleScanResultsOnSingleImage) {
        this.allowMultipleScanResultsOnSingleImage = allowMultipleScanResultsOnSingleImage;
    }

    /**
     * Setter for scanning timeout.
     * @param timeout Timeout in milliseconds.
     */
    public void setNumMsBeforeTimeout(int timeout) {
        this.numMsBeforeTimeout = timeout;
    }

    /**
     * Getter for scanning timeout.
     * @return Timeout in milliseconds.
     */
    public int getNumMsBeforeTimeout() {
        return this.numMsBeforeTimeout;
    }

    /**
     * Setter for frame quality estimation mode. By default it is set to AUTOMATIC.
     * @param estimationMode Frame quality estimation mode.
     */
    public void setFrameQualityEstimationMode(FrameQualityEstimationMode estimationMode) {
        this.frameQualityEstimationMode = estimationMode;
    }

    /**
     * Getter for frame quality estimation mode.
     * @return Frame quality estimation mode.
     */
    public FrameQualityEstimationMode getFrameQualityEstimationMode() {
        return this.frameQualityEstimationMode;
    }

    /**
     * Sets recognizer settings array of recognizers that you wish to employ on the image
     */
    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettings) {
        this.recognizerSettingsArray = recognizerSettings;
    }

    /**
     * Returns currently set recognizer settings array of recognizers that you wish to employ on the image
     */
    public RecognizerSettings[] getRecognizerSettingsArray() {
        return recognizerSettingsArray;
    }

    public static final Creator<RecognitionSettings> CREATOR = new Creator<RecognitionSettings>() {
        public RecognitionSettings createFromParcel(Parcel source) {
            return new RecognitionSettings(source);
        }

        public RecognitionSettings[] newArray(int size) {
            return new RecognitionSettings[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recognitionMode);
        // The boolean is stored as byte 1 or 0. The reader treats only 1 as true.
        dest.writeByte((byte) (allowMultipleScanResultsOnSingleImage ? 1 : 0));
        dest.writeInt(numMsBeforeTimeout);
        // Stored as the ordinal, and the reader indexes values() with it. Reordering or inserting
        // enum constants changes what a parceled value means.
        dest.writeInt(frameQualityEstimationMode.ordinal());
        dest.writeParcelableArray(recognizerSettingsArray, 0);
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: mode, flag byte, timeout,
     * ordinal, array.
     */
    private RecognitionSettings(Parcel in) {
        recognitionMode = in.readInt();
        allowMultipleScanResultsOnSingleImage = in.readByte() == 1;
        numMsBeforeTimeout = in.readInt();
        frameQualityEstimationMode = FrameQualityEstimationMode.values()[in.readInt()];

        Parcelable[] parcelableArray = in.readParcelableArray(getClass().getClassLoader());
        // A null or empty array leaves recognizerSettingsArray null. An empty array therefore
        // comes back as null.
        if(parcelableArray != null && parcelableArray.length > 0) {
            recognizerSettingsArray = new RecognizerSettings[parcelableArray.length];

            // Copied one element at a time because the read result is typed Parcelable[] and
            // cannot be cast to RecognizerSettings[] as a whole.
            for(int i = 0; i < parcelableArray.length; ++i) {
                recognizerSettingsArray[i] = (RecognizerSettings)parcelableArray[i];
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof RecognitionSettings) {
            RecognitionSettings settings = (RecognitionSettings)obj;
            // This is reached only when obj is this same instance. So equals is true only for
            // identical references, and distinct instances with the same values compare unequal.
            if (this == settings) {
                return recognizerSettingsArray == settings.recognizerSettingsArray;
            }
        }
        return false;
    }
}
