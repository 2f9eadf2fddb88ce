package com.microblink.recognizers.blinkocr.parser.generic;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Class used to configure amount parser by specifying different options.
 */
public class AmountParserSettings extends OcrParserSettings implements Parcelable {

    /**
     * A list of available presets.
     */
    public enum Preset {
        /**
         * Preset for general use case; keeps the default settings.
         */
        GENERIC,
        /**
         * Large amount parser preset allows missing decimal figures and space separators.
         */
        LARGE_AMOUNT
    }

    public AmountParserSettings() {
        super();
        // The native settings object holds every option, so getters and setters below read and
        // write it directly rather than keeping Java fields.
        nativeContext = nativeConstruct();
    }

    /**
     * Enables or disables Arabic Indic mode.
     *
     * @param enabled true if you want Arabic Indic mode to be enabled, false if you want it disabled
     */
    public void setArabicIndicModeEnabled(boolean enabled) {
        nativeSetArabicIndicModeEnabled(nativeContext, enabled);
    }

    /**
     * Method for retrieving if Arabic Indic mode is enabled.
     *
     * @return true if Arabic Indic mode is enabled, false otherwise
     */
    public boolean isArabicIndicModeEnabled() {
        return nativeIsArabicIndicModeEnabled(nativeContext);
    }

    /**
     * Set whether numbers should be parsed even if they lack decimals.
     *
     * @param allow true if numbers without decimal figures should be allowed.
     */
    public void setAllowMissingDecimals(boolean allow) {
        nativeSetAllowMissingDecimals(nativeContext, allow);
    }


    /**
     * Are numbers without decimal figures allowed?
     *
     * @return true if numbers without decimal figures are allowed
     */
    public boolean areMissingDecimalsAllowed() {
        return nativeAreMissingDecimalsAllowed(nativeContext);
    }

    /**
     * Set whether numbers containing space separators should be parsed correctly.
     * <p>
     * Example:
     * 1 000 000,00
     * <p>
     * is the same as
     * <p>
     * 1.000.000,00
     *
     * @param allow true if numbers with space separators should be allowed. False otherwise.
     */
    public void setAllowSpaceSeparators(boolean allow) {
        nativeSetAllowSpaceSeparators(nativeContext, allow);
    }

    /**
     * Are numbers with space separators allowed?
     *
     * @return true if numbers with space separators are allowed, false otherwise
     */
    public boolean areSpaceSeparatorsAllowed() {
        return nativeAreSpaceSeparatorsAllowed(nativeContext);
    }

    /**
     * Set whether negative amounts are allowed.
     *
     * @param allow True if negative amounts should be allowed.
     */
    public void setAllowNegativeAmounts(boolean allow) {
        nativeSetAllowNegativeAmounts(nativeContext, allow);
    }

    /**
     * Are negative amounts allowed?
     *
     * @return true if negative amounts are allowed.
     */
    public boolean areNegativeAmountsAllowed() {
        return nativeAreNegativeAmountsAllowed(nativeContext);
    }

    //*******************
    //***PRESET REGION***
    //*******************

    /**
     * Get an instance of the <code>AmountParserSettings</code> created from the preset.
     *
     * @param preset preset you need
     *
     * @return an instance of {@link AmountParserSettings}
     */
    public static final AmountParserSettings createFromPreset(Preset preset) {
        AmountParserSettings settings = new AmountParserSettings();
        // A null preset throws NullPointerException here, before any case is tried.
        switch (preset) {
            case GENERIC: {
                return settings;
            }

            // Large amounts read both without decimals and with space-separated thousands, so both
            // flags are turned on together.
            case LARGE_AMOUNT: {
                settings.setAllowMissingDecimals(true);
                settings.setAllowSpaceSeparators(true);
                return settings;
            }

            // Reached only if a new Preset constant is added without a case here.
            default:
                throw new IllegalArgumentException("Unknown Amount Parser preset!");
        }
    }

    //**********************************
    //***PARCELABLE INTERFACE REGION ***
    //**********************************

    public static final Creator<AmountParserSettings> CREATOR = new Creator<AmountParserSettings>() {

        @Override
        public AmountParserSettings createFromParcel(Parcel source) {
            return new AmountParserSettings(source);
        }

        @Override
        public AmountParserSettings[] newArray(int size) {
            return new AmountParserSettings[size];
        }
    };

    private AmountParserSettings(Parcel source) {
        super();
        // The native object must exist before any of the native setters below are called on it.
        nativeContext = nativeConstruct();
        // The base fields come first in the parcel, so they are read before the four flag bytes.
        readFromParcel(source);
        // The four bytes must be read in the same order writeToParcel writes them: Arabic Indic,
        // missing decimals, space separators, negative amounts.
        nativeSetArabicIndicModeEnabled(nativeContext, source.readByte() == 1);
        nativeSetAllowMissingDecimals(nativeContext, source.readByte() == 1);
        nativeSetAllowSpaceSeparators(nativeContext, source.readByte() == 1);
        nativeSetAllowNegativeAmounts(nativeContext, source.readByte() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each flag is stored as one byte, 1 for true and 0 for false; any other byte reads back
        // as false.
        dest.writeByte(nativeIsArabicIndicModeEnabled(nativeContext) ? (byte) 1 : 0);
        dest.writeByte(nativeAreMissingDecimalsAllowed(nativeContext) ? (byte) 1 : 0);
        dest.writeByte(nativeAreSpaceSeparatorsAllowed(nativeContext) ? (byte) 1 : 0);
        dest.writeByte(nativeAreNegativeAmountsAllowed(nativeContext) ? (byte) 1 : 0);
    }

    //*************************
    //***NATIVE LIBRARY REGION***
    //*************************

    private static native long nativeConstruct();
    private static native void nativeSetArabicIndicModeEnabled(long nativeContext, boolean enabled);
    private static native boolean nativeIsArabicIndicModeEnabled(long nativeContext);
    private static native void nativeSetAllowMissingDecimals(long nativeContext, boolean allow);
    private static native void nativeSetAllowSpaceSeparators(long nativeContext, boolean allow);
    private static native void nativeSetAllowNegativeAmounts(long nativeContext, boolean allow);
    private static native boolean nativeAreMissingDecimalsAllowed(long nativeContext);
    private static native boolean nativeAreSpaceSeparatorsAllowed(long nativeContext);
    private static native boolean nativeAreNegativeAmountsAllowed(long nativeContext);

}
