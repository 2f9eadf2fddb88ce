package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSettings;

/**
 * What the scanning engine is set up with: the app's licence key, the app's package name, the
 * id the app gives this installation, and the scan settings.
 */
public class EngineSetupParams {

    /**
     * Plain fields with no checks; any field left unset stays null.
     */
    public String appKey;

    public String packageName;

    public String externalId;

    public ScanSettings scanSettings;
}
