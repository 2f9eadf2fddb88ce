package com.belritra.barcodepicker;

import com.belritra.recognition.BarcodeScannerSettings;

/**
 * Settings of a scan session.
 */
public class ScanSettings {

    /**
     * Kept as given, not copied, so later changes to these settings show through the getter.
     */
    private final BarcodeScannerSettings barcodeScannerSettings;

    public ScanSettings(BarcodeScannerSettings barcodeScannerSettings) {
        this.barcodeScannerSettings = barcodeScannerSettings;
    }

    /**
     * @return the settings of the barcode scanner of the recognition library
     */
    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return barcodeScannerSettings;
    }
}
