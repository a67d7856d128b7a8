/*
 * Runtime-retained marker annotation with no elements, usable only on type declarations and
 * detectable through reflection.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ZWaveNodeProvisioningHandler {

}
