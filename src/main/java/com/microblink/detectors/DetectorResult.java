package com.microblink.detectors;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class of the results of every detector: the detection code, the orientation of the
 * detected object and the points where it was detected.
 */
public abstract class DetectorResult implements Parcelable {

    /**
     * Outcome of a detection. Subclasses may number codes of their own after these ordinals.
     */
    public enum DetectionCode {
        /**
         * Nothing was detected
         */
        FAIL,

        /**
         * Detection succeeded
         */
        SUCCESS
    }

    /**
     * Detection code of this result
     */
    protected DetectionCode mDetectionCode;

    private int orientation;

    private float[] rawPoints;

    protected DetectorResult(int detectionCode, int orientation, float[] rawPoints) {
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are set.
        setDetectionCode(detectionCode);
        this.orientation = orientation;
        this.rawPoints = rawPoints;
    }

    protected DetectorResult(Parcel in) {
        // The read order must match writeToParcel: code, orientation, points.
        setDetectionCode(in.readInt());
        orientation = in.readInt();
        // Gives null when a null array was written, as QuadDetectorResult writes.
        rawPoints = in.createFloatArray();
    }

    /**
     * Sets the detection code from its number, as the detector and the parcel carry it.
     */
    protected void setDetectionCode(int detectionCodeOrdinal) {
        // Ordinals 0 (FAIL) and 1 (SUCCESS) only. Any other number throws
        // ArrayIndexOutOfBoundsException unless a subclass overrides this.
        mDetectionCode = DetectionCode.values()[detectionCodeOrdinal];
    }

    /**
     * @return number of the detection code, the inverse of {@link #setDetectionCode(int)}
     */
    protected int getDetectionCodeOrdinal() {
        // A subclass override of setDetectionCode should override this too, so parcelling
        // round-trips.
        return mDetectionCode.ordinal();
    }

    /**
     * @return name of the detection code
     */
    protected String getDetectionCodeName() {
        return mDetectionCode.name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses with codes of their own carry them through this number.
        dest.writeInt(getDetectionCodeOrdinal());
        dest.writeInt(orientation);
        dest.writeFloatArray(rawPoints);
    }

    @Override
    public String toString() {
        // rawPoints are left out.
        return "Detection code: " + getDetectionCodeName() + "; Orientation: " + orientation;
    }
}
