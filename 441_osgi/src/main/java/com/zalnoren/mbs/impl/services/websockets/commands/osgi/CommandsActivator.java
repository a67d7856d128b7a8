package com.zalnoren.mbs.impl.services.websockets.commands.osgi;

import com.zalnoren.mbs.impl.services.websockets.commands.ConsoleCommand;
import com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the WebSockets Commands.
 */
public final class CommandsActivator implements BundleActivator, ServiceTrackerCustomizer<WebSocketsServerInfo, WebSocketsServerInfo> {

	/**
	 * The context used to register services.
	 */
	private BundleContext bundleContext         = null;

	/**
	 * The service tracker, used to monitor the availability of the {@link WebSocketsServerInfo}.
	 * The latter is required to initialize the {@link ConsoleCommand}.
	 */
	private ServiceTracker<WebSocketsServerInfo, WebSocketsServerInfo> serviceTracker;

	/** 
	 * The registration object of the {@link ConsoleCommand} service.  
	 */
	private ServiceRegistration<?> consoleServiceRegistration;

	/** The console command group for the WebSockets commands. */
	private static final String WEBSOCKET_COMMANDS = "ws";

	/** The console command group description for the WebSockets commands. */
	private static final String CONSOLE_COMMANDS_DESCRIPTION = "Holds the WebSockets WebSocketApplication Service commands.";

	/** This {@link CommandsActivator} LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandsActivator.class);	

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		LOGGER.info("Starting the gateway runtime websockets console commands...");
		bundleContext = context;
		// The tracker matches services by class name, so addingService runs for services already
		// registered when open is called and for ones registered later.
		serviceTracker = new ServiceTracker(context, WebSocketsServerInfo.class.getName(), this);
		serviceTracker.open();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

		LOGGER.info("Stopping the gateway runtime websockets console commands...");
		// The commands are unregistered before the tracker closes; closing the tracker then calls
		// removedService for each tracked service, which finds the field already null and does
		// nothing.
		closeWebSocketsCommands();
		if (serviceTracker != null) {
			serviceTracker.close();
			serviceTracker = null;
		}
		LOGGER.info("The gateway runtime websockets console commands has stopped!");
	}

	/**
	 * Closes the registered console commands.
	 */
	private void closeWebSocketsCommands() {

		if (consoleServiceRegistration != null) {
			consoleServiceRegistration.unregister();
			// Clearing the field makes this method safe to call more than once, as stop and
			// removedService both do.
			consoleServiceRegistration = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(
	 * org.osgi.framework.ServiceReference)
	 */
	public WebSocketsServerInfo addingService(ServiceReference<WebSocketsServerInfo> reference) {
		WebSocketsServerInfo webSocketsServerInfo = bundleContext.getService(reference);
		if (webSocketsServerInfo == null) {
			LOGGER.error("WebSocketsServerInfo service object is null");
		} else {
			LOGGER.debug("Added gateway runtime WebSocketsServerInfo service");
			/* register the ws console commands */
			ConsoleCommand consoleCommand = new ConsoleCommand(bundleContext, WEBSOCKET_COMMANDS,
					CONSOLE_COMMANDS_DESCRIPTION, webSocketsServerInfo);
			// The group and description properties repeat the command's own values so they are
			// readable from the service registration.
			Hashtable<String, String> consoleProps = new Hashtable<String, String>(2);
			consoleProps.put("group", consoleCommand.getGroupName());
			consoleProps.put("description", consoleCommand.getGroupHelpMessage());
			// Only one registration is held; if a second WebSocketsServerInfo service is added,
			// this field is overwritten and the earlier registration can no longer be unregistered
			// here.
			consoleServiceRegistration = bundleContext.registerService(PluggableCommands.class.getName(), 
					consoleCommand, consoleProps);
			LOGGER.info("consoleCommand is registered as a PluggableCommands Service");
			LOGGER.info("The gateway runtime websockets console commands are available!");
		}
		// Returning null when getService gave null makes the tracker stop tracking this reference,
		// so removedService is never called for it; a non-null return keeps it tracked until it
		// goes away.
		return webSocketsServerInfo;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(
	 * org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference<WebSocketsServerInfo> reference, WebSocketsServerInfo service) {
		// Nothing to do
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(
	 * org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference<WebSocketsServerInfo> reference, WebSocketsServerInfo service) {
		// Any removed WebSocketsServerInfo unregisters the commands, even when another tracked
		// service is still present, and getService is not balanced by ungetService here.
		closeWebSocketsCommands();
	}
}
