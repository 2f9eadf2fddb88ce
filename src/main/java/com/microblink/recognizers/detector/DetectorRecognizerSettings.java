package com.microblink.recognizers.detector;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DetectorSettings;
import com.microblink.recognizers.templating.TemplatingRecognizerSettings;

/**
 * Settings class for Detector recognizer.
 */
 public class DetectorRecognizerSettings extends TemplatingRecognizerSettings {

	/** Parcelable creator */
	public static final Parcelable.Creator<DetectorRecognizerSettings> CREATOR = new Parcelable.Creator<DetectorRecognizerSettings>() {
		public final DetectorRecognizerSettings createFromParcel(final Parcel in) {
			return new DetectorRecognizerSettings(in);
		}

		public final DetectorRecognizerSettings[] newArray(final int size) {
			return new DetectorRecognizerSettings[size];
		}
	};

	/**
	 * Java references are kept so writeToParcel can parcel them; native code only receives the
	 * detector handle and the classifier.
	 */
	private DetectorSettings detectorSettings;
	private DocumentClassifier documentClassifier;

	/**
	 * Creates recognizer settings with given detector settings.
	 * @param ds detector settings to be used; must not be null.
	 */
	 public DetectorRecognizerSettings(DetectorSettings ds) {
		 super();
		 if (ds == null) {
			 throw new NullPointerException("DetectorSettings cannot be null!");
		 }
		 // The native object must exist before setDetectorSettings passes its handle along.
		 nativeHandle = nativeConstruct();
		 setDetectorSettings(ds);
	 }

	/**
	 * Set detector algorithm settings - specific for each instance.
	 * @param detectorSettings instance of {@link DetectorSettings} to be used
	 */
	public void setDetectorSettings(DetectorSettings detectorSettings) {
		// Null is rejected here as well as in the constructor, so detectorSettings is never null
		// after construction.
		if (detectorSettings == null) {
			throw new NullPointerException("DetectorSettings cannot be null!");
		}
		this.detectorSettings = detectorSettings;
		nativeSetDetectorSettings(nativeHandle, detectorSettings.getNativeContext());
	}

	/**
	 * Sets the custom document classifier which will be called for every recognized document.
	 * @param documentClassifier custom document classifier that will be called when document is recognized.
	 */
	public void setDocumentClassifier(DocumentClassifier documentClassifier) {
		this.documentClassifier = documentClassifier;
		// Null is accepted here; finalize only disposes the native classifier when the field is
		// non-null.
		nativeSetDocumentClassifier(nativeHandle, documentClassifier);
	}

	/**
	 * If set to @true, document recognition will also be attempted with images flipped by 180 degrees.
	 * @param allowFlippedRecognition
	 *            if true, flipped recognition will be attempted (if the document is found in the scene).
	 *            If false, only non-flipped recognition is performed.
	 */
	public void setAllowFlippedRecognition(boolean allowFlippedRecognition) {
		nativeSetAllowFlipped(nativeHandle, allowFlippedRecognition);
	}

	/**
	 * @return true if flipped recognition is allowed.
	 */
	public boolean isAllowFlippedRecognition() {
		return nativeGetAllowFlipped(nativeHandle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Releases the native side's classifier before the base class finalizes, and only when one was
	 * set.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (documentClassifier != null) {
			nativeDisposeDocumentClassifier(nativeHandle);
			documentClassifier = null;
		}
		super.finalize();
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		// Order here must match the Parcel constructor: base state, detector settings, classifier,
		// flipped flag as a byte.
		out.writeParcelable(detectorSettings, 0);
		out.writeParcelable(documentClassifier, 0);
		out.writeByte(nativeGetAllowFlipped(nativeHandle) ? (byte)1: (byte)0);
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private DetectorRecognizerSettings(final Parcel in) {
		super();
		nativeHandle = nativeConstruct();
		super.initFromParcel(in);
		detectorSettings = in.readParcelable(DetectorSettings.class.getClassLoader());
		// Assumes a non-null DetectorSettings was written; writeToParcel always has one because
		// the setter rejects null.
		nativeSetDetectorSettings(nativeHandle, detectorSettings.getNativeContext());
		// May be null when no classifier was set; it is forwarded to native code either way.
		documentClassifier = in.readParcelable(this.getClass().getClassLoader());
		nativeSetDocumentClassifier(nativeHandle, documentClassifier);
		nativeSetAllowFlipped(nativeHandle, in.readByte() == 1);
	}

	private static native long nativeConstruct();

	private static native void nativeSetDetectorSettings(long slaveNativeContext,
														 long detectorSettingsNativeContext);

	private static native void nativeSetDocumentClassifier(long slaveNativeContext,
														   DocumentClassifier classifier);
	private static native void nativeDisposeDocumentClassifier(long slaveNativeContext);

	private static native void nativeSetAllowFlipped(final long slaveNativeContext, boolean allowFlipped);
	private static native boolean nativeGetAllowFlipped(final long slaveNativeContext);
}
