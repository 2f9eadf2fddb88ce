/*
 * Join request body describing the device type, SDP version, participant role and media options.
 * The main constructor fills in defaults: SDP_V2 when the media layer reports no version, audio on
 * only outside view mode when no constraints are given, and maxVideoForwarding left null unless
 * supplied.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.constraints.Constraints;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("DeviceType")
public class JoinParameters extends Event {

    /**
     * Nested under options in the body; its own forwardingStrategy is separate from the top-level
     * one.
     */
    public static class Options {
        public boolean forwardingStrategy = true;
        public Integer maxVideoForwarding = null;
        public Constraints constraints;

        public Options() {
            constraints = new Constraints();
        }
    }

    @JsonProperty("device_type")
    public DeviceType deviceType;
    @JsonProperty("sdp_version")
    public String sdpVersion;
    /**
     * Final and always true, so every body sends forwardingStrategy true at the top level.
     */
    @JsonProperty("forwardingStrategy")
    public final boolean forwardingStrategy = true;
    @JsonProperty("sync")
    public boolean sync = true;
    @JsonProperty("options")
    private Options options;
    @JsonProperty("participantType")
    public String participantType;

    public JoinParameters() {
        this.options = new Options();
    }

    public JoinParameters(DeviceType deviceType, boolean isViewMode,
                          Integer maxVideoForwarding,
                          Constraints constraints) {
        // Runs the no-argument constructor first so that options exists before its fields are set
        // below.
        this();

        this.deviceType = deviceType;
        this.sdpVersion = MediaSDK.getSDPVersion();
        if (null == sdpVersion) this.sdpVersion = "SDP_V2";

        // Only constraints created here follow view mode; constraints that are passed in are used
        // unchanged.
        if (constraints == null) {
            constraints = new Constraints();
            constraints.audio = !isViewMode;
        }

        this.options.constraints = constraints;

        // View mode joins as LISTENER, otherwise as USER.
        if (isViewMode) {
            participantType = "LISTENER";
        } else {
            participantType = "USER";
        }

        if (null != maxVideoForwarding)
            this.options.maxVideoForwarding = maxVideoForwarding;
    }

    public boolean isSync() {
        return sync;
    }

    @Override
    public String getType() {
        return "DeviceType";
    }
}
