package com.microblink.recognizers.detector;

import android.os.Parcelable;

/**
 * This interface is used as custom document classifier,
 * which will receive the whole DetectorRecognitionResult.
 *
 * The classifyDocument method will get called with Detector recognition result. It is
 * implemented by user of the recognizer.
 */
public interface DocumentClassifier extends Parcelable {
	/**
	 * Called with each recognized document's result; the returned string is the classification.
	 */
	String classifyDocument(DetectorRecognitionResult recognitionResult);
}
