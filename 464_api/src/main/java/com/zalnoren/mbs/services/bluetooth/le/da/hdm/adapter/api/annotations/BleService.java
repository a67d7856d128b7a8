package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used within device class objects in order to map a BLE service UUID to a device class object.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface BleService {
	
	/**
	 * The assigned number of the service which the current device class represents.
	 */
	int value();
}
