package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used Device class object or device object in order to the object to match specific model numbers.
 * <p>
 * This array contains the model numbers of the above objects, which should be matched.
 *
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface BleModelNumber {

	/*
	 * This array contains the model numbers of the above objects, which
	 * should be matched.
	 */
	String[] value();
}
