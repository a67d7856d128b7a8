/*
 * Wraps a GattService and exposes its alert-level characteristic. Key 2A06 is paired with the
 * immediate-alert implementation class, looked up once in the constructor and returned by the
 * getter. getClassName gives ImmediateAlert.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ImmediateAlertLevelCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ImmediateAlertLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.ImmediateAlert;

/**
 * Implementation of the {@code ImmediateAlert} service.
 */
public class ImmediateAlertImpl extends BaseService implements
		ImmediateAlert {

	/**
	 * LinkLossImpl registers the same key 2A06 with a different class, and the constructor here
	 * casts the result of this lookup to ImmediateAlertLevelCharacteristic.
	 */
	protected void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A06",
				ImmediateAlertLevelCharacteristicImpl.class.getName());
	}

	private ImmediateAlertLevelCharacteristic alertLevel = null;

	public ImmediateAlertImpl(GattService service) {
		super(service);

		alertLevel = (ImmediateAlertLevelCharacteristic) getCharacteristic("2A06");
	}

	/**
	 * Returns the constructor's lookup result for 2A06. It is null if that lookup returned null.
	 */
	public ImmediateAlertLevelCharacteristic getImmediateAlertLevelCharacteristic() {
		return alertLevel;
	}

	protected String getClassName() {
		return "ImmediateAlert";
	}

}
