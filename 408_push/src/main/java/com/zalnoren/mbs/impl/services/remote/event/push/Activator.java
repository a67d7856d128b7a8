/*
 * Brings the remote event push endpoint up when the bundle starts and tears it down when it stops.
 * start builds a shared Log and MarshallerTracker, a configuration from Configurable with no
 * properties, one RemoteEventPushSerializer and a RemoteEventPushManager. It then wraps the
 * manager in an EventsWebSocketApplication on /remote/events and activates it. stop undoes this in
 * order: the application is deactivated first, then the tracker and log are closed and cleared.
 */
package com.zalnoren.mbs.impl.services.remote.event.push;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.mbs.services.wa.events.EventsSubProtocol;
import com.zalnoren.mbs.services.wa.events.EventsWebSocketApplication;
import com.zalnoren.mbs.services.wa.events.Serializer;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private EventsWebSocketApplication remoteEventPushApplication;
    /**
     * Static, so the tracker and log are shared by every Activator instance; stop sets both back
     * to null after closing them.
     */
    private static MarshallerTracker marshallerTracker;
    private static Log log;

    // Configuration needed for the WebSocketApplication API


    /**
     * The URI on which this application is accessible.
     */
    private static final String REMOTE_EVENTS_URI = "/remote/events";
    /**
     * The application should have a human readable name for logging purposes.
     */
    private static final String REMOTE_EVENTS_NAME = "Remote Event Push WebSocketApplication";

    public void start(BundleContext context) throws Exception {
        log = new Log(context);
        marshallerTracker = new MarshallerTracker(context, log);

        // Built from a null property map; later changes arrive through the manager, which
        // registers itself under this interface's PID when activated.
        RemoteEventPushConfiguration remoteEventPushConfiguration = Configurable.createConfigurable(RemoteEventPushConfiguration.class, (Map) null);
        RemoteEventPushSerializer remoteEventPushSerializer = new RemoteEventPushSerializer(marshallerTracker);
        // LEGACY and V1_TEXT map to the same serializer instance, so both subprotocols produce
        // identical text for a given event.
        Map<EventsSubProtocol, Serializer> serializerMap = new HashMap<>();
        serializerMap.put(EventsSubProtocol.LEGACY, remoteEventPushSerializer);
        serializerMap.put(EventsSubProtocol.V1_TEXT, remoteEventPushSerializer);

        remoteEventPushApplication = new EventsWebSocketApplication(REMOTE_EVENTS_URI, REMOTE_EVENTS_NAME,
                new RemoteEventPushManager(context, remoteEventPushConfiguration, serializerMap));

        // The field is assigned before this call, so stop can still deactivate the application if
        // activate throws.
        remoteEventPushApplication.activate();
    }

    public void stop(BundleContext context) throws Exception {
        if (remoteEventPushApplication != null) {
            remoteEventPushApplication.deactivate();
            remoteEventPushApplication = null;
        }

        // Closed only after the application is deactivated, because the serializer the application
        // uses looks up introspectors through this tracker.
        marshallerTracker.close();
        marshallerTracker = null;
        log.close();
        log = null;
    }
}
