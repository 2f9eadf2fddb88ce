package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ocr.RecognizedText;

/**
 * The state of a scan session, to which scanners report what they recognised.
 */
public class ScanSessionImpl {

    private RecognizedText newlyRecognizedText;

    /**
     * Sets the text recognised in the latest frame.
     */
    public void setNewlyRecognizedText(RecognizedText text) {
        // Replaces the previous frame's text; a null text clears it.
        newlyRecognizedText = text;
    }
}
