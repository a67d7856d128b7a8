package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used for the device class objects, in order when a device
 * class object created the given GATT characteristic of a specific service UUID
 * to be attached to that object as field, so it can be operated directly by the
 * device class objects of the driver.
 *
 * @see BleService
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface BleCharacteristic {

	/**
	 * This is the BLE service UUID to which this characteristic belongs.
	 */
	String value();
}
