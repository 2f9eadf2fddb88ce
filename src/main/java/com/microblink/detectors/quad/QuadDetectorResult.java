/*
 * Adds a detected quadrilateral's top, right and bottom edges to a detector result. The edges are
 * parcelled after the base fields and read back in the same order.
 */
package com.microblink.detectors.quad;

import android.os.Parcel;

import com.microblink.detectors.DetectorResult;

import java.util.Arrays;

/**
 * Result of detectors that find a quadrilateral, given by its top, right and bottom edges.
 */
public abstract class QuadDetectorResult extends DetectorResult {

    private float[] topEdge;

    private float[] rightEdge;

    private float[] bottomEdge;

    protected QuadDetectorResult(int detectionCode, int orientation, float[] topEdge, float[] rightEdge, float[] bottomEdge) {
        // The quad is kept only as edges, so the base's raw points stay null, and the parcel
        // carries them as a null array.
        super(detectionCode, orientation, null);
        this.topEdge = topEdge;
        this.rightEdge = rightEdge;
        this.bottomEdge = bottomEdge;
    }

    protected QuadDetectorResult(Parcel in) {
        // The base fields come first in the parcel, as writeToParcel writes them, so super must
        // read before the edges.
        super(in);
        topEdge = in.createFloatArray();
        rightEdge = in.createFloatArray();
        bottomEdge = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(topEdge);
        dest.writeFloatArray(rightEdge);
        dest.writeFloatArray(bottomEdge);
    }

    @Override
    public String toString() {
        return super.toString() + "; Top edge: " + Arrays.toString(topEdge) + "; Right edge: "
                + Arrays.toString(rightEdge) + "; Bottom edge: " + Arrays.toString(bottomEdge);
    }
}
