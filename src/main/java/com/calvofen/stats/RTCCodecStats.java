/*
 * Codec stats entry, a distinct type with no members beyond RTCStats.
 */
package com.calvofen.stats;

public class RTCCodecStats extends RTCStats {
}
