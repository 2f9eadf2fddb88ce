package com.microblink.recognizers.detector;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DetectorResult;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognitionResult;

/**
 * Result of Detector Recognition.
 * Holds the {@link com.microblink.detectors.DetectorResult} along with OCR results.
 */
 public class DetectorRecognitionResult extends BlinkOCRRecognitionResult {

	/** Parcelable creator */
	public static final Parcelable.Creator<DetectorRecognitionResult> CREATOR = new Parcelable.Creator<DetectorRecognitionResult>() {
		public final DetectorRecognitionResult createFromParcel(final Parcel in) {
			return new DetectorRecognitionResult(in);
		}

		public final DetectorRecognitionResult[] newArray(final int size) {
			return new DetectorRecognitionResult[size];
		}
	};

	/**
	 * Wraps results backed by the given native context; the flags go straight to the base class.
	 */
	public DetectorRecognitionResult(final long slaveNativeContext, boolean initActive, boolean isSuper) {
		super(slaveNativeContext, initActive, isSuper);
	}

	/**
	 * Restores a result written to a parcel; all state is read by the base class.
	 */
	protected DetectorRecognitionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Return result that Detector obtained during Detection phase
	 * @return its {@link DetectorResult} instance.
	 */
	 public DetectorResult getDetectorResult() {
		 // The detection result is kept in the result holder under the key "detectionResult"; the
		 // stored value is taken to be a DetectorResult, and the result is null if the key is absent.
		 return getResultHolder().getParcelable("detectionResult");
	 }
}
