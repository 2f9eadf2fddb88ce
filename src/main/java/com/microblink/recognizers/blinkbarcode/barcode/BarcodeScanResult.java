package com.microblink.recognizers.blinkbarcode.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.blinkbarcode.BarcodeType;
import com.microblink.results.barcode.BarcodeDetailedData;

/**
 * Class containing all results obtained from scanning certain barcode codes.
 */
public class BarcodeScanResult extends BaseRecognitionResult {
	
    public BarcodeScanResult(long nativeHandle, boolean ownsNativeHandle, boolean multiSideResult) {
		super(nativeHandle, ownsNativeHandle, multiSideResult);
	}

	/**
     * Get the type of barcode.
     */
	public BarcodeType getBarcodeType() {
		// Missing BarcodeFormat falls back to 0, the first BarcodeType constant. Values at or past
		// the enum length map to NONE, so the native format codes must follow the order of
		// BarcodeType.
		int barcodeFormat = getResultHolder().getInt("BarcodeFormat", 0);
		if (barcodeFormat < BarcodeType.values().length) {
			return BarcodeType.values()[barcodeFormat];
		} else {
			return BarcodeType.NONE;
		}
	}

	/**
	 * Get the String data from the barcode.
	 */
	public String getStringData() {
		return getResultHolder().getString("BarcodeData");
	}
	
    /**
     * Get the extended String data from the barcode.
     */
	public String getExtendedStringData() {
		return getResultHolder().getString("BarcodeExtendedData");
	}
	
	/**
	 * Get the detailed data from the barcode.
	 * 
	 *@see getStringData().
	 */
	public BarcodeDetailedData getRawData() {
		// Throws ClassCastException if the stored parcelable under RawBarcodeData is of
		// another type; a missing entry gives whatever getParcelable returns for it.
		return getResultHolder().getParcelable("RawBarcodeData");
	}
	
	/**
	 * Get the extended detailed data from the barcode.
	 * 
	 * @see getExtendedStringData()
	 */
	public BarcodeDetailedData getExtendedRawData() {
		return getResultHolder().getParcelable("RawBarcodeExtendedData");
	}
	
	/**
	 * toString method gives the barcode string, which can be used as proper alias in case the output is meant for humans.
	 */
	public String toString() {
		// May return null when no BarcodeData string is stored, since it returns getStringData
		// unchanged.
		return getStringData();
	}

	/**
	 * All result data is restored by the superclass; this class adds no parcelled fields of its
	 * own.
	 */
	protected BarcodeScanResult(Parcel in) {
		super(in);
	}
	

	@Override
	public String getTitle() {
		return "Barcode scan result";
	}

	public static final Parcelable.Creator<BarcodeScanResult> CREATOR = new Parcelable.Creator<BarcodeScanResult>() {
		public BarcodeScanResult createFromParcel(Parcel in) {
			return new BarcodeScanResult(in);
		}

		public BarcodeScanResult[] newArray(int size) {
			return new BarcodeScanResult[size];
		}
	};
}
