/*
 * Outbound RTP stats, adding the count of bytes sent.
 */
package com.calvofen.stats;

public class RTCOutboundRTPStats extends RTCStats {
    public long bytesSent;
}
