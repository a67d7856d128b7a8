/*
 * Decides once, at construction, which of the two API implementations (DA and HDM) are enabled, by
 * reading the OSGi configuration with PID "mbs.da.core.apis" through the ConfigurationAdmin
 * service. If reading fails at any step, both flags fall back to DA enabled and HDM disabled. The
 * constructor then logs the outcome and, when measurements are on, records how long this took; the
 * getters expose the flags.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ApisConfiguration {
	
	private static final String PID = "mbs.da.core.apis";
	
	private static final String ID_DA_API = "da.api";
	private static final String ID_HDM_API = "hdm.api";

	private boolean isDAApiEnabled;
	private boolean isHDMApiEnabled;
	
	public ApisConfiguration(BundleContext bc, long[] measure) {
		boolean isErrorReading = readConfiguration(bc);
		
		if (isErrorReading) {
			// Both flags are reset because a bad hdm.api value can leave isDAApiEnabled already
			// set from the configuration.
			setDefault();
		}
		
		if (isDAApiEnabled) {
			if (isHDMApiEnabled) {
				LogInternal.infoDevices("DA API implementation and HDM API implementation are enabled");
			} else {
				LogInternal.infoDevices("DA API implementation is enabled");
			}
		} else {
			// Reached only when DA is off, and then HDM is always enabled.
			LogInternal.infoDevices("HDM API implementation is enabled");
		}
		
		if (LogInternal.hasMeasurements) {
			LogInternal.measureInit(measure, "Process OSGi configuration for APIs implementation took: ");
		}
	}
	
	/**
	 * Returns true when no usable configuration was found, telling the constructor to apply
	 * defaults.
	 */
	private boolean readConfiguration(BundleContext bc) {
		ServiceReference<ConfigurationAdmin> ref = null;
		ConfigurationAdmin configAdmin = null;
		
		try {
			ref = bc.getServiceReference(ConfigurationAdmin.class);
			configAdmin = ref == null ? null : bc.getService(ref);
		} catch (IllegalStateException ise) {
			LogInternal.debugDevices("Cannot get ConfigAdmin service for invalid BundleContext", ise);
			return true;
		}
		
		if (configAdmin == null) {
			LogInternal.debugDevices("The ConfigAdmin service is not registered");
			return true;
		}
		
		Configuration[] config;
		try {
			config = configAdmin.listConfigurations("(service.pid=" + PID + ")");
		} catch (Throwable t) {
			LogInternal.debugDevices("Cannot list OSGi configuration with service.pid '" + PID + "'", t);
			return true;
		}
		
		if (config == null || config.length == 0) {
			LogInternal.debugDevices("There is no OSGi configuration with service.pid '" + PID + "'");
			return true;
		}
		
		// Only the first matching configuration is read.
		Dictionary<String, Object> properties = config[0].getProperties();
		if (properties == null) {
			LogInternal.debugDevices("There is OSGi configuration with service.pid '" + PID + "' without configuration properties");
			return true;
		}
		
		boolean isErrorReading = false;
		try {
			this.isDAApiEnabled = getBoolean(properties, ID_DA_API, true);
			// HDM is forced on whenever DA is off, so at least one API stays enabled: da.api=false
			// yields HDM enabled whatever hdm.api says.
			this.isHDMApiEnabled = !isDAApiEnabled || getBoolean(properties, ID_HDM_API, false);
		} catch (ClassCastException cce) {
			LogInternal.debugDevices("There is OSGi configuration with service.pid '" + PID + "' with a non-Boolean property", cce);
			isErrorReading = true;
		}
		
		// The service is released only once the properties have been read.
		try {
			bc.ungetService(ref); 
		} catch (Throwable ignored) {
			// do nothing
		}
		
		return isErrorReading;
	}
	
	private static boolean getBoolean(final Dictionary<String, ?> properties, final String id, final boolean defaultValue) {
		// A non-Boolean value throws ClassCastException, which readConfiguration handles; a
		// missing key gives defaultValue.
		final Boolean value = (Boolean)properties.get(id);
		return value == null ? defaultValue : value.booleanValue();
	}
	
	private void setDefault() {
		this.isDAApiEnabled = true;
		this.isHDMApiEnabled = false;
	}
	
	public boolean isDAApiEnabled() {
		return isDAApiEnabled;
	}
	
	public boolean isHDMApiEnabled() {
		return isHDMApiEnabled;
	}
}
