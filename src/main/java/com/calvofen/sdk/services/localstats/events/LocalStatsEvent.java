package com.calvofen.sdk.services.localstats.events;

import com.calvofen.stats.LocalStats;

import java.util.List;

/**
 * The local stats of the current conference's participants; an entry is null for a participant
 * whose stats could not be had.
 */
public class LocalStatsEvent {
    /**
     * There is one entry per participant, and consumers must skip null entries.
     */
    public final List<LocalStats> stats;

    public LocalStatsEvent(List<LocalStats> stats) {
        this.stats = stats;
    }
}
