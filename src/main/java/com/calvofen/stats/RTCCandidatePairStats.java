/*
 * Candidate-pair stats entry, a distinct type with no members beyond RTCStats.
 */
package com.calvofen.stats;

public class RTCCandidatePairStats extends RTCStats {
}
