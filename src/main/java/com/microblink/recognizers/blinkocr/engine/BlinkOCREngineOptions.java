/*
 * Holds OCR engine options in Java fields and mirrors each change into a native object that the
 * constructor creates. Every setter updates the field and then the native object, so both agree.
 * Parcelling writes the fields. Unparcelling builds fresh options and replays the values through
 * the same setters, which rebuilds the native state, whitelist included, in the order it was
 * added.
 */
package com.microblink.recognizers.blinkocr.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.results.ocr.OcrFont;
import com.microblink.secured.NativeLibraryLoader;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Options of the BlinkOCR engine: colour dropout, image processing and the whitelist of the
 * characters, each in a font, that the engine may recognise.
 */
public class BlinkOCREngineOptions extends AbstractOCREngineOptions {

    private boolean colorDropoutEnabled = false;

    private boolean imageProcessingEnabled = false;

    /**
     * Insertion order is kept, so the parcel replays the whitelist in the order pairs were added.
     * Duplicates are found through BlinkOCRCharKey's equals and hashCode.
     */
    private final Set<BlinkOCRCharKey> charWhitelist = new LinkedHashSet<BlinkOCRCharKey>();

    public BlinkOCREngineOptions() {
        NativeLibraryLoader.ensureLoaded();
        nativeContext = nativeConstruct();
    }

    /**
     * Enables or disables colour dropout.
     */
    public void setColorDropoutEnabled(boolean enabled) {
        colorDropoutEnabled = enabled;
        // The field keeps the value for writeToParcel, and the native call applies it to the
        // engine.
        nativeSetColorDropoutEnabled(nativeContext, enabled);
    }

    /**
     * Enables or disables image processing before OCR.
     */
    public void setImageProcessingEnabled(boolean enabled) {
        imageProcessingEnabled = enabled;
        nativeSetImageProcessingEnabled(nativeContext, enabled);
    }

    /**
     * Allows the engine to recognise the character in the font. Adding the same pair twice
     * changes nothing.
     */
    public void addCharToWhitelist(char character, OcrFont font) {
        // The native add runs only when the set gained the pair, so the native whitelist never
        // gets the same pair twice.
        if (charWhitelist.add(new BlinkOCRCharKey(character, font))) {
            // The font goes to native code as its ordinal, so reordering OcrFont constants changes
            // what native code receives.
            nativeAddCharToWhitelist(nativeContext, character, font.ordinal());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 or 0, and this order must match the reads at 892 to 894.
        dest.writeByte(colorDropoutEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(imageProcessingEnabled ? (byte) 1 : (byte) 0);
        dest.writeTypedArray(charWhitelist.toArray(new BlinkOCRCharKey[0]), 0);
    }

    public static final Parcelable.Creator<BlinkOCREngineOptions> CREATOR = new Parcelable.Creator<BlinkOCREngineOptions>() {
        @Override
        public BlinkOCREngineOptions createFromParcel(Parcel in) {
            // This creates a new native object, and the setter calls below bring it to the
            // parcelled state.
            BlinkOCREngineOptions options = new BlinkOCREngineOptions();
            options.setColorDropoutEnabled(in.readByte() == 1);
            options.setImageProcessingEnabled(in.readByte() == 1);
            for (BlinkOCRCharKey key : in.createTypedArray(BlinkOCRCharKey.CREATOR)) {
                options.addCharToWhitelist((char) key.getKey(), key.getFont());
            }
            return options;
        }

        @Override
        public BlinkOCREngineOptions[] newArray(int size) {
            return new BlinkOCREngineOptions[size];
        }
    };

    private static native long nativeConstruct();

    private static native void nativeSetColorDropoutEnabled(long nativeContext, boolean enabled);

    private static native void nativeSetImageProcessingEnabled(long nativeContext, boolean enabled);

    private static native void nativeAddCharToWhitelist(long nativeContext, char character, int font);
}
