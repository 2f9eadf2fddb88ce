/*
 * Stats of a media stream track; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCMediaStreamTrackStats extends RTCStats {
}
