/*
 * Base class for one Netatmo capability that is attached to a NetatmoDeviceSpiImpl. Its UID and
 * name are built from the owning device plus getType(). Readings, timestamps, battery, RF and WiFi
 * levels come from AdapterImpl lookups keyed by deviceSpi.netatmoId. Login, logout and property
 * changes are reported to the HDA SPI with this object and its device. getValue also checks
 * whether the device is still known, and sets the parent offline or removes it if it is not.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherStation;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetatmoDcoSpiImpl implements DeviceClassObjectSpi, FunctionalItem {
	protected AdapterImpl adapterImpl;
	private String uid;
	protected NetatmoDeviceSpiImpl deviceSpi;
	
	/** Message prefix. */
	private static final String MODULE = "[NetatmoDCOSpiImpl]";	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetatmoDcoSpiImpl.class.getName());

	public NetatmoDcoSpiImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
		// getType() runs here before adapterImpl and deviceSpi are assigned, so an override must
		// not depend on them. For example, device UID "X" and type "temperature" give
		// "X:temperature".
		uid = devSpi.getUID() + ":" + getType();
		this.adapterImpl = adapterImpl;
		deviceSpi = devSpi;
	}

	@Override public String getUID() {
		return uid;
	}

	@Override public String getName() {
		// The device name can be null until its device info is found; concatenation then yields
		// "null::" plus the type.
		return deviceSpi.getName() + "::" + getType();
	}

	@Override public String getDeviceClass() {
		return Sensor.class.getName();
	}

	@Override public String[] getPropertyNames() {
		return new String[] {"range", "value"};
	}

	@Override public String[] getOperationNames() {
		return null;
	}

	/**
	 * Every property uses the same adapter-wide period, whatever the name.
	 */
	@Override public long getDefaultPollingInterval(String propertyName) {
		return ProtocolAdapterInfoImpl.POLL_PERIOD;
	}

	@Override public Map<String, Object> getPropertyMetaData(String propertyName) {
		return null;
	}

	@Override public Map<String, String> getOperationMetaData(String operationName) {
		return null;
	}
	
	protected Quantity<?> getValue(DashboardData.DataType type) throws IOException {
		// The value is fetched before the existence check, so it is returned even when the device
		// has just disappeared.
		Quantity<?> result = adapterImpl.getValue(deviceSpi.netatmoId, type);
		
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(deviceSpi.netatmoId);
		
		// If the device is gone, the connect device under connectId decides the outcome. If it is
		// missing, or its status is 2, the parent is removed. Otherwise the parent gets status 1,
		// which setStatus pairs with an error.
		if (devInfo == null) { // check if the weather device still exist
			NetatmoDeviceSpiImpl virtualRootSpi = adapterImpl.getNetatmoDeviceSpi(deviceSpi.connectId);
			if (virtualRootSpi != null) {
				if (virtualRootSpi.getStatus() == 2) {
					adapterImpl.removeNetatmoDeviceSpi(deviceSpi.parentSpi);
				} else {
					deviceSpi.parentSpi.setStatus(1);
				}
			} else {
				adapterImpl.removeNetatmoDeviceSpi(deviceSpi.parentSpi);
			}
		}		
		return result;
	}

	protected Time getTimeUTC() {
		Time t = null;
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(deviceSpi.netatmoId);
		if (devInfo != null) {
			DashboardData dashboardData = devInfo.dev.getDashboardData();
			if (dashboardData != null) {
				// The dashboard time is a count of seconds, wrapped as an SI second quantity. The
				// result is null when the device info or the dashboard is absent.
				t = new Time(new Long(dashboardData.getTimeUTC()), SI.SECOND);
			}
		}
		return t;
	}
	
	protected Dimensionless getBatteryLevel() {
		Dimensionless d = null;
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(deviceSpi.netatmoId);
		if (devInfo != null) {
			// The result is null when the device is unknown, unlike the RF and WiFi getters, which
			// fall back to -1.
			d = new Dimensionless(new Integer(devInfo.dev.getBatteryLevel()), SI.PERCENT);
		}
		return d;
	}
	
	protected Dimensionless getRfStatus() {
		// -1 percent remains when the device is unknown or the status matches no case. The enum
		// levels map to fixed percentages.
		int val = -1;
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(deviceSpi.netatmoId);
		if (devInfo != null) {
			switch (devInfo.dev.getRfStatus()) {
				case LOW: val = 15; break;
				case MEDIUM: val = 50; break;
				case HIGH: val = 80; break;
			}
		}
		return new Dimensionless(new Integer(val), SI.PERCENT);			
	}
	
	protected Dimensionless getWiFiStatus() {
		int val = -1;
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(deviceSpi.netatmoId);
		// Only a weather station reports WiFi; any other device type yields -1 percent.
		if (devInfo != null && devInfo.dev instanceof NetatmoWeatherStation) {
			switch (((NetatmoWeatherStation)devInfo.dev).getWiFiStatus()) {
				case BAD: val = 20; break;
				case AVERAGE: val = 50; break;
				case GOOD: val = 70; break;
				case VERY_GOOD: val = 90; break;
		}
		}
		return new Dimensionless(new Integer(val), SI.PERCENT);			
	}
	
	/**
	 * To check if it is logged in a Netatmo network.
	 * 
	 * @param connectId The UID given.
	 */
	protected boolean isLoggedIn(String connectId) {
		boolean result = false;

		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(connectId);
		if (devInfo != null) {
			// The entry under connectId must hold the virtual root device, because the cast reads
			// the login state from it.
			result = ((AdapterImpl.NetatmoVirtualRootDeviceImpl)(devInfo.dev)).nc.isLoggedIn();
			LOGGER.debug(MODULE + "[isLoggedIn] Is logged in: " + result);
		} else {
			LOGGER.warn(MODULE + "[isLoggedIn] Netatmo virtual device not found. Is logged in not tried.");
		}
		return result;
	}
	
	/**
	 * To login a Netatmo network.
	 * 
	 * @param connectId The UID given.
	 */
	protected void login(String connectId, String eMail, String passw) throws IOException {
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(connectId);
		// The stored connect id is compared by string contents.
		if (devInfo != null && Objects.equals(devInfo.connectId, connectId)) { // Netatmo Connect
			((AdapterImpl.NetatmoVirtualRootDeviceImpl)(devInfo.dev)).nc.login(eMail, passw);
			// This is reached only if login returned without exception. An IOException propagates
			// and skips the notification.
			LOGGER.debug(MODULE + "[login] Successfully logged in..");
			// "loggedIn" is not in getPropertyNames, so it is sent directly rather than through
			// propertyChanged.
			adapterImpl.getHdaSpi().deviceClassObjectPropertyChanged(deviceSpi, this, "loggedIn", true);
		} else {
			LOGGER.warn(MODULE + "[login] Netatmo virtual device not found. Login not tried.");
		}
	}
	
	/**
	 * To logout from a Netatmo network.
	 * 
	 * @param connectId The UID given.
	 */
	protected void logout(String connectId) {
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(connectId);
		// Same comparison as in login.
		if (devInfo != null && Objects.equals(devInfo.connectId, connectId)) { // Netatmo Connect
			((AdapterImpl.NetatmoVirtualRootDeviceImpl)(devInfo.dev)).nc.logout();
			LOGGER.debug(MODULE + "[logout] Successfully logged out..");
			adapterImpl.getHdaSpi().deviceClassObjectPropertyChanged(deviceSpi, this, "loggedIn", false);
		} else {
			LOGGER.warn(MODULE + "[logout] Netatmo virtual device not found. Logout not tried.");
		}
	}
	
	/**
	 * This method notifies for each property change.
	 * 
	 * @param prop The property that is changed.
	 * @param value The new value.
	 */
	protected boolean propertyChanged(String prop, Object value) {
		// Only "range" and "value" are forwarded. The true result lets
		// NetatmoDeviceSpiImpl.propertyChanged stop at the first DCO that accepts the property;
		// "loggedIn" returns false.
		for (String name : getPropertyNames()) 
			if (name.equals(prop)) {
				adapterImpl.getHdaSpi().deviceClassObjectPropertyChanged(deviceSpi, this, prop, value);
				return true; 
			}
		return false;
	}
}
