/*
 * Tracks Device services that match a filter and mirrors them into CommonDeviceFunctional items.
 * When a device appears and the tracker is not paused, the subclass creates an item for it, or, if
 * an item with that daDeviceUid already exists, that item takes the device's status. When a device
 * goes away, its items are set OFFLINE and, while the tracker is open and running, removed through
 * the DeviceManager. Pausing only sets a flag, so devices are still tracked but not mirrored;
 * resume reopens the tracker so every registered device passes through addingService again.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceStatus;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent Service Tracker for IoT devices
 *
 */
public abstract class AbstractIotServiceTracker extends ServiceTracker<Device,Device> {

	/** Logger */
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/** The manager used to remove devices */
	protected DeviceManager deviceManager;
	
	/** Flag notifying manager that Tracker has been paused */
	private boolean paused;
	
	/**
	 * Constructor
	 * @param context
	 * @param filter
	 * @param deviceManager
	 */
	public AbstractIotServiceTracker(BundleContext context, Filter filter, DeviceManager deviceManager) {
		// A null customizer makes the ServiceTracker call this class's own addingService and
		// removedService overrides.
		super(context, filter, null);
		this.deviceManager = deviceManager;
	}
	
	/**
	 * Pause the tracker. This can be because we're not searching for new device anymore
	 */
	public synchronized void pause() {
		this.paused = true;
	}
	
	/**
	 * Resume the tracker
	 */
	public synchronized void resume() {
		if( paused ) {
			// The flag is cleared before close and open, so the devices re-added by open() see
			// isRunning() as true and get their items created or updated.
			paused = false;
			// close and re-open the tracker so that the currently available services are tracked again
			close();
			open();
		}
	}
	
	/**
	 * @return true if the tracker has been paused
	 */
	public synchronized boolean isPaused() {
		return paused;
	}

	public boolean isRunning() {
		return !isPaused();
	}
	
	@Override
	final public synchronized Device addingService(ServiceReference<Device> reference) {
		// The default implementation gets the service object from the bundle context. The device
		// is returned even when paused, so it stays tracked.
		Device device = super.addingService(reference);
		if (isRunning()) {
			createCommonDeviceFunctionalIfNotAlreadyExisting(device);
		}
		return device;
	}

	private void createCommonDeviceFunctionalIfNotAlreadyExisting(Device device) {
		// The existence check keeps a resumed tracker from creating a second item for a device it
		// already mirrored.
		boolean commonDeviceFunctionalExists = FIUtils.hasItemByKeyValue("daDeviceUid", device.getUID(), CommonDeviceFunctional.class, context);
		if (!commonDeviceFunctionalExists) {
			createCommonDeviceFunctional(device);
		} else {
			changeExistingDeviceStatusTo(device, device.getStatus());
		}
	}

	abstract protected void createCommonDeviceFunctional(Device device);

	@Override
	public synchronized void removedService(ServiceReference<Device> reference, Device device) {

		// Status goes OFFLINE in every case, paused or not.
		changeExistingDeviceStatusTo(device, DeviceStatusEnum.OFFLINE);
		
		// During close() the tracking count is already -1, so closing or resuming only marks items
		// OFFLINE and keeps them. Removal happens only for a device that leaves while the tracker
		// is open and running.
		if( isTrackerOpened() && isRunning() ) {
			try {
				// For a device UID "abc" the filter is (&(daDeviceUid=abc)).
				FIUtils.forEachServiceByFilter("(&(daDeviceUid="+device.getUID()+"))", CommonDeviceFunctional.class, context, functionalInstance -> {
					deviceManager.removeDevice(functionalInstance.getUID());
				});
			} catch (InvalidSyntaxException e) {
				logger.error("Impossible to remove created device", e);
			}
		}
		
		// The superclass releases the service obtained in addingService.
		super.removedService(reference, device);
	}
	
	private void changeExistingDeviceStatusTo(Device device, DeviceStatus status) {
		changeExistingDeviceStatusTo(device, DeviceStatusEnum.getDeviceStatusEnumValueFromZalnorenDeviceStatus(status));
	}
	
	private void changeExistingDeviceStatusTo(Device device, DeviceStatusEnum deviceStatus) {
		FIUtils.forEachServiceByKeyValue("daDeviceUid", device.getUID(), CommonDeviceFunctional.class, context, functionalInstance -> {
			functionalInstance.setDeviceStatus(deviceStatus);
		});
	}

	private boolean isTrackerOpened() {
		return !isTrackerClosed();
	}
	
	private boolean isTrackerClosed() {
		// ServiceTracker reports -1 as the tracking count once it is not open.
		return getTrackingCount() == -1;
	}

}
