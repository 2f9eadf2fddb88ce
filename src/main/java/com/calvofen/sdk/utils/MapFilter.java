/*
 * Tells whether one value meets a condition.
 */
package com.calvofen.sdk.utils;

public interface MapFilter<ORIGINAL> {
    boolean apply(ORIGINAL original);
}
