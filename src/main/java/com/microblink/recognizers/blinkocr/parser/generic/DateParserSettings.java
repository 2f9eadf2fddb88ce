package com.microblink.recognizers.blinkocr.parser.generic;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;

/**
 * Class used to initialize date parser by setting which date forms will be accepted.
 */
public class DateParserSettings extends OcrParserSettings {

    /**
     * Available date formats to be matched in raw OCR text. Use one or select those you want
     * to be checked for.
     */
    public enum DateFormat {

        /**
         * Numeric date in format DD/MM/YYYY. For example: "31.01.2015"
         */
        DATE_FORMAT_DDMMYYYY,

        /**
         * Numeric date in format DD/MM/YY. For example: "31.01.15"
         */
        DATE_FORMAT_DDMMYY,

        /**
         * Numeric date in format MM/DD/YYYY. For example: "01.31.2015"
         */
        DATE_FORMAT_MMDDYYYY,

        /**
         * Numeric date in format MM/DD/YY. For example: "01.31.15"
         */
        DATE_FORMAT_MMDDYY,

        /**
         * Numeric date in format YYYY/MM/DD. For example: "2015.01.31"
         */
        DATE_FORMAT_YYYYMMDD,

        /**
         * Numeric date in format YY/MM/DD. For example: "15.01.31"
         */
        DATE_FORMAT_YYMMDD,

        /**
         * Textual date in format DD month YYYY. For example: "31 January 2015"
         */
        DATE_FORMAT_DDMONTHYYYY,

        /**
         * Textual date in format DD month YY. For example: "31 January 15"
         */
        DATE_FORMAT_DDMONTHYY,

        /**
         * Textual date in format month DD YYYY. For example: "January 31 2015"
         */
        DATE_FORMAT_MONTHDDYYYY,

        /**
         * Textual date in format month DD YY. For example: "January 31 15"
         */
        DATE_FORMAT_MONTHDDYY,

        /**
         * Textual date in format YYYY month DD. For example: "2015 January 31"
         */
        DATE_FORMAT_YYYYMONTHDD,

        /**
         * Textual date in format YY month DD. For example: "15 January 31"
         */
        DATE_FORMAT_YYMONTHDD
    }

    public DateParserSettings() {
        super();
        nativeContext = nativeConstruct();
    }

    /**
     * Sets date formats to be accepted by the date parser.
     *
     * @param acceptedDateFormats values defined in {@link DateFormat}; null is treated as an empty array
     */
    public void setDateFormats(final DateFormat[] acceptedDateFormats) {
        int[] formats;
        // A null array becomes an empty format list, which clears every accepted format.
        if (acceptedDateFormats == null) {
            formats = new int[0];
        } else {
            formats = new int[acceptedDateFormats.length];
        }
        for (int i = 0; i < formats.length; ++i) {
            // Formats cross into native code as enum ordinals, so reordering or inserting
            // DateFormat constants changes which format each stored number means.
            formats[i] = acceptedDateFormats[i].ordinal();
        }
        nativeSetDateFormats(nativeContext, formats);
    }

    /**
     * Returns a list of currently allowed date formats.
     *
     * @return A list of allowed {@link DateFormat}s.
     */
    public DateFormat[] getDateFormats() {
        int[] formats = nativeGetDateFormats(nativeContext);
        DateFormat[] result = new DateFormat[formats.length];
        for (int i = 0; i < formats.length; i++) {
            // Maps native ordinals back to constants; an ordinal beyond the enum's range throws
            // ArrayIndexOutOfBoundsException.
            result[i] = DateFormat.values()[formats[i]];
        }
        return result;
    }

    /**
     * Set date separator characters to be accepted.
     *
     * @param dateSeparatorChars Array of accepted date separator characters; null is treated as an empty array
     */
    public void setDateSeparatorChars(char[] dateSeparatorChars) {
        if (dateSeparatorChars == null) {
            // Null is passed on as an empty array so native code never receives null.
            nativeSetDateSeparatorChars(nativeContext, new char[0]);
        } else {
            nativeSetDateSeparatorChars(nativeContext, dateSeparatorChars);
        }
    }

    /**
     * Returns a list of currently allowed date separator characters.
     *
     * @return A list of allowed characters used to separate month, day and year within the date string.
     */
    public char[] getDateSeparatorChars() {
        return nativeGetDateSeparatorChars(nativeContext);
    }

    //***********************************
    //***PARCELABLE INTERFACE REGION***
    //***********************************

    public static final Parcelable.Creator<DateParserSettings> CREATOR = new Parcelable.Creator<DateParserSettings>() {

        @Override
        public DateParserSettings createFromParcel(Parcel source) {
            return new DateParserSettings(source);
        }

        @Override
        public DateParserSettings[] newArray(int size) {
            return new DateParserSettings[size];
        }
    };

    private DateParserSettings(Parcel source) {
        super();
        nativeContext = nativeConstruct();
        // The length is read first to size the array that readIntArray fills, matching the
        // writeInt before writeIntArray on the write side.
        int len = source.readInt();
        int[] dateFormats = new int[len];
        source.readIntArray(dateFormats);
        nativeSetDateFormats(nativeContext, dateFormats);

        // The separators follow the same length-then-array layout as the formats.
        len = source.readInt();
        char[] separators = new char[len];
        source.readCharArray(separators);
        nativeSetDateSeparatorChars(nativeContext, separators);

        // Here the base fields are read last, the reverse of the other parser settings, because
        // writeToParcel writes them last.
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] dateFormats = nativeGetDateFormats(nativeContext);
        char[] separators = nativeGetDateSeparatorChars(nativeContext);

        dest.writeInt(dateFormats.length);
        // Writes formats and separators before the base fields; the parcel constructor depends on
        // this order.
        dest.writeIntArray(dateFormats);
        dest.writeInt(separators.length);
        dest.writeCharArray(separators);

        super.writeToParcel(dest, flags);
    }

    //**************************
    //***NATIVE LIBRARY REGION***
    //**************************

    private static native long nativeConstruct();
    private static native void nativeSetDateFormats(long nativeContext, int[] formats);
    private static native int[] nativeGetDateFormats(long nativeContext);
    private static native void nativeSetDateSeparatorChars(long nativeContext, char[] separators);
    private static native char[] nativeGetDateSeparatorChars(long nativeContext);
}
