/*
 * Extends the shared remote-events subscription manager by registering itself as a ManagedService,
 * so configuration updates reach it. The PID is the name of the WebSocketSubscriptionConfiguration
 * interface. The registration is added after the base class activates and removed before it
 * deactivates, so it exists only while the base manager is active.
 */
package com.zalnoren.mbs.impl.services.rest.re.push.subscriptions;

import com.zalnoren.mbs.services.wa.events.EventsSubProtocol;
import com.zalnoren.mbs.services.wa.events.RemoteEventsSubscriptionManager;
import com.zalnoren.mbs.services.wa.events.Serializer;
import com.zalnoren.mbs.services.wa.events.WebSocketsRemoteEventsConfiguration;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class WebSocketEventSubscriptionManager extends RemoteEventsSubscriptionManager {

	/**
	 * The service registration under which this manager is registered as a {@link ManagedService}.
	 */
	private ServiceRegistration<ManagedService> managedServiceReg;

	public WebSocketEventSubscriptionManager(BundleContext bundleContext,
											 WebSocketsRemoteEventsConfiguration configuration,
											 Map<EventsSubProtocol, Serializer> serializers) {
		super(bundleContext, configuration, serializers);
	}

	@Override
	public void activate() {
		super.activate();

		// now register as a ManagedService (for updates)
		Hashtable<String, String> managedServiceProps = new Hashtable<String, String>(1);
		managedServiceProps.put(Constants.SERVICE_PID, WebSocketSubscriptionConfiguration.class.getName());
		// The object registered is a SecurityDelegate wrapper around this manager, not the manager
		// itself; the context is the one given to the constructor and held by the base class.
		this.managedServiceReg = this.context.registerService(ManagedService.class,
				SecurityDelegate.wrap(ManagedService.class, this, null, this.context), managedServiceProps);
	}

	@Override
	public void deactivate() {
		// With the null check, deactivate is harmless without an earlier activate and when called
		// twice.
		if (this.managedServiceReg != null) {
			this.managedServiceReg.unregister();
			this.managedServiceReg = null;
		}
		super.deactivate();
	}
}
