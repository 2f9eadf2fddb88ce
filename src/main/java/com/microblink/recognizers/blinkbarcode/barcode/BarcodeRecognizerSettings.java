/*
 * Wraps a settings object that lives in native code: the constructor obtains a handle from
 * nativeConstruct, and every public getter and setter forwards that handle to a matching static
 * native method, so no flag value is kept in a Java field. Parceling reads the current native
 * values and writes twelve flag bytes followed by the license key string. The parcel constructor
 * creates a new native object and sets the values on it in the same order. The write side and the
 * read side must therefore stay in step.
 */
package com.microblink.recognizers.blinkbarcode.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

/**
 * Each public accessor reads or writes the native object directly, so a value set through one
 * method is seen by the matching getter without any Java-side caching.
 */
public class BarcodeRecognizerSettings extends RecognizerSettings {
	
	/**
     * Public constructor for this subclass. Automatically sets up a handle.
     */
    public BarcodeRecognizerSettings() {
        // Every accessor below passes nativeHandle to native code, so any constructor must assign
        // it before anything else runs; the parcel constructor does the same as its first step.
        this.nativeHandle = nativeConstruct();
    }
    
    /*
     * Settings related methods
     */
    
    private native static long nativeConstruct();

    /**
     * Returns the value the native object holds now, not a copy taken at construction, so it
     * reflects any earlier setScanAztecCode call on this instance.
     */
    public boolean shouldScanAztecCode() {
        return nativeShouldScanAztecCode(nativeHandle);
    }

    public void setScanAztecCode(boolean scanAztecCode) {
        nativeSetScanAztecCode(nativeHandle, scanAztecCode);
    }

    public boolean shouldScanCode128() {
        return nativeShouldScanCode128(nativeHandle);
    }

    public void setScanCode128(boolean scanCode128) {
        nativeSetScanCode128(nativeHandle, scanCode128);
    }

    public boolean shouldScanCode39() {
        return nativeShouldScanCode39(nativeHandle);
    }

    public void setScanCode39(boolean scanCode39) {
        nativeSetScanCode39(nativeHandle, scanCode39);
    }

    public boolean shouldScanDataMatrixCode() {
        return nativeShouldScanDataMatrixCode(nativeHandle);
    }

    public void setScanDataMatrixCode(boolean scanDataMatrixCode) {
        nativeSetScanDataMatrixCode(nativeHandle, scanDataMatrixCode);
    }

    public boolean shouldScanEAN13Code() {
        return nativeShouldScanEAN13Code(nativeHandle);
    }

    public void setScanEAN13Code(boolean scanEAN13Code) {
        nativeSetScanEAN13Code(nativeHandle, scanEAN13Code);
    }

    public boolean shouldScanEAN8Code() {
        return nativeShouldScanEAN8Code(nativeHandle);
    }

    public void setScanEAN8Code(boolean scanEAN8Code) {
        nativeSetScanEAN8Code(nativeHandle, scanEAN8Code);
    }

    public boolean shouldScanITFCode() {
        return nativeShouldScanITFCode(nativeHandle);
    }

    public void setScanITFCode(boolean scanITFCode) {
        nativeSetScanITFCode(nativeHandle, scanITFCode);
    }

    public boolean shouldScanQRCode() {
        return nativeShouldScanQRCode(nativeHandle);
    }

    public void setScanQRCode(boolean scanQRCode) {
        nativeSetScanQRCode(nativeHandle, scanQRCode);
    }

    public boolean shouldScanUPCACode() {
        return nativeShouldScanUPCACode(nativeHandle);
    }

    public void setScanUPCACode(boolean scanUPCACode) {
        nativeSetScanUPCACode(nativeHandle, scanUPCACode);
    }

    public boolean shouldScanUPCECode() {
        return nativeShouldScanUPCECode(nativeHandle);
    }

    public void setScanUPCECode(boolean scanUPCECode) {
        nativeSetScanUPCECode(nativeHandle, scanUPCECode);
    }
    
    /**
     * Call this method if you wish to scan barcodes that appear with
     * inverted colors.
     */
    public void setInverseScanning(boolean inverseScanning) {
        // The flag is stored only in the native object; isInverseScanMode reads it back from there
        // and writeToParcel copies it as the first byte.
        nativeSetInverseScanning(nativeHandle, inverseScanning);
    }
    
    /**
     * @return true if this recognizer is set up to do inverse scan of
     * barcodes.
     * To change this value, use setInverseScanning method of this class.
     */
    public boolean isInverseScanMode() {
        return nativeIsInverseScanMode(nativeHandle);
    }

    /**
     * Set this to true if you wish to scan thoroughly.
     */
    public void setSlowThoroughScan(boolean slowThoroughScan) {
        // Stored natively like the other flags; writeToParcel sends it as the second byte, right
        // after the inverse-scanning flag.
        nativeSetSlowThoroughScan(nativeHandle, slowThoroughScan);
    }
    
    /**
     * @return true if SlowThoroughScan mode is turned on
     */
    public boolean isSlowThoroughScan() {
        return nativeIsSlowThoroughScan(nativeHandle);
    }
    
    /**
     * Sets the license key that allows you to use Barcode recognizer.
     * @param licenseKey string representing license key
     */
    public void setLicenseKey(String licenseKey) {
        // The string is handed to native code unchanged; whether the key is valid is not checked
        // here.
        nativeSetLicenseKey(nativeHandle, licenseKey);
    }
    
    /**
     * Gets license key that is currently set to recognize. This method does not
     * check if license key allows the recognizer to run or not, it simply
     * returns whatever is set via {@link #setLicenseKey(String)} method.
     * @return license key currently set
     */
    public String getLicenseKey() {
        // Reads the key back from the native object, so it returns whatever was last passed to
        // setLicenseKey or restored from a parcel.
        return nativeGetLicenseKey(nativeHandle);
    }
    
    // Native accessors working on the settings handle
    
    private native static void nativeSetInverseScanning(long handle, boolean inverseScanning);
    
    /**
     * These methods are static and take the handle explicitly, so the parcel code can call them
     * directly on a freshly constructed handle without going through the public methods.
     */
    private native static boolean nativeIsInverseScanMode(long handle);
    
    private native static void nativeSetSlowThoroughScan(long handle, boolean slowThoroughScan);
    
    private native static boolean nativeIsSlowThoroughScan(long handle);
    
    private native static boolean nativeShouldScanAztecCode(long handle);

    private native static void nativeSetScanAztecCode(long handle, boolean scanAztecCode);

    private native static boolean nativeShouldScanCode128(long handle);

    private native static void nativeSetScanCode128(long handle, boolean scanCode128);

    private native static boolean nativeShouldScanCode39(long handle);

    private native static void nativeSetScanCode39(long handle, boolean scanCode39);

    private native static boolean nativeShouldScanDataMatrixCode(long handle);

    private native static void nativeSetScanDataMatrixCode(long handle, boolean scanDataMatrixCode);

    private native static boolean nativeShouldScanEAN13Code(long handle);

    private native static void nativeSetScanEAN13Code(long handle, boolean scanEAN13Code);

    private native static boolean nativeShouldScanEAN8Code(long handle);

    private native static void nativeSetScanEAN8Code(long handle, boolean scanEAN8Code);

    private native static boolean nativeShouldScanITFCode(long handle);

    private native static void nativeSetScanITFCode(long handle, boolean scanITFCode);

    private native static boolean nativeShouldScanQRCode(long handle);

    private native static void nativeSetScanQRCode(long handle, boolean scanQRCode);

    private native static boolean nativeShouldScanUPCACode(long handle);

    private native static void nativeSetScanUPCACode(long handle, boolean scanUPCACode);

    private native static boolean nativeShouldScanUPCECode(long handle);

    private native static void nativeSetScanUPCECode(long handle, boolean scanUPCECode);
    
    private native static void nativeSetLicenseKey(long handle, String licenseKey);

    private native static String nativeGetLicenseKey(long handle);
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each flag becomes one byte, 1 for true and 0 for false, in a fixed order. For example,
		// with only QR enabled the bytes are 0,0,0,0,0,0,0,0,0,1,0,0, because QR is the tenth
		// flag. Adding or reordering a flag here requires the same change in the parcel
		// constructor.
		dest.writeByte(nativeIsInverseScanMode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeIsSlowThoroughScan(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanAztecCode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanCode128(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanCode39(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanDataMatrixCode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanEAN13Code(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanEAN8Code(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanITFCode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanQRCode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanUPCACode(nativeHandle) ? (byte) 1 : 0);
		dest.writeByte(nativeShouldScanUPCECode(nativeHandle) ? (byte) 1 : 0);
		// The key is written after all twelve flag bytes and is read back last. writeString also
		// accepts null.
		dest.writeString(nativeGetLicenseKey(nativeHandle));

	}

	/**
	 * Reached only through CREATOR. It builds a new native object and replays the parcelled values
	 * onto it, so the result does not share the writer's handle.
	 */
	private BarcodeRecognizerSettings(Parcel in) {
		nativeHandle = nativeConstruct();
		
		// Only a byte equal to 1 counts as true; any other value reads as false. Each readByte
		// consumes one byte, so the order of these lines is the wire order and must match
		// writeToParcel.
		nativeSetInverseScanning(nativeHandle, in.readByte() == 1);
		nativeSetSlowThoroughScan(nativeHandle, in.readByte() == 1);
		nativeSetScanAztecCode(nativeHandle, in.readByte() == 1);
		nativeSetScanCode128(nativeHandle, in.readByte() == 1);
		nativeSetScanCode39(nativeHandle, in.readByte() == 1);
		nativeSetScanDataMatrixCode(nativeHandle, in.readByte() == 1);
		nativeSetScanEAN13Code(nativeHandle, in.readByte() == 1);
		nativeSetScanEAN8Code(nativeHandle, in.readByte() == 1);
		nativeSetScanITFCode(nativeHandle, in.readByte() == 1);
		nativeSetScanQRCode(nativeHandle, in.readByte() == 1);
		nativeSetScanUPCACode(nativeHandle, in.readByte() == 1);
		nativeSetScanUPCECode(nativeHandle, in.readByte() == 1);
		// The key is passed on exactly as read, including a null that was written as null.
		nativeSetLicenseKey(nativeHandle, in.readString());
	}
	
	/**
	 * Android looks up this static field to rebuild instances from a Parcel; createFromParcel
	 * delegates to the private constructor above.
	 */
	public static final Parcelable.Creator<BarcodeRecognizerSettings> CREATOR = new Parcelable.Creator<BarcodeRecognizerSettings>() {
		public BarcodeRecognizerSettings createFromParcel(Parcel in) {
			return new BarcodeRecognizerSettings(in);
		}

		// Returns an array of the requested size with every element null, as the Creator contract
		// expects.
		public BarcodeRecognizerSettings[] newArray(int size) {
			return new BarcodeRecognizerSettings[size];
		}
	};
}
