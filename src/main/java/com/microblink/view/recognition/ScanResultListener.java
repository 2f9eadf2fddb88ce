package com.microblink.view.recognition;

import com.microblink.recognizers.RecognitionResults;

/**
 * Receives the results of a recognition.
 */
public interface ScanResultListener {

    /**
     * Called when recognition of an image is done.
     */
    void onScanningDone(RecognitionResults results);
}
