/*
 * Stats of a remote candidate; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCRemoteCandidateStats extends RTCStats {
}
