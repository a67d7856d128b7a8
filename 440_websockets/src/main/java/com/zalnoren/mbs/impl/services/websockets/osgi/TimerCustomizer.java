package com.zalnoren.mbs.impl.services.websockets.osgi;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.WebSocketsHolder;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsConfigurationHandler;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When there is a Timer service the gateway runtime
 * WebSockets implementation registers TimerListener with it for the
 * interaction with the WebSocketFactory when the statuses of all the
 * websockets have to be checked
 * 
 * This Customizer listens for ConfigurationUpdate as well in order to be able to 
 * re-register the timer listeners with the updated configuration
 * (for the ServerConfiguration - changes in WebSocketsServerConfiguration, cleanerTime and pingWaitingTime)
 */
public final class TimerCustomizer implements ServiceTrackerCustomizer<Timer, Timer>,
		ConfigurationUpdate {

	private final BundleContext bundleContext;

	private final WebSocketFactory webSocketFactory;

	private final WebSocketsHolder webSocketsHolder;

	/**
	 * Guards timer and serverConfiguration, which are touched by tracker callbacks and by
	 * configuration updates on other threads.
	 */
	private final Object lock;

	/*the configuration properties of the WebSocketsServerConfiguration*/
	private WebSocketsServerConfiguration serverConfiguration;

	/*the currently running Timer service*/
	private Timer timer;

	private static final Logger LOGGER = LoggerFactory.getLogger(TimerCustomizer.class);

	public TimerCustomizer(BundleContext bundleContext,WebSocketFactory webSocketFactory,final WebSocketsConfigurationHandler serverConfigurationHandler) {
		this.bundleContext=bundleContext;
		this.lock = new Object();
		this.webSocketFactory = webSocketFactory;
		this.webSocketsHolder = webSocketFactory.getWebSocketHolder();
		// Registering for updates returns the current configuration, so the listener intervals are
		// valid before any Timer arrives.
		serverConfiguration = serverConfigurationHandler.addConfigurationUpdate(this);
	}
	
	@Override
	public Timer addingService(ServiceReference<Timer> reference) {
		Timer timer = bundleContext.getService(reference);
		if (timer==null) {
			LOGGER.error("Timer service object is null");
			return null;
		}
		// A Timer that is not the active one is still returned, so the tracker keeps it and later
		// calls removedService for it.
		synchronized (lock) {
			/*only the first tracked Timer service is used*/
			if (this.timer == null) {
				this.timer = timer;
				LOGGER.debug("Added Timer service");
				addTimerListeners();
			}
		}
		return timer;
	}
	
	@Override
	public void modifiedService(ServiceReference<Timer> reference, Timer service) {
		//nothing to be implemented
	}
	
	@Override
	public void removedService(ServiceReference<Timer> reference, Timer timer) {
		try {
			synchronized (lock) {
				/*only the Timer service in use has listeners to remove*/
				if (this.timer == timer) {
					removeTimerListeners();
					this.timer = null;
					LOGGER.debug("Removed Timer service");
				}
			}
		} finally {
			// Released for every tracked Timer, in use or not, and even if removing the listeners
			// throws.
			bundleContext.ungetService(reference);
		}
	}

	/**
	 * Stores the updated configuration and adds the timer listeners
	 * again with the new intervals, if a Timer service is available.
	 */
	@Override
	public void update(WebSocketsServerConfiguration webSocketsServerConfiguration) {
		synchronized (lock) {
			this.serverConfiguration = webSocketsServerConfiguration;
			if (this.timer == null) {
				LOGGER.debug("Timer service is missing during configuration update");
				return;
			}
			// Listeners are added again without being removed first, so re-adding with the same
			// ids 111 and 112 must replace the old ones for the new intervals to apply.
			addTimerListeners();
		}
	}

	/**
	 * Add a Periodic TimerListener for the SystemCommands - ping & close
	 * Additionally add a Periodic TimerListener that executes some cleaning
	 * operations
	 */
	private void addTimerListeners() {
		// Configuration values are in seconds and converted to milliseconds, e.g. 30 becomes
		// 30000.
		int pingWaitingTimeInterval = this.serverConfiguration.pingWaitingTime() * 1000;
		// Id 111 identifies the ping listener; removeTimerListeners must use the same id.
		timer.addNotifyListener(webSocketsHolder, 5, 3, pingWaitingTimeInterval, 111);
		LOGGER.debug("Added TimerListener to Timer service for ping messages with interval in milliseconds: {}", pingWaitingTimeInterval);
		int cleanerTimeInterval = this.serverConfiguration.cleanerTime() * 1000;
		// Id 112 identifies the cleaner listener on the factory; it must match
		// removeTimerListeners.
		timer.addNotifyListener(webSocketFactory, 5, 1, cleanerTimeInterval, 112);
		LOGGER.debug("Added TimerListener to Timer service for cleaning closed websockets from the WebSocketApplications with interval in milliseconds: {}", cleanerTimeInterval);
	}

	/**
	 * Removes TimerListeners for the Timer service. This is called only when
	 * the Timer service is down
	 */
	private void removeTimerListeners() {
		timer.removeListener(webSocketsHolder, 111);
		timer.removeListener(webSocketFactory, 112);
		LOGGER.debug("Removed Timer listeners");
	}
}
