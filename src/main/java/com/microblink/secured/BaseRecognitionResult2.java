package com.microblink.secured;

import android.os.Bundle;
import android.os.Parcel;

import com.microblink.recognizers.BaseRecognitionResult;

/**
 * Base class of the results of OCR recognizers: the result of each parser is kept under the
 * parser's name, the result of document classification under {@link #DOCUMENT_CLASSIFICATION}.
 */
public abstract class BaseRecognitionResult2 extends BaseRecognitionResult {

    /**
     * Key of the document classification result in the result holder.
     */
    public static final String DOCUMENT_CLASSIFICATION = "documentClassification";

    protected BaseRecognitionResult2(long nativeContext, boolean typeNotParsed, boolean typeParsed) {
        // Passes its arguments through in order; the parent keeps none of them.
        super(nativeContext, typeNotParsed, typeParsed);
    }

    protected BaseRecognitionResult2(Parcel parcel) {
        super(parcel);
    }

    protected BaseRecognitionResult2(Bundle bundle) {
        super(bundle);
    }

    /**
     * @return the class the document classifier gave the recognised document, or null
     */
    public String getDocumentClassificationResult() {
        // Null when the key is missing or its value is not a String.
        return getResultHolder().getString(DOCUMENT_CLASSIFICATION);
    }

    /**
     * @param parserName name under which the parser was added to the recognizer settings
     * @return what that parser recognised, or null
     */
    public String getParsedResult(String parserName) {
        // Parser names share the holder with DOCUMENT_CLASSIFICATION, so that name reads the
        // classification result.
        return getResultHolder().getString(parserName);
    }
}
