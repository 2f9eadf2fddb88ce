/*
 * Declares the conference REST calls as Retrofit methods, along with the request-body classes some
 * of them send. Each method only describes a request. Retrofit fills each {placeholder} in the
 * path from the matching @Path argument, serializes the @Body argument through its converter, and
 * returns a Call that the caller must execute or enqueue. The nested classes are plain holders
 * whose public fields form the JSON sent, and their constructors reshape SDK model objects into
 * that form.
 */
package com.calvofen.sdk.network.endpoints;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.events.restapi.ResumeConference;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.CreateConferenceParams;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.SdkConferenceInvitation;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.models.ParticipantPermissions;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiConferenceAccess {
    @GET("v1/conferences/demo")
    Call<CreateConferenceResult> demo();

    /**
     * Only replay and create declare explicit JSON Content-Type and Accept headers; the other POST
     * methods here declare none of their own.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/{id}/replay")
    Call<ReplayConferenceResult> replay(
            @Path("id") String conferenceId,
            @Body SdkConferenceReplayBody body
    );

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/create")
    Call<CreateConferenceResult> create(
            @Body CreateConferenceParams params
    );

    @POST("v1/conferences/{conferenceId}/join")
    Call<ResumeConference> join(
            @Path("conferenceId") String conferenceId,
            @Body JoinParameters body
    );

    @POST("v1/conferences/{conferenceId}/leave")
    Call<ResponseBody> leave(
            @Path("conferenceId") String conferenceId,
            @Body LeaveBody body
    );

    /**
     * Both invite overloads hit the same path; Java picks one by the body's static type, so
     * SdkConferenceInvitation and InvitationNewArch each go out in their own JSON shape.
     */
    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(
            @Path("conferenceId") String conferenceId,
            @Body SdkConferenceInvitation body
    );

    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(
            @Path("conferenceId") String conferenceId,
            @Body InvitationNewArch body
    );

    @POST("v1/conferences/{conferenceId}/kick/{peerId}")
    Call<ResponseBody> kick(
            @Path("conferenceId") String conferenceId,
            @Path("peerId") String peerId
    );

    /**
     * Both decline and error fill the {id} segment with the conference alias rather than the id,
     * and decline sends no body.
     */
    @POST("v1/conferences/{id}/decline")
    Call<ResponseBody> decline(
            @Path("id") String conferenceAlias
    );

    @POST("v1/conferences/{id}/error")
    Call<ResponseBody> error(
            @Path("id") String conferenceAlias,
            @Body MediaEngineExceptionBody eventPayload
    );

    @POST("v1/conferences/{conferenceId}/permissions")
    Call<ResponseBody> updatePermissions(
            @Path("conferenceId") String conferenceId,
            @Body PermissionsUpdateCollection body
    );

    /**
     * For example, new ForwardingStrategyBody(4, List.of("a", "b")) sends a forwardingStrategy
     * with type lastSpeakerStrategy, params.maxActiveStreams 4 and forwardingVideoList [a, b].
     */
    @POST("v1/conferences/{id}/videoforwarding")
    Call<ResponseBody> videoForwarding(
            @Path("id") String id,
            @Body ForwardingStrategyBody body
    );

    class ForwardingStrategySubParameterss {
        /**
         * 16 is only the initial value; ForwardingStrategyParameters always overwrites it with the
         * caller's lastVideoCount.
         */
        public int maxActiveStreams = 16;
    }

    class ForwardingStrategyParameters {
        public final String type = "lastSpeakerStrategy";
        public final ForwardingStrategySubParameterss params = new ForwardingStrategySubParameterss();
        public ArrayList<String> forwardingVideoList = new ArrayList<>();

        /**
         * The peer ids are copied into this object's own list, so later edits to the caller's list
         * do not change the body; a null list throws NullPointerException from addAll.
         */
        public ForwardingStrategyParameters(int lastVideoCount, List<String> peerIds) {
            params.maxActiveStreams = lastVideoCount;
            forwardingVideoList.addAll(peerIds);
        }
    }

    class ForwardingStrategyBody {
        public final ForwardingStrategyParameters forwardingStrategy;

        public ForwardingStrategyBody(int lastVideoCount, List<String> peerIds) {
            this.forwardingStrategy = new ForwardingStrategyParameters(lastVideoCount, peerIds);
        }
    }

    class LeaveBody {
        /**
         * A new LeaveBody sends hangUp as the reason unless the public field is reassigned.
         */
        public String reason = "hangUp";
    }

    class PermissionsUpdateCollection {
        public List<PermissionsUpdate> userPermissions;

        /**
         * Each entry becomes a userId taken from its participant plus its permission set
         * unchanged; an entry whose participant is null fails with NullPointerException.
         */
        public PermissionsUpdateCollection(List<ParticipantPermissions> permissions) {
            userPermissions = Map.map(permissions, param -> new PermissionsUpdate(param.participant.getId(), param.permissions));
        }
    }

    class PermissionsUpdate {
        public String userId;
        public Set<ConferencePermission> newPermissions;

        public PermissionsUpdate(String userId, Set<ConferencePermission> newPermissions) {
            this.userId = userId;
            this.newPermissions = newPermissions;
        }
    }

    class MediaEngineExceptionBody {
        public String errorType;
        public String errorDescription;

        public static final String type = "SendErrorRequest";

        /**
         * Both fields come from the exception through Opt: errorDescription is its message and
         * errorType its simple class name, so a subclass named, say, DeviceFailure reports
         * DeviceFailure.
         */
        public MediaEngineExceptionBody(MediaEngineException originException) {
            errorDescription = Opt.of(originException).then(Throwable::getMessage).orNull();
            errorType = Opt.of(originException).then(Object::getClass).then(Class::getSimpleName).orNull();
        }
    }

    class InvitationNewArch {
        public List<InvitationParticipant> externalProfiles;

        public InvitationNewArch(List<ParticipantInvited> participants) {
            externalProfiles = Map.map(participants, InvitationParticipant::new);
        }
    }

    class InvitationParticipant {
        public String externalId;
        public String externalName;
        public String externalPhotoUrl;
        public Set<ConferencePermission> permissions;

        /**
         * Id, name and avatar URL are read from the nested participant info through Opt, while
         * permissions are copied directly, so participantInvited itself must not be null.
         */
        public InvitationParticipant(ParticipantInvited participantInvited) {
            externalId = Opt.of(participantInvited.getParticipant()).then(ParticipantInfo::getExternalId).orNull();
            externalName = Opt.of(participantInvited.getParticipant()).then(ParticipantInfo::getName).orNull();
            externalPhotoUrl = Opt.of(participantInvited.getParticipant()).then(ParticipantInfo::getAvatarUrl).orNull();
            permissions = participantInvited.getPermissions();
        }
    }
}
