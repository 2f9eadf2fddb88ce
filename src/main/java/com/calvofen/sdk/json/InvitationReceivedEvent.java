/*
 * Invitation to a conference, built by Jackson from an InvitationReceivedEvent message with
 * unknown fields ignored. id() and type() read the conference either from the flat conferenceId or
 * from the nested conferenceInfo object. getInviter() merges the flat inviter fields with the
 * nested inviter object into a Participant whose id and info strings are never null.
 */
package com.calvofen.sdk.json;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.Conference;
import com.calvofen.sdk.models.v1.ConferenceType;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("InvitationReceivedEvent")
public class InvitationReceivedEvent extends Event {

    /**
     * Uses the flat conferenceId when it is non-empty, otherwise the nested conference's id, and
     * returns an empty string rather than null when neither is set.
     */
    public String id() {
        // Check if the conferenceId field is set
        if (!TextUtils.isEmpty(conferenceId)) return conferenceId;

        // Use the conference object to return conference id
        Conference conf = conference;
        if (null != conf) {
            String confId = conf.getConferenceId();
            if (null != confId) return confId;
        }

        // Default behavior
        return "";
    }

    /**
     * Without a nested conference or a type on it, the invitation counts as an SDK conference.
     */
    public ConferenceType type() {
        if (null != conference && null != conference.getConferenceType()) {
            return ConferenceType.fromId(conference.getConferenceType());
        } else {
            return ConferenceType.SDK_CONF;
        }
    }

    /**
     * Nested inviter object, whose userId key maps to participantId.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class ParticipantInviter {
        @JsonProperty("userId")
        public String participantId;

        public String externalName;

        public String externalId;

        public String externalAvatarUrl;

        public String nickName;

        public ParticipantInviter() {

        }

        /**
         * Sets nickName equal to externalName, so the name fallback in getInviter finds the same
         * value either way.
         */
        public ParticipantInviter(String participantId, String externalId, String externalAvatarUrl, String externalName) {
            this();
            this.participantId = participantId;
            this.externalId = externalId;
            this.externalAvatarUrl = externalAvatarUrl;
            this.externalName = externalName;
            this.nickName = externalName;
        }
    }

    @JsonProperty("userId")
    public String userId;

    @JsonProperty("participantId")
    public String participantId;

    @JsonProperty
    public String conferenceId;

    @JsonProperty("externalId")
    public String externalId;

    @JsonProperty("externalAvatarUrl")
    public String externalAvatarUrl;

    @JsonProperty("externalName")
    public String externalName;

    @JsonProperty("confAlias")
    public String conferenceAlias;

    @JsonProperty("confToken")
    public String conference_token;

    @JsonProperty("conferenceInfo")
    public Conference conference;

    public ParticipantInviter inviter;

    public InvitationReceivedEvent() {
    }

    /**
     * Each value comes from the flat fields first, and the nested inviter is consulted only for
     * values that are still empty; the id prefers participantId over userId. Example:
     * participantId null and userId "u1", with externalName "" and an inviter whose externalName
     * is null and nickName "Ann", gives id "u1" and name "Ann".
     */
    public Participant getInviter() {
        String participantId = Opt.of(this.participantId).or(userId);
        String externalId = Opt
                .of(this.externalId)
                .orNull();
        String externalAvatar = Opt
                .of(this.externalAvatarUrl)
                .orNull();
        String externalName = Opt
                .of(this.externalName)
                .orNull();

        if (null != inviter) {
            if (TextUtils.isEmpty(participantId)){
                participantId = Opt
                        .of(inviter.participantId)
                        .orNull();
            }

            if (TextUtils.isEmpty(externalId)) {
                externalId = Opt
                        .of(inviter.externalId)
                        .orNull();
            }

            // Only the name has a second fallback, nickName, and then an empty string.
            if (TextUtils.isEmpty(externalName)) {
                externalName = Opt
                        .of(inviter.externalName)
                        .or(Opt.of(inviter.nickName)
                                .or(""));
            }

            if (TextUtils.isEmpty(externalAvatar)) {
                externalAvatar = Opt
                        .of(inviter.externalAvatarUrl)
                        .orNull();
            }
        }

        // TextUtils.isEmpty covers both null and "", so after this pass none of the four values is
        // null.
        if (TextUtils.isEmpty(participantId)) participantId = "";
        if (TextUtils.isEmpty(externalId)) externalId = "";
        if (TextUtils.isEmpty(externalName)) externalName = "";
        if (TextUtils.isEmpty(externalAvatar)) externalAvatar = "";

        return new Participant(participantId, new ParticipantInfo(externalName, externalId, externalAvatar));
    }

    @Override
    public String getType() {
        // Same string as the JsonTypeName and its entry in Event's subtype table.
        return "InvitationReceivedEvent";
    }
}
