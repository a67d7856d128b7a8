package com.zalnoren.mbs.services.peripheral.spi;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Observers are used to register/unregister peripherals on the admin. They are
 * available after the start of the PeripheralManagement service. They are used
 * whenever the peripheral appears or disappears from the platform, or when its
 * status changes.
 * 
 */

@ConsumerType
public interface DeviceObserver {
	/**
	 * Registers the Peripheral Admin(passed as an argument) with the observer
	 * 
	 * @param aspi
	 *            Peripheral Admin Service Provider Interface
	 */

	public void setPeripheralAmdinSpi(PeripheralAdminSpi aspi);
}
