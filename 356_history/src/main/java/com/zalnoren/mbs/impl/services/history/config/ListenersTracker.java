/*
 * Tracks listener services with an OSGi ServiceTracker that uses this object as its customizer,
 * and sends them added, updated and removed configuration events through a ListenersNotifier. When
 * a listener arrives, its optional "filter" registration property is parsed and stored in a map
 * keyed by its service reference. The configurations that already match that filter are then
 * posted to it as ADDED events. Each later change picks the listeners whose stored filter matches
 * the configuration and, when a security manager is present, whose bundle holds the EXEC
 * permission for getConfigurations. open must be called before any listener is tracked, and close
 * stops tracking and then closes the notifier.
 */
package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationAdmin;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationListener;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks {@link HistoryConfigurationListener}s and posts events to them.
 *  
 */
public class ListenersTracker implements ServiceTrackerCustomizer<HistoryConfigurationListener, HistoryConfigurationListener> {

	private static final Logger L = LoggerFactory.getLogger(ListenersTracker.class);
	/**
	 * Read once when the class loads, so a security manager installed later is not seen and
	 * permission checks stay off.
	 */
	private static final boolean SECURITY = System.getSecurityManager() != null;
	
	private final BundleContext context;
	private final HistoryConfigurationAdmin configAdmin;
	private ServiceTracker<HistoryConfigurationListener, HistoryConfigurationListener> listenersTracker;
	/** Keys - listeners, Values - filters set in listeners service registration properties. <code>null</code> value means no filter. */
	private final Map<ServiceReference<HistoryConfigurationListener>, Filter> filters;
	private final ListenersNotifier notifier;
	
	ListenersTracker(BundleContext context, HistoryConfigurationAdmin configAdmin) {
		this.context = context;
		this.configAdmin = configAdmin;
		this.filters = new HashMap<ServiceReference<HistoryConfigurationListener>, Filter>();
		this.notifier = new ListenersNotifier(context);
	}
	
	/**
	 * A second call without close throws IllegalStateException. ServiceTracker.open calls
	 * addingService in this thread for listeners already registered, while this lock is held,
	 * which is fine because Java monitors are reentrant.
	 */
	synchronized void open() {
		if (this.listenersTracker != null) {
			throw new IllegalStateException("Already opened");
		}
		this.listenersTracker = new ServiceTracker<HistoryConfigurationListener, 
				HistoryConfigurationListener>(this.context, HistoryConfigurationListener.class.getName(), this);
		this.listenersTracker.open();
	}
	
	/**
	 * The notifier is closed in the finally block, so it shuts down even if closing the tracker
	 * throws. After this, getMatchingListeners returns an empty list because the tracker field is
	 * null.
	 */
	void close() {
		try {
			synchronized (this) {
				if (this.listenersTracker != null) {
					this.listenersTracker.close();
					this.listenersTracker = null;
				}
			}
		} finally {
			this.notifier.close();
		}
	}
	
	/**
	 * Posting happens outside the lock, on the list getMatchingListeners returns, so listeners
	 * removed during the loop do not change which ones get this event.
	 */
	void configurationAdded(HistoryConfiguration config) {
		List<HistoryConfigurationListener> toNotify = getMatchingListeners(config);
		for (HistoryConfigurationListener listener : toNotify) {
			this.notifier.post(config, ListenersNotifier.EventType.ADDED, listener);
		}
	}
	
	void configurationUpdated(HistoryConfiguration config) {
		List<HistoryConfigurationListener> toNotify = getMatchingListeners(config);
		for (HistoryConfigurationListener listener : toNotify) {
			this.notifier.post(config, ListenersNotifier.EventType.UPDATED, listener);
		}
	}
	
	void configurationRemoved(HistoryConfiguration config) {
		List<HistoryConfigurationListener> toNotify = getMatchingListeners(config);
		for (HistoryConfigurationListener listener : toNotify) {
			this.notifier.post(config, ListenersNotifier.EventType.REMOVED, listener);
		}
	}

	/**
	 * Returning null tells the ServiceTracker not to track the reference. A listener with an
	 * unparsable filter, or one whose service object cannot be obtained, therefore gets no events
	 * at all.
	 */
	public HistoryConfigurationListener addingService(
			ServiceReference<HistoryConfigurationListener> reference) {
		Filter filter = null;
		// A missing property leaves the filter null, and null in the map means no filter.
		String filterStr = (String) reference.getProperty("filter");
		if (filterStr != null) {
			try {
				filter = FrameworkUtil.createFilter(filterStr);				
			} catch (InvalidSyntaxException ise) {
				L.warn("Ignoring History Configuration Listener with service id " + reference.getProperty(Constants.SERVICE_ID)
						+ ". It is registered with invalid filter property \"" + filterStr + '"', ise);
				return null;
			}
		}
		
		HistoryConfigurationListener listener = this.context.getService(reference);
		if (listener == null) {
			return null;
		}
		
		// The filter is recorded before the initial configurations are sent.
		synchronized(this) {
			this.filters.put(reference, filter);
		}
		
		// Gets the raw filter string, not the parsed Filter, because that is what
		// configAdmin.getConfigurations takes.
		sendInitialConfigurations(listener, filterStr, reference);
		
		return listener;
	}

	public void modifiedService(
			ServiceReference<HistoryConfigurationListener> reference,
			HistoryConfigurationListener service) {
		// do nothing
	}

	/**
	 * ungetService runs in finally, so the getService call made in addingService is always
	 * balanced even if removing the map entry fails.
	 */
	public void removedService(
			ServiceReference<HistoryConfigurationListener> reference,
			HistoryConfigurationListener service) {
		try {
			synchronized (this) {
				this.filters.remove(reference);
			}
		} finally {
			this.context.ungetService(reference);
		}
	}
	
	/**
	 * Gets a list with the listeners whose filters match the specified configuration.
	 * 
	 * @param config the configuration
	 * @return a list with the listeners whose filters match the specified configuration
	 */
	private List<HistoryConfigurationListener> getMatchingListeners(HistoryConfiguration config) {
		// Returned empty while the tracker is null, that is, before open or after close.
		List<HistoryConfigurationListener> result = new ArrayList<HistoryConfigurationListener>();
		synchronized (this) {
			if (this.listenersTracker == null) {
				return result;
			}
			
			Permission perm = null;
			if (SECURITY) {
				// One permission object is built per call and reused for the check on every
				// listener's bundle.
				perm = new FunctionalItemPermission(this.configAdmin, "getConfigurations", "EXEC");
			}
			
			for (Map.Entry<ServiceReference<HistoryConfigurationListener>, Filter> entry : this.filters.entrySet()) {
				// check filter
				if (!ConfigUtil.configurationMatches(config, entry.getValue())) {
					continue;
				}
				
				ServiceReference<HistoryConfigurationListener> ref = entry.getKey();
				
				// get service
				HistoryConfigurationListener listener = this.listenersTracker.getService(ref);
				if (listener == null) {
					continue;
				}
				
				// check permissions if needed
				if (SECURITY) {
					Bundle b = ref.getBundle();
					if (b == null) { // bundle has been uninstalled
						continue;
					}
					try {
						if (!b.hasPermission(perm)) {
							L.debug("History Configuration Listener with service id {} doesn't have the needed permissions for receiving events", 
									ref.getProperty(Constants.SERVICE_ID));
							continue;
						}
					} catch (IllegalStateException ise) { // bundle has been uninstalled
						continue;
					}
				}
				
				result.add(listener);
			}
			
			return result;
		}
	}
	
	/** Send initial configurations to the listener whose filter matches the 
	 * specified configurations. */
	private void sendInitialConfigurations(HistoryConfigurationListener listener, final String filter, 
			ServiceReference<HistoryConfigurationListener> reference) {
		try {
			Set<HistoryConfiguration> initialConfigs = null;
			
			// Under a security manager, a bundle without the permission leaves initialConfigs
			// null. It gets no initial events but is still tracked. The fetch runs in
			// doPrivileged, so the permissions of callers further up the stack do not limit it.
			if (SECURITY) {
				Permission perm = new FunctionalItemPermission(this.configAdmin, "getConfigurations", "EXEC");
				if (reference.getBundle().hasPermission(perm)) {
					try {
						initialConfigs = AccessController.doPrivileged(new PrivilegedExceptionAction<Set<HistoryConfiguration>>() {

							public Set<HistoryConfiguration> run() throws HistoryException {
								return ListenersTracker.this.configAdmin.getConfigurations(filter);
							}
						
						});
					} catch (PrivilegedActionException pae) {
						// Unwraps the HistoryException from getConfigurations so that the outer
						// catch logs the real cause.
						throw pae.getException();
					}
				} else {
					L.debug("History Configuration Listener with service id {} doesn't have the needed permissions for receiving events", 
							reference.getProperty(Constants.SERVICE_ID));
				}
			} else {
				initialConfigs = this.configAdmin.getConfigurations(filter);
			}
			
			if (initialConfigs != null) {
				for (HistoryConfiguration config : initialConfigs) {
					this.notifier.post(config, ListenersNotifier.EventType.ADDED, listener);
				}
			}
		} catch (Exception e) {
			L.error("Failed to provide initial History Configurations to listener with service id " + reference.getProperty(Constants.SERVICE_ID), e);
		}
	}
	
}
