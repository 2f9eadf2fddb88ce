/*
 * Base for environment holders that supply server, socket, telemetry and manifest URLs through
 * abstract getters and keep the Android context and the current region. Callers register
 * callbacks, and each setRegion call stores the new region and then passes this holder to every
 * registered callback.
 */
package com.calvofen.sdk.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCalvofenEnvironmentHolder {
    /**
     * Kept in registration order; register skips a callback equal to one already in the list, so
     * each callback is notified once per region change.
     */
    private List<Callback<AbstractCalvofenEnvironmentHolder>> callbacks = new ArrayList<>();

    private AbstractCalvofenEnvironmentHolder() {
    }

    private Context _context;

    public AbstractCalvofenEnvironmentHolder(Context context) {
        this();
        this._context = context;
    }

    public void register(Callback<AbstractCalvofenEnvironmentHolder> callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(Callback<AbstractCalvofenEnvironmentHolder> callback) {
        // Removes the first equal entry; a callback that was never registered leaves the list
        // unchanged.
        callbacks.remove(callback);
    }

    /**
     * Set here only through setRegion; it is protected so subclasses can read it.
     */
    protected String region;

    public abstract String getTelemetryServerUrl();

    public abstract String getServerUrl();

    public abstract String getSocketUrl();

    public abstract String getSocketUrlSuffixOnly();

    public abstract String getManifestUrl();

    public abstract String getRegisterErrorMessage();

    public abstract String getVersionName();

    public void setRegion(String region) {
        this.region = region;

        // Runs over a copy, so a callback may register or unregister during this loop; those
        // changes count from the next region change.
        for (Callback<AbstractCalvofenEnvironmentHolder> callback : new ArrayList<>(callbacks)) {
            // An exception from one callback is printed and the loop goes on, so later callbacks
            // still hear of the change.
            try {
                callback.apply(this);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    protected Context getContext() {
        return _context;
    }
}
