/*
 * Creates the per-subscription handlers that turn events into strings through the injected
 * serializer, and registers the manager as a ManagedService so configuration updates can refresh
 * its connection limit. activate registers that service under a PID taken from the configuration's
 * interface, and deactivate unregisters it before the superclass teardown. Each handler's lock is
 * an EventsLock whose endpoint supplies the security ID and is told when the handler expires.
 */
package com.zalnoren.mbs.impl.websockets.events.endpoint;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.policy.eventadmin.remote.PolicySubscriptionManager;
import com.zalnoren.mbs.services.websockets.events.endpoint.PushEventsEndpointConfiguration;
import com.zalnoren.mbs.services.websockets.events.endpoint.RemoteEventPushSerializer;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteEventSubscriptionManager extends PolicySubscriptionManager<AbstractSubscriptionHandler<String>, PushEventsEndpointConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteEventSubscriptionManager.class);

    private final RemoteEventPushSerializer serializer;

    private ServiceRegistration<ManagedService> configRegistration;

    /**
     * Assigned only in updated, so until a configuration update arrives it holds the int default
     * of 0.
     */
    private int maxConnections;

    public RemoteEventSubscriptionManager(BundleContext context, PushEventsEndpointConfiguration reConfiguration,
                                          RemoteEventPushSerializer serializer) {
        super(context, reConfiguration);
        this.serializer = serializer;
    }


    public int getMaxAllowedConnections() {
        return this.maxConnections;
    }

    @Override
    public String getSecurityID() {
        return super.getSecurityID();
    }

    protected AbstractSubscriptionHandler<String> createSubscriptionHandler(String subscriptionId,
                                                                            Collection<SubscriptionParameters> parameters, String securityId, Object lock) {
        // The lock must be an EventsLock or this cast throws ClassCastException; the endpoint's
        // security ID then overrides the securityId argument.
        EventsLock eventsLock = (EventsLock) lock;
        securityId = eventsLock.endpoint.getSecurityID();
        return new AbstractSubscriptionHandler<String>(context, subscriptionId, parameters, reConfiguration, securityId,
                lock) {
            @Override
            protected String createSerializableEvent(Event event, int sequenceNumber) {
                return serializer.serializeEvent(event, sequenceNumber, subscriptionId);
            }

            @Override
            protected void deactivate() {
                super.deactivate();

                LOGGER.info("RemoteEventsHandler with id: {} has been deactivated.", getId());

                // Runs after the superclass deactivation and the log line, so the endpoint learns
                // of the expiry only once the handler itself is shut down.
                EventsLock eventsLock = (EventsLock) this.lock;
                eventsLock.endpoint.handlerExpired(getId());
            }
        };
    }

    @Override
    public void activate() {
        super.activate();
        Dictionary<String,String> properties = new Hashtable<String, String>();
        // The PID is the configuration interface's name, so configuration stored under that
        // interface name reaches updated.
        properties.put(Constants.SERVICE_PID, getConfigPID(reConfiguration.getClass()));

        // Registering the manager itself, wrapped through SecurityDelegate, lets Configuration
        // Admin deliver properties to updated.
        configRegistration = context.registerService(ManagedService.class,
                SecurityDelegate.wrap(ManagedService.class, this, null, this.context), properties);
    }

    @Override
    public void deactivate() {
        // The null check lets deactivate run before activate or run twice; clearing the field
        // prevents a second unregister, which would throw IllegalStateException.
        if (configRegistration != null) {
            configRegistration.unregister();
            configRegistration = null;
        }
        super.deactivate();
    }

    @Override
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        super.updated(properties);
        // Read after super.updated, so the limit reflects whatever configuration state the
        // superclass has applied.
        maxConnections = reConfiguration.maxWebSocketConnections();   
    }

    /**
     * Tries to get (scan) the config interface of the configClass object
     * 
     * @param configClass the class of the configuration object
     * @return the name of the config interface, or the class name if no such interface is found
     */
    private static String getConfigPID(Class<?> configClass) {
        // getInterfaces lists only directly implemented interfaces, and the loop keeps the last
        // match: a class implementing A then B, both extending PushEventsEndpointConfiguration,
        // yields B's name.
        Class<?>[] interfaces = configClass.getInterfaces();
        Class<?> configInterface = null;
        if (interfaces != null) {
            for (Class<?> currentInterface : interfaces) {
                if (PushEventsEndpointConfiguration.class.isAssignableFrom(currentInterface)) {
                    configInterface = currentInterface;
                }
            }
        }

        // With no matching direct interface, the PID falls back to the concrete class name.
        if (configInterface == null) {
            LOGGER.warn("{} has NO parent interface extending {} - returning own class name as config PID!", configClass,
                    PushEventsEndpointConfiguration.class);
            return configClass.getName();
        }

        return configInterface.getName();
    }

}
