/*
 * Device kind sent in the identify body; ANDROID is its only value.
 */
package com.calvofen.sdk.authent.models;

public enum DeviceType {
    ANDROID
}
