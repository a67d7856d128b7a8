/*
 * Applies only to type declarations and carries no elements; because it is retained at run time,
 * Class.getAnnotation can return it.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@ConsumerType
public @interface ZWaveMultiChannelAssociationHandler {

}
