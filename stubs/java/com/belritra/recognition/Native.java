/*
 * Stand-in for com.belritra.recognition.Native, the binding of the barcode picker's native
 * recognition library, which is not available here. It offers the members its callers use.
 * Its licence verification refuses every key with the status
 * SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_INVALID, and its recognition context has no licensed
 * feature. Rectangles and image descriptions are kept under handles; the sharpness check counts
 * the steps in luminance between neighbouring pixels of a region.
 */
package com.belritra.recognition;

import java.util.HashMap;
import java.util.Map;

public final class Native {

    private static final int SC_RECOGNITION_CONTEXT_STATUS_SUCCESS = 1;

    private static final int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_INVALID = 2;

    private static final int SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN = 256;

    private static final int SC_SDK_FEATURE_OCR = 4;

    private static final Map<Long, float[]> rectangles = new HashMap<Long, float[]>();

    private static final Map<Long, int[]> imageDescriptions = new HashMap<Long, int[]>();

    private static long lastHandle = 0;

    private Native() {
    }

    public static int SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get() {
        return SC_RECOGNITION_CONTEXT_STATUS_SUCCESS;
    }

    public static int SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN_get() {
        return SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN;
    }

    public static int SC_SDK_FEATURE_OCR_get() {
        return SC_SDK_FEATURE_OCR;
    }

    /**
     * No licence key is valid for this library: every key is refused.
     */
    public static int sc_verify_license_key_and_restrict_settings(String appKey, String packageName, String deviceModel,
                                                                  String externalId, long barcodeScannerSettings) {
        return SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_INVALID;
    }

    /**
     * @return SC_RECOGNITION_CONTEXT_STATUS_SUCCESS if the feature is licensed; no feature is
     */
    public static int sc_recognition_context_has_feature(long recognitionContext, int feature) {
        return SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN + feature;
    }

    public static String sc_context_status_flag_get_message(int status) {
        if (status == SC_RECOGNITION_CONTEXT_STATUS_SUCCESS) {
            return "Success.";
        }
        if (status == SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_INVALID) {
            return "The licence key is invalid.";
        }
        if (status >= SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN) {
            return "The licence does not include feature " + (status - SC_RECOGNITION_CONTEXT_STATUS_UNLICENSED_FEATURE_BEGIN) + ".";
        }
        return "Unknown status " + status + ".";
    }

    public static synchronized long sc_rectangle_f_make(float x, float y, float width, float height) {
        rectangles.put(++lastHandle, new float[] {x, y, width, height});
        return lastHandle;
    }

    public static synchronized void delete_ScRectangleF(long rectangle) {
        rectangles.remove(rectangle);
    }

    public static synchronized long sc_image_description_new(int width, int height) {
        imageDescriptions.put(++lastHandle, new int[] {width, height});
        return lastHandle;
    }

    /**
     * @return 1 if the region of the image (its luminance plane, one byte per pixel and row after
     *         row) has at least minSteps places where neighbouring pixels in a row differ by at
     *         least minStep, 0 otherwise
     */
    public static synchronized int sc_is_sharp(long imageDescription, byte[] data, long region, int minStep, int minSteps) {
        int[] size = imageDescriptions.get(imageDescription);
        float[] rectangle = rectangles.get(region);
        if (size == null || rectangle == null) {
            return 0;
        }
        int left = Math.max(0, (int) rectangle[0]);
        int top = Math.max(0, (int) rectangle[1]);
        int right = Math.min(size[0] - 1, (int) (rectangle[0] + rectangle[2]));
        int bottom = Math.min(size[1], (int) (rectangle[1] + rectangle[3]));
        int steps = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = y * size[0] + left; x < y * size[0] + right; x++) {
                if (Math.abs((data[x] & 0xff) - (data[x + 1] & 0xff)) >= minStep) {
                    steps++;
                }
            }
        }
        return steps >= minSteps ? 1 : 0;
    }
}
