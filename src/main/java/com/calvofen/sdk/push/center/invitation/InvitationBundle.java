/*
 * Holds an invitation's conference id and inviter and converts between two payload forms, an
 * Android Bundle and a string Map, using the same five keys: ConfId, UserId, DisplayName,
 * ExternalId and AvatarUrl. Both parsing constructors delegate to the field constructor, which
 * builds a ParticipantNotification with UNKNOWN status.
 */
package com.calvofen.sdk.push.center.invitation;

import android.os.Bundle;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.Map;

/**
 * Bundle class that contains the data of the invitation.
 * This class helps to manage the cross platform content between {@link #asBundle()} and {@link #asMap()}.
 */

public class InvitationBundle {

    public ParticipantNotification inviter;

    /**
     * May be null when the payload had no ConfId.
     */
    public String conferenceId;

    /**
     * A null userId becomes "", while a null name, external id or avatar stays null inside
     * ParticipantInfo.
     */
    public InvitationBundle(final String userId, final String userName, final String externalId, String conferenceId, String avatarUrl) {
        this.conferenceId = conferenceId;

        this.inviter = new ParticipantNotification(
            Opt.of(userId).or(""),
            new ParticipantInfo(
                Opt.of(userName).orNull(),
                Opt.of(externalId).orNull(),
                Opt.of(avatarUrl).orNull()
            ),
            ConferenceParticipantStatus.UNKNOWN
        );
    }

    /**
     * Missing keys read as null through the default argument.
     */
    public InvitationBundle(Bundle data) {
        this(
                data.getString("UserId", null),
                data.getString("DisplayName",null),
                data.getString("ExternalId",null),
                data.getString("ConfId",null),
                data.getString("AvatarUrl",null));
    }

    public InvitationBundle(Map<String, String> data) {
        this(
                get(data,"UserId"),
                get(data,"DisplayName"),
                get(data,"ExternalId"),
                get(data,"ConfId"),
                get(data,"AvatarUrl"));
    }

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    private static String get(Map<String, String> data, String key) {
        if (data.containsKey(key)) return data.get(key);
        return null;
    }

    /**
     * Null values are left out, so feeding the result back to the Map constructor reproduces the
     * same nulls.
     */
    public Map<String, String> asMap() {
        String inviterId = inviter.getId();
        String externalId = Opt.of(inviter.getInfo()).then(ParticipantInfo::getExternalId).orNull();
        String name = Opt.of(inviter.getInfo()).then(ParticipantInfo::getName).orNull();
        String avatarUrl = Opt.of(inviter.getInfo()).then(ParticipantInfo::getAvatarUrl).orNull();

        Map<String, String> data = new HashMap<>();
        if (null != conferenceId) {
            data.put("ConfId", conferenceId);
        }

        if (null != externalId) {
            data.put("ExternalId", externalId);
        }

        if (null != inviterId) {
            data.put("UserId", inviterId);
        }

        if (null != name) {
            data.put("DisplayName", name);
        }

        if (null != avatarUrl) {
            data.put("AvatarUrl", avatarUrl);
        }

        return data;
    }

    /**
     * Unlike asMap, writes all five keys even when a value is null.
     */
    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ConfId", conferenceId);
        bundle.putString("UserId", inviter.getId());
        bundle.putString("ExternalId", Opt.of(inviter.getInfo()).then(ParticipantInfo::getExternalId).orNull());
        bundle.putString("DisplayName", Opt.of(inviter.getInfo()).then(ParticipantInfo::getName).orNull());
        bundle.putString("AvatarUrl", Opt.of(inviter.getInfo()).then(ParticipantInfo::getAvatarUrl).orNull());

        return bundle;
    }
}
