package com.microblink.recognizers.blinkocr.parser.topup;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Settings for Top-up code OCR parser
 */
public class TopUpParserSettings extends OcrParserSettings {
	/** Parcelable creator */
	public static final Parcelable.Creator<TopUpParserSettings> CREATOR = new Parcelable.Creator<TopUpParserSettings>() {
		public final TopUpParserSettings createFromParcel(final Parcel in) {
			return new TopUpParserSettings(in);
		}

		public final TopUpParserSettings[] newArray(final int size) {
			return new TopUpParserSettings[size];
		}
	};

	/**
	 * Default prefix to use.
	 */
	public enum TopUpPrefix {
		/** prefix 123 */
		TOP_UP_PREFIX_123,
		/** prefix 103 */
		TOP_UP_PREFIX_103,
		/** prefix 131 */
		TOP_UP_PREFIX_131,
		/** generic prefix */
		TOP_UP_PREFIX_GENERIC
	}

	/**
	 * Creates an instance of settings with a given default prefix type.
	 * @param topupPrefix the default prefix type to use; must not be null.
	 */
	public TopUpParserSettings(TopUpPrefix topupPrefix) {
		super();
		// Checked before the native object is created, so a null argument never allocates one.
		if (topupPrefix == null) {
			throw new IllegalArgumentException("Constructor argument topupPrefix must not be null");
		}
		nativeContext = nativeConstruct();
		// The enum ordinal is passed to native code, so reordering or inserting TopUpPrefix
		// constants changes which preset is applied.
		nativeSetPreset(nativeContext, topupPrefix.ordinal());
	}

	/**
	 * Creates an instance of settings with given custom prefix and USSD code length.
	 * @param prefixString the initial custom prefix to use; must not be null.
	 * @param USSDCodeLength the length of USSD code.
	 */
	public TopUpParserSettings(String prefixString, int USSDCodeLength) {
		super();
		if (prefixString == null) {
			throw new IllegalArgumentException("Constructor argument prefixString must not be null");
		}
		nativeContext = nativeConstruct();
		// Goes through the public setters, so this constructor applies no preset.
		setPrefixString(prefixString);
		setUSSDCodeLength(USSDCodeLength);
	}

	/**
	 * Lets you set the custom prefix string. The prefix string is set as-is.
	 * @param prefixString the prefix string to set.
	 */
	public void setPrefixString(String prefixString) {
		nativeSetPrefixString(nativeContext, prefixString);
	}

	/**
	 * Lets you read custom prefix string.
	 * @return the custom prefix string
	 */
	public String getPrefixString() {
		return nativeGetPrefixString(nativeContext);
	}

	/**
	 * Sets the length of USSD code.
	 * @param newLength the USSD code length.
	 */
	public void setUSSDCodeLength(int newLength) {
		nativeSetUSSDCodeLength(nativeContext, newLength);
	}

	/**
	 * Returns the length of USSD code.
	 * @return the USSD code length.
	 */
	public int getUSSDCodeLength() {
		return nativeGetUSSDCodeLength(nativeContext);
	}

	/**
	 * Sets whether or not USSD code will be extracted from the OCR text if the prefix is missing.
	 * @param newValue true to allow no prefix expression.
	 */
	public void setAllowNoPrefix(boolean newValue) {
		nativeSetAllowNoPrefix(nativeContext, newValue);
	}

	/**
	 * Returns whether or not USSD code will be extracted from the OCR text if the prefix is missing.
	 * @return true if no prefix expression is allowed.
	 */
	public boolean getAllowNoPrefix() {
		return nativeGetAllowNoPrefix(nativeContext);
	}

	/**
	 * Sets whether USSD returned by parser should have prefix trimmed from it.
	 * @param newValue true to return USSD code without prefix, false with prefix.
	 */
	public void setReturnCodeWithoutPrefix(boolean newValue) {
		nativeSetReturnCodeWithoutPrefix(nativeContext, newValue);
	}

	/**
	 * Returns whether USSD code returned from parser will have prefix part trimmed or not.
	 * @return true if returned code has no prefix, false if returned code contains prefix.
	 */
	public boolean getReturnCodeWithoutPrefix() {
		return nativeGetReturnCodeWithoutPrefix(nativeContext);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: base state, prefix string, code
	 * length, allow-no-prefix as int, trim flag as byte.
	 */
	private TopUpParserSettings(Parcel in) {
		super();
		nativeContext = nativeConstruct();
		super.readFromParcel(in);
		nativeSetPrefixString(nativeContext, in.readString());
		nativeSetUSSDCodeLength(nativeContext, in.readInt());
		// Written as an int by writeToParcel, so it must be read as an int here; reading a byte
		// would shift every later field.
		nativeSetAllowNoPrefix(nativeContext, in.readInt() == 1);
		nativeSetReturnCodeWithoutPrefix(nativeContext, in.readByte() == 1);
	}

	/**
	 * Field order and types must stay in step with the Parcel constructor.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		out.writeString(nativeGetPrefixString(nativeContext));
		out.writeInt(nativeGetUSSDCodeLength(nativeContext));
		// Stored as an int while the next flag is a byte; both sides must keep these widths.
		out.writeInt(nativeGetAllowNoPrefix(nativeContext) ? 1 : 0);
		out.writeByte(nativeGetReturnCodeWithoutPrefix(nativeContext) ? (byte)1 : (byte)0);
	}

	private static native long nativeConstruct();

	private static native void nativeSetPreset(long nativeContext, int topupPrefix);

	public static native void nativeSetPrefixString(long nativeContext, String prefixString);

	public static native String nativeGetPrefixString(long nativeContext);

	public static native void nativeSetUSSDCodeLength(long nativeContext, int newLength);

	public static native int nativeGetUSSDCodeLength(long nativeContext);

	public static native void nativeSetAllowNoPrefix(long nativeContext, boolean newValue);

	public static native boolean nativeGetAllowNoPrefix(long nativeContext);

	public static native void nativeSetReturnCodeWithoutPrefix(long nativeContext, boolean newValue);

	public static native boolean nativeGetReturnCodeWithoutPrefix(long nativeContext);
}
