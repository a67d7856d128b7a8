package com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.events.pull.EventManagementRemoteService;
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
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Manager that holds and provides general access to configured subscriptions and event dispatching mechanisms.
 * 
 * The implementation uses M2M Policy Service to provide security checks.
 */
public class LongPollingSubscriptionsManager
		extends PolicySubscriptionManager<LongPollingSubscriptionHandler, LongPollingSubscriptionConfiguration> {


	private ServiceRegistration<EventsManagementService> eventManagementServiceReg;

	private ServiceRegistration<ManagedService> managedServiceReg;

	private EventManagementRemoteService eventManagementService;

	private Dictionary<String, Object> serviceProperties;

	/**
	 * Creates a new instance of a manager.
	 * 
	 * @param context
	 *            the bundle context
	 */
	public LongPollingSubscriptionsManager(BundleContext context) {
		// Starts with a configurable built from an empty map, so metatype defaults apply until
		// ConfigurationAdmin delivers values.
		super(context, (RemoteEventsConfiguration) Configurable.createConfigurable(
				LongPollingSubscriptionConfiguration.class, (Map) null));
	}

	@Override
	protected LongPollingSubscriptionHandler createSubscriptionHandler(String subscriptionId,
			Collection<SubscriptionParameters> parameters, String securityId, Object lock) {
		LongPollingSubscriptionHandler handler = new LongPollingSubscriptionHandler(context, subscriptionId, parameters,
				reConfiguration, securityId);
		return handler;
	}

	/**
	 * Activates this manager by providing the "EventsManagement" and "ManagedService" APIs.
	 * @see PolicySubscriptionManager#activate()
	 */
	@Override
	public synchronized void activate() {
		// The superclass is activated before the services are registered, so incoming REST calls
		// find the manager ready.
		super.activate();
		// Register the "EventsManagement" service
		serviceProperties = new Hashtable<String, Object>(1, 1.0f);
		// The javax.ws.rs property marks the service for pickup as a JAX-RS resource.
		serviceProperties.put("javax.ws.rs", Boolean.TRUE);
		eventManagementService = new EventManagementRemoteService(this);
		eventManagementServiceReg = context.registerService(
				EventsManagementService.class, eventManagementService, serviceProperties);

		// Register the configuration for the Long Polling Subscriptions Manager
		Dictionary<String, String> managedServiceProps = new Hashtable<String, String>(1);
		// The PID equals the configuration interface name, so configuration must be stored under
		// that name to reach this manager.
		managedServiceProps.put(Constants.SERVICE_PID, LongPollingSubscriptionConfiguration.class.getName());
		// This manager is the ManagedService and is registered through a security wrapper rather
		// than directly.
		managedServiceReg = context.registerService(ManagedService.class, SecurityDelegate.<ManagedService> wrap(
				ManagedService.class, this, null, context), managedServiceProps);
	}

	/**
	 * Deactivates this manager by removing the "EventsManagement" and "ManagedService" APIs and the local "EventAdmin"
	 * listener.
	 * 
	 * @see PolicySubscriptionManager#deactivate()
	 */
	@Override
	public synchronized void deactivate() {
		// Services are unregistered before the superclass is deactivated, so no new requests
		// arrive while subscriptions are being torn down.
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
