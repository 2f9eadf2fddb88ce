/*
 * Static helpers for conference code. They look up users and participants by id ignoring case,
 * filter participants by status, map an HTTP error from a conference call to an exception, and
 * trim media constraints to what the permissions allow.
 */
package com.calvofen.sdk.utils;

import android.content.Context;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.exceptions.ConferenceAtMaxCapacityError;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConferenceUtils {

    /**
     * Compared with the error_code of a 403 response in handleConferenceHttpError.
     */
    public static final int CAPACITY_ERROR = 108;
    public static final int STATUS_FORBIDDEN = 403;
    public static final int MUTE_FACTOR = 10000;
    public static final int UNMUTE_FACTOR = 1;
    private ConferenceUtils() {
    }

    public static ConferenceUser findConferenceUserById(String id, List<ConferenceUser> users) {
        // Returns the first user whose id equals id ignoring case, so "ABC" matches "abc"; a null
        // id or a null list gives null.
        if (null != users)
            for (ConferenceUser user : users) {
                if (null != id && id.equalsIgnoreCase(user.getUserId())) {
                    return user;
                }
            }

        return null;
    }

    public static Participant findUserById(String id, List<Participant> users) {
        // Same lookup as findConferenceUserById, but over Participant.getId.
        if (null != users)
            for (Participant user : users) {
                if (null != id && id.equalsIgnoreCase(user.getId())) {
                    return user;
                }
            }

        return null;
    }

    public static List<Participant> findParticipantsMatching(String id, List<Participant> participants) {
        List<Participant> list = new ArrayList<>();

        // Collects every match rather than the first and skips null entries; a null id or list
        // yields an empty list.
        if (null != id && null != participants)
            for (Participant conferenceParticipant : participants) {
                if (null != conferenceParticipant
                        && id.equalsIgnoreCase(conferenceParticipant.getId())) {
                    list.add(conferenceParticipant);
                }
            }

        return list;
    }

    public static List<Participant> getUserInState(List<Participant> participants, ConferenceParticipantStatus status) {
        List<Participant> list = new ArrayList<>();
        // participants must not be null. Null entries are skipped, the input order is kept, and a
        // participant whose status is null never matches because equals is called on the wanted
        // status.
        for (Participant participant : participants) {
            if (null != participant) {
                if (status.equals(participant.getStatus())) {
                    list.add(participant);
                }
            }
        }

        return list;
    }

    public static List<Participant> getConferenceUserInState(List<Participant> participants, ConferenceParticipantStatus status) {
        List<Participant> list = new ArrayList<>();
        // Same filter as getUserInState.
        for (Participant participant : participants) {
            if (null != participant) {
                if (status.equals(participant.getStatus())) {
                    list.add(participant);
                }
            }
        }

        return list;
    }

    public static Throwable handleConferenceHttpError(HttpException exception, ServerErrorOrigin origin) {
        // Only a 403 whose body carries error code 108 becomes ConferenceAtMaxCapacityError; any
        // other status or code is wrapped in ServerErrorException with the given origin.
        if (exception.code == STATUS_FORBIDDEN && exception.error.error_code == CAPACITY_ERROR) {
            return new ConferenceAtMaxCapacityError();
        } else {
            return new ServerErrorException(exception.error, origin, exception);
        }
    }

    public static void checkAndUpdateConstraints(Constraints constraints, Context context, Set<ConferencePermission> permissions, boolean isListener) {
        // Each flag stays true only if it was requested, the user is not a listener and the
        // Android permission is granted; for example, a listener always ends with audio and video
        // false.
        constraints.audio = constraints.audio && !isListener && Validate.hasMicrophonePermissions(context);
        constraints.video = constraints.video && !isListener && Validate.hasCameraPermissions(context);

        // Conference permissions can only clear a flag here, never set one; permissions must not
        // be null.
        if (!permissions.contains(ConferencePermission.SEND_AUDIO)) {
            constraints.audio = false;
        }
        if (!permissions.contains(ConferencePermission.SEND_VIDEO)) {
            constraints.video = false;
        }
    }
}
