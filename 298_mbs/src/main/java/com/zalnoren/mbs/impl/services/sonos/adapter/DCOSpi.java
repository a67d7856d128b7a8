/*
 * Base for the control items attached to a Sonos device. Each item gets an id built from the
 * owning device's UID and the simple name of its control's class. It holds fixed property and
 * operation names and forwards property changes to the admin SPI together with the owning device.
 * Subclasses implement propertyChanged, which DeviceSpi.propertyChanged calls on the items whose
 * type matches the control.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.util.Map;

public abstract class DCOSpi extends AbstractFunctionalItem implements
		DeviceClassObjectSpi {

	protected final HomeDeviceAdminSpi homeDeviceAdminSpi;
	protected final DeviceSpi device;
	protected final SonosControl control;
	private final String[] propertyNames;
	private final String[] operationNames;
	private final Map<String, ?> attributes;

	public DCOSpi(HomeDeviceAdminSpi homeDeviceAdminSpi, DeviceSpi device,
			SonosControl control, String[] propertyNames,
			String[] operationNames, Map<String, ?> attributes) {
		// For device UID "U" and a control class with the simple name "PlayControl", the id is
		// "da:item:Sonos:U:PlayControl".
		super("da:item:Sonos:" + device.getUID() + ":"
				+ control.getClazz().getSimpleName());
		this.homeDeviceAdminSpi = homeDeviceAdminSpi;
		this.device = device;
		this.control = control;
		this.propertyNames = propertyNames;
		this.operationNames = operationNames;
		this.attributes = attributes;
		// The inherited name starts out empty.
		this.name = "";

	}

	public void deviceClassObjectPropertyChanged(String propertyName,
			Object value) {
		// Reports the change with both the owning device and this item.
		homeDeviceAdminSpi.deviceClassObjectPropertyChanged(device, this,
				propertyName, value);

	}

	/**
	 * Every property gets 0, whatever its name.
	 */
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	public String[] getOperationNames() {
		return operationNames;
	}

	/**
	 * No property metadata, operation metadata or type is provided; each of these three methods
	 * returns null.
	 */
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		return null;
	}

	public Map<String, String> getOperationMetaData(String operationName) {
		return null;
	}

	public String getType() {
		return null;
	}

	/**
	 * Unlike the id, which uses the simple name, the device class is the fully qualified class
	 * name.
	 */
	public String getDeviceClass() {
		return control.getClazz().getName();
	}

	/**
	 * Retrieves the attributes of this Device Class Object.
	 * 
	 * @return the attributes of this Device Class Object
	 */
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	public DeviceSpi getDeviceSpiImpl() {
		return device;
	}

	/**
	 * Called from DeviceSpi.propertyChanged with the translated property name and value.
	 */
	public abstract void propertyChanged(String propertyName, Object value);

}
