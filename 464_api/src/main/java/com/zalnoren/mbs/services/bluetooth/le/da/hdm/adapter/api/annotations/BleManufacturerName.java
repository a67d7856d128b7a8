package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used for the device class objects or device object.
 * <p>
 * It allows the driver to specify, which SIG assigned names of the manufacturers the objects will match.
 * <p>
 * This will be based on the returned value of the manufacturer name characteristic.
 *
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface BleManufacturerName {

	/**
	 * This array contains SIG assigned names of the manufacturers the objects will match.
	 * <p>
	 * This will be based on the returned value of the manufacturer name characteristic.
	 */
	String[] value();
}
