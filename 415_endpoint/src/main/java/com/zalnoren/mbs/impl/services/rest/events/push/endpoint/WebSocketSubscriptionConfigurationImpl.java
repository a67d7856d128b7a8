/*
 * Holds the endpoint's subscription settings as a Config Admin ManagedService, refreshing five
 * fields on each updated call and returning them through the interface accessors. Each setting is
 * read from the dictionary under its method name and converted, with a static default passed as
 * the fallback. These defaults equal the interface's annotated defaults. A null dictionary resets
 * every field to those defaults. Until updated is first called, all fields keep Java's zero
 * values, not the defaults.
 */
package com.zalnoren.mbs.impl.services.rest.events.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class WebSocketSubscriptionConfigurationImpl implements ManagedService,
    WebSocketSubscriptionConfiguration {

  private long subscriptionMaxAge;

  /**
   * The static defaults repeat the deflt values of the interface annotations, so changing one side
   * without the other makes the two disagree.
   */
  private static long subscriptionMaxAgeDefault = 180000;

  private int subscriptionsMaxCount;

  private static int subscriptionsMaxCountDefault = 10;

  private int eventsMaxCount;

  private static int eventsMaxCountDefault = 100;

  private int handlerPriority;

  private static int handlerPriorityDefault = -1;

  private int maxWebSocketConnections;

  private static int maxWebSocketConnectionsDefault = 20;
  
  @Override
  public void updated(Dictionary properties) throws ConfigurationException {
    // Config Admin passes null when no configuration exists for the service.
    if (properties != null) {
      // Keys are the interface method names, and the matching static default is handed to convert
      // as the fallback value.
      Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge",
          properties, true);
      long __subscriptionMaxAge = Configurable.LONG.convert(
          _subscriptionMaxAge, new Long(subscriptionMaxAgeDefault))
          .longValue();
      Object _subscriptionsMaxCount = Configurable.get(
          "subscriptionsMaxCount", properties, true);
      int __subscriptionsMaxCount = Configurable.INTEGER.convert(
          _subscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault))
          .intValue();
      Object _eventsMaxCount = Configurable.get("eventsMaxCount", properties,
          true);
      int __eventsMaxCount = Configurable.INTEGER.convert(
          _eventsMaxCount, new Integer(eventsMaxCountDefault)).intValue();
      Object _handlerPriority = Configurable.get("handlerPriority", properties,
          true);
      int __handlerPriority = Configurable.INTEGER.convert(
          _handlerPriority, new Integer(handlerPriorityDefault)).intValue();
      Object _maxWebSocketConnections = Configurable.get("maxWebSocketConnections", properties,
          true);
      int __maxWebSocketConnections = Configurable.INTEGER.convert(
          _maxWebSocketConnections, new Integer(maxWebSocketConnectionsDefault)).intValue();
      // Fields are written only after all five values have been converted, so the assignments all
      // happen together at the end.
      subscriptionMaxAge = __subscriptionMaxAge;
      subscriptionsMaxCount = __subscriptionsMaxCount;
      eventsMaxCount = __eventsMaxCount;
      handlerPriority = __handlerPriority;
      maxWebSocketConnections = __maxWebSocketConnections;
    } else {
      subscriptionMaxAge = subscriptionMaxAgeDefault;
      subscriptionsMaxCount = subscriptionsMaxCountDefault;
      eventsMaxCount = eventsMaxCountDefault;
      handlerPriority = handlerPriorityDefault;
      maxWebSocketConnections = maxWebSocketConnectionsDefault;
    }
  }

  @Override
  public long subscriptionMaxAge() {
    return subscriptionMaxAge;
  }

  @Override
  public int subscriptionsMaxCount() {
    return subscriptionsMaxCount;
  }

  @Override
  public int eventsMaxCount() {
    return eventsMaxCount;
  }

  @Override
  public int handlerPriority() {
    return handlerPriority;
  }

  @Override
  public int maxWebSocketConnections() {
    return maxWebSocketConnections;
  }

}
