/*
 * Configures the e-mail parser, which has no options of its own: each constructor allocates a
 * native settings object through nativeConstruct and keeps its handle in nativeContext. Parceling
 * relies on the superclass, since writeToParcel is not overridden and the Parcel constructor reads
 * back only the base settings.
 */
package com.microblink.recognizers.blinkocr.parser.generic;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Class used to configure e-mail parser.
 */
public class EMailParserSettings extends OcrParserSettings {

    public EMailParserSettings() {
        super();
        nativeContext = nativeConstruct();
    }

    //**********************************
    //***PARCELABLE INTERFACE REGION ***
    //**********************************

    public static final Parcelable.Creator<EMailParserSettings> CREATOR = new Parcelable.Creator<EMailParserSettings>() {

        @Override
        public EMailParserSettings createFromParcel(Parcel source) {
            return new EMailParserSettings(source);
        }

        @Override
        public EMailParserSettings[] newArray(int size) {
            return new EMailParserSettings[size];
        }
    };

    private EMailParserSettings(Parcel source) {
        super();
        // The copy gets its own native object, and readFromParcel then restores only what the
        // superclass wrote.
        nativeContext = nativeConstruct();
        readFromParcel(source);
    }

    //*************************
    //***NATIVE LIBRARY REGION***
    //*************************

    private static native long nativeConstruct();
}
