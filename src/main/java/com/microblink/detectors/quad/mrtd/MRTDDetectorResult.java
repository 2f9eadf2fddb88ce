package com.microblink.detectors.quad.mrtd;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorWithSizeResult;

/**
 * Class representing result of MRTDDetector
 */
public class MRTDDetectorResult extends QuadDetectorWithSizeResult {

    /**
     * Possible detection codes for detectable MRZ or MRTD region
     */
    public enum MRTDDetectionCode {

        /**
         * MRZ region of a TD1 document was detected
         */
        MRZ_TD1,

        /**
         * MRZ region of a TD2 document was detected
         */
        MRZ_TD2,

        /**
         * MRZ region of a TD3 document was detected
         */
        MRZ_TD3,

        /**
         * MRTD region of a TD1 document was detected
         */
        MRTD_TD1,

        /**
         * MRTD region of a TD2 document was detected
         */
        MRTD_TD2,

        /**
         * MRTD region of a TD3 document was detected
         */
        MRTD_TD3,
    }

    /**
     * MRTD detection code for this detection result
     */
    private MRTDDetectionCode mrtdDetectionCode;

    /**
     * Native context for this object
     */
    private long nativeContext;

    /**
     * Construct MRTDDetectorResult from native code
     *
     * @param detectionCode
     *              detection result's code
     * @param orientation
     *              detection result's orientation
     * @param topEdge
     *              top line of the detected region
     * @param rightEdge
     *              right line of the detected region
     * @param bottomEdge
     *              bottom line of the detected region
     * @param physicalSizeInInches
     *              physical size of the detected region, in inches
     * @param nativeContext
     *              native context of MRTDDetectorResult object from native code
     */
    public MRTDDetectorResult(int detectionCode, int orientation, float[] topEdge, float[] rightEdge, float[] bottomEdge, float physicalSizeInInches, long nativeContext) {
        super(detectionCode, orientation, topEdge, rightEdge, bottomEdge, physicalSizeInInches);
        // Owned here and released in finalize; a parcel-built instance keeps 0.
        this.nativeContext = nativeContext;
    }

    /**
     * Gets the MRTD detection code
     *
     * @return  null if no MRTD detection code is set, otherwise the MRTD detection code
     */
    public MRTDDetectionCode getMRTDDetectionCode() {
        return mrtdDetectionCode;
    }

    @Override
    protected void setDetectionCode(int detectionCodeOrdinal) {
        // Codes are packed into one ordinal range. For example, with N base codes, ordinal N maps
        // to MRZ_TD1 and N+5 maps to MRTD_TD3.
        final int otherDetCodeNum = DetectorResult.DetectionCode.values().length;
        if (detectionCodeOrdinal >= otherDetCodeNum) {
            // it is MRTDDetectionCode
            mDetectionCode = DetectorResult.DetectionCode.SUCCESS;
            mrtdDetectionCode = MRTDDetectionCode.values()[detectionCodeOrdinal - otherDetCodeNum];
        } else {
            // regular detection code
            super.setDetectionCode(detectionCodeOrdinal);
            // Cleared so that a stale MRTD code cannot override a later base code.
            mrtdDetectionCode = null;
        }
    }

    @Override
    protected int getDetectionCodeOrdinal() {
        if (mrtdDetectionCode != null) {
            // This is the inverse of setDetectionCode, so the ordinal survives a round trip.
            return DetectorResult.DetectionCode.values().length + mrtdDetectionCode.ordinal();
        } else {
            return mDetectionCode.ordinal();
        }
    }

    @Override
    protected String getDetectionCodeName() {
        if (mrtdDetectionCode != null) {
            return mrtdDetectionCode.name();
        } else {
            return super.getDetectionCodeName();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (nativeContext != 0) {
            // Zero means no native object is owned, as with a parcel-built instance.
            nativeDestruct(nativeContext);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing extra; the MRTD code is carried only through the base detection code
        // ordinal.
        super.writeToParcel(dest, flags);
    }

    /**
     * Creator of MRTDDetectorResult from Android {@link android.os.Parcel}
     */
    public static final Parcelable.Creator<MRTDDetectorResult> CREATOR = new Parcelable.Creator<MRTDDetectorResult>() {
        @Override
        public MRTDDetectorResult createFromParcel(Parcel in) {
            return new MRTDDetectorResult(in);
        }

        @Override
        public MRTDDetectorResult[] newArray(int size) {
            return new MRTDDetectorResult[size];
        }
    };

    /**
     * Create MRTDDetectorResult object from Android {@link android.os.Parcel}
     * @param in parcel to construct MRTDDetectorResult from
     */
    public MRTDDetectorResult(Parcel in) {
        super(in);
    }

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native void nativeDestruct(long contextNative);
}
