package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.solve.ErrorPromise;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of all SDK services. The background thread and its handler are static and shared by every
 * service instance.
 */
public abstract class AbstractCalvofenService {
    private final static String TAG = AbstractCalvofenService.class.getSimpleName();
    protected static final HandlerThread HANDLER_THREAD;
    protected static Handler background_handler;

    static {
        // The thread is only created here; it is started lazily by the first constructed service.
        HANDLER_THREAD = new HandlerThread("BACKGROUND_POST_SERVICES");
    }

    protected static final Handler handler = new Handler(Looper.getMainLooper());

    private SdkEnvironmentHolder sdk_environment_holder;

    protected Context context;

    /**
     * Only the first instance starts the shared thread, because a HandlerThread can be started
     * only once. The null check is not synchronized, so concurrent first constructions could race.
     */
    private AbstractCalvofenService() {
        if (null == background_handler) {
            HANDLER_THREAD.start();
            background_handler = new Handler(HANDLER_THREAD.getLooper());
        }
    }

    protected AbstractCalvofenService(SdkEnvironmentHolder sdk_environment_holder) {
        this();
        this.sdk_environment_holder = sdk_environment_holder;
        this.context = sdk_environment_holder.getApplicationContext();
    }

    protected final <TYPE> TYPE getService(Class<TYPE> clazz) {
        return getService(clazz, CalvofenSDK.conference());
    }

    /**
     * When a current conference exists, a service bound to that conference is returned; otherwise
     * the HTTP layer's fallback service is used.
     */
    protected final <TYPE> TYPE getService(Class<TYPE> clazz, ConferenceService conferenceService) {
        if (null != conferenceService) {
            ConferenceInformation information = conferenceService.getCurrentConference();
            if (null != information) return getServiceForConference(information, clazz);
        }

        return sdk_environment_holder.calvofenHttp.getServiceFallback(clazz);
    }

    /**
     * Returns null when information is null, so callers must handle a missing service.
     */
    protected final <TYPE> TYPE getServiceForConference(ConferenceInformation information, Class<TYPE> clazz) {
        if (null != information)
            return getConferenceInformationHolder()
                    .getService(sdk_environment_holder.calvofenHttp, information, clazz);
        return null;
    }

    /**
     * Returns "invalid error" for a null throwable; otherwise it returns the message, which may
     * itself be null.
     */
    public String handleError(Throwable error) {
        if (null == error) return "invalid error";
        Log.d(TAG, "handleError: " + error.getClass().getSimpleName());
        return error.getMessage();
    }

    /*
     * Protected Methods
     */

    protected final String getURLRoot() {
        return sdk_environment_holder.calvofenHttp.getBuiltServerUrl();
    }

    protected final String getInternalToken() {
        return sdk_environment_holder.calvofenHttp.getToken();
    }

    protected final String getInternalJwtToken() {
        return getCalvofenHttp().getJwtToken();
    }

    protected final CalvofenHttp getCalvofenHttp() {
        return sdk_environment_holder.calvofenHttp;
    }

    protected final SdkEnvironmentHolder getSdkEnvironmentHolder() {
        return sdk_environment_holder;
    }

    protected final CalvofenSDK getCalvofenSDK() {
        return getSdkEnvironmentHolder().calvofenSdk;
    }

    protected final ConferenceInformationHolder getConferenceInformationHolder() {
        return getSdkEnvironmentHolder().conferenceInformationHolder;
    }

    protected EventBus getEventBus() {
        return sdk_environment_holder.getEventBus();
    }

    /**
     * register this object on event bus
     */
    protected void registerEventBus() {
        // The isRegistered check prevents a duplicate registration from being attempted. Failures
        // are logged and swallowed, so a subscriber without Subscribe methods does not crash its
        // caller.
        EventBus eventBus = getEventBus();
        try {
            if (!eventBus.isRegistered(this))
                eventBus.register(this);
        } catch (Exception e) {
            //for debug purpose for now
            Log.d(TAG, "registerEventBus: logging for debug purposes :" + e.getMessage());
        }
    }

    /**
     * unregister this object on event bus
     */
    protected void unRegisterEventBus() {
        EventBus eventBus = getEventBus();
        try {
            if (eventBus.isRegistered(this))
                eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Post on the main thread
     * @param runnable the runnable to add to the main queue
     */
    protected void postOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Return true if all given services are valide (not null)
     * @param services consider services dependencies to do this given service be "valide"
     * @return if all those services are not null
     */
    protected boolean isInProperServiceState(AbstractCalvofenService... services) {
        // No arguments, or an empty array, counts as an invalid state rather than as trivially
        // valid.
        if (null == services || 0 == services.length) return false;

        for (AbstractCalvofenService service : services) {
            if (null == service) {
                return false;
            }
        }

        return true;
    }

    /**
     * Simple way to throw an exception as an invalid state
     *
     * allow a method to return a boolean for the previous test
     * @return return true, but throw an exception anyway
     */
    protected boolean throwInvalidServices() {
        throw new IllegalStateException("Invalid service state... stopping...");
    }

    protected ErrorPromise manageError() {
        return Throwable::printStackTrace;
    }


    /**
     * Post on a background nonUI Thread the given runnable
     * @param runnable the runnable to add to the background queue
     */
    public void postBackground(Runnable runnable) {
        // Runnables posted before any service is constructed are silently dropped.
        if (null != background_handler) background_handler.post(runnable);
    }

    /**
     *  call when ConferenceService is reset, the service can each reset service
     *  when needed
     */
    public void resetService() {
    }
}
