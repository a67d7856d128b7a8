/*
 * Owns the long-polling subscriptions and publishes them. On activate it registers an
 * EventManagementRemoteService built around itself as the EventsManagementService, and registers
 * itself as the ManagedService for the LongPollingSubscriptionConfiguration PID so that Config
 * Admin updates reach it. Creating, finding and removing subscriptions is inherited from
 * PolicySubscriptionManager; this class supplies the handler type. deactivate withdraws both
 * registrations before the base class is deactivated.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.re.pull.EventManagementRemoteService;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.policy.eventadmin.remote.PolicySubscriptionManager;
import com.zalnoren.mbs.services.rest.re.EventsManagementService;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class LongPollingSubscriptionsManager extends PolicySubscriptionManager<LongPollingSubscriptionHandler, LongPollingSubscriptionConfiguration> {

	
	private ServiceRegistration<EventsManagementService> eventManagementServiceReg;
	private ServiceRegistration<ManagedService> managedServiceReg;
	private EventManagementRemoteService eventManagementService;
	private Dictionary<String, Object> serviceProperties;
	
	public LongPollingSubscriptionsManager(BundleContext context) {
		// The starting configuration is built by Configurable from
		// LongPollingSubscriptionConfiguration with a null map, then cast to the
		// RemoteEventsConfiguration the base constructor takes.
		super(context, (RemoteEventsConfiguration) Configurable
				.createConfigurable(
						LongPollingSubscriptionConfiguration.class,
						(Map) null));
	}

	@Override
	protected LongPollingSubscriptionHandler createSubscriptionHandler(String subscriptionId, 
			Collection<SubscriptionParameters> parameters, String securityId, Object lock) {
		// Each handler gets the manager's bundle context and the reConfiguration current at the
		// time it is created.
		LongPollingSubscriptionHandler handler = new LongPollingSubscriptionHandler(context, subscriptionId, parameters, reConfiguration, securityId);
		return handler;
	}
	
	@Override
	public synchronized void activate() {
		super.activate();
		
		serviceProperties = new Hashtable<String, Object>(1, 1);
		// The javax.ws.rs=true property is the only entry on the REST service registration.
		serviceProperties.put("javax.ws.rs", Boolean.TRUE);

		eventManagementService = new EventManagementRemoteService(this);
		eventManagementServiceReg = context.registerService(EventsManagementService.class, eventManagementService, serviceProperties);
		
		Dictionary<String, String> managedServiceProps = new Hashtable<String, String>(1);
		managedServiceProps
				.put("service.pid", 
						LongPollingSubscriptionConfiguration.class.getName());
		managedServiceReg = context
				.registerService(
						ManagedService.class,
						SecurityDelegate
								.wrap(
										ManagedService.class,
										this, null,
										context), managedServiceProps);
	}
	
	@Override
	public synchronized void deactivate() {
		// The ManagedService is withdrawn first and the REST service next, so no configuration
		// updates or requests come in through these registrations while super.deactivate runs.
		if (managedServiceReg != null) {
			managedServiceReg.unregister();
		}
		if (eventManagementServiceReg != null) {
			eventManagementServiceReg.unregister();
			eventManagementServiceReg = null;
			eventManagementService = null;
		}
		super.deactivate();
	}
}
