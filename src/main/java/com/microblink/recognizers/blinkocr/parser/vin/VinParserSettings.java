/*
 * Configures the VIN OCR parser through a native settings object. Each constructor builds that
 * object and stores its handle in nativeContext, and the parcel constructor, which CREATOR calls,
 * then lets the superclass restore settings from the parcel.
 */
package com.microblink.recognizers.blinkocr.parser.vin;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Settings for VIN OCR parser
 */
public class VinParserSettings extends OcrParserSettings {
	/** Parcelable creator */
	public static final Parcelable.Creator<VinParserSettings> CREATOR = new Parcelable.Creator<VinParserSettings>() {
		public final VinParserSettings createFromParcel(final Parcel in) {
			return new VinParserSettings(in);
		}

		public final VinParserSettings[] newArray(final int size) {
			return new VinParserSettings[size];
		}
	};

	public VinParserSettings() {
		super();
		nativeContext = nativeConstruct();
	}

	private VinParserSettings(Parcel in) {
		super();
		nativeContext = nativeConstruct();
		// Nothing beyond superclass state is read, because this class writes no fields of its own.
		super.readFromParcel(in);
	}

	private static native long nativeConstruct();
}
