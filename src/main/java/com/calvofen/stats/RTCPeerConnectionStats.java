/*
 * Stats of a peer connection; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCPeerConnectionStats extends RTCStats {
}
