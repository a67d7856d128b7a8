/*
 * Declares the metatype-described settings of the push-events websocket endpoint. It adds
 * subscription age, subscription and event limits, handler priority and a connection limit to
 * PushEventsEndpointConfiguration. Activator creates an instance through
 * Configurable.createConfigurable. WebSocketSubscriptionConfigurationImpl implements it with the
 * same default values.
 */
package com.zalnoren.mbs.impl.services.rest.events.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Meta;
import com.zalnoren.mbs.services.websockets.events.endpoint.PushEventsEndpointConfiguration;

@Meta.OCD(name = "Web Socket Subscription Configuration")
public interface WebSocketSubscriptionConfiguration
    extends PushEventsEndpointConfiguration {

  /**
   * The default 180000 equals subscriptionMaxAgeDefault in the impl, and the Long metatype type
   * matches the long return type.
   */
  @Meta.AD(deflt = "180000", type = Meta.Type.Long, cardinality = 0, description = "Maximum subscription age in seconds. "
      + "Subscriptions which reach the maximum age are automatically "
      + "deleted by the server and all relevant client connections "
      + "(opened web sockets/long poll requests), if there are any, "
      + "are forced closed by the server.")
  public long subscriptionMaxAge();

  /**
   * The default of 10 equals subscriptionsMaxCountDefault in the impl.
   */
  @Meta.AD(deflt = "10", type = Meta.Type.Integer, cardinality = 0, description = "Maximum number of simulataneous subscriptions. No new "
      + "subscriptions are accepted by the server after the "
      + "subscriptions max count has been reached")
  public int subscriptionsMaxCount();

  /**
   * With the default of 100, the 101st queued event pushes out the oldest one, which is then never
   * sent.
   */
  @Meta.AD(deflt = "100", type = Meta.Type.Integer, cardinality = 0, description = "Maximum number of cached events per event subscription. If "
      + "a new event is locally delivered after a predefined maximum "
      + "events count is reached then the oldest event in the queue is "
      + "removed and never delivered to the remote client.")
  public int eventsMaxCount();

  /**
   * The -1 default is the "not set" value and also equals handlerPriorityDefault in the impl.
   */
  @Meta.AD(deflt = "-1", type = Meta.Type.Integer, cardinality = 0, description = "Determines the value of the \"mbs.events.handlerPriority\" "
      + "registration property for the EventHandler services that will "
      + "be registered for each subscription. If not specified, or set to "
      + "-1, the registration property will not be set.")
  public int handlerPriority();

  /**
   * For example, 20 here and 50 in the server configuration give an active limit of 20, and 30
   * here with 10 there give 10.
   */
  @Meta.AD(deflt = "20", type = Meta.Type.Integer, cardinality = 0, description = "Determines the maximum number of web socket connections associated with the REST RemoteEvents WebSocket application. "
      + "Please note that the value configured here is compared against the \"WebSocketApplication max number of websocket connections\" configuration property of the \"WebSockets Server Configuration\" "
      + "and the lower of those two values is selected as the active limitation for maximum connections.")
  public int maxWebSocketConnections();

}
