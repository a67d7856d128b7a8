package com.zalnoren.mbs.services.websockets.events.endpoint;

import com.zalnoren.mbs.impl.websockets.events.endpoint.EventWebSocketsConfigurator;
import com.zalnoren.mbs.impl.websockets.events.endpoint.EventsWebSocket;
import com.zalnoren.mbs.impl.websockets.events.endpoint.RemoteEventSubscriptionManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.websocket.server.ServerEndpointConfig;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>
 * Class used to create and register {@link javax.websocket.server.ServerEndpointConfig} for the events WebSockets. This
 * configurator handles the web sockets registration and unregistration, and Event Admin events sending also on Web
 * Sockets.
 * </p>
 * There are two WebSockets registered:
 * <ul>
 * <li><strong>new</strong> without URI parameter</li>
 * <li><strong>legacy</strong> with single URI parameter</li>
 * </ul>
 * The WebSockets are registered as {@link ServerEndpointConfig} services. These WebSockets have the same
 * subprotocols and are the same implementation.
 * 
 */
public class PushEventsEndpointConfigurator {

    /**
     * Name of the HTTP whiteboard context the endpoints are bound to; it is used in the
     * context.select filter below.
     */
    public static final String POLICY_ADMIN_CONTEXT_PID = "policyadmin.http.websockets";

    /**
     * Registration of the endpoint without URI parameter.
     */
    private ServiceRegistration<ServerEndpointConfig> newWebSocketRegistration;
    /**
     * Registration of the legacy endpoint with the URI parameter.
     */
    private ServiceRegistration<ServerEndpointConfig> legacyWebSocketRegistration;
    /**
     * Creator of the EventsWebSockets, taking the subscription ids and creating the relationships among an open
     * WebSocket connection and the events to be send.
     */
    private EventWebSocketsConfigurator webSocketsCreator;

    /**
     * Serializer used to serialize the posted events on the WebSockets.
     */
    private final RemoteEventPushSerializer remoteEventPushSerializer;

    private RemoteEventSubscriptionManager subscriptionManager;

    /**
     * Constructor with required parameters.
     * 
     * @param remoteEventPushSerializer the serializer used to serialize the posted events on the WebSockets
     */
    public PushEventsEndpointConfigurator(RemoteEventPushSerializer remoteEventPushSerializer) {
        this.remoteEventPushSerializer = remoteEventPushSerializer;
    }

    /**
     * This method registers the end-point {@link ServerEndpointConfig} for the WebSockets with the provided path.
     * Moreover, this method creates the web sockets listeners.
     * 
     * @param context {@link BundleContext} the bundle context used for the registrations
     * @param configuration {@link PushEventsEndpointConfiguration} configuration of the events endpoint
     * @param path <code>String</code> the path on which the end-point will be registered
     * @throws Exception if creation or registration of the end-point fail
     */
    public void registerEndpoint(final BundleContext context, final PushEventsEndpointConfiguration configuration, String path)
            throws Exception {
        // All creation and registration runs privileged, so callers lacking permissions for
        // service registration can still set up the endpoint.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {

                // The manager is activated before the configurator and endpoints exist, so
                // subscriptions can be served as soon as the endpoints are registered.
                subscriptionManager = new RemoteEventSubscriptionManager(context, configuration, remoteEventPushSerializer);
                subscriptionManager.activate();
                webSocketsCreator = new EventWebSocketsConfigurator(subscriptionManager);

                // For example, "events/" becomes "/events"; the legacy path is then
                // "/events/{topic}".
                String canonizedPath = canonizePath(path); 

                // Create a new EndpointConfig
                ServerEndpointConfig newEndpointConfig = ServerEndpointConfig.Builder
                        .create(EventsWebSocket.class, canonizedPath)
                        .configurator(webSocketsCreator)
                        .subprotocols(EventsWebSocket.SUBPROTOCOLS)
                        .build();

                // Create legacy EndpointConfig
                ServerEndpointConfig legacyEndpointConfig = ServerEndpointConfig.Builder
                        .create(EventsWebSocket.class, 
                                new StringBuilder().append(canonizedPath).append("/{").append("topic").append("}").toString())
                        .configurator(webSocketsCreator)
                        .subprotocols(EventsWebSocket.SUBPROTOCOLS)
                        .build();

                // Register only on the HTTP context of the policy admin
                Dictionary<String,String> properties = new Hashtable<String, String>();
                // The filter limits registration to the whiteboard context whose name is
                // POLICY_ADMIN_CONTEXT_PID.
                properties.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.name="+POLICY_ADMIN_CONTEXT_PID+")");

                // Both endpoints share one configurator, and therefore one subscription manager.
                newWebSocketRegistration = context.registerService(ServerEndpointConfig.class, newEndpointConfig, properties);
                legacyWebSocketRegistration = context.registerService(ServerEndpointConfig.class, legacyEndpointConfig, properties);
                
                return null;
            }
        });
    }

    /**
     * This method unregisters the {@link ServerEndpointConfig} for the WebSockets, closes the WebSockets creator and
     * deactivates the subscription manager.
     */
    public void unregisterEndpoint() throws Exception {
        // Teardown runs in reverse order of setup: endpoints first so no new connections arrive,
        // then the creator, then the manager. Each field is nulled, so a second call does nothing.
        if (legacyWebSocketRegistration != null) {
            legacyWebSocketRegistration.unregister();
            legacyWebSocketRegistration = null;
        }
        if (newWebSocketRegistration != null) {
            newWebSocketRegistration.unregister();
            newWebSocketRegistration = null;
        }
        if (webSocketsCreator != null) {
            webSocketsCreator.close();
            webSocketsCreator = null;
        }
        if (subscriptionManager != null) {
            subscriptionManager.deactivate();
            subscriptionManager = null;
        }
    }

    private static final char SLASH = '/';

    private static String canonizePath(String path) {
        // An empty path throws StringIndexOutOfBoundsException at charAt(0); a null path throws
        // NullPointerException.
        StringBuilder result = new StringBuilder(path);
        // add leading '/' if absent
        if (result.charAt(0) != SLASH) {
            result.insert(0, SLASH);
        }
        // For input "/", the leading check adds nothing and the trailing slash is removed, which
        // yields the empty string.
        int last = result.length() - 1;
        // remove trailing '/' if present
        if(result.charAt(last) == SLASH){
            result.deleteCharAt(last);
        }
        return result.toString();
    }
    
}
