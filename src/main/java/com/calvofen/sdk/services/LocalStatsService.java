/*
 * Collects media statistics for each participant and turns conference alarm states into a quality
 * score. startAutoFetch passes this Runnable and NEXT_LOOP_FETCH_MS to a LocalStatsHandler. Each
 * run reads the current conference and pulls media stats for each participant. It folds those
 * stats into info objects cached by conference and participant, then posts a LocalStatsEvent.
 * Separately, ConferenceStats events for the current conference arrive on the main thread. The
 * higher of the two network alarm severities is mapped to a 0 to 5 score and posted as
 * QualityIndicators.
 */
package com.calvofen.sdk.services;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.json.ConferenceStats;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.localstats.LocalStatsHandler;
import com.calvofen.sdk.services.localstats.LocalStatsParticipantInfo;
import com.calvofen.sdk.services.localstats.events.LocalStatsEvent;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalStatsService extends AbstractCalvofenService implements Runnable
{
    public static final int NEXT_LOOP_FETCH_MS = 5000;

    /**
     * Two-level cache from conference id to participant id to accumulated info. Entries are
     * created on first lookup and nothing here removes them, so it grows with every conference and
     * participant seen.
     */
    private HashMap<String, HashMap<String, LocalStatsParticipantInfo>> mConferencesHolder = new HashMap<>();

    /**
     * Set only while auto-fetch is running. Start and stop use it as the on/off flag, so a second
     * start returns false and leaves the running handler alone.
     */
    private LocalStatsHandler mHandler = null;

    //public and exposed methods

    /**
     * Create a local stats service
     */
    public LocalStatsService(SdkEnvironmentHolder holder)
    {
        super(holder);
        // Registration is what lets onEvent receive ConferenceStats posts.
        registerEventBus();
    }

    /**
     * Retrieve the stats informations for a given participant
     *
     * @param conferenceId the conference id
     * @param participantId the participant id
     * @return the informations for the participant
     */
    public LocalStatsParticipantInfo getParticipantInfo(String conferenceId, String participantId)
    {
        // Creates the conference map and the participant entry on demand, so this never returns
        // null. Repeated calls return the same instance, which run keeps adding to.
        HashMap<String, LocalStatsParticipantInfo> conference = getParticipantStatsHolder(conferenceId);
        LocalStatsParticipantInfo info = conference.get(participantId);
        if(null == info)
        {
            info = new LocalStatsParticipantInfo(participantId);
            conference.put(participantId, info);
        }
        return info;
    }

    /**
     * Retrieve the LocalStats object for a given participant. Can return null if none is available.
     *
     * @param participantId the particpant id to fetch for
     * @return the LocalStats object. Do not abuse the calls
     */
    public LocalStats getLocalStats(String participantId)
    {
        if(null == participantId)
            return null;

        // Returns null when there is no media engine. Otherwise it wraps a fresh query of the
        // engine's stats, so each call hits the media layer again.
        MediaSDK media = CalvofenSDK.mediaDevice().getMedia();
        return null != media ? new LocalStats(media.getMediaStats(participantId)) : null;
    }

    public boolean startAutoFetch()
    {
        if(null == mHandler)
        {
            mHandler = new LocalStatsHandler(this, NEXT_LOOP_FETCH_MS);
            mHandler.startAutoFetch();
            return true;
        }

        return false;
    }
    
    public boolean stopAutoFetch()
    {
        if(null != mHandler)
        {
            // The handler is stopped before the reference is dropped, because once the field is
            // null this service can no longer reach it.
            mHandler.stopAutoFetch();
            mHandler = null;
            return true;
        }
        return false;
    }

    //private and internal part

    @Override
    public void run()
    {
        List<LocalStats> stats = new ArrayList<>();
        Conference conference = CalvofenSDK.conference().getConference();
        // With no current conference nothing is posted, not even an empty event.
        if(null != conference) {
            List<Participant> participants = conference.getParticipants();
            for (int i = 0; i < participants.size(); ++i) {
                Participant participant = participants.get(i);
                // stat can be null when the participant id or the media engine is missing. That
                // null is still passed to addFromLocalStats and added to the list, so the list has
                // one slot per participant in order.
                LocalStats stat = getLocalStats(participant.getId());
                getParticipantInfo(conference.getId(), participant.getId()).addFromLocalStats(stat);
                stats.add(stat);
            }
            getEventBus().post(new LocalStatsEvent(stats));
        }
    }

    /**
     * Retrieve the holder for the given conference id
     *
     * @param conferenceId the conference id to find in the hashmap
     * @return the current particpant holder
     */
    private HashMap<String, LocalStatsParticipantInfo> getParticipantStatsHolder(String conferenceId)
    {
        HashMap<String, LocalStatsParticipantInfo> conference = mConferencesHolder.get(conferenceId);
        if(null == conference)
        {
            conference = new HashMap<>();
            mConferencesHolder.put(conferenceId, conference);
        }

        return conference;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStats event) {
        String conferenceId = CalvofenSDK.conference().getConferenceId();
        // The event's id is checked for null first, so equals is called only on a non-null id.
        // Stats for any other conference are dropped.
        if (null == event.getConference_id() || !event.getConference_id().equals(conferenceId))
            return;
        // The score stays 0 when the conference service reports no alarm map.
        float result = 0f;

        HashMap<DvcAlarm, DvcSeverity> alarms = CalvofenSDK.conference().getAlarmsStatus();
        if (null != alarms) {
            // A missing alarm entry counts as UNKNOWN, so both severities are always non-null.
            DvcSeverity down = Opt.of(alarms.get(DvcAlarm.NETWORK_DOWN)).or(DvcSeverity.UNKNOWN);
            DvcSeverity up = Opt.of(alarms.get(DvcAlarm.NETWORK_UP)).or(DvcSeverity.UNKNOWN);
            // Keeps the severity declared later in DvcSeverity. When both are equal, down is used,
            // which is the same constant.
            DvcSeverity selected = up.ordinal() > down.ordinal()
                    ? up : down;
            result = mosFromSeverity(selected);
        }

        getEventBus().post(new QualityIndicators(result));
    }

    /**
     * Maps a severity to a score from 0 to 5: UNKNOWN gives 0, RED 1, AMBER 3 and GREEN 5. Any
     * constant not listed reaches default and falls through to UNKNOWN's 0.
     */
    private float mosFromSeverity(DvcSeverity severity) {
        switch (severity) {
            default:
            case UNKNOWN:
                return 0f;
            case RED:
                return 1f;
            case AMBER:
                return 3f;
            case GREEN:
                return 5f;
        }
    }
}
