package com.microblink.detectors.quad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result class for quad detectors that also contain physical size
 */
public class QuadDetectorWithSizeResult extends QuadDetectorResult {

    /**
     * Physical size of detected object, in inches
     */
    private float physicalSizeInInches;

    public QuadDetectorWithSizeResult(int detectionCode, int orientation, float[] topEdge, float[] rightEdge, float[] bottomEdge, float physicalSizeInInches) {
        super(detectionCode, orientation, topEdge, rightEdge, bottomEdge);
        this.physicalSizeInInches = physicalSizeInInches;
    }

    /**
     * Gets the physical size of detected object, in inches
     *
     * @return physicalSizeInInches
     *              size of detected object
     */
    public float getPhysicalSizeInInches() {
        return physicalSizeInInches;
    }

    @Override
    public String toString() {
        return super.toString() + "; Physical Size (inches): " + physicalSizeInInches;
    }

    public QuadDetectorWithSizeResult(Parcel in) {
        super(in);
        // Read after the superclass data, matching the order in writeToParcel.
        physicalSizeInInches = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(physicalSizeInInches);
    }

    /**
     * Creator of QuadDetectorWithSizeResult from Android {@link android.os.Parcel}
     */
    public static final Parcelable.Creator<QuadDetectorWithSizeResult> CREATOR = new Parcelable.Creator<QuadDetectorWithSizeResult>() {
        @Override
        public QuadDetectorWithSizeResult createFromParcel(Parcel in) {
            return new QuadDetectorWithSizeResult(in);
        }

        @Override
        public QuadDetectorWithSizeResult[] newArray(int size) {
            return new QuadDetectorWithSizeResult[size];
        }
    };
}
