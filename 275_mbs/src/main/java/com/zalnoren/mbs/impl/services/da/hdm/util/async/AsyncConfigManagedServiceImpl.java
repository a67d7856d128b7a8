package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.impl.services.da.hdm.util.SecurityImpl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * The implementation of <code>ManagedService</code> service used to retrieve
 * configuration.
 */
public class AsyncConfigManagedServiceImpl implements ManagedService {

	/**
	 * The service PID of the Async Utility Configuration.
	 */
	private final String SERVICE_PID = "mbs.da.hdm.api.async";

	/**
	 * The name of the limit property for the Async Utility Configuration.
	 */
	private final String LIMIT = "limit.requests";

	/**
	 * The name of the retries property for the Async Utility Configuration.
	 */
	private final String RETRIES = "retries";

	/**
	 * The name of the timeout property for the Async Utility Configuration.
	 */
	private final String TIMEOUT = "retries.timeout";

	/**
	 * The lock.
	 */
	private Object lock = new Object();

	/**
	 * Is this ManagedService is closed.
	 */
	private boolean isClosed;

	/**
	 * The service reg.
	 */
	private ServiceRegistration reg;

	/**
	 * The AsyncUtilityConfiguration to be used.
	 */
	private AsyncUtilityConfiguration configuration;

	/**
	 * Constructor. Registers the async configuration managed service.
	 * 
	 * @param bc the bundle context
	 */
	public AsyncConfigManagedServiceImpl(BundleContext bc) {

		// Defaults are set first, so getConfiguration never returns null, even if registration
		// fails.
		setDefaultConfig();
		Hashtable props = new Hashtable(1, 1.0f);
		props.put(Constants.SERVICE_PID, SERVICE_PID);

		try {
			// Registration under SERVICE_PID makes Configuration Admin deliver updated. A null
			// dictionary means there is no configuration.
			reg = bc.registerService(ManagedService.class.getName(), this, props);
		}
		catch (IllegalStateException e) {
			if (Log.getDebugAsync()) {
				Log.debugAsync(e.getMessage(), e);
			}
			return;
		}

		if (Log.getDebugAsync()) {
			Log.debugAsync("The Async configuration ManagedService is registered");
		}
	}

	/**
	 * Destroy this ManagedService.
	 */
	public void close() {
		synchronized (lock) {
			isClosed = true;
		}
		if (reg != null) {
			try {
				reg.unregister();
			}
			catch (IllegalStateException e) {
				if (Log.getDebugAsync()) {
					Log.debugAsync(e.getMessage(), e);
				}
			}
			reg = null;
			if (Log.getDebugAsync()) {
				Log.debugAsync("The Async configuration ManagedService is unregistered");
			}
		}
	}

	/**
	 * Notifies this ManagedService that the configuration has changed.
	 * 
	 * @param props The configuration properties.
	 */

	public void updated(Dictionary props) {
		if (SecurityImpl.hasSecurity()) {
			// This is run through the throwable dispatcher, which casts param0 and param1.
			SecurityImpl.privileged(SecurityImpl.MANAGED_SERVICE_CONFIG_IMPL, this, props);
		}
		else {
			updatedSecure(props);
		}
	}

	public void updatedSecure(Dictionary props) {
		synchronized (lock) {
			if (isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The Async Config Managed Service is already unregistered. The configuration with PID '"
							+ SERVICE_PID + "' will not be processed");
				}
				return;
			}

			if (props == null) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The default async configuration is used");
				}
				// Missing configuration resets the values to their defaults: 3 retries, 500 ms
				// timeout, and a limit of 50.
				setDefaultConfig();
				return;
			}

			// All three properties must be present and of exactly these types. A missing one
			// causes a NullPointerException, and for example an Integer timeout causes a
			// ClassCastException.
			Integer retries = (Integer) props.get(RETRIES);
			Long timeout = (Long) props.get(TIMEOUT);
			Integer limit = (Integer) props.get(LIMIT);
			configuration = new AsyncUtilityConfiguration(retries.intValue(), timeout.longValue(),
					limit.intValue());
			Log.infoAsync("Retries is changed to " + retries.intValue());
			Log.infoAsync("Retries timeout is changed to " + timeout.longValue() + " ms");
			Log.infoAsync("Limit is changed to " + limit.intValue());

		}
		// This is called outside the lock, so the queues are trimmed to the new limit without
		// holding it. A closed service returns before reaching this call.
		AsyncUtilityImpl.limitAsyncRequestQueues();
	}

	/**
	 * Set default config.
	 */
	private void setDefaultConfig() {
		configuration = new AsyncUtilityConfiguration();
	}

	/**
	 * Returns the configuration.
	 * 
	 * @return the configuration
	 */
	public AsyncUtilityConfiguration getConfiguration() {
		return configuration;
	}
}
