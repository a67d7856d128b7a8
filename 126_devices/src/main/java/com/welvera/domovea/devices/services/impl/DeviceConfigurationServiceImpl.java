/*
 * Holds three device settings taken from the DeviceConfig metatype: the read indication status
 * interval, the maximum device count and the maximum camera count. Both activation and later
 * changes go through applyDeviceConfig. It checks each value through its setter and then, on a new
 * thread, asks every CommonDeviceFunctional service to apply the interval change. With no
 * configuration, the defaults declared on the DeviceConfig methods are read by reflection.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.constants.DeviceConstants;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.services.DeviceConfigurationService;
import com.welvera.domovea.devices.services.config.DeviceConfig;
import com.welvera.domovea.utils.FIUtils;

import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the device configuration: the read indication status interval, the maximum device count
 * and the maximum camera count.
 */
@Component
@Designate(ocd = DeviceConfig.class)
public class DeviceConfigurationServiceImpl implements DeviceConfigurationService {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	private long readIndicationStatusInterval;
	private int maxDeviceCount;
	private int maxCameraCount;

	@SuppressWarnings("javadoc")
	@Activate
	public void activate(final DeviceConfig config) {
		logger.info("DeviceConfigurationServiceImpl activating...");
		applyDeviceConfig(config);
		logger.info("DeviceConfigurationServiceImpl activated : [readIndicationStatusInterval={}], [maxDeviceCount={}], [maxCameraCount={}]", getReadIndicationStatusInterval(), getMaxDeviceCount(), getMaxCameraCount() );
	}

	@SuppressWarnings({ "javadoc", "unused" })
	@Modified
	protected void modified(final DeviceConfig config) { 
		// Each change takes the same path as activation, so every update starts another push to
		// all devices.
		applyDeviceConfig(config);
		logger.info("DeviceConfigurationServiceImpl modified : [readIndicationStatusInterval={}], [maxDeviceCount={}], [maxCameraCount={}]", getReadIndicationStatusInterval(), getMaxDeviceCount(), getMaxCameraCount() );
	}

	private void applyDeviceConfig(DeviceConfig config) {
		// getDefaultValue reads the default declared on each DeviceConfig method, so the defaults
		// are kept in one place.
		if (config == null) {
			try {
				setReadIndicationStatusInterval((long) DeviceConfig.class.getDeclaredMethod("readIndicationStatusInterval").getDefaultValue());
				setMaxDeviceCount((int) DeviceConfig.class.getDeclaredMethod("maxDeviceCount").getDefaultValue());
				setMaxCameraCount((int) DeviceConfig.class.getDeclaredMethod("maxCameraCount").getDefaultValue());
			} catch (NoSuchMethodException | SecurityException e) {
				logger.warn("Impossible to find maxDeviceCount() or maxCameraCount() or readIndicationStatusInterval() method", e);
			}
		}
		else {
			// The setters run in order, so if a later one throws, the earlier values are already
			// changed and the push thread below is not started.
			setReadIndicationStatusInterval(config.readIndicationStatusInterval());
			setMaxDeviceCount(config.maxDeviceCount());
			setMaxCameraCount(config.maxCameraCount());
		}
		// The push runs on its own thread, so activate and modified return without waiting for the
		// devices.
		new Thread(() -> applyNewReadIntervalToAllDevices()).start();
	}


	private void applyNewReadIntervalToAllDevices() {
		// Looks up the bundle context at call time and calls each registered
		// CommonDeviceFunctional in turn.
		FIUtils.forEachServiceByClass(CommonDeviceFunctional.class,
				FrameworkUtil.getBundle(DeviceConfigurationServiceImpl.class).getBundleContext(),
				s -> s.applyReadIndicationStatusIntervalChange());

	}

	@Override
	public long getReadIndicationStatusInterval() {
		return readIndicationStatusInterval;
	}

	/**
	 * Accepts -1, 0 or any value >= MINIMUM_READ_STATUS_INDICATION_INTERVAL, otherwise throws an IllegalArgumentException.
	 */
	public void setReadIndicationStatusInterval(long readIndicationStatusInterval) {
		// Example: with a minimum of 1000, the values 500 and -5 throw, while -1, 0 and 1000 are
		// stored.
		if (readIndicationStatusInterval == -1
				|| readIndicationStatusInterval == 0
				|| (readIndicationStatusInterval >= DeviceConstants.MINIMUM_READ_STATUS_INDICATION_INTERVAL)) {
			this.readIndicationStatusInterval = readIndicationStatusInterval;
		}
		else {
			throw new IllegalArgumentException("readIndicationStatusInterval must be == 0 or >= " + DeviceConstants.MINIMUM_READ_STATUS_INDICATION_INTERVAL);
		}
	}


	@Override
	public int getMaxDeviceCount() {
		return maxDeviceCount;
	}


	public void setMaxDeviceCount(int maxDeviceCount) {
		// Zero is accepted. Only negative values are rejected, and they leave the old value in
		// place.
		if (maxDeviceCount >= 0) {
			this.maxDeviceCount = maxDeviceCount;
		}
		else {
			throw new IllegalArgumentException("maxDeviceCount must be >= 0");
		}
	}


	@Override
	public int getMaxCameraCount() {
		return maxCameraCount;
	}


	public void setMaxCameraCount(int maxCameraCount) {
		if (maxCameraCount >= 0) {
			this.maxCameraCount = maxCameraCount;
		}
		else {
			throw new IllegalArgumentException("maxCameraount must be >= 0");
		}
	}
}
