/*
 * Settings for joining a conference, built in steps: a Builder starts from the conference and
 * default values, each setter replaces one value and returns the builder so calls chain, and build
 * copies the current values into final fields read back through plain getters.
 */
package com.calvofen.sdk.services.builders;

import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;

/**
 * How to join a conference: as which kind of participant, with which local media, the conference
 * access token and the most videos to receive.
 */
public class ConferenceJoinOptions {
    private final Conference conference;
    private final ConferenceParticipantType conferenceParticipantType;
    private final Constraints constraints;
    private final String accessToken;
    private final Integer maxVideoForwarding;

    /**
     * Takes every value from the builder; only the Builder can call this private constructor.
     */
    private ConferenceJoinOptions(Builder builder) {
        conference = builder.conference;
        conferenceParticipantType = builder.conferenceParticipantType;
        constraints = builder.constraints;
        accessToken = builder.accessToken;
        maxVideoForwarding = builder.maxVideoForwarding;
    }

    public Conference getConference() {
        return conference;
    }

    public ConferenceParticipantType getConferenceParticipantType() {
        return conferenceParticipantType;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Null when no limit is asked for.
     */
    public Integer getMaxVideoForwarding() {
        return maxVideoForwarding;
    }

    /**
     * By default a NORMAL participant with the default constraints, no access token and no limit.
     */
    public static class Builder {
        /**
         * The conference is fixed when the builder is made; it is the only value with no setter
         * and no default.
         */
        private final Conference conference;
        private ConferenceParticipantType conferenceParticipantType = ConferenceParticipantType.NORMAL;
        private Constraints constraints = new Constraints();
        private String accessToken;
        private Integer maxVideoForwarding;

        public Builder(Conference conference) {
            this.conference = conference;
        }

        public Builder setConferenceParticipantType(ConferenceParticipantType conferenceParticipantType) {
            this.conferenceParticipantType = conferenceParticipantType;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        /**
         * Stored as accessToken and read back through getAccessToken.
         */
        public Builder setConferenceAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * Passing null clears a limit set earlier, back to no limit.
         */
        public Builder setMaxVideoForwarding(Integer maxVideoForwarding) {
            this.maxVideoForwarding = maxVideoForwarding;
            return this;
        }

        /**
         * Each call makes a new options object from the builder's values at that moment, so later
         * setter calls do not affect objects already built.
         */
        public ConferenceJoinOptions build() {
            return new ConferenceJoinOptions(this);
        }
    }
}
