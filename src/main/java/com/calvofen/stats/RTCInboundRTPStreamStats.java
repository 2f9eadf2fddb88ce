/*
 * Inbound RTP stream stats, adding the counters of bytes received and packets lost.
 */
package com.calvofen.stats;

public class RTCInboundRTPStreamStats extends RTCStats {
    public long bytesReceived;
    public long packetsLost;
}
