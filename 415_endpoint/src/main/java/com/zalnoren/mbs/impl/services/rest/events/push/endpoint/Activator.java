/*
 * Starts the REST push-events websocket endpoint when the bundle starts and removes it when the
 * bundle stops. start checks that the javax.websocket API can be loaded and activates the
 * providers accessor. It then builds the configuration and a WebSocketTextSerializer over those
 * providers, and a PushEventsEndpointConfigurator registers the endpoint. stop undoes these steps
 * in reverse order.
 */
package com.zalnoren.mbs.impl.services.rest.events.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessor;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessorFactory;
import com.zalnoren.mbs.services.websockets.events.endpoint.PushEventsEndpointConfigurator;

import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator creates the accessor for the REST API providers and registers the websocket endpoint.
 */
public class Activator implements BundleActivator {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(Activator.class);
  
  /**
   * Path under which the endpoint is registered; the skip message also logs it.
   */
  private static final String SUBSCRIPTIONS_URI = "/m2m/re/subscriptions";

  /** The accessor for the REST API providers. */
  private ProvidersAccessor providers;

  private PushEventsEndpointConfigurator configurator;

  public void start(BundleContext context) throws Exception {

    // Probing one server API class; when it is missing, start returns before either field is set,
    // which is why stop null-checks both.
    try {
      Class.forName("javax.websocket.server.ServerEndpointConfig");
    } catch (ClassNotFoundException ex) {
      LOGGER.info("Java WebSocket APIs not present - skipping "
          + "javax.websocket Push Events WebSocket registration ({}).",
          SUBSCRIPTIONS_URI);
      return;
    }

    providers = ProvidersAccessorFactory.getProvidersAccessor(context);
    providers.activate();

    // Built from a null property map rather than from Config Admin properties.
    WebSocketSubscriptionConfiguration configuration = Configurable
        .createConfigurable(WebSocketSubscriptionConfiguration.class,
            (Map) null);

    WebSocketTextSerializer serializer = new WebSocketTextSerializer(providers);
    configurator = new PushEventsEndpointConfigurator(serializer);

    configurator.registerEndpoint(context, configuration, SUBSCRIPTIONS_URI);
  }

  public void stop(BundleContext context) throws Exception {
    // This reverses the start order: the endpoint, whose serializer uses the providers, is removed
    // before the providers are deactivated.
    if (configurator != null) {
      configurator.unregisterEndpoint();
      configurator = null;
    }

    if (providers != null) {
      providers.deactivate();
      providers = null;
    }
  }

}
