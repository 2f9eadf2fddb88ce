/*
 * Remote inbound RTP stats; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCRemoteInboundRTPStats extends RTCStats {
}
