/*
 * Configures the license plate OCR parser through a native settings object whose handle is kept in
 * the inherited nativeContext field. Both constructors build that object first; the parcel
 * constructor, which CREATOR calls, then lets the superclass restore its settings from the parcel.
 */
package com.microblink.recognizers.blinkocr.parser.licenseplates;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Settings for License plate OCR parser
 */
public class LicensePlatesParserSettings extends OcrParserSettings {
	/** Parcelable creator */
	public static final Parcelable.Creator<LicensePlatesParserSettings> CREATOR = new Parcelable.Creator<LicensePlatesParserSettings>() {
		public final LicensePlatesParserSettings createFromParcel(final Parcel in) {
			return new LicensePlatesParserSettings(in);
		}

		public final LicensePlatesParserSettings[] newArray(final int size) {
			return new LicensePlatesParserSettings[size];
		}
	};

	public LicensePlatesParserSettings() {
		super();
		nativeContext = nativeConstruct();
	}

	private LicensePlatesParserSettings(Parcel in) {
		super();
		nativeContext = nativeConstruct();
		// Only superclass state is read back here, since this class adds no parcel fields of its
		// own.
		super.readFromParcel(in);
	}

	private static native long nativeConstruct();
}
