package com.microblink.detectors.document;

import android.os.Parcel;

import com.microblink.detectors.quad.QuadDetectorWithSizeResult;

/**
 * Result of {@link com.microblink.detectors.document.DocumentDetector}
 */
public class DocumentDetectorResult extends QuadDetectorWithSizeResult {

    /**
     * Camera orientation that should be used
     */
    public enum ScreenOrientation {
        /**
         * Portrait
         */
        SCREEN_ORIENTATION_PORTRAIT,

        /**
         * The top side of the mobile phone is forward and the left side is downward
         */
        SCREEN_ORIENTATION_LANDSCAPE_RIGHT,

        /**
         * Portrait upside down
         */
        SCREEN_ORIENTATION_PORTRAIT_UPSIDE,

        /**
         * The top side of the mobile phone is forward and the right side is downward
         */
        SCREEN_ORIENTATION_LANDSCAPE_LEFT
    }

    /**
     * Held as the enum constant but carried across the parcel and from the detector as its
     * ordinal, so the declaration order of ScreenOrientation must not change.
     */
    private DocumentDetectorResult.ScreenOrientation screenOrientation;

    private double aspectRatio;

    public DocumentDetectorResult(int frameWidth,
                                  int frameHeight,
                                  float[] corners,
                                  float[] edgePoints,
                                  float[] curvePoints,
                                  float score,
                                  int cameraOrientation,
                                  double aspectRatio) {
        super(frameWidth, frameHeight, corners, edgePoints, curvePoints, score);
        setScreenOrientation(cameraOrientation);
        this.aspectRatio = aspectRatio;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: base fields first, then the
     * orientation ordinal, then the aspect ratio.
     */
    public DocumentDetectorResult(Parcel in) {
        super(in);
        setScreenOrientation(in.readInt());
        aspectRatio = in.readDouble();
    }

    /**
     * Sets the screen orientation from its ordinal value
     */
    private void setScreenOrientation(int cameraOrientation) {
        // Any int outside 0 to 3 throws ArrayIndexOutOfBoundsException, since it indexes values()
        // directly; for example 1 gives SCREEN_ORIENTATION_LANDSCAPE_RIGHT.
        screenOrientation = DocumentDetectorResult.ScreenOrientation.values()[cameraOrientation];
    }

    /**
     * Returns screen orientation for detected document
     *
     * @return current screen orientation
     */
    public DocumentDetectorResult.ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    /**
     * Returns the aspect ratio of the detected document.
     *
     * @return document aspect ratio
     */
    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The ordinal is written so the Parcel constructor can map it back through values(); this
        // relies on screenOrientation being non-null.
        dest.writeInt(screenOrientation.ordinal());
        dest.writeDouble(aspectRatio);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.toString());

        // name() throws NullPointerException if the orientation was never set.
        sb.append("; ScreenOrientation: ").append(screenOrientation.name());
        sb.append("; AspectRatio: ").append(aspectRatio);

        return sb.toString();
    }

    public static final Creator<DocumentDetectorResult> CREATOR = new Creator<DocumentDetectorResult>() {
        @Override
        public DocumentDetectorResult createFromParcel(Parcel in) {
            return new DocumentDetectorResult(in);
        }

        @Override
        public DocumentDetectorResult[] newArray(int size) {
            return new DocumentDetectorResult[size];
        }
    };

}
