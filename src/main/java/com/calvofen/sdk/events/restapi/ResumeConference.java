package com.calvofen.sdk.events.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's answer to a join. Its fields come with the join that reads them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResumeConference {
}
