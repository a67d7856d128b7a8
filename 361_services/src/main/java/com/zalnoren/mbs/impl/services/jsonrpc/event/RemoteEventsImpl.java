/*
 * Provides JSON-RPC remote event subscriptions served by polling, with a
 * JSONPullSubscriptionHandler for each subscription. activate registers this object three times:
 * as the RemoteEvents service, as a RemoteServiceListener for poll and longPoll responses, and,
 * wrapped, as the ManagedService for JSONPullConfiguration. Clients call subscribe to get an id,
 * then poll or longPoll with it. When a poll response has been sent, responseSent passes the
 * returned events back to the handler so they are not resent. Shared handler state from the base
 * class is read under synchronized(this), and configuration changes to the retry count and
 * platform-state flag are pushed to live handlers and to the registration.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event;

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
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Remote Events class that provides the JSON-RPC remote subscription services implementation based on long polling.
 * 
 */
public class RemoteEventsImpl extends PolicySubscriptionManager<JSONPullSubscriptionHandler, JSONPullConfiguration> implements RemoteEvents, RemoteServiceListener{

   /**
    * Service PID of the RemoteEvents service, also used as prefix of the exported methods.
    */
   private static final String PID = "RE";
   
	 /**
	  * Name of the service.
	  */
	 private static final String[] SERVICE_NAME =
	 {
	   RemoteEvents.class.getName()
	 };
	
   /**
    * RemoteEvents service registration.
    */
   private ServiceRegistration<RemoteEvents> reg;
  
   /**
    * RemoteServiceListener service registration.
    */
   private ServiceRegistration<RemoteServiceListener> listReg;
   
   /**
    * ManagedService service registration that allow configuration of the RE service.
    */
   private ServiceRegistration<ManagedService> managedServiceReg;

	 /**
	  * Starts with a configuration built by Configurable from no properties, which stays in use
	  * until Configuration Admin calls updated.
	  */
	 public RemoteEventsImpl(BundleContext bc) {
	   super(bc, (JSONPullConfiguration) Configurable.createConfigurable(JSONPullConfiguration.class,  (Map<String, Object>)null));
 	 }
	
	 /**
	  * The base class is activated before any service is registered, so a client cannot reach
	  * subscribe before the manager is active.
	  */
	 public void activate() {
	   super.activate();
		 reg = context.registerService(RemoteEvents.class, this, createRegProperties());
		 
	   Dictionary<String, String> remoteServiceListenerProps = new Hashtable<String, String> (3);
	   remoteServiceListenerProps.put("pid", PID);
	   remoteServiceListenerProps.put("method", PID);
	   // The filter limits the listener to the poll and longPoll methods, which is what lets
	   // responseSent cast the request and result as it does.
	   remoteServiceListenerProps.put("filter", "(|(method=longPoll)(method=poll))");
	   listReg = context.registerService(RemoteServiceListener.class, this, remoteServiceListenerProps);
	   Dictionary<String, String> managedServiceProps = new Hashtable<String, String> (1);
	   managedServiceProps.put("service.pid", JSONPullConfiguration.class.getName());
	   // The ManagedService is registered under the JSONPullConfiguration class name as its PID,
	   // and it receives updated calls through the SecurityDelegate wrapper rather than directly.
	   managedServiceReg = context.registerService(ManagedService.class, SecurityDelegate.wrap(ManagedService.class, this, null, context), managedServiceProps);
	 }
	 
	 /**
	  * Builds the registration properties: service PID "RE", the exported interface, and the four
	  * methods prefixed with "RE/". The "*" ignore list is added only while ignorePlatformState is
	  * true.
	  */
	 private Hashtable<String, Object> createRegProperties( ) {
	   Hashtable<String, Object> props = new Hashtable<String, Object>(5);
	   props.put("service.pid", PID); 
	   props.put("service.exported.interfaces", SERVICE_NAME);
	   props.put("remote.exported.methods", new String[]{PID + "/subscribe", PID + "/poll", PID + "/longPoll", PID + "/unsubscribe"});
	   if (reConfiguration.ignorePlatformState()) {
	     props.put("remote.exported.methods.ignorePlatformState", new String[]{"*"});
	   }
	   return props;
	 }
	 
	 /**
	  * The old retry count and platform-state flag are captured before super.updated changes the
	  * configuration. Only real changes are then pushed, either to the handlers or to the
	  * registration.
	  */
	 public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
	   int oldRetryCount = reConfiguration.longPollingRetryCount();
	   boolean oldIgnorePlatformState = reConfiguration.ignorePlatformState();
	   
	   super.updated(properties);
     
     if (oldRetryCount != reConfiguration.longPollingRetryCount()) {
       longPollingRetryCountUpdated(reConfiguration.longPollingRetryCount());
     }
     
     // reg is null until activate has registered the service, so there is nothing to update before
     // then.
     if (oldIgnorePlatformState != reConfiguration.ignorePlatformState() && reg != null) {
       reg.setProperties(createRegProperties());
     }
     
	 }
	 
	 /**
	  * Each handler drops pending events whose send count exceeds the new limit. Lowering the
	  * limit from 5 to 2 drops events already sent 3 or more times, and a negative limit drops all
	  * of them, since every stored count is at least 1.
	  */
	 private void longPollingRetryCountUpdated(int retryCount) {
	   synchronized(this) {
       if (active && subscriptionHandlers != null) {
         for (JSONPullSubscriptionHandler handler : subscriptionHandlers.values()) {
           handler.retryCountUpdated(retryCount);
         }
       }
	   }
	 }
	 
	 /**
	  * An unknown or already destroyed subscription id is ignored, as is a call while the manager
	  * is inactive.
	  */
	 private void eventsSent(String subscriptionId, Object[] events) {
	   synchronized(this) {
       if (active && subscriptionHandlers != null) {
         JSONPullSubscriptionHandler handler = subscriptionHandlers.get(subscriptionId);
         if (handler != null) {
           handler.eventsSent(events);
         }
       }
	   }
	 }

	 /**
	  * Registrations are removed in the reverse order of activate before the base class is
	  * deactivated.
	  */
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
  
  public String subscribe(String eventTopic, String eventFilter)  throws RemoteEventsException {
  	if (eventTopic == null) {
  		throw new RemoteEventsException("Error accepting subscribe request. Event topic can not be null.");
  	}
  	
  	// The topic may be given as a JSON array of topics
  	if (eventTopic.startsWith("[")) {
  	  try {
	  	  JSONArray jsonArr = new JSONArray(eventTopic);
	  	  String[] topics = new String[jsonArr.length()];
	  	  for (int i = 0; i < topics.length; ++i) {
	  	    topics[i] = jsonArr.getString(i);
	  	  }
	  	  return subscribe(topics, eventFilter);
	    } catch (org.json.JSONException ex) {
	      // just continue - not an array
	    }
  	}
  	
    SubscriptionParameters param = new SubscriptionParameters(eventTopic, eventFilter);
    try {
      return super.createSubscription(param, null).getId();
    } catch (SubscriptionException e) {
      // Subscription failures reach the client as RemoteEventsException, with the original
      // exception's text as the message.
      throw new RemoteEventsException(e.toString());
    }
  }
  
  public String subscribe(String[] eventTopics, String eventFilter)  throws RemoteEventsException {
    if (eventTopics == null) {
      throw new RemoteEventsException("Error accepting subscribe request. Event topic can not be null.");
    }
    
    SubscriptionParameters params = new SubscriptionParameters(Arrays.asList(eventTopics), eventFilter);
    try {
      return super.createSubscription(params, null).getId();
    } catch (SubscriptionException e) {
      throw new RemoteEventsException(e.toString());
    }
  }

  /**
   * Parameters that carry a filter each become their own SubscriptionParameters. All unfiltered
   * topics are merged into one entry with a null filter, added last. For example, a:null,
   * b:"(x=1)", c:null gives (b, "(x=1)") and then ([a, c], null).
   */
  public String subscribe(SubscriptionParams[] params) throws RemoteEventsException {
    if (params == null) {
      throw new RemoteEventsException("Error accepting subscribe request: params topics can not be null.");
    }
    
    ArrayList<SubscriptionParameters> sparams = new ArrayList<SubscriptionParameters>();
    ArrayList<String> topics = new ArrayList<String>();
    
    for (SubscriptionParams p: params) {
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
      return super.createSubscription(sparams, null).getId();
    } catch (SubscriptionException e) {
      throw new RemoteEventsException(e.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public Object[] poll(String subscriptionId) throws RemoteEventsException {
    // Delegates with a timeout of -1, which reaches the handler as -1000 ms.
    return longPoll(subscriptionId, -1);
  }
  
  /**
   * The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
   */
  public Object[] longPoll(String subscriptionId, int timeout) throws RemoteEventsException {
    JSONPullSubscriptionHandler handler = getSubscriptionHandler(subscriptionId);
    if (handler == null) {
	      throw new RemoteEventsException("No subscription with id: " + subscriptionId);
	     }
    // The overload flag is read before events are drained, so it reflects the queue as it stood
    // when the poll arrived.
    boolean isEventLimitExceeded = reConfiguration.errorOnEventsOverload() ? handler.isEventLimitExceeded() : false;
    Collection<Object> events = handler.getEvents(timeout * 1000);
    if (isEventLimitExceeded) {
      throw new RemoteEventsException("Events limit exceeded", events != null ? events.toArray() : new Object[0]);
    }
    
    // A null result from the handler is returned as null, not as an empty array.
    return events == null ? null : events.toArray();
   }
  
  public void unsubscribe(String subscriptionId) {
    destroySubscription(subscriptionId);
  }

  protected JSONPullSubscriptionHandler createSubscriptionHandler(String subscriptionId,
          Collection<SubscriptionParameters> parameters, String securityId, Object lock) {
    // Each handler gets this manager, so it can arm and clear inactivity timers and receive send
    // confirmations.
    return new JSONPullSubscriptionHandler(this, context, subscriptionId, parameters, reConfiguration, securityId);
  }

  public void responseSent(JsonRPCData data) {
    // Because of the listener filter, params()[0] is the subscription id given to poll or
    // longPoll, and the result is the Object[] that method returned.
    eventsSent((String)data.params()[0], (Object[])data.result());
  }

  /**
   * A failed send leaves the events pending, so they are resent on the next poll when retries are
   * enabled.
   */
  public void responseSendingFailed(JsonRPCData requestData, Exception exc) {
  }

  void addInactivityTimer(JSONPullSubscriptionHandler handler) {
    long inactivityTimeout = reConfiguration.inactivityTimeout();
    // A timer is armed only for a positive timeout and only while a Timer service is available.
    // When it fires, the handler destroys its subscription.
    if (inactivityTimeout > 0) {
      Timer timer = this.timerTracker.getService();
      if (timer != null) {
        timer.addNotifyListener(handler, 5, 0, inactivityTimeout, 0);
      }
    }
    
  }

  /**
   * Removal runs whatever the current timeout is, so a timer armed under an earlier positive
   * setting is cleared as well.
   */
  void removeInactivityTimer(JSONPullSubscriptionHandler handler) {
    Timer timer = this.timerTracker.getService();
    if (timer != null) {
      timer.removeListener(handler, 0);
    }
  }
}
