/*
 * Wraps a GattService and exposes its alert-level characteristic. Key 2A06 is paired with the
 * link-loss implementation class, looked up once in the constructor, cast to
 * LinkLossAlertLevelCharacteristic and returned by the getter.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.LinkLossAlertLevelCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.LinkLossAlertLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.LinkLoss;

/**
 * {@code LinkLoss} service implementation.
 */
public class LinkLossImpl extends BaseService implements LinkLoss {

	protected void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A06",
				LinkLossAlertLevelCharacteristicImpl.class.getName());
	}

	private LinkLossAlertLevelCharacteristic alertLevel = null;

	public LinkLossImpl(GattService service) {
		super(service);

		alertLevel = (LinkLossAlertLevelCharacteristic) getCharacteristic("2A06");
	}

	/**
	 * Returns the constructor's lookup result for 2A06. It is null if that lookup returned null.
	 */
	public LinkLossAlertLevelCharacteristic getLinkLossAlertLevelCharacteristic() {
		return alertLevel;
	}

	protected String getClassName() {
		return "LinkLoss";
	}

}
