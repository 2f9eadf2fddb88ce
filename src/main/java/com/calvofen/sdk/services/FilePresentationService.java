/*
 * A service with no operations of its own, built only from the shared environment holder.
 */
package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.filePresentation()
 */
public class FilePresentationService extends AbstractCalvofenService {

    public FilePresentationService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
