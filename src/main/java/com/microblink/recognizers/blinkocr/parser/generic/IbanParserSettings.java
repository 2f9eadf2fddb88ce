package com.microblink.recognizers.blinkocr.parser.generic;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class used to configure the IBAN number parser.
 */
public class IbanParserSettings extends OcrParserSettings implements Parcelable {

    public IbanParserSettings() {
        super();
        nativeContext = nativeConstruct();
    }

    /**
     * The native object is only ever added to, with no getter, so this set mirrors its codes for
     * getCountryCodeWhitelist and for parcelling.
     */
    private Set<String> countryCodeWhitelist = new HashSet<String>();

    /**
     * Adds a country code (ISO 3166-1) to the list of allowed countries.
     *
     * @param countryCode ISO 3166-1 country code
     */
    public void addCountryCodeToWhitelist(String countryCode) {
        // Adding a duplicate leaves the set unchanged but still calls the native add.
        countryCodeWhitelist.add(countryCode);
        nativeAddCountryCodeToWhitelist(nativeContext, countryCode);
    }

    /**
     * Get the list of ISO 3166-1 country codes that are allowed by the filter.
     *
     * @return An unmodifiable set of country codes, which were set as allowed by calling {@link #addCountryCodeToWhitelist}.
     */
    public Set<String> getCountryCodeWhitelist() {
        return Collections.unmodifiableSet(countryCodeWhitelist);
    }

    /**
     * Sets whether the parser will always return the "IBAN" prefix before an IBAN number.
     *
     * @param enabled whether prefix should always be returned
     */
    public void setAlwaysReturnPrefix(boolean enabled) {
        nativeSetAlwaysReturnPrefix(nativeContext, enabled);
    }

    /**
     * Returns whether always return prefix mode is enabled.
     *
     * @return true if parser will always return prefix, false otherwise
     */
    public boolean shouldAlwaysReturnPrefix() {
        return nativeShouldAlwaysReturnPrefix(nativeContext);
    }


    //**********************************
    //***PARCELABLE INTERFACE REGION ***
    //**********************************

    public static final Creator<IbanParserSettings> CREATOR = new Creator<IbanParserSettings>() {

        @Override
        public IbanParserSettings createFromParcel(Parcel source) {
            return new IbanParserSettings(source);
        }

        @Override
        public IbanParserSettings[] newArray(int size) {
            return new IbanParserSettings[size];
        }
    };

    private IbanParserSettings(Parcel source) {
        super();
        nativeContext = nativeConstruct();
        readFromParcel(source);
        // The count written by writeToParcel says how many strings follow; zero or a negative
        // count reads none.
        int size = source.readInt();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String countryCode = source.readString();
                nativeAddCountryCodeToWhitelist(nativeContext, countryCode);
                // Each code goes to both the native object and the set so they stay in step, as in
                // addCountryCodeToWhitelist.
                countryCodeWhitelist.add(countryCode);
            }
        }
        // The prefix byte comes after the country codes, matching the write order.
        nativeSetAlwaysReturnPrefix(nativeContext, source.readByte() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (countryCodeWhitelist.isEmpty()) {
            dest.writeInt(0);
        } else {
            dest.writeInt(countryCodeWhitelist.size());
            for (String countryCode : countryCodeWhitelist) {
                // Codes are written in set iteration order, so the order may differ after a round
                // trip; only membership is kept.
                dest.writeString(countryCode);
            }
        }
        dest.writeByte(nativeShouldAlwaysReturnPrefix(nativeContext) ? (byte)1 : 0);
    }

    //*************************
    //***NATIVE LIBRARY REGION***
    //*************************

    private static native long nativeConstruct();
    private static native void nativeAddCountryCodeToWhitelist(long nativeContext, String countryCode);
    private static native void nativeSetAlwaysReturnPrefix(long nativeContext, boolean enabled);
    private static native boolean nativeShouldAlwaysReturnPrefix(long nativeContext);
}
