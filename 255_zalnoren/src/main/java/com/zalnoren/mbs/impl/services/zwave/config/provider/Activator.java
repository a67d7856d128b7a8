/*
 * Starts and stops the bundle that offers a ZWaveDeviceConfigurationProvider. start stores the
 * bundle context in a static field and registers a ManagedService under a fixed PID; that
 * service's updates set the shared static wakeUpInterval. start then opens a tracker that holds
 * one PackageAdmin in the static pkgAdmin, and registers a new ZWCfgProvider. stop closes the
 * tracker, unregisters both services and clears the context last, because the property getters
 * read that static context.
 */
package com.zalnoren.mbs.impl.services.zwave.config.provider;

import com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.provider.Activator.L;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

@LogSource
public class Activator implements BundleActivator, ServiceTrackerCustomizer, SystemPropertiesAccess {
	/**
	 * LDAP filter matching any service registered under the PackageAdmin interface name; the
	 * tracker in start opens on it.
	 */
	private static final String FILTER = "(objectClass=" + PackageAdmin.class.getName() + ")";
	/**
	 * Package-private and static, so code in this package can read it without an Activator
	 * instance; it is set in start and is null again after stop.
	 */
	static BundleContext context;
	/**
	 * The one PackageAdmin this bundle holds, or null while none is tracked.
	 */
	static PackageAdmin pkgAdmin;
	public static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);
	private ServiceTracker st;
	private ServiceRegistration reg;
	private ServiceRegistration providerDefaultsReg;
	/**
	 * Stays -1 until the managed configuration supplies wakeUpInterval, and returns to -1 when an
	 * update lacks that key.
	 */
	static int wakeUpInterval = -1;

	/**
	 * Receives configuration for CONFIG_PROVIDER_PID from Configuration Admin, which calls updated
	 * after registration and again on each change.
	 */
	private class WakeUpConfig implements ManagedService {
		private static final String CONFIG_PROVIDER_PID = "com.zalnoren.mbs.services.zwave.config.provider.defaults";
		@SuppressWarnings("unchecked")
		public void updated(Dictionary props) throws ConfigurationException {
			if(logger.enabled) logger.trace_debug_new("Activator.java", 60, L.WakeUpConfig.updated, "props: %s", new Object[]{props});
			// A null dictionary, which Configuration Admin sends when no configuration exists,
			// leaves wakeUpInterval unchanged.
			if(props != null){
				// A value that is not an Integer throws ClassCastException here.
				Integer wuIntervalInt = (Integer) props.get("wakeUpInterval");
				wakeUpInterval = wuIntervalInt != null ? wuIntervalInt.intValue() : -1;
			}

		}

	}

	/**
	 * The context is stored first because the tracker callbacks read the static field. The order
	 * is then the defaults ManagedService, the PackageAdmin tracker and finally the provider.
	 */
	public void start(BundleContext context) throws Exception {
		Activator.context = context;
		Hashtable wakeupCfgProps = new Hashtable(1);
		wakeupCfgProps.put(Constants.SERVICE_PID, WakeUpConfig.CONFIG_PROVIDER_PID);
		providerDefaultsReg = context.registerService(ManagedService.class.getName(),new WakeUpConfig(),wakeupCfgProps);
		// open calls addingService at once for any PackageAdmin already registered, which is why
		// context must be set above.
		st = new ServiceTracker(context,context.createFilter(FILTER),this);
		st.open();
		// Registered with no properties, so consumers find it only by the
		// ZWaveDeviceConfigurationProvider interface name.
		reg = context.registerService(ZWaveDeviceConfigurationProvider.class.getName(), new ZWCfgProvider(),null);
		if(logger.enabled) logger.trace_debug_new("Activator.java", 86, L.start, "Configuration Provider registered.", new Object[0]);
	}

	public void stop(BundleContext context) throws Exception {
		logger.info("Stopping ZWave Configuration Provider Bundle...");
		// Closing the tracker calls removedService for the held PackageAdmin, which releases it
		// and clears pkgAdmin.
		if(st != null) {
			st.close();
			st = null;
		}
		// unregister throws IllegalStateException if the registration is already gone. It is only
		// logged, so the second unregister and the context reset still run.
		try {
			if(reg != null) {
				reg.unregister();
				if(logger.enabled) logger.trace_debug_new("Activator.java", 101, L.stop, "Configuration Provider unregistered.", new Object[0]);
				reg = null;
			}
		} catch(IllegalStateException ise) {
			if(logger.enabled) logger.trace_debug_new("Activator.java", 105, L.stop, ise, "", new Object[0]);
		}
		try {
			if(providerDefaultsReg != null){
				providerDefaultsReg.unregister();
				if(logger.enabled) logger.trace_debug_new("Activator.java", 111, L.stop, "Provider Defaults Managed Service unregistered.", new Object[0]);
				providerDefaultsReg = null;
			}
		} catch(IllegalStateException ise) {
			if(logger.enabled) logger.trace_debug_new("Activator.java", 115, L.stop, ise, "", new Object[0]);
		}
		// Cleared last; after this the getPropertyAs methods hand a null context to PropertyUtils.
		Activator.context = null;
	}

	/**
	 * Keeps the first PackageAdmin obtained. For any further matching reference it returns that
	 * same object without calling getService, so the tracker still tracks that reference.
	 */
	public Object addingService(ServiceReference reference) {
		if(pkgAdmin == null) {
			pkgAdmin = (PackageAdmin) context.getService(reference);
		}
		return pkgAdmin;
	}

	public void modifiedService(ServiceReference ref, Object srv) {}

	/**
	 * Releases the service only when it is the held PackageAdmin, then clears pkgAdmin so the next
	 * addingService can take a new one.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if(pkgAdmin == service) {
			context.ungetService(reference);
			pkgAdmin = null;
		}
	}

	/**
	 * The three SystemPropertiesAccess methods delegate to PropertyUtils with the static context,
	 * so they rely on start having run.
	 */
	public String getPropertyAsString(String key, String defaultValue) {
		return PropertyUtils.getProperty(context, key, defaultValue);
	}

	public boolean getPropertyAsBoolean(String key) {
		return PropertyUtils.getBoolean(context, key);
	}

	public int getPropertyAsInt(String key, int defaultValue) {
		return PropertyUtils.getInteger(context, key, defaultValue);
	}

}
