package com.calvofen.sdk.services.localstats;

import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The local stats fetched for one participant of a conference, oldest first.
 */
public class LocalStatsParticipantInfo {
    private final String participantId;
    /**
     * This list is guarded by this object's lock. It only grows and is never cleared.
     */
    private final List<LocalStats> localStats = new ArrayList<>();

    public LocalStatsParticipantInfo(String participantId) {
        this.participantId = participantId;
    }

    /**
     * A fetch that gave no stats (null) adds nothing.
     */
    public synchronized void addFromLocalStats(LocalStats stats) {
        if (null != stats) localStats.add(stats);
    }

    public String getParticipantId() {
        return participantId;
    }

    /**
     * This returns a copy, so callers can iterate over it while fetches keep adding.
     */
    public synchronized List<LocalStats> getLocalStats() {
        return new ArrayList<>(localStats);
    }
}
