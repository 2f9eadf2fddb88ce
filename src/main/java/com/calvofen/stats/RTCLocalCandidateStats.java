/*
 * Stats of a local candidate; it adds no fields to RTCStats.
 */
package com.calvofen.stats;

public class RTCLocalCandidateStats extends RTCStats {
}
