/*
 * Starts and stops the bundle's WebSockets support. start builds the configuration handler, the
 * WebSocketFactory and its frame transmitter, then opens trackers for EventAdmin and
 * WebSocketApplication services. It then registers the protocol handler and the configuration,
 * info and session-listener services, and finally opens the Timer tracker. The configuration
 * handler keeps a reference to this activator and calls updateHttpContext to move the protocol
 * handler to another HttpContext. stop closes the running websockets first, then unregisters
 * services and closes the trackers, whose customizers undo their own effects on the factory.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi;

import com.zalnoren.mbs.impl.services.websockets.WSProtocolHandler;
import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.frames.FrameTransmitterImpl;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ServerConfigurationFactory;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsConfigurationHandler;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;
import com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpSessionListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebSocketsActivator implements BundleActivator {

	/*ServiceRegistrations*/
	private ServiceRegistration protocolHandlerServiceRegistration;

	/**
	 * Registration of serverFactory as a ManagedServiceFactory.
	 */
	private ServiceRegistration managedServiceRegistration;

	/**
	 * Registration of the configuration handler as a ManagedService.
	 */
	private ServiceRegistration managedSR;

	/**
	 * Registration exposing the factory as WebSocketsServerInfo.
	 */
	private ServiceRegistration webSocketsServerInfoSR;

	/**
	 * Registration exposing the factory as an HttpSessionListener.
	 */
	private ServiceRegistration httpSessionListenerSR;

	/*ServiceTrackers*/
	private ServiceTracker<WebSocketApplication, WebSocketApplication> webSocketApplicationTracker;

	private ServiceTracker<Timer, Timer> timerServiceTracker;

	private ServiceTracker<EventAdmin, EventAdmin> eventAdminServiceTracker;

	/**
	 * The factory used when WebSockets Server is installed in order to track
	 * for configuration settings changes(for opening a new WebSockets Server in
	 * a new HttpContext)
	 */
	private ServerConfigurationFactory serverFactory;

	/**
	 * The most recently registered handler, replaced on each HttpContext update.
	 */
	private WSProtocolHandler protocolHandler;

	private WebSocketsConfigurationHandler serverConfigurationHandler;

	private ServiceRegistration webSocketServerRegistration;

	/**
	 * Read by registerProtocolHandlerWithHttpContext, so it must be set before registerServices
	 * runs.
	 */
	private BundleContext bundleContext;

	private WebSocketFactory factory;
	
	/**Indicates whether a SecurityManager is installed.*/
	private boolean security;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketsActivator.class);

	@Override
	public void start(BundleContext context) throws Exception {
		LOGGER.info("Starting the gateway runtime WebSockets support...");
		// Checked once at start and passed to ServerConfigurationFactory.
		security = System.getSecurityManager()!=null;
		this.bundleContext = context;
		FrameTransmitterImpl frameTransmitter = new FrameTransmitterImpl();
		// Initial configuration created from no properties; the handler is registered later as the
		// ManagedService that receives configuration updates.
		WebSocketsServerConfiguration serverConfiguration = Configurable.createConfigurable(WebSocketsServerConfiguration.class, (Map<?,?>)null);
		serverConfigurationHandler = new WebSocketsConfigurationHandler(serverConfiguration, this);
		factory = new WebSocketFactory(frameTransmitter, serverConfigurationHandler);

		// The factory and transmitter refer to each other: the transmitter is built first because
		// the factory's constructor takes it, then it gets the back-reference here.
		frameTransmitter.setWebSocketFactory(factory);

		EventAdminCustomizer eventAdminCustomizer = new EventAdminCustomizer(context, factory);
		// Opened before applications are tracked, so an EventAdmin that is already present reaches
		// the factory first.
		eventAdminServiceTracker = new ServiceTracker<EventAdmin, EventAdmin>(context, EventAdmin.class.getName(),
				eventAdminCustomizer);
		eventAdminServiceTracker.open();
		ApplicationCustomizer applicationCustomizer = new ApplicationCustomizer(factory,bundleContext);
		this.webSocketApplicationTracker = new ServiceTracker<>(context,
				WebSocketApplication.class, applicationCustomizer);
		webSocketApplicationTracker.open();
		LOGGER.info("The gateway runtime WebSocket Server has started tracking the WebSocketApplication Services");
		// Must follow the factory and bundleContext assignments above, because the protocol
		// handler registration reads those fields rather than these parameters.
		registerServices(context, factory, serverConfigurationHandler);
		// The TimerCustomizer constructor subscribes itself to configuration updates from the
		// handler, so it must follow the handler's creation.
		TimerCustomizer timerCustomizer = new TimerCustomizer(context, factory, serverConfigurationHandler);
		this.timerServiceTracker = new ServiceTracker<Timer, Timer>(context, Timer.class.getName(), timerCustomizer);
		this.timerServiceTracker.open();
		LOGGER.info("The gateway runtime WebSockets support is available!");
	}

	/**
	 * Registers: 
	 * the ProtocolHandler for the default HttpContext,
	 * ManagedServiceFactory for the configurations of the ServerFactory,
	 * ManagedService for the WebSocketsConfigurationHandler,
	 * WebSocketsServerInfo service for 
	 * getting information about the WebSockets Server, 
	 * HttpSessionListener for closing all the currently 
	 * running WebSockets when an HttpSession is invalidated
	 */
	private void registerServices(BundleContext context, WebSocketFactory factory,
			WebSocketsConfigurationHandler webSocketsConfigurationHandler) {
		//Register and get the HttpContext-ProtocolHandler Service
		registerProtocolHandlerWithHttpContext("policyadmin.http.websockets");
		// serverFactory gets the handler registered just above.
		this.serverFactory = new ServerConfigurationFactory(context, this.protocolHandler, factory, this.security);
		Dictionary<String, String> props = new Hashtable<String, String>();
		// Configurations with this factory PID are delivered to serverFactory.
		props.put(Constants.SERVICE_PID, "WebSocketsServer");
		managedServiceRegistration = context.registerService(ManagedServiceFactory.class.getName(), this.serverFactory, props);
		LOGGER.info("StandaloneRequestServer is registered as a ManagedServiceFactory Service");
		Dictionary<String, String> dictionary = new Hashtable<>();
		// Configurations with this PID are delivered to the configuration handler.
		dictionary.put(Constants.SERVICE_PID, "WebSockets");
		managedSR = context.registerService(ManagedService.class.getName(), webSocketsConfigurationHandler, dictionary);
		LOGGER.info("WebSocketsConfigurationHandler is registered as a ManagedService Service");
		// The factory is registered under two interfaces, so it must be an instance of both; the
		// framework rejects the registration otherwise.
		webSocketsServerInfoSR = context.registerService(WebSocketsServerInfo.class.getName(), factory, null);
		httpSessionListenerSR = context.registerService(HttpSessionListener.class.getName(), factory, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		LOGGER.info("Stopping the gateway runtime WebSockets support...");
		this.bundleContext = null;
		// Runs first, while the registrations still exist; any exception is logged so the rest of
		// stop still runs.
		closeProtocolHandler();
		this.factory = null;
		if (webSocketServerRegistration != null) {
			webSocketServerRegistration.unregister();
			webSocketServerRegistration = null;
		}
		if (this.serverConfigurationHandler != null) {
			// Detaches the TimerCustomizer and any other subscribers, so no configuration update
			// reaches them during teardown.
			serverConfigurationHandler.removeAllConfigurationUpdates();
			serverConfigurationHandler = null;
		}
		if (this.protocolHandlerServiceRegistration != null) {
			this.protocolHandlerServiceRegistration.unregister();
			this.protocolHandlerServiceRegistration = null;
		}
		if (this.managedServiceRegistration != null) {
			this.managedServiceRegistration.unregister();
			this.managedServiceRegistration = null;
		}
		if (this.webSocketsServerInfoSR != null) {
			this.webSocketsServerInfoSR.unregister();
			this.webSocketsServerInfoSR = null;
		}
		if (this.httpSessionListenerSR != null) {
			this.httpSessionListenerSR.unregister();
			this.httpSessionListenerSR = null;
		}
		if (this.managedSR != null) {
			this.managedSR.unregister();
			this.managedSR = null;
		}
		if (this.serverFactory != null) {
			this.serverFactory.close();
			this.serverFactory = null;
		}
		// Closing a tracker calls removedService for each tracked service: applications leave the
		// factory, Timer listeners are removed and the factory's EventAdmin is cleared. The
		// customizers kept their own factory reference, so clearing this.factory above does not
		// affect this.
		if (webSocketApplicationTracker != null) {
			webSocketApplicationTracker.close();
			webSocketApplicationTracker = null;
		}
		if (timerServiceTracker != null) {
			timerServiceTracker.close();
			timerServiceTracker = null;
		}
		if (eventAdminServiceTracker != null) {
			eventAdminServiceTracker.close();
			eventAdminServiceTracker = null;
		}
		LOGGER.info("The gateway runtime WebSockets support has stopped!");
	}
	
	/**
	 * Closes all the running WebSockets through the ProtocolHandler
	 */
	private void closeProtocolHandler(){
		try {
			protocolHandler.closeAllWebSockets();
		} catch (Exception e) {
			LOGGER.error("Error while closing the ProtocolHandler", e);
		}
	}

	/** 
	 * Called from the configurator WebSocketsConfigurationHandler
	 * when the HttpContext should be updated with the new httpContextUpdate.
	 * Unregister current Web Socket ProtocolHandler and register new one with a new HttpContext
	 * 
	 */
	public void updateHttpContext(final String httpContextUpdate) {
		/*Unregister current ProtocolHandler*/
		this.protocolHandlerServiceRegistration.unregister();
		/*Register new ProtocolHandler with a new HttpContext*/
		registerProtocolHandlerWithHttpContext(httpContextUpdate);
	}
	
	/**
	 * Registers a new WSProtocolHandler as a ProtocolHandler service
	 * for the given HttpContext and stores its ServiceRegistration
	 */
	private void registerProtocolHandlerWithHttpContext(String httpContext) {
		Dictionary<String, String> properties = new Hashtable<>();
		// These properties advertise the handler for websocket upgrades on the given HttpContext
		// id.
		properties.put("http.upgrade.protocol", "websocket");
		properties.put("contextId", httpContext);
		// A fresh handler is created on each call, and overwriting the field leaves
		// closeProtocolHandler working through the latest one.
		this.protocolHandler = new WSProtocolHandler(factory);
		protocolHandlerServiceRegistration = bundleContext.registerService(ProtocolHandler.class.getName(), this.protocolHandler, properties);
		LOGGER.info("WebSocketsProtocolHandler is registered as a ProtocolHandler Service with an HttpContext: {}", httpContext);
	}
}
