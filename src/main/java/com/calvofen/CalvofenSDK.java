/*
 * Holds one process-wide SDK object that builds and shares everything the services need.
 * setApplication stores the context, builds the environment holder and constructs the instance;
 * the constructor wires the log endpoint, event bus, Promise handler, HTTP client, shared SDK
 * environment holder, preferences and every service. A later initialize call sets the init flag
 * once, registers a Sentry exception reporter and passes the credentials to the HTTP client.
 * Static accessors such as chat() find services in the map by type. setApplication must run first,
 * because initialize, region and every accessor dereference state that only it creates.
 */
package com.calvofen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sentry.CalvofenSentry;
import com.calvofen.sdk.log.endpoints.LogEndpoints;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractCalvofenService;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ChatService;
import com.calvofen.sdk.services.CommandService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.FilePresentationService;
import com.calvofen.sdk.services.LocalStatsService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.NotificationService;
import com.calvofen.sdk.services.RecordingService;
import com.calvofen.sdk.services.ScreenShareService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;
import com.calvofen.sdk.services.SensorsService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.TelemetryService;
import com.calvofen.sdk.services.VideoPresentationService;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.BackendAccessHolder;
import com.calvofen.sdk.utils.CalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.converter.EnumConverterFactory;
import com.calvofen.sdk.utils.converter.JacksonConverterFactory;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import retrofit2.Retrofit;

/**
 * This class represents the entry point for all the CalvofenSDK components
 */
public final class CalvofenSDK {

    private static final String TAG = "CalvofenSDK";
    /**
     * Passed unchanged to the ConferenceService constructor as its timeout argument.
     */
    private static final long DEFAULT_TIMEOUT_MS = -1;

    /**
     * Static state is shared by the whole process and is written only in setApplication.
     */
    private static CalvofenSDK CurrentInstance;
    private static Context CurrentApplication;
    /**
     * The field has the same name as its type, so inside this class a bare
     * CalvofenEnvironmentHolder resolves to this static field, not the class.
     */
    private static CalvofenEnvironmentHolder CalvofenEnvironmentHolder;
    private SdkEnvironmentHolder _sdk_environment_holder;
    /**
     * One service object per class key; put with an existing key would replace the earlier
     * service.
     */
    private HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> _services;
    private CalvofenHttp _calvofen_http;
    private CalvofenSentry calvofenSentry;
    private EventBus _event_bus;
    /**
     * Set by internalInitialize and never cleared, so only the first initialize call reaches the
     * backend setup.
     */
    private boolean init = false;

    private CalvofenSDK() {
        //Config Jackson Converter to ignore unknown Json properties
        ObjectMapper mObjectMapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Retrofit tries converter factories in the order they are added, so the Jackson converter
        // is asked before the enum converter.
        LogEndpoints logEndpoint = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(mObjectMapper))
                .addConverterFactory(new EnumConverterFactory())
                .baseUrl("https://report.calvofen.com")
                .build().create(LogEndpoints.class);

        LogFactory.instance.init(logEndpoint);

        _event_bus = EventBus.getDefault();

        // The Promise class gets a Handler bound to the main looper here, before any service is
        // created.
        Promise.setHandler(new Handler(Looper.getMainLooper()));

        //important log for creation
        Log.d(TAG, "CalvofenSdk: version := " + CalvofenEnvironmentHolder.getVersionName());

        // The HTTP client and environment holder must exist before createServices runs, or every
        // service would receive a null holder.
        _calvofen_http = new CalvofenHttp(getCalvofenEnvironmentHolder());
        // Every service is built with this same holder object, so they share one HTTP client,
        // event bus, context and ConferenceInformationHolder.
        _sdk_environment_holder = new SdkEnvironmentHolder(this,
                _calvofen_http,
                CalvofenEnvironmentHolder,
                getApplicationContext(),
                getEventBus(),
                new ConferenceInformationHolder());

        // The map must be created before createServices puts services into it and looks them up.
        _services = new HashMap<>();

        // Preferences are initialized before any service constructor runs.
        CalvofenPreferences.init(getApplicationContext(), getCalvofenEnvironmentHolder());

        createServices();
    }

    /**
     * Returns the CalvofenSDK instance created by {@link #setApplication(Context)}, or null before that call.
     */
    public static CalvofenSDK instance() {
        return CurrentInstance;
    }

    /**
     * Set the current application.
     * Only the first call has an effect.
     * Must be called before {@link #initialize(String, RefreshTokenCallback)} or {@link #initialize(String, String)}
     * to create the instance of the SDK.
     *
     * @param applicationContext the application context
     */
    public static void setApplication(Context applicationContext) {
        // The guard only checks for a non-null context. Passing null leaves it open, so the next
        // call rebuilds the holder and replaces CurrentInstance. A second non-null context is
        // ignored.
        if (null != CurrentApplication) return;

        CurrentApplication = applicationContext;

        // This must precede the constructor call, because the constructor reads the static holder
        // for the version name and for the services.
        CalvofenEnvironmentHolder = new CalvofenEnvironmentHolder(applicationContext);
        CurrentInstance = new CalvofenSDK();
    }

    /**
     * Initialize the CalvofenSdk, providing info required by the Calvofen SDK backend
     *
     * @param key    the consumerKey
     * @param secret the consumerSecret
     */
    public static synchronized void initialize(String key, String secret) {
        // Both initialize overloads are static synchronized, so they lock the same class object
        // and the check and set of init cannot interleave between them.
        if (!instance().init) {
            // The consumer key and secret fill the first two BackendAccessHolder slots; the token
            // slots stay null.
            CalvofenSDK.instance().internalInitialize(key, secret, null, null);
        } else {
            Log.d(TAG, "initialize: Instance already started !");
        }
    }

    /**
     * Initialize the CalvofenSDK, providing info required by the Calvofen SDK backend
     *
     * @param key                  the token used to access the backend
     * @param refreshTokenCallback callback used to refresh the token
     */
    public static synchronized void initialize(String key, RefreshTokenCallback refreshTokenCallback) {
        if (!instance().init) {
            // The token goes into the third slot with its callback, and the consumer key and
            // secret stay null.
            CalvofenSDK.instance().internalInitialize(null, null, key, refreshTokenCallback);
        } else {
            Log.d(TAG, "initialize: Instance already started !");
        }
    }

    private void internalInitialize(String key, String secret, String refresh, RefreshTokenCallback callback) {
        // The flag is set before the steps that follow, so if one of them throws, later initialize
        // calls still log "already started" and skip setup.
        init = true;
        initExceptionIfOk(CurrentApplication);
        _calvofen_http.init(new BackendAccessHolder(key, secret, refresh, callback));
    }

    /**
     * Each accessor scans the whole service map through getServiceForKlass, and returns null with
     * a log line if no entry matches.
     */
    public static ChatService chat() {
        return instance().getServiceForKlass(ChatService.class);
    }

    public static ConferenceService conference() {
        return instance().getServiceForKlass(ConferenceService.class);
    }

    public static MediaDeviceService mediaDevice() {
        return instance().getServiceForKlass(MediaDeviceService.class);
    }

    public static ScreenShareService screenShare() {
        return instance().getServiceForKlass(ScreenShareService.class);
    }

    public static SessionService session() {
        return instance().getServiceForKlass(SessionService.class);
    }


    public static FilePresentationService filePresentation() {
        return instance().getServiceForKlass(FilePresentationService.class);
    }

    public static VideoPresentationService videoPresentation() {
        return instance().getServiceForKlass(VideoPresentationService.class);
    }

    public static AudioService audio() {
        return instance().getServiceForKlass(AudioService.class);
    }

    public static RecordingService recording() {
        return instance().getServiceForKlass(RecordingService.class);
    }

    public static CommandService command() {
        return instance().getServiceForKlass(CommandService.class);
    }

    public static LocalStatsService localStats() {
        return instance().getServiceForKlass(LocalStatsService.class);
    }

    public static NotificationService notification() {
        return instance().getServiceForKlass(NotificationService.class);
    }

    public static TelemetryService telemetry() {
        return instance().getServiceForKlass(TelemetryService.class);
    }

    public static SensorsService sensors() {
        return instance().getServiceForKlass(SensorsService.class);
    }

    /**
     * @return true if CalvofenSdk is initialized, false otherwise
     */
    public boolean isInitialized() {
        return init;
    }

    public Context getApplicationContext() {
        return CurrentApplication;
    }

    public AbstractCalvofenEnvironmentHolder getCalvofenEnvironmentHolder() {
        return CalvofenEnvironmentHolder;
    }

    public EventBus getEventBus() {
        return _event_bus;
    }

    /**
     * Subscribe to Calvofen SDK events
     *
     * @param subscriber the object with specifically annotated methods.
     * @return true if registration is successful, false otherwise
     */
    public boolean register(Object subscriber) {
        // Returns true both when the subscriber is newly registered and when nothing was done
        // because it was null or already registered; only an EventBusException gives false.
        try {
            EventBus bus = getEventBus();
            if (null != subscriber && !bus.isRegistered(subscriber))
                bus.register(subscriber);
        } catch (EventBusException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Unsubscribe from the Calvofen SDK events
     *
     * @param subscriber the object with specifically annotated methods.
     */
    public void unregister(Object subscriber) {
        try {
            // Checking isRegistered first keeps an unregister of an unknown subscriber from
            // reaching the bus; any exception is printed and swallowed.
            if (getEventBus().isRegistered(subscriber)) getEventBus().unregister(subscriber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the global Calvofen server region
     * @param region the global region string
     */
    public static void region(String region) {
        // Writes to the static holder, so it requires a prior setApplication call.
        CalvofenEnvironmentHolder.setRegion(region);
    }

    private HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> getServices() {
        return _services;
    }

    /**
     * Called with the stored application context from internalInitialize.
     */
    private void initExceptionIfOk(Context context) {
        Log.d(TAG, "initExceptionIfOk: checking for exception to log internally");

        // A new CalvofenSentry is registered with ExceptionManager on each internal initialization,
        // which happens once because of the init flag.
        calvofenSentry = new CalvofenSentry(context);
        ExceptionManager.register(calvofenSentry);
        Log.d(TAG, "initExceptionIfOk: finished to try implementing error management");
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractCalvofenService> T getServiceForKlass(Class<T> klass) {
        T service = null;
        // The scan uses isInstance rather than a key lookup, so a subclass instance also matches a
        // parent type. For example, asking for AbstractCalvofenService.class matches every entry.
        // When several entries match, the last one in HashMap iteration order is returned.
        for (Class<? extends AbstractCalvofenService> serviceClass : _services.keySet()) {
            AbstractCalvofenService ser = _services.get(serviceClass);
            if (klass.isInstance(ser)) service = (T) ser;
        }

        if (null == service)
            Log.d(TAG, klass.getSimpleName() + " not found in the list of services");
        return service;
    }

    @SuppressWarnings("unchecked")
    private void createServices() {
        // Order matters: the ConferenceService constructor below fetches Session, MediaDevice and
        // Audio services from the map, so they must already be put.
        getServices().put(AudioService.class, new AudioService(_sdk_environment_holder));
        getServices().put(SensorsService.class, new SensorsService(_sdk_environment_holder));
        getServices().put(SessionService.class,
                new SessionService(_sdk_environment_holder));
        getServices().put(MediaDeviceService.class,
                new MediaDeviceService(_sdk_environment_holder));
        // The three lookups run while the arguments are evaluated, before this put, and each
        // returns the instance created just above.
        getServices().put(ConferenceService.class,
                new ConferenceService(_sdk_environment_holder,
                        DEFAULT_TIMEOUT_MS,
                        getServiceForKlass(SessionService.class),
                        getServiceForKlass(MediaDeviceService.class),
                        getServiceForKlass(AudioService.class)));
        getServices().put(FilePresentationService.class,
                new FilePresentationService(_sdk_environment_holder));
        getServices().put(VideoPresentationService.class,
                new VideoPresentationService(_sdk_environment_holder));
        getServices().put(ScreenShareService.class,
                new ScreenShareService(_sdk_environment_holder));
        getServices().put(LocalStatsService.class,
                new LocalStatsService(_sdk_environment_holder));
        getServices().put(TelemetryService.class,
                new TelemetryService(_sdk_environment_holder));
        getServices().put(ChatService.class,
                new ChatService(_sdk_environment_holder));
        // ChatService is put on the event bus right after creation; no other service is registered
        // here.
        register(getServiceForKlass(ChatService.class));
        getServices().put(CommandService.class,
                new CommandService(_sdk_environment_holder));
        getServices().put(RecordingService.class,
                new RecordingService(_sdk_environment_holder));
        // NotificationService is put last; nothing in this method reads it back.
        getServices().put(NotificationService.class,
                new NotificationService(_sdk_environment_holder));
    }
}
