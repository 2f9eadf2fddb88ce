/*
 * An abstract result layer that forwards its three construction routes (native context, Parcel,
 * Bundle) to the superclass. It overrides getDocumentClassificationResult as public, returning the
 * inherited result unchanged.
 */
package com.microblink.recognizers.blinkocr;

import android.os.Bundle;
import android.os.Parcel;

import com.microblink.secured.BaseRecognitionResult2;

public abstract class BlinkOCRRecognitionResult extends BaseRecognitionResult2 {

    protected BlinkOCRRecognitionResult(long nativeContext, boolean typeNotParsed, boolean typeParsed) {
        super(nativeContext, typeNotParsed, typeParsed);
    }

    protected BlinkOCRRecognitionResult(Parcel parcel) {
        super(parcel);
    }

    protected BlinkOCRRecognitionResult(Bundle bundle) {
        super(bundle);
    }

    @Override
    public String getDocumentClassificationResult() {
        return super.getDocumentClassificationResult();
    }
}
