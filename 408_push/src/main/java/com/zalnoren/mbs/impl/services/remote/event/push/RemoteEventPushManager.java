/*
 * Adds ConfigurationAdmin wiring to the shared subscription manager. After the superclass
 * activates, the manager registers itself as a ManagedService, wrapped by SecurityDelegate, with
 * RemoteEventPushConfiguration's class name as its PID. The constructor only forwards the context,
 * configuration and per-subprotocol serializers to the superclass. deactivate removes the
 * registration before the superclass shuts down, reversing the order of activate.
 */
package com.zalnoren.mbs.impl.services.remote.event.push;

import com.zalnoren.mbs.services.wa.events.EventsSubProtocol;
import com.zalnoren.mbs.services.wa.events.RemoteEventsSubscriptionManager;
import com.zalnoren.mbs.services.wa.events.Serializer;
import com.zalnoren.mbs.services.wa.events.WebSocketsRemoteEventsConfiguration;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Remote Event Push implementation of the {@link RemoteEventsSubscriptionManager}.
 */
public class RemoteEventPushManager extends RemoteEventsSubscriptionManager {

    /**
     * Null before activate and after deactivate; the null check in deactivate skips unregistering
     * when nothing was registered.
     */
    private ServiceRegistration<ManagedService> managedServiceServReg;

    public RemoteEventPushManager(BundleContext bundleContext, WebSocketsRemoteEventsConfiguration configuration, Map<EventsSubProtocol, Serializer> serializerMap) {
        super(bundleContext, configuration, serializerMap);
    }

    @Override
    public void activate() {
        super.activate();

        Dictionary<String, String> managedServiceProps = new Hashtable<String, String>();
        // The PID is the interface's fully qualified name, the one named in
        // RemoteEventPushConfiguration's doc, so configuration stored under that PID is delivered
        // to this manager.
        managedServiceProps.put(Constants.SERVICE_PID, RemoteEventPushConfiguration.class.getName());
        managedServiceServReg = context.registerService(ManagedService.class, SecurityDelegate.wrap(ManagedService.class, this, null, context), managedServiceProps);
    }

    @Override
    public void deactivate() {
        if (managedServiceServReg != null) {
            managedServiceServReg.unregister();
            managedServiceServReg = null;
        }

        super.deactivate();
    }
}
