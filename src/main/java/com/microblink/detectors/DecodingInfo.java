/*
 * Describes one part of a detected document to decode and mirrors it in a native object, which the
 * constructor creates from the same values. Parcelling writes the rectangle, the fields value and
 * the name. Reading them back goes through the constructor, so each unparcelled copy gets a native
 * object of its own, and the handle itself is never parcelled.
 */
package com.microblink.detectors;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.geometry.Rectangle;
import com.microblink.secured.NativeLibraryLoader;

/**
 * Tells which part of a detected document to decode: its position relative to the detection, the
 * fields to decode there and the name under which the decoded part is known.
 */
public class DecodingInfo implements Parcelable {

    private final Rectangle position;

    private final int fieldsToDecode;

    private final String name;

    private final long nativeContext;

    public DecodingInfo(Rectangle position, int fieldsToDecode, String name) {
        // nativeConstruct below needs the library, so it is loaded before any native call.
        NativeLibraryLoader.ensureLoaded();
        this.position = position;
        this.fieldsToDecode = fieldsToDecode;
        this.name = name;
        nativeContext = nativeConstruct(position.getX(), position.getY(), position.getWidth(),
                position.getHeight(), fieldsToDecode, name);
    }

    /**
     * @return handle of the native decoding info
     */
    public long getNativeContext() {
        return nativeContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order x, y, width, height, fields, name must match the reads in
        // createFromParcel.
        dest.writeFloat(position.getX());
        dest.writeFloat(position.getY());
        dest.writeFloat(position.getWidth());
        dest.writeFloat(position.getHeight());
        dest.writeInt(fieldsToDecode);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<DecodingInfo> CREATOR = new Parcelable.Creator<DecodingInfo>() {
        @Override
        public DecodingInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill x, y, width and
            // height in the order they were written.
            Rectangle position = new Rectangle(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
            return new DecodingInfo(position, in.readInt(), in.readString());
        }

        @Override
        public DecodingInfo[] newArray(int size) {
            return new DecodingInfo[size];
        }
    };

    private static native long nativeConstruct(float x, float y, float width, float height, int fieldsToDecode, String name);
}
