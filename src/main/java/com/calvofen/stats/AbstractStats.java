/*
 * Base type for WebRTC statistics entries, each holding the raw JSON it came from and converting
 * itself to a JSON value of the class's type parameter. Jackson uses the annotations to pick the
 * concrete subclass from a JSON's "type" field. logForUnknownProperties compares the raw JSON's
 * keys with the subclass's public fields and logs mismatches in either direction.
 */
package com.calvofen.stats;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "type" property of each stats JSON selects the subclass; "media-source" and "track" share
 * one class.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RTCTransportStats.class, name="transport"),
        @JsonSubTypes.Type(value = RTCMediaStreamTrackStats.class, name="media-source"),
        @JsonSubTypes.Type(value = RTCMediaStreamTrackStats.class, name="track"),
        @JsonSubTypes.Type(value = RTCPeerConnectionStats.class, name="peer-connection"),
        @JsonSubTypes.Type(value = RTCOutboundRTPStats.class, name="outbound-rtp"),
        @JsonSubTypes.Type(value = RTCInboundRTPStreamStats.class, name="inbound-rtp"),
        @JsonSubTypes.Type(value = RTCStreamStats.class, name="stream"),
        @JsonSubTypes.Type(value = RTCCodecStats.class, name="codec"),
        @JsonSubTypes.Type(value = RTCCertificateStats.class, name="certificate"),
        @JsonSubTypes.Type(value = RTCLocalCandidateStats.class, name="local-candidate"),
        @JsonSubTypes.Type(value = RTCRemoteCandidateStats.class, name="remote-candidate"),
        @JsonSubTypes.Type(value = RTCCandidatePairStats.class, name="candidate-pair"),
        @JsonSubTypes.Type(value = RTCRemoteInboundRTPStats.class, name="remote-inbound-rtp"),
})
public abstract class AbstractStats<JSONTYPE> {

    // The initializer runs before the constructor body, which then sets the field to null, so
    // until setRawJson is called getRawJson returns "[]".
    private String rawJson = "{}";

    protected AbstractStats() {
        rawJson = null;
    }

    protected void setRawJson(String json) {
        this.rawJson = json;
    }

    public abstract String getType();
    public abstract JSONTYPE toJson() throws JSONException;

    public String getRawJson() {
        // A null raw JSON is reported as an empty array string rather than null.
        return null == rawJson ? "[]" : rawJson;
    }

    public void logForUnknownProperties() {
        try {
            String TAG = AbstractStats.class.getSimpleName();
            String aName = getClass().getSimpleName();
            // Needs the raw JSON to be an object; a raw array such as the default "[]" throws
            // here, the exception is only printed, and nothing is logged.
            JSONObject received = new JSONObject(getRawJson());
            // getFields returns only public fields, inherited ones included, so private or
            // protected members are never compared.
            Field[] fields = getClass().getFields();

            for (Field field : fields) {
                if (!received.has(field.getName())) {
                    Log.d(TAG, aName + " logForUnknownProperties: object property does not exists in json := " + field.getName());
                }
            }

            // Reverse check: every JSON key with no public field of the same name is logged. For
            // raw {"id":"a","bytes":3} and a single public field id, only "bytes" is reported here
            // and the first pass reports nothing.
            Iterator keys = received.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                boolean found = false;

                for (Field field : fields)
                    if (field.getName().equals(key))
                        found = true;

                if (!found) {
                    Log.d(TAG, aName + " logForUnknownProperties: json property does not exists in object := " + key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
