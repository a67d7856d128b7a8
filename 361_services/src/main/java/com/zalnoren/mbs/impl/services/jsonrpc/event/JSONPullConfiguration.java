/*
 * Declares the administrative settings of the long polling remote events service as a
 * metatype-annotated interface that extends RemoteEventsConfiguration, one single-valued attribute
 * per method, each with a default and a description. RemoteEventsImpl reads these settings through
 * its configuration object. inactivityTimeout decides whether inactivity timers are armed.
 * errorOnEventsOverload decides whether longPoll throws. ignorePlatformState shapes the service
 * registration properties. longPollingRetryCount drives how JSONPullSubscriptionHandler resends
 * unconfirmed events.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.metatype.annotations.Meta;

/**
 * Administrative configuration for JSON Long Polling remote events service.  
 * 
 */
@Meta.OCD(name="JSON Long Polling Subscription Configuration")
public interface JSONPullConfiguration extends RemoteEventsConfiguration {
    @Meta.AD(
        type=Meta.Type.Long, 
        cardinality=0, 
        deflt="180000", 
        description="Maximum subscription age in seconds. Subscriptions which reach the maximum age " +
                    "are automatically deleted by the server and all relevant client connections " +
                    "(opened web sockets/long poll requests), if there are any, are forced closed " +
                    "by the server. Value -1 means that there is no age limit."
      )
    long subscriptionMaxAge();
    
    /**
     * Only a value above 0 arms a timer in RemoteEventsImpl.addInactivityTimer, so 0 disables the
     * timeout just as -1 does.
     */
    @Meta.AD(
        type=Meta.Type.Long, 
        cardinality=0,
        deflt="-1",
        description="This property allows you to set an inactivity timeout for the subscriptions. " +
                    "The default - negative value means, that there is no timeout set. If you set a " +
                    "timeout (in milliseconds) and the subscription is not read at least once for the " +
                    "period you've specified, it will be automatically closed. That way, we can prevent " +
                    "memory leaks caused by buggy applications that do not call a unsubscribe method."
    )
    long inactivityTimeout();
      
      @Meta.AD(
        type=Meta.Type.Integer, 
        cardinality=0, 
        deflt="10", 
        description=" Attempts to subscribe after the maximum subscriptions\u00a0count is reached are " +
                    "rejected. Value -1 means that there is no limit on the number of simulataneous " +
                    "subscriptions."
      )
    int subscriptionsMaxCount();
    
    @Meta.AD(
        type=Meta.Type.Integer, 
        cardinality=0, 
        deflt="100",
        description="Maximum number of cached events per event subscription. If a new event is" +
        " locally delivered after a predefined maximum events count is reached then the oldest" +
        " event in the queue is removed and never delivered to the remote client. Value -1 means" +
        " that there is no limit on number of cached events."
      )
    int eventsMaxCount();
    

    /**
     * longPoll samples the overload flag before waiting, and the exception it then throws still
     * carries the events that were drained.
     */
    @Meta.AD(
        type=Meta.Type.Boolean, 
        cardinality=0, 
        deflt="true", 
        description="If this flag is set to true, an error will be thrown when polling events when event limit is exceeded."
      ) 
    boolean errorOnEventsOverload();    

  /**
   * JSONPullConfigurationImpl reads this key with false as the third argument to Configurable.get,
   * as it does for the other required=false attribute.
   */
  @Meta.AD(
      type=Meta.Type.Integer, 
      required=false,
      cardinality=0, 
      deflt="-1",
      description="The value of the mbs.events.handlerPriority registration property for the "
              + " org.osg.service.event.EventHandler services that will be registered for each subscription."
              + "If not specified, or set to -1, the registration property will not be set."
  )
  int handlerPriority();
  
    /**
     * When true, the exported-methods ignore list gets the single entry "*". A change at runtime
     * rewrites the registration properties in RemoteEventsImpl.updated.
     */
    @Meta.AD(
        type=Meta.Type.Boolean,
        cardinality=0, 
        deflt="true", 
        description="The value of the remote.exported.methods.ignorePlatformState registration property of the RE " +
                    "remote service. If set to false, the service will be accessible only when the platform is in " +
                    "ACTIVE state."
    )
  boolean ignorePlatformState();
  
  /**
   * Worked trace in the handler with a value of 2: the first poll returns the event and stores a
   * count of 1. An unconfirmed second poll resends it and raises the count to 2. The third poll
   * resends it and drops it, since 2 >= 2.
   */
  @Meta.AD(
      type=Meta.Type.Integer, 
      required=false,
      cardinality=0, 
      deflt="-1",
      description="Number of retry attempts  to send an event via long polling. This counter " +
                  "is per event. If this number if negative, the functionality is disabled and " +
                  "no retry attempts are done, which is the default behaviour."
  )
  int longPollingRetryCount();
}
