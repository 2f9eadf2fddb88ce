package com.calvofen.sdk.events.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to joining a conference. Its fields come with the code that reads them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResumeConference {
}
