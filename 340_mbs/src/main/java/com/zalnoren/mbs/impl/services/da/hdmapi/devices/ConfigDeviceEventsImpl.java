package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * <p>
 * This class implements a configuration mechanism for Home Device Events.
 * Through it the Home Device Events can be either with full configuration or minimal 
 * configuration. Full configuration state means that the generated events for
 * Home Device changes contain the whole information set of the changed Home Device.
 * Minimal configuration state means that the generated events contain some minimal predefined
 * information set of the changed Home Device. The state of the configuration can be set by 
 * setting the property "config.level" in the configuration of PID: mbs.da.core.hdm.device.events.
 * The property can have the values "0" for full configuration, "1" for minimal configuration
 * and "2" for custom configuration.
 * If this property is not set explicitly, the configuration is set to be full.
 * </p>
 */
public class ConfigDeviceEventsImpl implements ManagedService {

	/**
	 * Constant representing the full property list configuration type for Home Device Events.
	 */
	public static final int CONFIGURATION_FULL = 0;
	
	/**
	 * Constant representing the minimal property list configuration type for Home Device Events.
	 */
	public static final int CONFIGURATION_MINIMAL = 1;
	
	/**
	 * Constant representing the custom property list configuration type for Home Device Events.
	 */
	public static final int CONFIGURATION_CUSTOM = 2;
	
	/**
	 * Upper bound on how long initialize blocks waiting for the first updated call: 5 * 60 * 1000
	 * = 300000 ms.
	 */
	private static final long CONFIG_INITIALIZING_TIMEOUT = 5 * 60 * 1000L;
	
	/**
	 * This pid can be used in the Configuration Admin for setting the 
	 * Home Device Events configuration property "config.level".
	 */
	private static final String CONFIGURATION_PID = "mbs.da.core.hdm.device.events";
	
	private static final String PROPERTY_CONFIG_LEVEL = "config.level";
	
	/**
	 * Bundle context property; "true" (any case) selects minimal configuration, any other value
	 * selects full.
	 */
	private static final String PROPERTY_MIN_CONFIGURATION_TYPE = "hdm.events.configuration.minimal";
	
	// HD Device predefined properties
	private static final int PROPERTY_NAME = 1;
	private static final int PROPERTY_VENDOR = 2;
	private static final int PROPERTY_VERSION = 4;
	private static final int PROPERTY_TYPE = 8;
	private static final int PROPERTY_PARENT_UID = 32;
	private static final int PROPERTY_DEVICE_CLASSES = 64;
	private static final int PROPERTY_ADAPTER_NAME = 256;
	
	private static final int PROPERTY_ADAPTER_PROPERTIES = 512;
	private static final int PROPERTY_DCO_PROPERTIES = 1024;
	private static final int PROPERTY_USER_PROPERTIES = 2048;
	
	private static final int PROPERTY_TIMESTAMP_ADDED = 4096;
	
	private int deviceEventsConfig;
	/**
	 * Only written when config.level is custom; other levels leave the previous bits in place.
	 */
	private int deviceEventPropsMask;
	private ServiceRegistration reg;
	private HDMApiDeviceSecurityImpl secImpl;
	private boolean initializing;
	private Object configLock = new Object();
		

	public ConfigDeviceEventsImpl(BundleContext bc, HDMApiDeviceSecurityImpl secImpl) {
		this.initializing = true;
		this.secImpl = secImpl;
		// A non-null property fixes the level here and clears initializing, which skips
		// registration in initialize.
		setDefaultConfig(bc.getProperty(PROPERTY_MIN_CONFIGURATION_TYPE));
	}

	public void initialize(BundleContext bc) {
		// False when the bundle property already fixed the configuration in setDefaultConfig, so
		// no ManagedService is registered and nothing waits.
		if (initializing) {
			Hashtable props = new Hashtable(1, 1);
			props.put(Constants.SERVICE_PID, CONFIGURATION_PID);
			// Registering under the PID lets Configuration Admin call updated, possibly on another
			// thread, which ends the wait below.
			this.reg = bc.registerService(ManagedService.class.getName(), this, props);
			
			if (HDMApiLog.getDebugEvents()) {
				HDMApiLog.debugEvents("The Home Device Events properties configuration ManagedService is registered");
			}
			
			// wait if the configuration updated call is not following soon
			long time = Time.getTick(); 
			long timeToWait = CONFIG_INITIALIZING_TIMEOUT;
			Throwable throwable = null;
			synchronized (this.configLock) {
				while (this.initializing && timeToWait > 0L) {
					try {
						// Woken by notify in updatedSecure or close, or by the timeout;
						// initializing is rechecked by the loop in every case.
						this.configLock.wait(timeToWait);
					} catch (Throwable t) {
						// A second throwable from wait ends the loop early; only the first one is
						// kept and passed to the log below.
						if (throwable != null) {
							break;
						}
						throwable = t;
					}
					
					// Recomputes the remaining time from the start tick so that spurious wakeups
					// or interrupts do not restart the full five-minute wait; the loop ends once
					// this reaches zero or below.
					timeToWait = CONFIG_INITIALIZING_TIMEOUT - (Time.getTick() - time);
				}
			}
			if (this.initializing) {
				if (HDMApiLog.getDebugEvents()) {
					HDMApiLog.debugEvents("The Home Device Events properties configuration is not initialized successfully " +
							"and the default one will be used", throwable);
				}
			}
		}
	}
	
	public void close() {
		// The registration is swapped out under the lock so only one caller unregisters it;
		// unregistering happens outside the lock.
		ServiceRegistration reg = null;
		synchronized (this.configLock) {
			reg = this.reg;
			this.reg = null;
			// Clearing initializing and notifying releases a thread still blocked in initialize.
			this.initializing = false;
			this.configLock.notify();
		}
		if (reg != null) {
			try {
				reg.unregister();
			} catch(IllegalStateException  ex) {
				//ignored - service already unregistered
			}
			if (HDMApiLog.getDebugEvents()) {
				HDMApiLog.debugEvents("The Home Device Events properties configuration ManagedService is unregistered");
			}
		}
	}
	
	
	public void updated(Dictionary properties) {
		if (BaseSecurity.hasSecurity()) {
			// With security on, the call is routed through secImpl with MANAGED_SERVICE_DEVICE_EVENTS instead of
			// calling updatedSecure directly.
			this.secImpl.privileged(HDMApiDeviceSecurityImpl.MANAGED_SERVICE_DEVICE_EVENTS, this, properties);
		} else {
			updatedSecure(properties);
		}
	}
	
	public void updatedSecure(Dictionary properties) {
		// Null means there is no configuration for the PID, so the level goes back to full.
		if (properties == null) {
			if (HDMApiLog.getDebugEvents()) {
				HDMApiLog.debugEvents("The default Home Device Events properties configuration is used");
			}
			
			// reset the configuration
			this.deviceEventsConfig = CONFIGURATION_FULL;
		} else {
		    Object eventConfig = properties.get(PROPERTY_CONFIG_LEVEL);
			// The value must be an Integer; another type throws ClassCastException, leaving
			// initializing set and the waiter blocked until timeout.
			this.deviceEventsConfig = (eventConfig == null ? CONFIGURATION_FULL : ((Integer)eventConfig).intValue());
			if (this.deviceEventsConfig == CONFIGURATION_CUSTOM) {   			
	 			// Each key should hold a Boolean; a missing key clears the corresponding flag.
	 			setMaskType(Boolean.TRUE.equals(properties.get("name")), PROPERTY_NAME);
	 			setMaskType(Boolean.TRUE.equals(properties.get("vendor")), PROPERTY_VENDOR);
	 			setMaskType(Boolean.TRUE.equals(properties.get("version")), PROPERTY_VERSION);
	 			setMaskType(Boolean.TRUE.equals(properties.get("type")), PROPERTY_TYPE);
	 			setMaskType(Boolean.TRUE.equals(properties.get("parent.uid")), PROPERTY_PARENT_UID);
	 			setMaskType(Boolean.TRUE.equals(properties.get("device.classes")), PROPERTY_DEVICE_CLASSES);
	 			setMaskType(Boolean.TRUE.equals(properties.get("adapter")), PROPERTY_ADAPTER_NAME);
	 			setMaskType(Boolean.TRUE.equals(properties.get("dco.properties")), PROPERTY_DCO_PROPERTIES);
	 			setMaskType(Boolean.TRUE.equals(properties.get("adapter.properties")), PROPERTY_ADAPTER_PROPERTIES);
	 			setMaskType(Boolean.TRUE.equals(properties.get("user.properties")), PROPERTY_USER_PROPERTIES);
	 			setMaskType(Boolean.TRUE.equals(properties.get("timestamp.added")), PROPERTY_TIMESTAMP_ADDED);
			}
			
			if (HDMApiLog.getDebugEvents()) {
				HDMApiLog.debugEvents("Home Device Events properties configuration type = " + this.deviceEventsConfig + ", " +
					"mask = " + this.deviceEventPropsMask);
			}
		}
		
		// Set before notify so the woken waiter sees the loop condition as false.
		this.initializing = false;
		synchronized (this.configLock) {
			this.configLock.notify();
		}
	}
	
	
	private void setDefaultConfig(String systemProperty) {
		if (systemProperty == null) {
			this.deviceEventsConfig = CONFIGURATION_FULL;
		} else {
			this.deviceEventsConfig = 
				systemProperty.equalsIgnoreCase("true") ? CONFIGURATION_MINIMAL : CONFIGURATION_FULL;
		
			// A bundle property counts as final configuration, so initialize neither registers nor
			// waits.
			this.initializing = false;
		}
	}
	
	
	/**
	 * Returns the type of the properties configuration. If the returned type is CONFIGURATION_FULL,
	 * the whole information set will be added to HomeDeviceEvent. For CONFIGURATION_MINIMAL the
	 * minimal predefined information set will be added to HomeDeviceEvent.
	 * @return the type of the properties configuration
	 */
	public int getPropertiesConfigurationLevel()
	{
		return this.deviceEventsConfig;
	}
	
	public boolean isNameConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_NAME);
	}
	
	public boolean isVendorConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_VENDOR);
	}
	
	public boolean isVersionConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_VERSION);
	}
	
	public boolean isTypeConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_TYPE);
	}
	
	public boolean isParentConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_PARENT_UID);
	}
	
	public boolean isAdapterConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_ADAPTER_NAME);
	}
	
	public boolean isTimestampAddedConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_TIMESTAMP_ADDED);
	}
	
	public boolean isDCConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_DEVICE_CLASSES);
	}
	
	public boolean isDCOPropertiesConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_DCO_PROPERTIES);
	}
	
	public boolean isAdapterPropertiesConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_ADAPTER_PROPERTIES);
	}
	
	public boolean isUserPropertiesConfigOn() {
		return isDevicePropertyConfigOn(PROPERTY_USER_PROPERTIES);
	}
	
	private boolean isDevicePropertyConfigOn(int propertyMask) {
		// True only when every bit of propertyMask is set; with single-bit masks this tests one
		// flag.
		return (this.deviceEventPropsMask & propertyMask) == propertyMask;  
	}
	
	/**
	 * Sets the bit when value is true and clears it otherwise, so a custom update replaces each
	 * flag.
	 */
	private void setMaskType(boolean value, int mask)
	{
		if(value)
			this.deviceEventPropsMask |= mask;
		else//reset bit
			this.deviceEventPropsMask &= ~mask;
	}

}
