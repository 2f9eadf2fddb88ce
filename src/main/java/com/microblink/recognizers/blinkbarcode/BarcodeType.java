package com.microblink.recognizers.blinkbarcode;

/**
 * Type of a scanned barcode. The ordinal of each constant is the recognizer's format code.
 */
public enum BarcodeType {
    /**
     * NONE is code 0. Reordering or inserting constants changes every later code.
     */
    NONE,
    AZTEC,
    CODE128,
    CODE39,
    DATA_MATRIX,
    EAN13,
    EAN8,
    ITF,
    QR_CODE,
    UPCA,
    UPCE
}
