/*
 * Offers subscribe, poll, longPoll and unsubscribe as a remote service under PID RE. It builds on
 * the policy subscription manager, which holds the handler map and the active flag. activate
 * registers three services on this object: the RemoteEvents service, a RemoteServiceListener for
 * poll and longPoll responses, and a ManagedService wrapped by SecurityDelegate for configuration.
 * After a poll response is sent, responseSent passes the returned events to the subscription's
 * handler so they are no longer resent. updated pushes retry-count changes to the handlers and
 * platform-state changes to the service registration.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionException;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.policy.eventadmin.remote.PolicySubscriptionManager;
import com.zalnoren.mbs.services.remote.event.RemoteEvents;
import com.zalnoren.mbs.services.remote.event.RemoteEventsException;
import com.zalnoren.mbs.services.remote.event.SubscriptionParams;
import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class RemoteEventsImpl extends 
	PolicySubscriptionManager<JSONPullSubscriptionHandler, JSONPullConfiguration> 
	implements RemoteEvents, RemoteServiceListener {

	private static final String PID = "RE";
	private static final String SERVICE_NAME[] = {RemoteEvents.class.getName()};
	
	private ServiceRegistration<RemoteEvents> reg;
	private ServiceRegistration<RemoteServiceListener> listReg;
	private ServiceRegistration<ManagedService> managedServiceReg;
	
	public RemoteEventsImpl(BundleContext bc) {
		// The first configuration is built from JSONPullConfiguration with a null map, before any
		// Configuration Admin update arrives.
		super(bc, (RemoteEventsConfiguration) Configurable.createConfigurable(JSONPullConfiguration.class, (Map) null));
	}
	
	public void activate() {
		super.activate();
		
		// createRegProperties reads ignorePlatformState from the configuration current at this
		// point.
		reg = context.registerService(RemoteEvents.class, this, createRegProperties());
		
		Dictionary<String, String> remoteServiceListenerProps = new Hashtable<String, String>(3);
		remoteServiceListenerProps.put("pid", PID);
		remoteServiceListenerProps.put("method", PID);
		// The filter limits listener callbacks to poll and longPoll. responseSent depends on this,
		// because it treats the first parameter as a subscription id and the result as an event
		// array.
		remoteServiceListenerProps.put("filter", "(|(method=longPoll)(method=poll))");
		listReg = context.registerService(RemoteServiceListener.class, this, remoteServiceListenerProps);
		
		Dictionary<String, String> managedServiceProps = new Hashtable<String, String>(1);
		managedServiceProps.put("service.pid", JSONPullConfiguration.class.getName());
		// The service.pid is the interface's class name, so configuration stored under that PID
		// reaches updated through the security wrapper.
		managedServiceReg = context.registerService(ManagedService.class, 
				SecurityDelegate.wrap(ManagedService.class, this, null, context), managedServiceProps);	
	}

	private Hashtable<String, Object> createRegProperties() {
		Hashtable<String, Object> props = new Hashtable<String, Object>(5);
		props.put("service.pid", PID);
		props.put("service.exported.interfaces", SERVICE_NAME);
		props.put("remote.exported.methods",
				new String[]{PID + "/" + "subscribe", PID + "/" + "poll", PID + "/" + "longPoll" ,PID + "/" + "unsubscribe"});
		// When the flag is false, the property is left out entirely rather than set to an empty
		// array.
		if (reConfiguration.ignorePlatformState()) {
			props.put("remote.exported.methods.ignorePlatformState", new String[] {"*"});
		}
		return props;
	}
	
	public void updated(Dictionary<String, ?> props) throws ConfigurationException {
		// The old values are captured before super.updated replaces the configuration, so only
		// real changes lead to handler updates or property resets.
		final int oldRetryCount = reConfiguration.longPollingRetryCount();
		final boolean oldIgnorePlatformState = reConfiguration.ignorePlatformState();
		super.updated(props);
		if (oldRetryCount != reConfiguration.longPollingRetryCount()) {
			longPollingRetryCountUpdated(reConfiguration.longPollingRetryCount());
		}
		// reg is null if updated arrives before activate has registered the service.
		if (oldIgnorePlatformState != reConfiguration.ignorePlatformState() && reg != null) {
			reg.setProperties(createRegProperties());
		}
	}

	private void longPollingRetryCountUpdated(int retryCount) {
		synchronized (this) {
			// This runs under this object's monitor and does nothing while the manager is inactive
			// or has no handler map.
			if (active && subscriptionHandlers != null) { 
				for (Iterator<JSONPullSubscriptionHandler> it = subscriptionHandlers.values().iterator(); it.hasNext();) {
					JSONPullSubscriptionHandler handler = it.next();
					handler.retryCountUpdated(retryCount);
				}
			}
		}
	}

	private void eventsSent(String subscriptionId, Object[] events) {
		synchronized (this) {
			if (active && subscriptionHandlers != null) { 
				// An unknown or already destroyed subscription id is silently ignored.
				JSONPullSubscriptionHandler handler = subscriptionHandlers.get(subscriptionId);
				if (handler != null) {
					handler.eventsSent(events);
				}
			}
		}
		
	}

	public void deactivate() {
		if (managedServiceReg != null) {
			managedServiceReg.unregister();
		}
		if (listReg != null) {
			listReg.unregister();
		}
		if (reg != null) {
			reg.unregister();
		}
		super.deactivate();
	}

	public String subscribe(String eventTopic, String eventFilter) throws RemoteEventsException {
		if (eventTopic == null) {
			throw new RemoteEventsException(
					"Error accepting subscribe request. Event topic can not be null.");
		}
		
		// A topic starting with '[' is parsed as a JSON array of topics. If parsing fails, for
		// example on "[a", control falls through and the whole string becomes one topic.
		if (eventTopic.startsWith("[")) {
			try { // multiple topics
				JSONArray jsonArr = new JSONArray(eventTopic);
				String topics[]= new String[jsonArr.length()];
				for (int i = 0 ; i < topics.length; i++ ) {
					topics[i] = jsonArr.getString(i);
				}
				return subscribe(topics, eventFilter);
			} catch (JSONException e) {
				// not a JSON array, treat as a single topic
			}
		}
		
		SubscriptionParameters param = new SubscriptionParameters(eventTopic, eventFilter);
		try {
			return createSubscription(param, null).getId();
		} catch (SubscriptionException e) {
			throw new RemoteEventsException(e.toString());
		}
	}	
	
	public String subscribe(String[] eventTopics, String eventFilter) throws RemoteEventsException {
		if (eventTopics == null) {
			throw new RemoteEventsException(
					"Error accepting subscribe request. Event topic can not be null.");
		}
		// Every topic in the array shares the single filter.
		SubscriptionParameters params = new SubscriptionParameters(Arrays.asList(eventTopics), eventFilter);
		
		try {
			return createSubscription(params, null).getId();			
		} catch (SubscriptionException e) {
			throw new RemoteEventsException(e.toString());
		}
	}

	
	public String subscribe(SubscriptionParams[] params) throws RemoteEventsException {
		if (params == null) {
			throw new RemoteEventsException("Error accepting subscribe request: params topics can not be null.");
		}
		ArrayList<SubscriptionParameters> sparams = new ArrayList<SubscriptionParameters>();
		ArrayList<String> topics = new ArrayList<String>();
		// Entries without a filter are pooled into one parameters object with a null filter, and
		// each filtered entry gets its own object. For example, (a,null), (b,f), (c,null) becomes
		// (b,f) followed by ([a,c],null).
		for (SubscriptionParams p : params) {
			String filter = p.getFilter();
			if (filter == null) {
				topics.add(p.getTopic());
			} else {
				sparams.add(new SubscriptionParameters(p.getTopic(), p.getFilter()));
			}
		}
		if (topics.size() > 0) {
			sparams.add(new SubscriptionParameters(topics, null));
		}
		
		try {
			return createSubscription(sparams, null).getId();
		} catch (SubscriptionException e) {
			throw new RemoteEventsException(e.toString());
		}
	}

	public Object[] poll(String subscriptionId) throws RemoteEventsException {
		// poll reuses longPoll with -1 seconds, which reaches the handler as -1000 milliseconds.
		return longPoll(subscriptionId, -1);
	}
	
	public Object[] longPoll(String subscriptionId, int timeoutSeconds) throws RemoteEventsException {
		JSONPullSubscriptionHandler handler = getSubscriptionHandler(subscriptionId);
		if (handler == null) {
			throw new RemoteEventsException("No subscription with id: " + subscriptionId);
		}
		boolean isEventLimitExceeded = false;
		// The limit is checked before getEvents drains the queue, so the flag reflects the state
		// before this poll.
		if (reConfiguration.errorOnEventsOverload())  {
			isEventLimitExceeded = handler.isEventLimitExceeded();
		}
		// This calls the one-argument getEvents inherited from the base handler and converts
		// seconds to milliseconds.
		Collection events = handler.getEvents(timeoutSeconds * 1000);
		if (isEventLimitExceeded) {
			throw new RemoteEventsException("Events limit exceeded", events != null ? events.toArray() : new Object[0]);
		}
		// A null result from the handler is passed back as null rather than as an empty array.
		return events == null ? null : events.toArray();
	}
	
	public void unsubscribe(String subscriptionId) {
		destroySubscription(subscriptionId);
	}
	
	protected JSONPullSubscriptionHandler createSubscriptionHandler(
			String subscriptionId, Collection<SubscriptionParameters> parameters,
			String securityId, Object lock) {
	    return new JSONPullSubscriptionHandler(context, subscriptionId, parameters, reConfiguration, securityId);
	}

	public void responseSent(JsonRPCData data) {
		// response for poll or longPoll has been sent 
		eventsSent((String) data.params()[0], (Object[]) data.result());
	}

	/**
	 * A failed send leaves the events pending, so they are resent on a later poll if retry is
	 * enabled.
	 */
	public void responseSendingFailed(JsonRPCData requestData, Exception exc) {}

}
