package com.microblink.detectors.multi;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DetectorResult;

import java.util.Arrays;

/**
 * Class representing result of {@link MultiDetector}
 */
public class MultiDetectorResult extends DetectorResult {

    /**
     * Native context for this object
     */
    private long nativeContext;

    /**
     * Detection results of {@link MultiDetector}
     */
    private DetectorResult [] detectionResults;

    /**
     * Construct MultiDetectorResult from native code
     *
     * @param detectionCode
     *              detection result's code
     * @param orientation
     *              detection result's orientation
     * @param rawPoints
     *              an array of floats representing points where detection occurred
     * @param nativeContext
     *              native context of MultiDetectorResult object from native code
     */
    public MultiDetectorResult(int detectionCode, int orientation, float[] rawPoints, long nativeContext) {
        // Child results are not read now; they are fetched lazily from nativeContext on first
        // access.
        super(detectionCode, orientation, rawPoints);
        this.nativeContext = nativeContext;
    }

    /**
     * Create MultiDetectorResult object from Android {@link android.os.Parcel}
     * @param in parcel to construct MultiDetectorResult from
     */
    public MultiDetectorResult(Parcel in) {
        super(in);
        // Objects built from a parcel have nativeContext 0, so their results exist only as this
        // Java array.
        Parcelable[] parcelables = in.readParcelableArray(DetectorResult.class.getClassLoader());
        detectionResults = new DetectorResult[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            detectionResults[i] = (DetectorResult)parcelables[i];
        }
    }

    /**
     * Gets detection results
     *
     * @return array of detection results
     */
    public DetectorResult[] getDetectionResults() {
        // The native fetch runs only once; after that the cached array is returned, even if it is
        // empty.
        if (detectionResults == null && nativeContext != 0) {
            detectionResults = nativeGetDetectorResults(nativeContext);
        }
        // Never returns null: with no native context and no results, an empty array is cached and
        // returned.
        if (detectionResults == null) {
            detectionResults = new DetectorResult[0];
        }
        return detectionResults;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A zero context means the object came from a parcel and owns no native memory.
        if (nativeContext != 0) {
            nativeDestruct(nativeContext);
        }
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Native results must be pulled into Java before writing, since the native context is not
        // sent through the parcel.
        detectionResults = getDetectionResults(); // triggers reading native detector results
        dest.writeParcelableArray(detectionResults, 0);
    }

    @Override
    public String toString() {
        return super.toString() + "; Results: " + Arrays.toString(getDetectionResults());
    }

    /**
     * Creator of MultiDetectorResult from Android {@link android.os.Parcel}
     */
    public static final Parcelable.Creator<MultiDetectorResult> CREATOR = new Parcelable.Creator<MultiDetectorResult>() {
        @Override
        public MultiDetectorResult createFromParcel(Parcel in) {
            return new MultiDetectorResult(in);
        }

        @Override
        public MultiDetectorResult[] newArray(int size) {
            return new MultiDetectorResult[size];
        }
    };

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native DetectorResult[] nativeGetDetectorResults(long nativeContext);

    private static native void nativeDestruct(long nativeContext);
}
