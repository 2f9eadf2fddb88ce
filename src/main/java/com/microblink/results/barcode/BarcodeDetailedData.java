/*
 * Holds the raw bytes read from a barcode and parcels them as one byte array.
 */
package com.microblink.results.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The raw bytes read from a barcode.
 */
public class BarcodeDetailedData implements Parcelable {

    private final byte[] allData;

    public BarcodeDetailedData(byte[] allData) {
        this.allData = allData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array is written with its own marker, and createByteArray reads it back as null,
        // so null survives the round trip.
        dest.writeByteArray(allData);
    }

    public static final Parcelable.Creator<BarcodeDetailedData> CREATOR = new Parcelable.Creator<BarcodeDetailedData>() {
        @Override
        public BarcodeDetailedData createFromParcel(Parcel in) {
            return new BarcodeDetailedData(in.createByteArray());
        }

        @Override
        public BarcodeDetailedData[] newArray(int size) {
            return new BarcodeDetailedData[size];
        }
    };
}
