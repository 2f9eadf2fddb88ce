package com.belritra.barcodepicker.ocr;

/**
 * Text recognised by the text scanner.
 */
public class RecognizedText {

    private final String text;

    /**
     * Held as given; nothing here checks the text for null.
     */
    public RecognizedText(String text) {
        this.text = text;
    }
}
