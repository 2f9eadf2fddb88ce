/*
 * Action run on one value, returning nothing.
 */
package com.calvofen.sdk.utils;

public interface Callback<ORIGINAL> {
    void apply(ORIGINAL original);
}
