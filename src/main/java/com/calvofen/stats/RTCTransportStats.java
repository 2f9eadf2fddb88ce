/*
 * Stats of a transport; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCTransportStats extends RTCStats {
}
