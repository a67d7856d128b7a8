package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.impl.services.da.hdm.util.SecurityImpl;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * The implementation of <code>ManagedServiceFactory</code> service used to
 * retrieve the blacklist devices configuration.
 */
public class AsyncBlacklistServiceFactoryImpl implements ManagedServiceFactory {

	/**
	 * The service factory PID of the Async Utility Blacklist Devices
	 * Configuration.
	 */
	private static final String SERVICE_FACTORY_PID = "mbs.da.hdm.api.async.blacklist.devices";
	/**
	 * The service factory name.
	 */
	private static final String SERVICE_FACTORY_NAME = "Async Utility Blacklist Devices Configuration";

	/**
	 * The name of goToSleep filter property for the Async Utility Blacklist
	 * Devices Configuration.
	 */
	private static final String GO_TO_SLEEP_BLACKLIST_FILTER = "go.to.sleep.blacklist.filter";

	/**
	 * The name of the goToSleep operation.
	 */
	private static final String OPERATION_GO_TO_SLEEP = "goToSleep";

	/**
	 * The bundle context.
	 */
	private BundleContext bc;

	/**
	 * Is this ManagedService is closed.
	 */
	private boolean isClosed;

	/**
	 * The service reg.
	 */
	private ServiceRegistration<ManagedServiceFactory> reg;

	/**
	 * The map of blacklist configurations ordered by configuration PID.
	 */
	private Map<String, AsyncUtilityBlacklistConfiguration> blacklistConfigurations;

	/**
	 * Constructor.
	 * 
	 * @param bc the bundle context
	 */
	public AsyncBlacklistServiceFactoryImpl(BundleContext bc) {
		this.bc = bc;
		// The map doubles as the lock that guards isClosed, so every access to either must
		// synchronize on it.
		blacklistConfigurations = new HashMap<String, AsyncUtilityBlacklistConfiguration>(1, 1.0f);

		Hashtable<String, String> regProps = new Hashtable<String, String>(1, 1.0f);
		regProps.put(Constants.SERVICE_PID, SERVICE_FACTORY_PID);

		try {
			// Registering under the factory PID causes Configuration Admin to call updated and
			// deleted for each factory configuration.
			reg = bc.registerService(ManagedServiceFactory.class, this, regProps);
		}
		catch (IllegalStateException e) {
			if (Log.getDebugAsync()) {
				Log.debugAsync(e.getMessage(), e);
			}
			// If registration fails, reg stays null, and close then skips unregistering.
			return;
		}

		if (Log.getDebugAsync()) {
			Log.debugAsync("The AsyncBlacklistManagedServiceFactory is registered");
		}

	}

	/**
	 * Close this.
	 */
	public void close() {
		synchronized (blacklistConfigurations) {
			// After this point, any updated or deleted calls still in flight are ignored.
			isClosed = true;
		}

		if (reg != null) {
			try {
				// The call is repeated in case the framework has already unregistered the service,
				// in which case it throws IllegalStateException.
				reg.unregister();
			}
			catch (IllegalStateException e) {
				if (Log.getDebugAsync()) {
					Log.debugAsync(e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Retrieves the configuration with PID <code>pid</code>.
	 * 
	 * @param pid the configuration PID
	 * @param properties the configuration properties
	 */
	public void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
		if (SecurityImpl.hasSecurity()) {
			// The update runs under this bundle's privileges. It is dispatched through the
			// throwable dispatcher by way of the base class.
			SecurityImpl.privileged(SecurityImpl.MANAGED_SERVICE_FACTORY_CONFIG_IMPL, this, pid, properties);
		}
		else {
			updatedSecure(pid, properties);
		}
	}

	public void updatedSecure(String pid, Dictionary<String, ?> properties) {

		// The filter is parsed outside the lock, because parsing can be slow and it also logs its
		// own errors.
		Filter goToSleepFilter = getGoToSleepFilter(pid, properties);
		boolean hasInvalidFilter = goToSleepFilter == null;
		synchronized (blacklistConfigurations) {
			if (isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The Async Config Managed Factory Service is already unregistered. The configuration with PID '"
							+ pid
							+ "' for factory PID '"
							+ SERVICE_FACTORY_PID
							+ "' will not be processed");
				}
				return;
			}
			// A missing or blank filter never creates an entry, and it removes any existing entry,
			// so every cached configuration always holds a non-null filter.
			AsyncUtilityBlacklistConfiguration configuration = blacklistConfigurations.get(pid);
			if (configuration == null) {
				if (hasInvalidFilter) {
					return;
				}
				configuration = new AsyncUtilityBlacklistConfiguration();
				blacklistConfigurations.put(pid, configuration);

				Log.infoAsync("The OSGi configuration with PID '" + pid + "' for factory PID '"
						+ SERVICE_FACTORY_PID + "' is successfully processed by the Async Utility");
			}
			else {
				if (hasInvalidFilter) {
					blacklistConfigurations.remove(pid);
					return;
				}
				Log.infoAsync("The blacklist devices LDAP filter for operation '"
						+ OPERATION_GO_TO_SLEEP + "' for OSGi configuration with PID '" + pid
						+ "' for factory PID '" + SERVICE_FACTORY_PID + "' is changed to '"
						+ goToSleepFilter.toString() + '\'');
			}
			// The same configuration object is reused on a change, so holders of the object see
			// the new filter.
			configuration.setGoToSleepFilter(goToSleepFilter);
		}
	}

	/**
	 * Creates the goToSleep operation blacklist devices LDAP filter.
	 * 
	 * @param pid the configuration PID
	 * @param properties the configuration properties
	 * @return the goToSleep operation blacklist devices LDAP filter or
	 *         <code>null</code> if there is no such filter or if it is invalid
	 */
	private Filter getGoToSleepFilter(String pid, Dictionary<String, ?> properties) {
		// A value that is not a String causes a ClassCastException. Null properties would cause a
		// NullPointerException here.
		String goToSleepFilterStr = (String) properties.get(GO_TO_SLEEP_BLACKLIST_FILTER);
		try {
			// A value made only of whitespace is treated as having no filter.
			return goToSleepFilterStr == null || goToSleepFilterStr.trim().length() == 0 ? null
					: bc.createFilter(goToSleepFilterStr);
		}
		catch (InvalidSyntaxException e) {
			Log.errorAsync("Invalid blacklist devices LDAP filter '" + goToSleepFilterStr + "' for '"
					+ OPERATION_GO_TO_SLEEP + "' operation for OSGi configuration with PID '" + pid
					+ "' for factory PID '" + SERVICE_FACTORY_PID + '\'', e);
		}
		catch (IllegalStateException e) {
			if (Log.getDebugAsync()) {
				Log.debugAsync(e.getMessage(), e);
			}
		}
		// This point is reached after a syntax error or after the bundle context has become
		// invalid.
		return null;
	}

	/**
	 * Removes from cache the configuration with pid <code>pid</code>.
	 * 
	 * @param pid the configuration pid
	 */
	public void deleted(String pid) {
		AsyncUtilityBlacklistConfiguration configuration;
		synchronized (blacklistConfigurations) {
			if (isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The Async Config Managed Factory Service is already unregistered. The configuration with PID '"
							+ pid
							+ "' for factory PID '"
							+ SERVICE_FACTORY_PID
							+ "' will not be deleted");
				}
				return;
			}
			// The entry is removed under the lock, and logging happens afterwards without holding
			// it.
			configuration = blacklistConfigurations.remove(pid);
		}
		if (configuration == null) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("There is no Async Blacklist Devices OSGi configuration with PID '" + pid
						+ "' for factory PID '" + SERVICE_FACTORY_PID + "' to be deleted");
			}
		}
		else {
			if (Log.getDebugAsync()) {
				Log.debugAsync("Async Blacklist Devices OSGi configuration with PID '" + pid
						+ "' for factory PID '" + SERVICE_FACTORY_PID + "' is deleted");
			}
		}
	}

	/**
	 * Returns the cache of blacklist configurations.
	 * 
	 * @return the blacklist configurations
	 */
	public Map<String, AsyncUtilityBlacklistConfiguration> getBlacklistConfigurations() {
		// This returns the live map, not a copy, so callers must synchronize on it while
		// iterating.
		return blacklistConfigurations;
	}

	/**
	 * Returns the name of this ManagedServiceFactory.
	 * 
	 * @return the name of this ManagedServiceFactory
	 */
	public String getName() {
		return SERVICE_FACTORY_NAME;
	}

}
