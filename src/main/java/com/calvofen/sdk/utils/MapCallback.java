/*
 * Maps one value to another, as Opt.then uses it.
 */
package com.calvofen.sdk.utils;

public interface MapCallback<ORIGINAL, OUT> {
    OUT apply(ORIGINAL original);
}
