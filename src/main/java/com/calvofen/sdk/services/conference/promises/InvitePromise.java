/*
 * Sends an invitation for a list of participants to a conference. The body is chosen by a manifest
 * flag: a legacy body of external ids or a newer body carrying the full invitation objects. Its
 * timeout callbacks are reset each time it runs. A 200 answer marks every invited external id
 * except the current user's as IN_PROGRESS in the conference participants and resolves with those
 * participants. Any other status resolves with an empty list, and transport or server errors
 * reject.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.SdkConferenceInvitation;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.AndroidManifest;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class InvitePromise extends AbstractPromiseable<List<Participant>, IRestApiConferenceAccess> {
    private final String TAG = InvitePromise.class.getSimpleName();
    private final List<ParticipantInvited> participantsInvited;
    private final String conferenceId;

    public InvitePromise(ConferenceService parent,
                         MediaDeviceService mediaDeviceService,
                         IRestApiConferenceAccess service,
                         ConferenceInformation information,
                         EventBus eventBus,
                         String conferenceId,
                         List<ParticipantInvited> participantsInvited) {
        super(parent, mediaDeviceService, service, information, eventBus);
        this.participantsInvited = participantsInvited;
        this.conferenceId = conferenceId;
    }

    @Override
    protected Promise<List<Participant>> createPromise(IRestApiConferenceAccess service) {
        return new Promise<List<Participant>>(solver -> {
            // Removing before sending restarts the timeout from now instead of stacking a second
            // one.
            removeTimeoutCallbacks();
            //reinit the timeout
            sendTimeoutCallbacks();

            if (null == conferenceId) {
                // A null id rejects at once, and no request is sent.
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
            } else {
                boolean old_arch = false;
                try {
                    // Any failure reading the manifest leaves old_arch false, so the newer
                    // invitation body is used.
                    old_arch = "true".equals(AndroidManifest.readMetadata(getParent().getContext(), "calvofen_invitation_old_arch", "false"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Invites with no participant or no external id map to "", so the list keeps one
                // entry per invite.
                final List<String> externalIds = Map.map(participantsInvited, invite -> Opt.of(invite.getParticipant()).then(ParticipantInfo::getExternalId).or(""));
                Call<ResponseBody> call = old_arch ? service.invite(conferenceId, new SdkConferenceInvitation(null, externalIds)) : service.invite(conferenceId,
                        new IRestApiConferenceAccess.InvitationNewArch(participantsInvited));
                HttpHelper.enqueue(call, (response, body, exception) -> {
                    if (null != exception) {
                        solver.reject(HttpHelper.manageThrowableOrServerError(exception, ServerErrorOrigin.INVITE));
                    } else {
                        List<Participant> invitedParticipants = new ArrayList<>();
                        String userId = Opt.of(CalvofenSDK.session()).then(SessionService::getParticipantId).or("");
                        // A null response counts as status 0, which takes the non-200 path and
                        // resolves with an empty list.
                        int status = Opt.of(response).then(Response::code).or(0);
                        if (status == 200) {
                            for (String externalId : externalIds) {
                                // The current user is skipped. For external ids ["a", "me", "b"]
                                // with user "me", two participants are updated and returned. A
                                // repeated id is passed to updateConferenceParticipants once per
                                // occurrence.
                                if (!externalId.equals(userId)) {
                                    invitedParticipants.add(updateConferenceParticipants(externalId, ConferenceParticipantStatus.IN_PROGRESS));
                                }
                            }
                        }

                        solver.resolve(invitedParticipants);
                    }
                });
            }
        });
    }
}
