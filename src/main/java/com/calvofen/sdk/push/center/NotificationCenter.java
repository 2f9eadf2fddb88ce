/*
 * Routes invitation and cancellation pushes to one listener chosen for the current device.
 * Listeners and version filters are kept per NotificationMode in Holder objects, and
 * getIncomingInvitationListener walks the enforced mode's modes in order, picking the first holder
 * that no filter excludes for this manufacturer and SDK level. Pushes arrive either as a raw data
 * map through manageRemoteMessage or as EventBus events caught by ReceiveSpecificEvents. Those
 * events are only delivered after init has registered the receiver, and init also stores the
 * Context that the event path hands to listeners.
 */
package com.calvofen.sdk.push.center;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.calvofen.sdk.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.EnforcedNotificationMode;
import com.calvofen.sdk.push.center.management.NotificationMode;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.management.VersionFilter;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationCenter {
    private static final String TAG = "NotificationCenter";

    /**
     * Shared instance; the constructor is private, so all registrations land here.
     */
    public static NotificationCenter instance = new NotificationCenter();

    /**
     * One Holder per mode; a holder created only by registering a filter has a null listener.
     */
    private Map<NotificationMode, Holder> invitationProviderForModes = new HashMap<>();
    /**
     * The order of modes returned by getModes on this value sets lookup priority.
     */
    private EnforcedNotificationMode enforcedNotificationMode = EnforcedNotificationMode.FULLSCREEN_INCOMING_CALL;

    private ReceiveSpecificEvents events = new ReceiveSpecificEvents();

    private Context context;

    private class Holder {

        IIncomingInvitationListener listener;
        public List<VersionFilter> filters = new CopyOnWriteArrayList<>();

        /**
         * Stops at the first matching filter; a holder with no filters is never excluded.
         */
        public boolean mustFilter(String manufacture, int version) {
            for (VersionFilter filter : filters) {
                if (filter.mustFilter(manufacture, version)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * NONE starts with an empty holder, so if lookup reaches NONE it stops there and yields NONE's
     * listener, which is null unless one was registered for NONE.
     */
    private NotificationCenter() {
        invitationProviderForModes.put(NotificationMode.NONE, new Holder());
    }

    /**
     * The isRegistered check lets init run repeatedly without double registration; each call still
     * replaces the stored context.
     */
    public void init(EventBus instance, Context context) {
        this.context = context;
        if (!instance.isRegistered(events)) {
            instance.register(events);
        }
    }

    public NotificationCenter setEnforcedNotificationMode(EnforcedNotificationMode enforcedNotificationMode) {
        this.enforcedNotificationMode = enforcedNotificationMode;
        return this;
    }

    /**
     * Replaces any earlier listener for the mode but keeps its filters.
     */
    public NotificationCenter register(NotificationMode mode, IIncomingInvitationListener listener) {
        Holder holder = invitationProviderForModes.get(mode);
        if (null == holder) {
            holder = new Holder();
            invitationProviderForModes.put(mode, holder);
        }

        holder.listener = listener;

        return this;
    }

    /**
     * Filters equal to one already present are ignored; filters accumulate and are never removed
     * here.
     */
    public NotificationCenter register(NotificationMode mode, VersionFilter filter) {
        Holder holder = invitationProviderForModes.get(mode);
        if (null == holder) {
            holder = new Holder();
            invitationProviderForModes.put(mode, holder);
        }

        if (!holder.filters.contains(filter))
            holder.filters.add(filter);

        return this;
    }

    /**
     * The listener receives a new bundle rebuilt from the map, not the caller's object.
     */
    public void onInvitationReceived(Context context, InvitationBundle invitationBundle) {
        onInvitationReceived(context, invitationBundle.asMap());
    }

    /**
     * Returns the id unchanged so the caller can broadcast it even when no listener was found.
     */
    public String onInvitationCanceledReceived(Context context, final String conferenceId) {
        IIncomingInvitationListener listener = getIncomingInvitationListener();
        if (null != listener) {
            listener.onInvitationCanceled(context, conferenceId);
        }
        return conferenceId;
    }

    private void onInvitationReceived(Context context, Map<String, String> content) {
        IIncomingInvitationListener listener = getIncomingInvitationListener();
        if (null != listener) {
            listener.onInvitation(context, new InvitationBundle(content));
        }
    }

    /**
     * Returns true whenever the NotifType key exists, even for types other than "1" and "5", which
     * are consumed without action. A null or empty type is turned into "" because a switch on a
     * null String throws NullPointerException.
     */
    boolean manageRemoteMessage(Context context, Map<String, String> data) {
        if (data.containsKey("NotifType")) {
            String type = data.get("NotifType");
            if (null == type || TextUtils.isEmpty(type)) {
                type = "";
            }

            switch (type) {
                case "1":
                    onInvitationReceived(context, data);
                    break;

                case "5":
                    // Falls back to an empty string when the payload has no ConfId.
                    final String conferenceId = Opt.of(new InvitationBundle(data)).then(bundle -> bundle.conferenceId).or("");
                    String broadcast = onInvitationCanceledReceived(context, conferenceId);

                    // Posts on the default bus, not on the bus passed to init.
                    EventBus.getDefault().post(new PushConferenceDestroyed(broadcast));
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * For example, if the modes are [A, B] and a filter in A's holder matches this device, B's
     * listener is returned. The first eligible holder ends the search even if its listener is
     * null, and null is returned when no holder qualifies, in which case callers skip notifying.
     */
    private IIncomingInvitationListener getIncomingInvitationListener() {
        for (NotificationMode mode : this.enforcedNotificationMode.getModes()) {
            Holder holder = invitationProviderForModes.get(mode);
            if (null != holder && !holder.mustFilter(Build.MANUFACTURER, Build.VERSION.SDK_INT)) {
                return holder.listener;
            }
        }

        return null;
    }

    /**
     * Handlers run on the main thread and use the context saved by init.
     */
    public class ReceiveSpecificEvents {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(InvitationReceivedNotificationEvent received) {
            onInvitationReceived(context, received.invitation);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ConferenceEndedNotificationEvent event) {
            onInvitationCanceledReceived(context, event.conferenceId);
        }
    }
}
