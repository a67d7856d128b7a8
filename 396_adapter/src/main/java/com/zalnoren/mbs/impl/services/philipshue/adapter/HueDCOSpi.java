/*
 * Shared base for the adapter's functional items tied to one device. It builds the item UID from
 * the device UID plus a suffix chosen by the subclass, forwards property changes to the home
 * device admin, and gives fixed defaults for name, type, metadata and polling.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.Map;

public abstract class HueDCOSpi implements DeviceClassObjectSpi, FunctionalItem {
	protected AdapterInternalFacade adapterInternalFacade;
	protected DeviceSpiImpl device;
	protected String uid;
	private static final String NAME = "";
	protected Object lock = new Object();
	protected boolean disposed = false;

	public HueDCOSpi(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device) {
		// getUIDSuffix runs here, before the subclass's field initializers and constructor body,
		// so an override must not rely on the subclass's instance state.
		uid = "da:item:PhilipsHue:" + device.getUID() + ":" + getUIDSuffix();
		this.adapterInternalFacade = adapterInternalFacade;
		this.device = device;
	}

	public abstract void propertyChanged(String propertyName, Object value);

	public abstract String getUIDSuffix();

	public void deviceClassObjectPropertyChanged(String propertyName, Object value) {
		// Changes are forwarded only while a device is attached.
		if (device != null) {
			adapterInternalFacade.getHomeDeviceAdminSpi().deviceClassObjectPropertyChanged(device, this, propertyName,
					value);
		}
	}

	@Override
	public String getUID() {
		return uid;
	}

	@Override
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		return null;
	}

	public Map<String, String> getOperationMetaData(String operationName) {
		return null;
	};

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String[] getOperationNames() {
		return null;
	}

	public DeviceSpiImpl getDeviceSpiImpl() {
		return device;
	}

	/**
	 * The flag is set before notify, so one thread waiting on lock sees disposed as true when it
	 * wakes.
	 */
	public void dispose() {
		disposed = true;
		synchronized (lock) {
			lock.notify();
		}
	}
}
