package com.calvofen.sdk.json;

import java.util.List;

/**
 * Body of the invite request in its older form: participants named by id or by external id.
 */
public class SdkConferenceInvitation {
    public List<String> participants;
    public List<String> externalIds;

    /**
     * Both lists are kept by reference, not copied, so later changes show through.
     */
    public SdkConferenceInvitation(List<String> participants, List<String> externalIds) {
        this.participants = participants;
        this.externalIds = externalIds;
    }
}
