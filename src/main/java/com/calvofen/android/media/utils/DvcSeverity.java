package com.calvofen.android.media.utils;

/**
 * Severity of an alarm, from none known to worst: a higher ordinal is worse. The ordinal is what
 * telemetry sends, so the order must not change.
 */
public enum DvcSeverity {
    /**
     * Ordinal 0 means no severity is known; RED, ordinal 3, is the worst.
     */
    UNKNOWN,
    GREEN,
    AMBER,
    RED
}
