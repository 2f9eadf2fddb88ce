/*
 * A Parcelable value pairing an integer key with an OcrFont, usable as a hash key. equals compares
 * both fields and hashCode hashes the same two. Parceling writes the key, then the font's ordinal
 * or -1 for null, and the Parcel constructor maps that back.
 */
package com.microblink.recognizers.blinkocr.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.results.ocr.OcrFont;

import java.util.Arrays;

public class BlinkOCRCharKey implements Parcelable {

    private int key;
    private OcrFont font;

    public BlinkOCRCharKey(int key, OcrFont font) {
        this.key = key;
        this.font = font;
    }

    public int getKey() {
        return key;
    }

    public OcrFont getFont() {
        return font;
    }

    @Override
    public int hashCode() {
        // Boxing both fields into an array lets a null font hash too. Because equals uses the same
        // fields, equal objects get equal hashes.
        return Arrays.hashCode(new Object[]{key, font});
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BlinkOCRCharKey other = (BlinkOCRCharKey) obj;
        return key == other.key && font == other.font;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        // -1 marks a null font. Because the ordinal is an index into OcrFont.values(), reordering
        // the enum constants changes what a parceled key reads back as.
        dest.writeInt(font == null ? -1 : font.ordinal());
    }

    private BlinkOCRCharKey(Parcel src) {
        key = src.readInt();
        int tmpFont = src.readInt();
        // Mirrors writeToParcel: -1 yields null, and any other value indexes OcrFont.values().
        font = tmpFont == -1 ? null : OcrFont.values()[tmpFont];
    }

    public static final Parcelable.Creator<BlinkOCRCharKey> CREATOR = new Parcelable.Creator<BlinkOCRCharKey>() {
        public BlinkOCRCharKey createFromParcel(Parcel in) {
            return new BlinkOCRCharKey(in);
        }

        public BlinkOCRCharKey[] newArray(int size) {
            return new BlinkOCRCharKey[size];
        }
    };
}
