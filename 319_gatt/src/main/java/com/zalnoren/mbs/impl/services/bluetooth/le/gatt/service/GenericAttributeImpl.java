/*
 * Wraps a GattService and exposes its single service-changed characteristic. The key 2A05 is
 * registered with its implementation class name, looked up once in the constructor, cast, and
 * returned by the getter. getClassName gives GenericAttribute.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ServiceChangedCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ServiceChangedCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.GenericAttribute;

/**
 * Implementation of the {@code GenericAttribute} service.
 */
public class GenericAttributeImpl extends BaseService implements
		GenericAttribute {

	protected void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A05",
				ServiceChangedCharacteristicImpl.class.getName());
	}

	private ServiceChangedCharacteristic serviceChanged = null;

	public GenericAttributeImpl(GattService service) {
		super(service);

		serviceChanged = (ServiceChangedCharacteristic) getCharacteristic("2A05");
	}

	/**
	 * Returns the object cast in the constructor. It is null if the lookup under 2A05 returned
	 * null.
	 */
	public ServiceChangedCharacteristic getServiceChangedCharacteristic() {
		return serviceChanged;
	}

	protected String getClassName() {
		return "GenericAttribute";
	}

}
