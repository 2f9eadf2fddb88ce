/*
 * Stats of a stream; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCStreamStats extends RTCStats {
}
