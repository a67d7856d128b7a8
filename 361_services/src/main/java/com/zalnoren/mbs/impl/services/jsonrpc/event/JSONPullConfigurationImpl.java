/*
 * Stores the current JSONPullConfiguration values, which Configuration Admin supplies through
 * updated and the getters return unchanged. For a non-null dictionary, each key is fetched with
 * Configurable.get and converted by the matching Configurable converter, with the static default
 * handed in as the fallback. For a null dictionary, every field is reset to its default. The
 * getters return 0 or false until updated has run at least once.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Configuration implementation class of the JSON Long Polling Remote Events service.
 * 
 */
public class JSONPullConfigurationImpl implements ManagedService, JSONPullConfiguration {

  /**
   * Each setting pairs an instance field with a static default, and each default equals the deflt
   * given in the JSONPullConfiguration annotation, for example 180000 for the maximum age and 10
   * for the subscription count.
   */
  private long subscriptionMaxAge;
  private static long subscriptionMaxAgeDefault = 180000;
  private long inactivityTimeout;
  private static long inactivityTimeoutDefault = -1;
  private int subscriptionsMaxCount;
  private static int subscriptionsMaxCountDefault = 10;
  private int eventsMaxCount;
  private static int eventsMaxCountDefault = 100;  
  private boolean errorOnEventsOverload;
  private static boolean errorOnEventsOverloadDefault = true;
  private int handlerPriority;
  private static int handlerPriorityDefault = -1;
  private boolean ignorePlatformState;
  private static boolean ignorePlatformStateDefault = true;
  private int longPollingRetryCount;
  private static int longPollingRetryCountDefault = -1;

  /**
   * All eight values are read and converted into locals first, and only then assigned. If any
   * lookup or conversion throws, no field has changed, so a failed update cannot leave half of the
   * settings new and half old.
   */
  public void updated(Dictionary prop) throws ConfigurationException {
    if ( null != prop ) {
      // The third argument is true for the six attributes without required=false and false for
      // handlerPriority and longPollingRetryCount, which are declared required=false.
      Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge",prop,true);
      // The default is boxed and passed as the converter's fallback, so the same default applies
      // whether the dictionary holds the key or not.
      long __subscriptionMaxAge = Configurable.LONG.convert(_subscriptionMaxAge, new Long(subscriptionMaxAgeDefault)).longValue();
      Object _inactivityTimeout = Configurable.get("inactivityTimeout",prop,true);
      long __inactivityTimeout = Configurable.LONG.convert(_inactivityTimeout, new Long(inactivityTimeoutDefault)).longValue();      
      Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount",prop,true);
      int __subscriptionsMaxCount = Configurable.INTEGER.convert(_subscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault)).intValue();
      Object _eventsMaxCount = Configurable.get("eventsMaxCount",prop,true);
      int __eventsMaxCount = Configurable.INTEGER.convert(_eventsMaxCount, new Integer(eventsMaxCountDefault)).intValue();
      Object _errorOnEventsOverload = Configurable.get("errorOnEventsOverload",prop,true);
      boolean __errorOnEventsOverload = Configurable.BOOLEAN.convert(_errorOnEventsOverload, new Boolean(errorOnEventsOverloadDefault)).booleanValue();
      Object _handlerPriority = Configurable.get("handlerPriority",prop,false);
      int __handlerPriority = Configurable.INTEGER.convert(_handlerPriority, new Integer(handlerPriorityDefault)).intValue();
      Object _ignorePlatformState = Configurable.get("ignorePlatformState",prop,true);
      boolean __ignorePlatformState = Configurable.BOOLEAN.convert(_ignorePlatformState, new Boolean(ignorePlatformStateDefault)).booleanValue();
      Object _longPollingRetryCount = Configurable.get("longPollingRetryCount",prop,false);
      int __longPollingRetryCount = Configurable.INTEGER.convert(_longPollingRetryCount, new Integer(longPollingRetryCountDefault)).intValue();

      // Fields are written only after every conversion above has succeeded.
      subscriptionMaxAge = __subscriptionMaxAge;
      inactivityTimeout = __inactivityTimeout;
      subscriptionsMaxCount = __subscriptionsMaxCount;
      eventsMaxCount = __eventsMaxCount;
      errorOnEventsOverload = __errorOnEventsOverload;
      handlerPriority = __handlerPriority;
      ignorePlatformState = __ignorePlatformState;
      longPollingRetryCount = __longPollingRetryCount;
    } else {  
      // A null dictionary is what OSGi Configuration Admin passes when no configuration exists for
      // the PID, so every setting falls back to its default.
      subscriptionMaxAge = subscriptionMaxAgeDefault;
      inactivityTimeout = inactivityTimeoutDefault;
      subscriptionsMaxCount = subscriptionsMaxCountDefault;
      eventsMaxCount = eventsMaxCountDefault;
      errorOnEventsOverload = errorOnEventsOverloadDefault;
      handlerPriority = handlerPriorityDefault;
      ignorePlatformState = ignorePlatformStateDefault;
      longPollingRetryCount = longPollingRetryCountDefault;
    }    
  }
  
  /**
   * Each getter returns the value stored by the last updated call.
   */
  public long subscriptionMaxAge() {
    return subscriptionMaxAge;
  }
  
  public long inactivityTimeout() {
    return inactivityTimeout;
  }
  
  public int subscriptionsMaxCount() {
    return subscriptionsMaxCount;
  }
  
  public int eventsMaxCount() {
    return eventsMaxCount;
  }  
  
  public boolean errorOnEventsOverload() {
    return errorOnEventsOverload;
  }
  
  public int handlerPriority() {
    return handlerPriority;
  }
  
  public boolean ignorePlatformState() {
    return ignorePlatformState;
  }  
  
  public int longPollingRetryCount() {
    return longPollingRetryCount;
  }
}
