package com.microblink.recognizers.blinkocr.parser.generic;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.engine.AbstractOCREngineOptions;
import com.microblink.recognizers.blinkocr.engine.BlinkOCREngineOptions;
import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

import java.util.Objects;

/**
 * Class used to configure raw parser.
 */
public class RawParserSettings extends OcrParserSettings implements Parcelable {

    /**
     * Starts with BlinkOCR engine options, so sieve can be enabled on a default instance.
     */
    private AbstractOCREngineOptions ocrEngineOptions = new BlinkOCREngineOptions();

    public RawParserSettings() {
        super();
        nativeContext = nativeConstruct();
        // The native parser gets the native context of the engine options, so the Java options
        // object must stay attached to this settings object.
        nativeSetOcrEngineOptions(nativeContext, ocrEngineOptions.getNativeContext());
    }

    /**
     * Enables or disables sieve in raw parser.
     * <p>
     * Sieve can be enabled only when BlinkOCR engine options are used.
     *
     * @param useSieve If set to true the sieve is enabled. If false sieve is disabled.
     */
    public void setUseSieve(boolean useSieve) {
        boolean blinkOcr = (ocrEngineOptions instanceof BlinkOCREngineOptions);
        // Disabling sieve is always allowed; only enabling it needs BlinkOCR engine options.
        if (useSieve && !blinkOcr) {
            throw new IllegalArgumentException("Unable to enable sieve when not using BlinkOCREngineOptions!");
        }
        // Changing engine options afterwards does not turn sieve off, so sieve can stay on with
        // other engine options.
        nativeSetUseSieve(nativeContext, useSieve);
    }

    /**
     * Is sieve enabled.
     *
     * @return true if sieve is enabled, false otherwise.
     */
    public boolean isUsingSieve() {
        return nativeIsUsingSieve(nativeContext);
    }

    /**
     * Gets OCR engine options set in this parser settings object.
     *
     * @return Ocr engine options set in parser settings object.
     */
    public AbstractOCREngineOptions getOcrEngineOptions() {
        return ocrEngineOptions;
    }

    /**
     * Set OCR engine options to use with this parser.
     *
     * @param ocrEngineOptions OCR engine options. Not null.
     */
    public void setOcrEngineOptions(AbstractOCREngineOptions ocrEngineOptions) {
        // Rejects null before any field changes, so a failed call leaves the old options in place.
        Objects.requireNonNull(ocrEngineOptions, "OCR engine options cannot be null");
        this.ocrEngineOptions = ocrEngineOptions;
        nativeSetOcrEngineOptions(nativeContext, ocrEngineOptions.getNativeContext());
    }

    //**********************************
    //***PARCELABLE INTERFACE REGION ***
    //**********************************

    public static final Creator<RawParserSettings> CREATOR = new Creator<RawParserSettings>() {

        @Override
        public RawParserSettings createFromParcel(Parcel source) {
            return new RawParserSettings(source);
        }

        @Override
        public RawParserSettings[] newArray(int size) {
            return new RawParserSettings[size];
        }
    };

    private RawParserSettings(Parcel source) {
        super();
        nativeContext = nativeConstruct();
        readFromParcel(source);
        // Sieve is restored straight from the parcel without the BlinkOCR check that setUseSieve
        // applies.
        nativeSetUseSieve(nativeContext, source.readByte() == 1);
        // Engine options are written as a Parcelable, so the concrete subclass is restored and
        // then handed to the native parser again.
        ocrEngineOptions = source.readParcelable(AbstractOCREngineOptions.class.getClassLoader());
        nativeSetOcrEngineOptions(nativeContext, ocrEngineOptions.getNativeContext());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(nativeIsUsingSieve(nativeContext) ? (byte) 1 : 0);
        dest.writeParcelable(ocrEngineOptions, 0);
    }

    //*************************
    //***NATIVE LIBRARY REGION***
    //*************************

    private static native long nativeConstruct();
    private static native void nativeSetUseSieve(long nativeContext, boolean useSieve);
    private static native boolean nativeIsUsingSieve(long nativeContext);
    private static native void nativeSetOcrEngineOptions(long nativeContext, long nativeOcrEngineOptionsContext);
}
